// Stand-in for Minecraft's WeighedSoundEvents: a sound event and its sounds.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {}

    public void m_120451_(Sound sound) {
        sounds.add(sound);
    }

    /** One of the sounds, chosen by weight. */
    public Sound pick() {
        int left = ThreadLocalRandom.current().nextInt(sounds.stream().mapToInt(Sound::weight).sum());
        for (var sound : sounds) if ((left -= sound.weight()) < 0) return sound;
        throw new IllegalStateException("no sound");
    }
}
