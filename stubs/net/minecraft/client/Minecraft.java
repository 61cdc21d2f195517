// Stand-in for Minecraft's client: the one instance, its world, player, options, sounds and resources.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    private final SoundManager soundManager = new SoundManager();
    private final ResourceManager resourceManager;
    /** The server's player at the other end of this client's connection; null when not connected. */
    public ServerPlayer connection;

    public Minecraft(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** This client plays singleplayer only, where there is no server entry. */
    public ServerData m_91089_() {
        return null;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }
}
