/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the registered command trees and runs typed lines through them.
 */
public class CommandDispatcher<S> {

    /** Nameless root; each registered command becomes one of its children. */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds a command tree under the root. */
    public void register(LiteralArgumentBuilder<S> command) {
        // Commands with the same name are kept side by side here, and only the first is reached;
        // Brigadier merges them into one node.
        root.then(command);
    }

    /**
     * Parses {@code input} (without a leading slash) through the registered trees and runs the
     * command of the node reached.
     *
     * @return the value returned by that command
     * @throws CommandSyntaxException if the line is unknown, incomplete or has a bad argument
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root.parseChildren(new StringReader(input), arguments);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
