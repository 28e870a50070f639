/*
 * Stand-in for Mojang Brigadier: a small working replacement written for this project from the
 * calls in SubtitleCommand. It is not the original library and holds only the members used here.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.regex.Pattern;

/**
 * A decimal number, such as 2, -0.5 or .25, that is not below a minimum.
 */
public class FloatArgumentType implements ArgumentType<Float> {

    /**
     * A leading plus sign is taken here; Brigadier's float reader stops at it and fails.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)");

    private final float minimum;

    private FloatArgumentType(float minimum) {
        this.minimum = minimum;
    }

    public static FloatArgumentType floatArg(float min) {
        return new FloatArgumentType(min);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token = reader.readWord();
        reader.setCursor(start);
        if (!NUMBER.matcher(token).matches())
            throw reader.error("Invalid float '" + token + "'");
        float value = Float.parseFloat(token);
        if (value < minimum)
            throw reader.error("Float must not be less than " + minimum + ", found " + token);
        reader.setCursor(start + token.length());
        return value;
    }
}
