package com.vellania.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The version, loader and Minecraft version GameLink reports about itself,
 * read from a properties file baked into the jar.
 */
public record BuildInfo(String version, String loader, String mc) {

    public static final String RESOURCE = "gamevoxlink-build.properties";

    /**
     * Load the baked build info from the classpath, falling back per field to
     * the given values when the file or a field is missing or empty.
     */
    public static BuildInfo load(Class<?> anchor, String fallbackVersion, String fallbackLoader, String fallbackMc) {
        Properties props = new Properties();
        // The leading slash resolves the name from the classpath root instead of relative to the
        // anchor's package.
        try (InputStream in = anchor.getResourceAsStream("/" + RESOURCE)) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException ignored) {
            // No baked build info: every field falls back below.
        }
        // After a read failure or a missing file, each field falls back on its own.
        return new BuildInfo(
            value(props, "version", fallbackVersion),
            value(props, "loader", fallbackLoader),
            value(props, "mc", fallbackMc)
        );
    }

    private static String value(Properties props, String key, String fallback) {
        String v = props.getProperty(key, "").trim();
        if (v.isEmpty()) {
            // A null fallback becomes "", so load never yields a null field.
            return fallback == null ? "" : fallback;
        }
        return v;
    }

    /** Human-facing loader name ("fabric" becomes "Fabric"). */
    public String loaderLabel() {
        // Switching on a null loader throws NullPointerException; load never produces one. Unknown
        // loaders pass through unchanged.
        return switch (loader) {
            case "paper" -> "Paper";
            case "fabric" -> "Fabric";
            case "neoforge" -> "NeoForge";
            case "forge" -> "Forge";
            default -> loader;
        };
    }
}
