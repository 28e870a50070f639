/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Text arguments: a single word, a word or quoted string, or the rest of the line.
 */
public class StringArgumentType implements ArgumentType<String> {

    private enum Kind { WORD, STRING, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** Everything up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /**
     * A word, or text in double or single quotes in which a backslash escapes the quote or a
     * backslash.
     */
    public static StringArgumentType string() {
        return new StringArgumentType(Kind.STRING);
    }

    /** The rest of the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == Kind.GREEDY)
            return reader.readRemaining();
        if (kind == Kind.STRING && (reader.peek() == '"' || reader.peek() == '\''))
            return readQuoted(reader);
        // A word takes any characters up to a space here; Brigadier's unquoted string stops at
        // anything but letters, digits, _, -, . and +, so a word such as a:b fails there.
        return reader.readWord();
    }

    private static String readQuoted(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        char quote = reader.read();
        StringBuilder text = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            if (c == quote)
                return text.toString();
            if (c == '\\') {
                if (!reader.canRead() || (reader.peek() != quote && reader.peek() != '\\')) {
                    reader.setCursor(reader.getCursor() - 1);
                    throw reader.error("Invalid escape sequence in quoted string");
                }
                c = reader.read();
            }
            text.append(c);
        }
        reader.setCursor(start);
        throw reader.error("Unclosed quoted string");
    }
}
