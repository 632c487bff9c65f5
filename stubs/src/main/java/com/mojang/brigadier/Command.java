// Stand-in for Brigadier: what a command node runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {

    int SINGLE_SUCCESS = 1;

    /**
     * Brigadier's run declares CommandSyntaxException; this one declares none.
     */
    int run(CommandContext<S> context);
}
