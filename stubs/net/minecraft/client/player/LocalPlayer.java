// Stand-in for Minecraft's LocalPlayer: the client's player; chat lines to it are printed.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    private final Vec3 position;

    public LocalPlayer(Vec3 position) {
        this.position = position;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public void m_213846_(Component message) {
        System.out.println("[chat] " + message.text());
    }
}
