// Stand-in for Minecraft's EntityArgument: a players selector (@s, @p, @a, @r or a name).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument {
    public static ArgumentType<String> m_91470_() {
        return reader -> {
            var selector = reader.readWord();
            // Only the four bare selectors and names pass here, unlike Minecraft, which also
            // parses bracketed options such as @a[distance=..5] and rejects @e as not players.
            if (selector.isEmpty() || selector.startsWith("@") && !List.of("@s", "@p", "@a", "@r").contains(selector))
                throw new CommandSyntaxException("Unknown selector: " + selector);
            return selector;
        };
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        var source = context.getSource();
        var all = source.players;
        var here = source.m_81371_();
        var selector = context.getArgument(name, String.class);
        List<ServerPlayer> found = switch (selector) {
            case "@s" -> List.of(source.m_81375_());
            case "@a" -> all;
            case "@p" -> all.stream().min(Comparator.comparingDouble(p -> p.position.m_82531_(here.f_82479_, here.f_82480_, here.f_82481_))).stream().toList();
            case "@r" -> all.isEmpty() ? all : List.of(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            default -> all.stream().filter(p -> p.name.equalsIgnoreCase(selector)).toList();
        };
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
