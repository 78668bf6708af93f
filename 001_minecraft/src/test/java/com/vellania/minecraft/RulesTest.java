package com.vellania.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the core's jobs rest on: JSON, the endpoint check, the updater's refusals. */
class RulesTest {

    @TempDir Path dir;

    @Test
    void jsonRoundTripsKeepingOrderAndNumberKinds() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("z", Long.MAX_VALUE);
        m.put("a", 12.5);
        m.put("s", "q\"\\\n\u0001é");
        m.put("l", List.of(true, false, 12L));
        m.put("n", null);
        String text = Json.write(m);
        Object back = JsonParser.parse(text);
        assertEquals(m, back);
        assertEquals(List.of("z", "a", "s", "l", "n"), new ArrayList<>(((Map<?, ?>) back).keySet()));
        assertEquals(Long.class, ((Map<?, ?>) JsonParser.parse("{\"v\":12}")).get("v").getClass());
        assertEquals("null", Json.write(Double.NaN));
        assertEquals("\"plain\"", Json.write("plain"));
        assertEquals(List.of(1L), JsonParser.parse(" [1] "));
    }

    @Test
    void badJsonIsRefusedWithIllegalArgument() {
        for (String bad : new String[] {"", "{", "{\"a\" 1}", "[1,]", "01", "tru", "\"\\x\"", "{} x", "1.", "-"}) {
            assertThrows(IllegalArgumentException.class, () -> JsonParser.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> JsonParser.parse(null));
        assertThrows(IllegalArgumentException.class, () -> JsonParser.parse("[".repeat(100_000)));
    }

    @Test
    void endpointMustBeHttpsExceptOnThisMachine() {
        assertNull(new LinkConfig(" https://vellania.example/ ", "t", 10).problem());
        assertEquals("https://vellania.example", new LinkConfig("https://vellania.example//", "t", 10).endpoint());
        assertNull(new LinkConfig("http://127.0.0.1:8765", "t", 10).problem());
        assertNull(new LinkConfig("http://localhost:8765", "t", 10).problem());
        assertTrue(new LinkConfig("http://vellania.example", "t", 10).problem().contains("https"));
        assertTrue(new LinkConfig("ftp://vellania.example", "t", 10).problem() != null);
        assertTrue(new LinkConfig("", "t", 10).problem() != null);
        assertTrue(new LinkConfig("https://", "t", 10).problem() != null);
        assertFalse(new LinkConfig("https://vellania.example", " ", 10).isConfigured());
        assertEquals(5, new LinkConfig("https://vellania.example", "t", 1).intervalSeconds());
    }

    @Test
    void updaterInstallsOnlyAnOfficialDownloadMatchingItsChecksum() throws Exception {
        byte[] jar = "new jar".getBytes();
        String sum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        Path running = Files.writeString(dir.resolve("link.jar"), "old jar");
        List<String> log = new ArrayList<>();
        Updater u = new Updater(new BuildInfo("1.0", "paper", "1.21.11"), true, true, () -> running,
                dir.resolve("data"), log::add, url -> jar);

        u.install(new Updater.Offer("1.1", "https://releases.updates.example/link.jar", "ff" + sum.substring(2)));
        assertEquals("old jar", Files.readString(running));
        assertTrue(log.get(log.size() - 1).contains("SHA-256"));

        Updater.Offer elsewhere = new Updater.Offer("1.1", "https://elsewhere.example/link.jar", sum);
        u.install(elsewhere);
        assertEquals("old jar", Files.readString(running));
        assertFalse(u.noticeText(elsewhere).contains("installed"));

        Updater.Offer official = new Updater.Offer("1.1", "https://releases.updates.example/link.jar", sum);
        u.install(official);
        assertEquals("new jar", Files.readString(running));
        assertTrue(u.noticeText(official).contains("installed for the next restart"));

        assertNull(Updater.Offer.fromReply("{\"update\":{\"url\":\"https://releases.updates.example/x\"}}"));
        assertNull(Updater.Offer.fromReply("not json"));
        assertFalse(u.officialUrl("http://releases.updates.example/x.jar"));
        assertFalse(u.officialUrl("https://releases.updates.example:444/x.jar"));
    }
}
