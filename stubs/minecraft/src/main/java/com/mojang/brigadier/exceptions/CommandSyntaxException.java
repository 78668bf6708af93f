// Stand-in for Mojang brigadier: a typed line that does not parse, or a command refusing its input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return super.getMessage(); }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }

    /** The message, then the line up to and including the word that went wrong. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        // Brigadier adds "at position N" and shows at most ten characters before the cursor; here
        // the context runs from the line's start through the failing word.
        int end = input.indexOf(' ', Math.min(cursor, input.length()));
        return super.getMessage() + ": " + input.substring(0, end < 0 ? input.length() : end) + "<--[HERE]";
    }
}
