// Stand-in for Minecraft's SharedSuggestionProvider: suggests the strings that start with what is typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    static Suggestions m_82970_(Iterable<String> values, SuggestionsBuilder builder) {
        for (var value : values) if (value.startsWith(builder.getRemaining())) builder.suggest(value);
        return builder.build();
    }
}
