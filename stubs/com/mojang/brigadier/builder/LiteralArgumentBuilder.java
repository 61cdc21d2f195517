// Stand-in for Brigadier's LiteralArgumentBuilder: a node matched by its own name.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S> {
    public LiteralArgumentBuilder(String name) {
        super(name);
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        var word = reader.readWord();
        if (!word.equals(name)) throw new CommandSyntaxException("Unknown or incomplete command: expected " + name + ", found " + word);
        return word;
    }
}
