// Stand-in for the Paper API: the Brigadier command registrar, with the small dispatcher that the stand-in
// console runs commands and tab completion through.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

/**
 * Paper's Commands is an interface given to plugins; here it is a final class that also keeps the
 * registered roots and runs them.
 */
public final class Commands {

    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new ConcurrentHashMap<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * This stub returns nothing and lets an alias replace any root of the same name without
     * notice; Paper's register returns the set of labels it actually registered.
     */
    public void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        roots.put(node.getName(), node);
        aliases.forEach(alias -> roots.put(alias, node));
    }

    /** Stand-in host: runs a command line (without its slash); the sender is told when it does not parse. */
    public void dispatch(CommandSender sender, String line) {
        CommandContext<CommandSourceStack> context = new CommandContext<>(new CommandSourceStack(sender));
        CommandNode<CommandSourceStack> node;
        try {
            node = walk(line.strip(), context);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
            return;
        }
        if (node.getCommand() == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command: /" + line.strip(), NamedTextColor.RED));
            return;
        }
        node.getCommand().run(context);
    }

    /** Stand-in host: the completions for the last word of a partial command line. */
    public List<String> suggest(CommandSender sender, String line) {
        CommandContext<CommandSourceStack> context = new CommandContext<>(new CommandSourceStack(sender));
        int space = line.lastIndexOf(' ');
        String partial = line.substring(space + 1);
        List<String> suggestions = new ArrayList<>();
        if (space < 0) {
            roots.forEach((name, node) -> {
                if (name.startsWith(partial) && node.canUse(context.getSource())) {
                    suggestions.add(name);
                }
            });
            return suggestions;
        }
        try {
            for (CommandNode<CommandSourceStack> child : walk(line.substring(0, space), context).getChildren()) {
                if (child.canUse(context.getSource())) {
                    suggestions.addAll(child.suggest(partial, context));
                }
            }
        } catch (IllegalArgumentException e) {
            // nothing to suggest after words that do not parse
        }
        return suggestions;
    }

    private CommandNode<CommandSourceStack> walk(String input, CommandContext<CommandSourceStack> context) {
        String[] head = input.split(" ", 2);
        CommandNode<CommandSourceStack> node = roots.get(head[0]);
        if (node == null || !node.canUse(context.getSource())) {
            throw new IllegalArgumentException("Unknown command: /" + input);
        }
        String rest = head.length > 1 ? head[1].strip() : "";
        while (!rest.isEmpty()) {
            String error = "Incorrect argument for command: /" + input;
            CommandNode<CommandSourceStack> next = null;
            for (CommandNode<CommandSourceStack> child : node.getChildren()) {
                if (!child.canUse(context.getSource())) {
                    continue;
                }
                try {
                    int length = child.read(rest, context);
                    if (length >= 0) {
                        next = child;
                        rest = rest.substring(length).strip();
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    error = e.getMessage();
                }
            }
            if (next == null) {
                throw new IllegalArgumentException(error);
            }
            node = next;
        }
        return node;
    }
}
