// Stand-in for Minecraft's PackResources: a resource pack.
package net.minecraft.server.packs;

public interface PackResources {}
