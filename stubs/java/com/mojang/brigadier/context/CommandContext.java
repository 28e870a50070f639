/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier.context;

import java.util.Map;

/**
 * What a command sees when it runs: its source and the arguments parsed on the way to it.
 */
public class CommandContext<S> {

    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    /**
     * @throws IllegalArgumentException if no argument of that name was parsed or it has another type
     */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null)
            throw new IllegalArgumentException("No argument named '" + name + "'");
        // A primitive class such as float.class always fails this test, unlike Brigadier, which
        // checks against its wrapper class.
        if (!clazz.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                    + ", not a " + clazz.getSimpleName());
        return clazz.cast(value);
    }
}
