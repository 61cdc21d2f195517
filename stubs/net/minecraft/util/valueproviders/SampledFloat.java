// Stand-in for Minecraft's SampledFloat: a float drawn per use.
package net.minecraft.util.valueproviders;

public interface SampledFloat {}
