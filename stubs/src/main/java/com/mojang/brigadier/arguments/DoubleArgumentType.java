// Stand-in for Brigadier: a number argument with a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class DoubleArgumentType implements ArgumentType<Double> {

    private final double minimum;

    private DoubleArgumentType(double minimum) {
        this.minimum = minimum;
    }

    public static DoubleArgumentType doubleArg(double min) {
        return new DoubleArgumentType(min);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(String input) {
        double value;
        try {
            if (!input.matches("[0-9.-]+")) {
                throw new NumberFormatException(input);
            }
            value = Double.parseDouble(input);
        } catch (NumberFormatException e) {
            // Bad input and values below the minimum throw IllegalArgumentException in this stub;
            // Brigadier throws CommandSyntaxException for both.
            throw new IllegalArgumentException("Invalid double '" + input + "'");
        }
        if (value < minimum) {
            throw new IllegalArgumentException("Double must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}
