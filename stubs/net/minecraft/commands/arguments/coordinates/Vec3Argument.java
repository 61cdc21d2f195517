// Stand-in for Minecraft's Vec3Argument: three coordinates, "~" relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument {
    public static ArgumentType<String[]> m_120841_() {
        return reader -> {
            var words = new String[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0 && !reader.canRead()) throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
                if (i > 0) reader.cursor++;
                words[i] = reader.readWord();
                coordinate(words[i], 0);
            }
            return words;
        };
    }

    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        var words = context.getArgument(name, String[].class);
        var source = context.getSource().m_81371_();
        return new Vec3(coordinate(words[0], source.f_82479_), coordinate(words[1], source.f_82480_), coordinate(words[2], source.f_82481_));
    }

    private static double coordinate(String word, double origin) throws CommandSyntaxException {
        boolean relative = word.startsWith("~");
        var number = relative ? word.substring(1) : word;
        if (relative && number.isEmpty()) return origin;
        if (!number.matches("-?[0-9]*\\.?[0-9]+")) throw new CommandSyntaxException("Expected a coordinate, found " + word);
        // An absolute whole number stays as typed here, unlike Minecraft, which adds 0.5 to whole
        // x and z (5 gives 5.5); local ^ coordinates are not accepted either.
        return (relative ? origin : 0) + Double.parseDouble(number);
    }
}
