/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * The action attached to a node by {@code executes}; its result is what
 * {@link CommandDispatcher#execute} returns.
 */
@FunctionalInterface
public interface Command<S> {

    /**
     * Brigadier's Command also defines SINGLE_SUCCESS, which this stub lacks.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
