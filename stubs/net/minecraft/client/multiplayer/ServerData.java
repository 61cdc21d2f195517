// Stand-in for Minecraft's ServerData: a server entry and its address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105363_;
}
