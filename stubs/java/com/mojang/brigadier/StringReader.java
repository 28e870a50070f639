/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A cursor over the typed line, shared by the nodes and argument types while parsing.
 */
public class StringReader {

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skipSpaces() {
        while (canRead() && peek() == ' ')
            cursor++;
    }

    /** Reads up to the next space or the end of the line; may return an empty string. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ')
            cursor++;
        return string.substring(start, cursor);
    }

    /** Reads everything left on the line. */
    public String readRemaining() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }

    /** An error at the current position, naming the position and the whole line. */
    public CommandSyntaxException error(String message) {
        // The message names the whole line, whereas Brigadier's exception shows at most ten
        // characters before the cursor followed by a <--[HERE] mark.
        return new CommandSyntaxException(message + " at position " + cursor + " in '" + string + "'");
    }
}
