// Stand-in for Brigadier's CommandDispatcher: parses typed input along the registered tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        var context = new CommandContext<>(source);
        var node = follow(root, input, 0, context);
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.command.run(context);
    }

    /** Suggests for the last word of the input, after the node that the words before it reach. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        var builder = new SuggestionsBuilder(input.substring(start));
        var context = new CommandContext<>(source);
        try {
            for (var child : follow(root, input.substring(0, start), 0, context).children) {
                if (!child.requirement.test(source)) continue;
                if (child.suggestions != null) child.suggestions.getSuggestions(context, builder);
                else if (child instanceof LiteralArgumentBuilder<S> && child.name.startsWith(builder.getRemaining())) builder.suggest(child.name);
            }
        } catch (CommandSyntaxException e) {
            // input that does not parse has nothing to suggest
        }
        return builder.build();
    }

    /** Parses from cursor on through the first child that accepts the rest, trying the others when it does not. */
    private ArgumentBuilder<S> follow(ArgumentBuilder<S> node, String input, int cursor, CommandContext<S> context) throws CommandSyntaxException {
        if (cursor >= input.length()) return node;
        CommandSyntaxException error = null;
        for (var child : node.children) {
            if (!child.requirement.test(context.getSource())) continue;
            var reader = new StringReader(input, cursor);
            try {
                context.arguments.put(child.name, child.parse(reader));
                if (reader.canRead() && input.charAt(reader.cursor) != ' ')
                    throw new CommandSyntaxException("Expected whitespace at position " + reader.cursor + ": " + input);
                return follow(child, input, reader.cursor + 1, context);
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command at position " + cursor + ": " + input);
    }
}
