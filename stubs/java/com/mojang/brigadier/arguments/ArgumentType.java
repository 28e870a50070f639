/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads one argument value at the reader's cursor, which is never at a space or the end.
 */
public interface ArgumentType<T> {

    /**
     * Brigadier's interface also has suggestion and example defaults.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
