// Stand-in for Mojang brigadier: a one-word or rest-of-the-line text argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String s;
        if (greedy) {
            s = reader.getRemaining();
            reader.setCursor(reader.getString().length());
        } else {
            s = reader.readUnquotedString();
        }
        // Brigadier returns the empty string here instead of throwing.
        if (s.isEmpty()) throw new CommandSyntaxException("Expected a string", reader.getString(), start);
        return s;
    }
}
