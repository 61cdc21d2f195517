// Stand-in for Brigadier's BoolArgumentType: true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType {
    public static ArgumentType<Boolean> bool() {
        return reader -> switch (reader.readWord()) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new CommandSyntaxException("Expected true or false at position " + reader.cursor);
        };
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }
}
