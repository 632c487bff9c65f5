// Stand-in for Brigadier: the type of a command argument.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {

    /** Parses the word this argument owns (the rest of the line when greedy); a bad value throws IllegalArgumentException. */
    T parse(String input);

    /**
     * Brigadier has no greedy(); its parse reads a StringReader itself.
     */
    default boolean greedy() {
        return false;
    }
}
