// Stand-in for Minecraft's Sound: one sound file of an event, whose audio is <namespace>:sounds/<path>.ogg.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.valueproviders.SampledFloat;

public record Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type,
                    boolean stream, boolean preload, int attenuationDistance) {
    public enum Type { FILE }
}
