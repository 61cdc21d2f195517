// Stand-in for Minecraft's ConstantFloat: a fixed SampledFloat.
package net.minecraft.util.valueproviders;

public record ConstantFloat(float value) implements SampledFloat {
    public static ConstantFloat m_146458_(float value) {
        return new ConstantFloat(value);
    }
}
