// Stand-in for Brigadier's FloatArgumentType: a float within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType {
    public static ArgumentType<Float> floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static ArgumentType<Float> floatArg(float min, float max) {
        return reader -> {
            var word = reader.readWord();
            if (!word.matches("-?[0-9]*\\.?[0-9]+")) throw new CommandSyntaxException("Expected float, found " + word);
            float value = Float.parseFloat(word);
            if (value < min) throw new CommandSyntaxException("Float must not be less than " + min + ", found " + value);
            if (value > max) throw new CommandSyntaxException("Float must not be more than " + max + ", found " + value);
            return value;
        };
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }
}
