// Stand-in for Brigadier's StringReader: a cursor over the typed input.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    public int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    /** Reads up to the next space. */
    public String readWord() {
        int start = cursor;
        while (canRead() && string.charAt(cursor) != ' ') cursor++;
        return string.substring(start, cursor);
    }
}
