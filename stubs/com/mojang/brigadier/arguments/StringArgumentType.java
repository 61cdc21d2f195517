// Stand-in for Brigadier's StringArgumentType: one word, up to the next space.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType {
    public static ArgumentType<String> word() {
        return reader -> {
            var word = reader.readWord();
            if (word.isEmpty()) throw new CommandSyntaxException("Expected a word at position " + reader.cursor);
            return word;
        };
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
