// Stand-in for Brigadier's ArgumentBuilder; here the builder is the tree's node too.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S> {
    public final String name;
    public final List<ArgumentBuilder<S>> children = new ArrayList<>();
    public Command<S> command;
    public Predicate<S> requirement = s -> true;
    public SuggestionProvider<S> suggestions;

    ArgumentBuilder(String name) {
        this.name = name;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    /** Reads this node's word(s) at the reader's cursor and returns the value, or throws. */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;
}
