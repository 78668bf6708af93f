package com.vellania.minecraft;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds server console commands for admin actions.
 *
 * An action arrives as a name plus plain typed arguments. This class maps the
 * action in an allowlist to a fixed command template and fills in the
 * arguments, each checked against a strict per-field rule.
 */
public final class AdminAction {

    /**
     * No instances; every member is static.
     */
    private AdminAction() {
    }

    /** The accepted action names. */
    public static final Set<String> ALL = Set.of(
        "kick", "ban", "unban",
        "whitelist_add", "whitelist_remove", "whitelist_on", "whitelist_off", "whitelist_list",
        "op", "deop",
        "gamemode", "teleport",
        "broadcast", "tell",
        "time", "weather", "difficulty",
        "save", "stop",
        "console"
    );

    /**
     * A player name: letters, digits, underscore and dot, up to 32. No spaces,
     * no selectors, no command separators.
     */
    private static final Pattern NAME = Pattern.compile("^[.A-Za-z0-9_]{1,32}$");

    private static final Set<String> GAMEMODES = Set.of("survival", "creative", "adventure", "spectator");
    private static final Set<String> WEATHER = Set.of("clear", "rain", "thunder");
    private static final Set<String> DIFFICULTY = Set.of("peaceful", "easy", "normal", "hard");
    private static final Set<String> TIME_WORDS = Set.of("day", "noon", "night", "midnight");

    /**
     * Produce the command to run, or throw IllegalArgumentException naming the
     * bad field. The string is run on the server console.
     */
    public static String build(String action, Map<String, Object> a) {
        // Null is rejected here so the switch below never sees it; switching on a null String
        // throws NullPointerException.
        if (action == null || !ALL.contains(action)) {
            throw new IllegalArgumentException("unknown action");
        }

        // The map is only read by actions that take arguments, so the no-argument actions also
        // accept a null map.
        return switch (action) {
            case "kick" -> "kick " + name(a, "player") + reason(a);
            case "ban" -> "ban " + name(a, "player") + reason(a);
            case "unban" -> "pardon " + name(a, "player");
            case "whitelist_add" -> "whitelist add " + name(a, "player");
            case "whitelist_remove" -> "whitelist remove " + name(a, "player");
            case "whitelist_on" -> "whitelist on";
            case "whitelist_off" -> "whitelist off";
            case "whitelist_list" -> "whitelist list";
            case "op" -> "op " + name(a, "player");
            case "deop" -> "deop " + name(a, "player");
            case "gamemode" -> "gamemode " + oneOf(a, "mode", GAMEMODES) + " " + name(a, "player");
            case "teleport" -> teleport(a);
            case "broadcast" -> "say " + text(a, "message", 256, true);
            case "tell" -> "tell " + name(a, "player") + " " + text(a, "message", 256, true);
            case "time" -> "time set " + time(a);
            case "weather" -> "weather " + oneOf(a, "value", WEATHER);
            case "difficulty" -> "difficulty " + oneOf(a, "value", DIFFICULTY);
            case "save" -> "save-all flush";
            case "stop" -> "stop";
            case "console" -> console(a);
            // Unreachable after the ALL check, but a switch expression over String needs a
            // default.
            default -> throw new IllegalArgumentException("unknown action");
        };
    }

