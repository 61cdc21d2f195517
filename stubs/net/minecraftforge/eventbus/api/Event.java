// Stand-in for Forge's Event: what the event bus posts.
package net.minecraftforge.eventbus.api;

public class Event {}
