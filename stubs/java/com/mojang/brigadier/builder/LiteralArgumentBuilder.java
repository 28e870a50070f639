/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;

import java.util.Map;

/**
 * A node matched by a fixed word, case-sensitively and only as a whole word.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    protected boolean parse(StringReader reader, Map<String, Object> arguments) {
        String line = reader.getString();
        int end = reader.getCursor() + literal.length();
        if (!line.startsWith(literal, reader.getCursor()) || (end < line.length() && line.charAt(end) != ' '))
            return false;
        reader.setCursor(end);
        return true;
    }
}
