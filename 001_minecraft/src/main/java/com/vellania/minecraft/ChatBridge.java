package com.vellania.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Core of the two-way chat bridge: text cleaning, incoming line parsing and
 * the queue of outgoing chat lines.
 */
public final class ChatBridge {

    /** Longest chat text kept. */
    public static final int MAX_TEXT = 256;

    /** Longest author name kept. */
    public static final int MAX_AUTHOR = 32;

    /** Most lines kept across all players. Oldest go first. */
    public static final int MAX_QUEUED = 50;

    /** Most lines sent in one report. */
    public static final int MAX_PER_REPORT = 50;

    /** A line this old is dropped rather than sent. */
    public static final long MAX_AGE_MILLIS = 60_000L;

    /** The prefix every VellaNia line reads with. */
    public static final String PREFIX = "[VellaNia] ";

    /** VellaNia's orange. */
    public static final int ORANGE = 0xFF7F00;

    /** Shown when a line arrives without a name. */
    public static final String NO_AUTHOR = "VellaNia";

    private ChatBridge() {
    }

    /**
     * Strip everything from a string that must not reach a player's chat: section
     * signs with the code after them, control and format characters, and anything
     * past the length limit. Tabs and line breaks become spaces.
     */
    public static String clean(String s, int max) {
        if (s == null || s.isEmpty()) return "";
        // Initial capacity only; the length cap is applied after the loop.
        StringBuilder out = new StringBuilder(Math.min(s.length(), max * 2 + 8));
        for (int i = 0, n = s.length(); i < n;) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // The section sign is dropped along with the code after it.
            if (cp == '\u00A7') {
                // The next code point is skipped whatever it is, so "§ab" gives "b". A trailing
                // section sign with nothing after it is dropped alone.
                if (i < n) i += Character.charCount(s.codePointAt(i));
                continue;
            }
            if (Character.isISOControl(cp) || cp == 0x2028 || cp == 0x2029) {
                // Tabs and line breaks become a space so the words on either side stay apart.
                // Other control characters vanish.
                if (cp == '\t' || cp == '\n' || cp == '\r' || cp == 0x2028 || cp == 0x2029) out.append(' ');
                continue;
            }
            int type = Character.getType(cp);
            // Format characters, such as zero-width joiners and bidi marks, are invisible and
            // dropped.
            if (type == Character.FORMAT) continue;
            out.appendCodePoint(cp);
        }
        String result = out.toString().strip();
        // The cap counts code points, so a surrogate pair is never split: max 3 on "ab😀c" keeps
        // "ab😀". The text is stripped again because the cut can end on a space.
        if (result.codePointCount(0, result.length()) > max) {
            result = result.substring(0, result.offsetByCodePoints(0, max)).strip();
        }
        return result;
    }

    /** The form a line from VellaNia takes on the server console. */
    public static String consoleLine(String author, String text) {
        return PREFIX + author + ": " + text;
    }

    /**
     * One incoming line from VellaNia. An empty text gives no line; an empty
     * author is shown as VellaNia.
     */
    public record Incoming(String author, String text) {

        public static Incoming of(Object author, Object text) {
            String t = clean(text instanceof String s ? s : "", MAX_TEXT);
            // Callers must handle null: an empty or non-String text gives no line.
            if (t.isEmpty()) return null;
            String a = clean(author instanceof String s ? s : "", MAX_AUTHOR);
            return new Incoming(a.isEmpty() ? NO_AUTHOR : a, t);
        }
    }

    /** What /vellania status reports for the bridge, so a host can see both directions at once. */
    public static String statusLine(boolean toVellaNia, boolean fromVellaNia, boolean asked, int queued) {
        // A setting of off for to-vellania wins over whether a channel asked.
        String out = !toVellaNia
            ? "off (chat.to-vellania)"
            : asked
                ? "on, a VellaNia channel gets this server's chat" + (queued > 0 ? " (" + queued + " lines waiting)" : "")
                : "allowed, but no VellaNia channel asked for it";
        String in = fromVellaNia ? "shown in game" : "off (chat.from-vellania)";
        return "Chat to VellaNia: " + out + ". Chat from VellaNia: " + in + ".";
    }

    /**
     * The buffer of lines not yet sent. Every access is synchronized on the
     * buffer itself.
     */
    public static final class Queue {

        private record Line(String id, long atMillis, String uuid, String name, String text) {
        }

        private final Deque<Line> lines = new ArrayDeque<>();

        /**
         * Add a line. Returns false when the text is empty after cleaning or the
         * uuid is missing.
         */
        public boolean add(String uuid, String name, String text, long nowMillis) {
            String t = clean(text, MAX_TEXT);
            if (t.isEmpty() || uuid == null || uuid.isEmpty()) return false;
            // A random id per line lets remove() match exactly the lines a report carried.
            Line line = new Line(UUID.randomUUID().toString(), nowMillis, uuid, clean(name, 64), t);
            synchronized (lines) {
                // Past MAX_QUEUED the oldest lines go first, so a burst keeps the latest 50.
                lines.addLast(line);
                while (lines.size() > MAX_QUEUED) lines.removeFirst();
            }
            return true;
        }

        /**
         * The lines to send now, at most MAX_PER_REPORT. Lines that are too old,
         * or whose uuid `drop` accepts, are removed from the queue.
         */
        public List<Map<String, Object>> peek(long nowMillis, Predicate<String> drop) {
            // Returned lines stay queued until remove() is called with them.
            List<Map<String, Object>> out = new ArrayList<>();
            synchronized (lines) {
                for (Iterator<Line> it = lines.iterator(); it.hasNext();) {
                    Line line = it.next();
                    boolean gone;
                    try {
                        // Only lines strictly older than MAX_AGE_MILLIS go, so a line exactly
                        // 60,000 ms old is still sent.
                        gone = nowMillis - line.atMillis() > MAX_AGE_MILLIS
                            || (drop != null && drop.test(line.uuid()));
                    } catch (RuntimeException e) {
                        // A misbehaving predicate costs one line, not the whole drain.
                        gone = true;
                    }
                    if (gone) {
                        it.remove();
                        continue;
                    }
                    // Lines past the cap stay queued for a later report. The loop keeps running so
                    // stale lines behind them are still purged.
                    if (out.size() >= MAX_PER_REPORT) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", line.id());
                    // Converted to whole seconds, truncated: 1,234,567 ms gives 1234.
                    m.put("ts", line.atMillis() / 1000L);
                    m.put("uuid", line.uuid());
                    m.put("name", line.name());
                    m.put("text", line.text());
                    out.add(m);
                }
            }
            return out;
        }

        /** Forget the lines that were sent. Matched by id, so lines added meanwhile survive. */
        public void remove(Collection<Map<String, Object>> sent) {
            if (sent == null || sent.isEmpty()) return;
            Set<Object> ids = new HashSet<>();
            // A map without an id adds null, which matches nothing because every line has an id.
            for (Map<String, Object> m : sent) ids.add(m.get("id"));
            synchronized (lines) {
                lines.removeIf(line -> ids.contains(line.id()));
            }
        }

        public void clear() {
            synchronized (lines) {
                lines.clear();
            }
        }

        public int size() {
            synchronized (lines) {
                return lines.size();
            }
        }

        public boolean isEmpty() {
            // Takes the lock through size().
            return size() == 0;
        }
    }
}
