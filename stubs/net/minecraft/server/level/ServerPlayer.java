// Stand-in for Minecraft's ServerPlayer: a player on the server; chat lines to it are printed.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
    public final String name;
    public final Vec3 position;

    public ServerPlayer(String name, Vec3 position) {
        this.name = name;
        this.position = position;
    }

    public void m_213846_(Component message) {
        System.out.println("[chat] " + message.text());
    }
}
