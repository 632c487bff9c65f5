// Stand-in for the Paper API: the lifecycle event types a plugin can handle.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

public final class LifecycleEvents {

    /** Fired after the plugin enables, with the registrar of Brigadier commands. */
    public static final Type<CommandsEvent> COMMANDS = new Type<>();

    private LifecycleEvents() {
    }

    /** A lifecycle event type whose handlers take events of type E. */
    public static final class Type<E> {
    }

    /** The COMMANDS event: its registrar takes the plugin's command trees. */
    public record CommandsEvent(Commands registrar) {
    }
}
