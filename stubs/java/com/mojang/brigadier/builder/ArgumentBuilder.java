/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a command tree: its children and the command run when a line ends at it. The
 * builders are the nodes themselves; T is the concrete builder type returned for chaining.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    /**
     * Reads this node's own part of the line at the cursor, which is at neither a space nor the
     * end. Returns false when a literal does not match; stores an argument's value in arguments.
     */
    protected abstract boolean parse(StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * Parses the rest of the line below this node and returns the node where it ends, which has a
     * command. A matching literal child is taken over any argument; otherwise the argument
     * children are tried in the order they were added, and the first whose branch parses to the
     * end wins. If none does, the first one's error is thrown.
     */
    public ArgumentBuilder<S, ?> parseChildren(StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        // Runs of spaces are skipped here, at the start and end of the line as well; Brigadier
        // takes exactly one space between parts and fails on extra ones.
        reader.skipSpaces();
        if (!reader.canRead()) {
            if (command == null)
                throw reader.error("Incomplete command");
            return this;
        }
        int start = reader.getCursor();
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder && child.parse(reader, arguments))
                return child.parseChildren(reader, arguments);
        }
        CommandSyntaxException first = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder)
                continue;
            Map<String, Object> branch = new HashMap<>(arguments);
            reader.setCursor(start);
            try {
                child.parse(reader, branch);
                if (reader.canRead() && reader.peek() != ' ')
                    throw reader.error("Expected a space after the argument");
                ArgumentBuilder<S, ?> end = child.parseChildren(reader, branch);
                arguments.putAll(branch);
                return end;
            } catch (CommandSyntaxException e) {
                if (first == null)
                    first = e;
            }
        }
        if (first != null)
            throw first;
        reader.setCursor(start);
        String word = reader.readWord();
        reader.setCursor(start);
        throw reader.error("Unknown command '" + word + "'");
    }
}