    /**
     * Drop control characters and the Unicode line and paragraph separators,
     * keep at most {@code max} characters, and trim the result. Dropping every
     * line break keeps the text on a single command line.
     */
    static String clean(String s, int max) {
        // Precondition: s is not null. The capacity is only a starting size.
        StringBuilder sb = new StringBuilder(Math.min(s.length(), max));
        // The limit counts kept characters, so dropped ones do not use it up: with max 3, "a\nbcd"
        // gives "abc". Trimming comes after the cut, so the result can be shorter than max.
        for (int i = 0; i < s.length() && sb.length() < max; i++) {
            char c = s.charAt(i);
            if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') {
                continue;
            }
            sb.append(c);
        }
        return sb.toString().trim();
    }

    private static String name(Map<String, Object> a, String key) {
        Object v = a.get(key);
        // Anything not a String, including a missing key, becomes "" and fails the pattern, which
        // needs at least one character.
        String s = v instanceof String raw ? raw.trim() : "";
        if (!NAME.matcher(s).matches()) {
            throw new IllegalArgumentException(key + " must be a player name (letters, digits, underscore; up to 32)");
        }
        return s;
    }

    private static String text(Map<String, Object> a, String key, int max, boolean required) {
        Object v = a.get(key);
        // A missing or non-String value becomes "", which fails only when required.
        String s = v instanceof String raw ? clean(raw, max) : "";
        if (required && s.isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return s;
    }

    /** The optional reason, appended to a kick or ban after a space. */
    private static String reason(Map<String, Object> a) {
        String r = text(a, "reason", 200, false);
        // An empty reason adds nothing, so no trailing space follows the name.
        return r.isEmpty() ? "" : " " + r;
    }

    private static String oneOf(Map<String, Object> a, String key, Set<String> allowed) {
        Object v = a.get(key);
        // Case-folded with Locale.ROOT so "SURVIVAL" matches whatever the default locale.
        String s = v instanceof String raw ? raw.trim().toLowerCase(Locale.ROOT) : "";
        if (!allowed.contains(s)) {
            throw new IllegalArgumentException(key + " is not one of the allowed values");
        }
        return s;
    }

    /** A time of day, either a keyword or a whole number of ticks. */
    private static String time(Map<String, Object> a) {
        Object v = a.get("value");
        if (v instanceof String s) {
            String w = s.trim().toLowerCase(Locale.ROOT);
            if (TIME_WORDS.contains(w)) {
                return w;
            }
        } else if (v instanceof Number n) {
            double d = n.doubleValue();
            // NaN fails the rint comparison and infinities fail the range, so only whole values
            // from 0 to 24000 pass: 6000.0 gives "6000", and 6000.5 is rejected.
            if (d == Math.rint(d) && d >= 0 && d <= 24000) {
                return Long.toString((long) d);
            }
        }
        throw new IllegalArgumentException("value must be day, noon, night, midnight or a whole number of ticks from 0 to 24000");
    }

    private static String teleport(Map<String, Object> a) {
        String who = name(a, "player");
        // The presence of to_player alone picks the player form. A bad value there throws instead
        // of falling back to coordinates.
        if (a.containsKey("to_player")) {
            return "tp " + who + " " + name(a, "to_player");
        }
        return "tp " + who + " " + coord(a, "x") + " " + coord(a, "y") + " " + coord(a, "z");
    }

    private static String coord(Map<String, Object> a, String key) {
        Object v = a.get(key);
        // The range is ±3e7 inclusive. Values print with two places, e.g. -3 gives "-3.00" and
        // 12.5 gives "12.50".
        if (v instanceof Number n && !Double.isNaN(n.doubleValue()) && !Double.isInfinite(n.doubleValue())
            && Math.abs(n.doubleValue()) <= 3e7) {
            // Locale.ROOT keeps a decimal point whatever the server's locale.
            return String.format(Locale.ROOT, "%.2f", n.doubleValue());
        }
        throw new IllegalArgumentException("give to_player, or x, y and z as numbers");
    }

    /**
     * A free-form command: one line, leading slashes removed.
     */
    private static String console(Map<String, Object> a) {
        String c = text(a, "command", 256, true);
        // Trims after each slash, so "/ /say hi" becomes "say hi".
        while (c.startsWith("/")) {
            c = c.substring(1).trim();
        }
        // Input made only of slashes is empty here even though text() accepted it.
        if (c.isEmpty()) {
            throw new IllegalArgumentException("command is required");
        }
        return c;
    }
}
