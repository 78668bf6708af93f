/*
 * Reads JSON by recursive descent, using one instance per parse call that holds the text and a
 * cursor every helper advances. value looks at the next character and hands off to object, array,
 * string, word or number. The two container readers call value again with the depth raised by one.
 * space skips whitespace around each token, parse insists that the whole text is used, and bad
 * builds every error with the cursor position in its message.
 */
package com.vellania.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text into plain Java values: objects become LinkedHashMap (key order kept), arrays
 * List, whole numbers Long (Double past the long range), fractions Double. Any bad input throws
 * IllegalArgumentException.
 */
public final class JsonParser {

    /** Deeper nesting than this is refused rather than risking the stack. */
    private static final int MAX_DEPTH = 512;

    private final String s;
    /**
     * Cursor into s. Each reader leaves it just past what it consumed, which is what lets parse
     * detect leftover text.
     */
    private int i;

    private JsonParser(String s) {
        this.s = s;
    }

    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("no JSON text");
        JsonParser p = new JsonParser(text);
        p.space();
        Object v = p.value(0);
        p.space();
        // After the value and any trailing spaces the cursor must be at the end, so "{} x" fails
        // here instead of returning the empty map.
        if (p.i != text.length()) throw p.bad("text after the value");
        return v;
    }

    private Object value(int depth) {
        // The top value is read at depth 0, so values nested down to depth 512 are accepted. A
        // long run of [ fails here as a normal error instead of exhausting the call stack.
        if (depth > MAX_DEPTH) throw bad("nested too deeply");
        if (i >= s.length()) throw bad("unexpected end");
        char c = s.charAt(i);
        switch (c) {
            case '{': return object(depth);
            case '[': return array(depth);
            case '"': return string();
            case 't': return word("true", Boolean.TRUE);
            case 'f': return word("false", Boolean.FALSE);
            case 'n': return word("null", null);
            default:
                // Only '-' or a digit can start a number, so input starting with '+' or '.'
                // reaches the error below.
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw bad("unexpected '" + c + "'");
        }
    }

    private Map<String, Object> object(int depth) {
        Map<String, Object> m = new LinkedHashMap<>();
        i++;
        space();
        // An empty object returns as soon as the opening brace is seen. After a comma the loop
        // demands a key, so {"a":1,} fails with "expected a key".
        if (peek() == '}') { i++; return m; }
        while (true) {
            space();
            if (peek() != '"') throw bad("expected a key");
            String k = string();
            space();
            expect(':');
            space();
            // A repeated key keeps the position of its first occurrence in the LinkedHashMap but
            // takes the later value.
            m.put(k, value(depth + 1));
            space();
            char c = next();
            if (c == '}') return m;
            if (c != ',') throw bad("expected , or }");
        }
    }

    private List<Object> array(int depth) {
        List<Object> l = new ArrayList<>();
        i++;
        space();
        // After a comma, value must find an element, so "[1,]" fails on the ']' with "unexpected".
        if (peek() == ']') { i++; return l; }
        while (true) {
            space();
            l.add(value(depth + 1));
            space();
            char c = next();
            if (c == ']') return l;
            if (c != ',') throw bad("expected , or ]");
        }
    }

    private String string() {
        i++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            // Raw characters below 0x20 are refused before the backslash test. If the closing
            // quote never comes, next throws "unexpected end".
            if (c < 0x20) throw bad("control character in a string");
            if (c != '\\') { sb.append(c); continue; }
            char e = next();
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (i + 4 > s.length()) throw bad("short \\u escape");
                    try {
                        // Four hex digits give exactly one UTF-16 char. A surrogate pair arrives
                        // as two escapes appended in turn, and the two chars join back into one
                        // code point.
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw bad("bad \\u escape");
                    }
                    i += 4;
                }
                default -> throw bad("bad escape");
            }
        }
    }

    private Object number() {
        int start = i;
        if (peek() == '-') i++;
        // A leading zero takes no further digits. "01" therefore returns 0 with the cursor on the
        // 1, and parse rejects that 1 as text after the value.
        if (peek() == '0') {
            i++;
        } else if (!digits()) {
            throw bad("bad number");
        }
        // A fraction or an exponent makes the result a Double, so "1e2" gives 100.0 and not the
        // Long 100.
        boolean whole = true;
        if (peek() == '.') {
            i++;
            whole = false;
            if (!digits()) throw bad("bad number");
        }
        if (peek() == 'e' || peek() == 'E') {
            i++;
            whole = false;
            if (peek() == '+' || peek() == '-') i++;
            if (!digits()) throw bad("bad number");
        }
        String n = s.substring(start, i);
        if (whole) {
            try {
                // Example: 9223372036854775808 is one past Long.MAX_VALUE, so parseLong throws and
                // the number comes back as the Double 9.223372036854776E18.
                return Long.parseLong(n);
            } catch (NumberFormatException ex) {
                // Past the long range: kept as an approximate double.
            }
        }
        return Double.parseDouble(n);
    }

    private boolean digits() {
        int start = i;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        return i > start;
    }

    private Object word(String w, Object v) {
        // Only the word's own letters are matched. "truex" reads as true here and then fails on
        // the x at the caller.
        if (!s.startsWith(w, i)) throw bad("unexpected word");
        i += w.length();
        return v;
    }

    private void space() {
        while (i < s.length()) {
            char c = s.charAt(i);
            // Only space, tab, newline and carriage return are skipped.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            i++;
        }
    }

    private char peek() {
        // '\0' marks the end of the text. No JSON token starts with it, so the callers'
        // comparisons fail and report their own error.
        return i < s.length() ? s.charAt(i) : '\0';
    }

    private char next() {
        if (i >= s.length()) throw bad("unexpected end");
        return s.charAt(i++);
    }

    private void expect(char c) {
        if (next() != c) throw bad("expected " + c);
    }

    private IllegalArgumentException bad(String why) {
        return new IllegalArgumentException("Bad JSON at " + i + ": " + why);
    }
}
