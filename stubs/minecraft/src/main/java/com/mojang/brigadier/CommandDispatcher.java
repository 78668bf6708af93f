// Stand-in for Mojang brigadier: holds the command tree, parses a typed line and runs the matching node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses {@code input} (no leading slash) for {@code source} and runs the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new LinkedHashMap<>();
        Command<S> cmd = parse(root, new StringReader(input), source, args, true);
        return cmd.run(new CommandContext<>(source, input, args));
    }

    // Depth-first: literal children before arguments, the first full match wins; the error of the
    // furthest-reaching failed branch is the one reported.
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args,
                             boolean atRoot) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null && !atRoot) return node.getCommand();
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
        }
        int start = reader.getCursor();
        if (!atRoot) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument", reader.getString(), start);
            }
            reader.skip();
        }
        int from = reader.getCursor();
        CommandSyntaxException best = null;
        // Brigadier tries only the literal when one matches the next word, but here the arguments
        // are still tried after a matching literal's branch fails.
        for (int pass = 0; pass < 2; pass++) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child instanceof LiteralCommandNode) != (pass == 0) || !child.canUse(source)) continue;
                reader.setCursor(from);
                if (child instanceof LiteralCommandNode<S> lit && !lit.getLiteral().equals(reader.readUnquotedString())) {
                    continue;
                }
                reader.setCursor(from);
                Map<String, Object> mine = new LinkedHashMap<>(args);
                try {
                    Object value = child.parse(reader);
                    if (!(child instanceof LiteralCommandNode)) mine.put(child.getName(), value);
                    // Redirects and forks are not followed, as brigadier follows them; only a
                    // node's own children are tried.
                    Command<S> found = parse(child, reader, source, mine, false);
                    args.clear();
                    args.putAll(mine);
                    return found;
                } catch (CommandSyntaxException e) {
                    if (best == null || e.getCursor() > best.getCursor()) best = e;
                }
            }
        }
        reader.setCursor(start);
        if (best != null) throw best;
        throw new CommandSyntaxException(atRoot ? "Unknown command" : "Incorrect argument for command",
                reader.getString(), from);
    }
}
