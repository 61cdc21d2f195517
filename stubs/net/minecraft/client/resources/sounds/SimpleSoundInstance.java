// Stand-in for Minecraft's SimpleSoundInstance: a sound at a place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    public final SoundSource source;
    public final float volume, pitch;
    public final double x, y, z;

    /**
     * This stub drops the random source, looping, delay, attenuation and relative arguments,
     * unlike Minecraft, which keeps them on the instance.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public ResourceLocation m_7904_() {
        return location;
    }
}
