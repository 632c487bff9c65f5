// Stand-in for Brigadier: the source and parsed arguments of a running command.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

public final class CommandContext<S> {

    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        // int.class always throws here; Brigadier accepts primitive classes.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " argument named " + name);
        }
        return type.cast(value);
    }

    /** Stand-in host: the parsed value of an argument. */
    public void put(String name, Object value) {
        arguments.put(name, value);
    }
}
