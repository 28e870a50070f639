/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier.exceptions;

/**
 * Thrown when a typed line cannot be parsed; the message says what is wrong and where.
 */
public class CommandSyntaxException extends Exception {

    /**
     * Brigadier's takes an exception type and Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
