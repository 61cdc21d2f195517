// Stand-in for Minecraft's SoundInstance: a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    /** The sound event's id. */
    ResourceLocation m_7904_();

    enum Attenuation { LINEAR }
}
