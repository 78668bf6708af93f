/*
 * Turns the operator's properties file into one immutable value that holds every plugin setting.
 * load makes sure the file exists, writing TEMPLATE when it is absent, then reads it as UTF-8 and
 * passes the result to from. from builds each component through boolOf and intOf, so missing,
 * blank or unparsable entries take their defaults and numbers are clamped into fixed ranges.
 * Problems go to the caller's warn consumer instead of being thrown, so a bad file still yields a
 * usable Settings. from can also be called directly with Properties already in hand.
 */
package com.vellania.minecraft;

import com.vellania.minecraft.voice.VoiceConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Every plugin setting, with validation and clamping. Values that do not parse
 * fall back to the documented defaults and numbers out of range are clamped,
 * so the plugin still starts and reports what it can.
 */
public record Settings(
        LinkConfig link,
        String serverName,
        boolean mapEnabled,
        int mapRadiusChunks,
        int mapRefreshSeconds,
        int mapMinRerenderSeconds,
        boolean headsEnabled,
        boolean adminEnabled,
        Set<String> adminAllow,
        boolean profilesEnabled,
        boolean profilesHeatmap,
        boolean iconsEnabled,
        boolean iconsDownloadVanilla,
        boolean tradeEnabled,
        boolean tradeRequireNearby,
        int tradeMaxDistance,
        boolean tradeReport,
        boolean privacyDefaultHidden,
        boolean camHintEnabled,
        int camHintRemindDays,
        boolean camRenderEnabled,
        int camRenderPerHour,
        VoiceConfig voice,
        boolean chatToVellaNia,
        boolean chatFromVellaNia,
        boolean updateNotify,
        boolean updateAuto
) {
    /** The file an operator writes. Every line that matters is documented here. */
    public static final String TEMPLATE = """
            # VellaNia Link (Unofficial). Not made or endorsed by Mojang or Microsoft.
            #
            # In VellaNia: open the Minecraft channel, go to Setup, and press
            # "Create plugin token". Then put the two values here and restart the server.
            # The token is a password. Do not post it in screenshots or support requests.

            # Where to report. Must be https (http is only allowed for localhost).
            endpoint=
            token=

            # The name shown in VellaNia.
            server-name=Minecraft Server

            # How often to report, in seconds (5 or more). VellaNia may ask for longer.
            interval-seconds=10

            # The world map shown in VellaNia: loaded chunks around players are drawn and kept,
            # so the map grows as people explore. /gamevoxlink render <radius> draws around you.
            map.enabled=true
            map.radius-chunks=6
            map.refresh-seconds=30
            map.min-rerender-seconds=300

            # Player heads: each player's face (cut from their skin) on the map and in the lists.
            heads.enabled=true

            # Remote administration from VellaNia (the Admin tab). OFF until you turn it on, and
            # only the actions you list can ever run, whatever VellaNia sends. Who may use them
            # is set in VellaNia, per group, in the Minecraft channel's permissions.
            # Actions: kick, ban, unban, whitelist_add, whitelist_remove, whitelist_on,
            #   whitelist_off, whitelist_list, op, deop, gamemode, teleport, broadcast, tell,
            #   time, weather, difficulty, save, stop, console
            # 'op', 'stop' and 'console' are the most powerful: add them only if you mean it.
            admin.enabled=false
            admin.allow=
            # Example: admin.allow=kick,ban,unban,whitelist_add,whitelist_remove,broadcast,save
            #
            # Player profiles: VellaNia members can open a player's profile (hours played, kills, deaths,
            # recent sessions). The numbers come from the game's own statistics files on this server,
            # and the plugin keeps session times and a heat map of where each player spends time in
            # the folder next to this file. Nothing is stored at VellaNia: it asks this server when
            # someone opens a profile. The heat map is only sent to members whose VellaNia group
            # may see locations; heatmap=false turns it off entirely.
            profiles.enabled=true
            profiles.heatmap=true
            #
            # Item pictures for the Trades tab, drawn from the game's own textures: the mods in mods/ and
            # Minecraft's client file, downloaded once from Mojang (about 25 MB) into the cache folder.
            icons.enabled=true
            icons.download-vanilla-assets=true
            #
            # Safe player-to-player trading with /trade <player> (both must be close, in survival or
            # adventure mode). Finished trades also show in VellaNia when report-to-vellania is true.
            trade.enabled=true
            trade.require-nearby=true
            trade.max-distance=24
            trade.report-to-vellania=true
            #
            # Privacy: every player can hide their location and profile from VellaNia with /gvprivacy hide.
            # default-hidden=true means nobody is shown until they opt in with /gvprivacy show.
            privacy.default-hidden=false
            #
            # The VellaNia GameLink client mod puts screenshots of this server in the Minecraft channel. A
            # server cannot install a mod for its players, so Java players who join without it get one
            # chat line with a link to it, at most once every remind-days days (0 = every time they
            # join). Bedrock players are never told. /gamevoxlink shows how many online players have it.
            cam-hint.enabled=true
            cam-hint.remind-days=7
            #
            # Camera pictures drawn by this server: when no player's game can take a picture of a saved
            # view (they are offline or far away, or the view was added on the VellaNia page), VellaNia asks
            # this server to draw it from the world's blocks and the game's textures. It runs on a
            # background thread, one picture at a time, and only copies chunks that are already loaded
            # or saved (Fabric and NeoForge: only loaded ones). per-hour caps how many it draws (1-120).
            cam-render.enabled=true
            cam-render.per-hour=30
            #
            # In-game proximity voice: players in the same VellaNia voice channel hear each other by distance and
            # direction while they play here. OFF until you turn it on. It needs the VellaNia GameLink client mod
            # and the VellaNia desktop app on each player's computer; everyone else is heard as usual. Positions
            # never leave the players' computers. Ranges are in blocks (1-64); players pick one with a key (V)
            # and can turn it off for themselves with /gvvoice off.
            voice.enabled=false
            voice.whisper=4
            voice.normal=16
            voice.shout=32
            #
            # Chat bridge between this server and a VellaNia text channel. The VellaNia side decides which
            # channel (if any) gets the chat, in the Minecraft channel's settings in VellaNia; these switches
            # let you refuse either direction. to-vellania sends what players type in chat (not commands,
            # whispers, /say or /me; never from players hidden with /gvprivacy hide) while a channel asks for
            # it. from-vellania shows that channel's messages to everyone here as "[VellaNia] name: text".
            chat.to-vellania=true
            chat.from-vellania=true
            #
            # Updates. notify=true writes one line to the console when VellaNia knows a newer VellaNia Link jar
            # for this server type and Minecraft version, and tells operators once when they join.
            # auto=true (OFF by default) replaces this mod's jar with the new one, downloaded from
            # releases.updates.example and checked against its SHA-256. It takes effect when the server restarts;
            # the server is never restarted for it. Only this file can turn it on, never VellaNia.
            update.notify=true
            update.auto=false
            """;

    /**
     * Loads the settings file, writing the template first if nothing is there.
     * Returns defaults plus a warning when the file will not read, so the
     * operator learns why nothing is being reported.
     */
    public static Settings load(Path file, Consumer<String> warn) {
        // Stays empty if reading fails, so from then fills in every default, including an empty
        // endpoint and token.
        Properties props = new Properties();
        try {
            // Only a missing file gets the template; an existing file, even an empty one, is never
            // overwritten, so operator edits survive restarts.
            if (!Files.exists(file)) {
                // A bare file name has no parent directory, so the directory step is skipped in
                // that case.
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                // The same file is read back just below, so the first start runs on the template's
                // values and the operator has a documented file to edit.
                Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
            }
            // Try-with-resources closes the stream even when parsing fails.
            try (InputStream in = Files.newInputStream(file)) {
                // An explicit UTF-8 reader is used because Properties.load given a plain
                // InputStream decodes it as ISO-8859-1, which would garble non-Latin server names.
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // Any I/O failure lands here, whether it comes from creating the directory, writing
            // the template or reading. The message tells the operator why nothing is reported, and
            // loading carries on.
            warn.accept("Could not read " + file + ": " + e.getMessage()
                    + ". Using the defaults (nothing is reported).");
        }
        // Reached on both paths, so load never returns null and never throws for I/O problems.
        return from(props, warn);
    }

    /** Builds the value object from already-parsed properties. */
    public static Settings from(Properties p, Consumer<String> warn) {
        // A missing endpoint or token becomes an empty string rather than null. The interval is
        // clamped to 1..3600 seconds, so interval-seconds=0 gives 1 and 9000 gives 3600.
        LinkConfig link = new LinkConfig(
                p.getProperty("endpoint", ""),
                p.getProperty("token", ""),
                intOf(p, "interval-seconds", 10, 1, 3600));
        // Insertion order keeps the operator's listing order and collapses duplicates. For
        // example, admin.allow= kick, ,kick,ban yields kick then ban, provided both are in
        // AdminAction.ALL.
        Set<String> allow = new LinkedHashSet<>();
        // An unset key splits into a single empty string, which the empty check skips, so the set
        // stays empty and no action is allowed.
        for (String a : p.getProperty("admin.allow", "").split(",")) {
            a = a.trim();
            if (a.isEmpty()) {
                continue;
            }
            // Only names that AdminAction.ALL contains can enter the set. Every other entry
            // produces one warning per occurrence and is dropped.
            if (AdminAction.ALL.contains(a)) {
                allow.add(a);
            } else {
                warn.accept("admin.allow: '" + a + "' is not an action VellaNia Link knows; ignored.");
            }
        }
        // Trimmed so that a name made only of spaces counts as empty and falls back to the default
        // name below.
        String name = p.getProperty("server-name", "Minecraft Server").trim();
        // Argument order must match the record's component order exactly. Adjacent booleans or
        // ints swapped here would still compile, but they would silently move values between
        // settings.
        return new Settings(
                link,
                name.isEmpty() ? "Minecraft Server" : name,
                boolOf(p, "map.enabled", true),
                intOf(p, "map.radius-chunks", 6, 1, 16),
                intOf(p, "map.refresh-seconds", 30, 5, 3600),
                intOf(p, "map.min-rerender-seconds", 300, 10, 86400),
                boolOf(p, "heads.enabled", true),
                boolOf(p, "admin.enabled", false),
                Collections.unmodifiableSet(allow),
                boolOf(p, "profiles.enabled", true),
                boolOf(p, "profiles.heatmap", true),
                boolOf(p, "icons.enabled", true),
                boolOf(p, "icons.download-vanilla-assets", true),
                boolOf(p, "trade.enabled", true),
                boolOf(p, "trade.require-nearby", true),
                intOf(p, "trade.max-distance", 24, 2, 500),
                boolOf(p, "trade.report-to-vellania", true),
                boolOf(p, "privacy.default-hidden", false),
                boolOf(p, "cam-hint.enabled", true),
                intOf(p, "cam-hint.remind-days", 7, 0, 365),
                boolOf(p, "cam-render.enabled", true),
                intOf(p, "cam-render.per-hour", 30, 1, 120),
                VoiceConfig.of(
                        boolOf(p, "voice.enabled", false),
                        intOf(p, "voice.whisper", 4, 1, 64),
                        intOf(p, "voice.normal", 16, 1, 64),
                        intOf(p, "voice.shout", 32, 1, 64)),
                boolOf(p, "chat.to-vellania", true),
                boolOf(p, "chat.from-vellania", true),
                boolOf(p, "update.notify", true),
                boolOf(p, "update.auto", false));
    }

    /**
     * Reads a switch: unset or blank gives def, and otherwise only the word true (any case,
     * surrounding spaces allowed) counts as true. Anything else, such as yes, on or 1, is false
     * even when def is true, so map.enabled=yes turns the map off.
     */
    private static boolean boolOf(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        if (v == null || v.isBlank()) {
            return def;
        }
        return v.trim().equalsIgnoreCase("true");
    }

    /**
     * Reads a whole number clamped to lo..hi. A value that is unset, blank or not an int returns
     * def without clamping, so every def passed in must already lie within its range. For example,
     * map.radius-chunks=40 gives 16, 0 gives 1 and abc gives 6.
     */
    private static int intOf(Properties p, String key, int def, int lo, int hi) {
        try {
            // A missing key becomes an empty string, so it fails the parse like bad text. A number
            // beyond the int range, such as 99999999999, or a decimal like 6.5 also throws here
            // and yields def, not hi.
            int v = Integer.parseInt(p.getProperty(key, "").trim());
            // min first caps v at hi, then max raises anything below lo; for example,
            // cam-render.per-hour=500 gives 120.
            return Math.max(lo, Math.min(hi, v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

}
