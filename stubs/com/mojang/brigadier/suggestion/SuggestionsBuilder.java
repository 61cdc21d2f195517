// Stand-in for Brigadier's SuggestionsBuilder: collects completions for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> list = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() {
        return remaining;
    }

    public SuggestionsBuilder suggest(String text) {
        list.add(text);
        return this;
    }

    public Suggestions build() {
        return new Suggestions(List.copyOf(list));
    }
}
