// Stand-in for Brigadier: a node of a command tree, a literal (no type) or an argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {

    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children;

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command,
                       SuggestionProvider<S> suggestions, List<CommandNode<S>> children) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Reads this node's part off the input into the context: its length, or -1 when a literal does not fit. */
    public int read(String input, CommandContext<S> context) {
        String token = type != null && type.greedy() ? input : input.split(" ", 2)[0];
        if (type == null) {
            return token.equals(name) ? token.length() : -1;
        }
        context.put(name, type.parse(token));
        return token.length();
    }

    /** The completions of this node for a partial word. */
    public List<String> suggest(String partial, CommandContext<S> context) {
        if (type == null) {
            return name.startsWith(partial) ? List.of(name) : List.of();
        }
        return suggestions == null ? List.of()
                : suggestions.getSuggestions(context, new SuggestionsBuilder(partial)).join().getList();
    }
}
