// Stand-in for Minecraft's RandomSource: a sound's random source, which nothing here draws on.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource m_216327_() {
        return new RandomSource() {};
    }
}
