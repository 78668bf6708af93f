package com.vellania.minecraft.cam;

import com.vellania.minecraft.Json;
import com.vellania.minecraft.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** The saved views, the badge position, the interval and the link to VellaNia. */
public final class CamConfig {

  /**
   * Stored intervals always lie in MIN_INTERVAL_MINUTES..MAX_INTERVAL_MINUTES because load and
   * setIntervalMinutes both clamp.
   */
  public static final int DEFAULT_INTERVAL_MINUTES = 30;
  public static final int MIN_INTERVAL_MINUTES = 5;
  public static final int MAX_INTERVAL_MINUTES = 240;
  public static final int MAX_VIEWS = 8;

  /** Where the badge is drawn, or off. */
  public enum Badge {
    TOP_LEFT("top_left", "Top left"),
    TOP_RIGHT("top_right", "Top right"),
    BOTTOM_LEFT("bottom_left", "Bottom left"),
    BOTTOM_RIGHT("bottom_right", "Bottom right"),
    OFF("off", "Off");

    public final String key;
    public final String label;

    Badge(String key, String label) {
      this.key = key;
      this.label = label;
    }

    /**
     * An unknown, empty or missing key falls back to TOP_LEFT, the same as a fresh config, so a
     * bad value in the file never fails the load.
     */
    public static Badge of(String key) {
      for (Badge b : values()) {
        if (b.key.equals(key)) return b;
      }
      return TOP_LEFT;
    }

    /** The next badge position, wrapping around. */
    public Badge next() {
      // Follows declaration order, so OFF goes back to TOP_LEFT. Reordering the constants changes
      // the cycle.
      return values()[(ordinal() + 1) % values().length];
    }
  }

  /** Lower-case letters, digits, '_' and '-', 1 to 24 characters. */
  private static final Pattern VIEW = Pattern.compile("^[a-z0-9_-]{1,24}$");

  /**
   * Null is refused here, outside the pattern. Names from the file and from putView pass the same
   * check.
   */
  public static boolean validViewName(String name) {
    return name != null && VIEW.matcher(name).matches();
  }

  private final Path file;

  private String endpoint = "";
  private String token = "";
  private String server = "";
  /** Set for a link made through the local gateway; empty for the code flow. */
  private String gatewayToken = "";
  private int intervalMinutes = DEFAULT_INTERVAL_MINUTES;
  private Badge badge = Badge.TOP_LEFT;
  /**
   * Keeps insertion order and never holds more than MAX_VIEWS entries. Only load and putView add
   * to it, and both keep the cap.
   */
  private final Map<String, CamView> views = new LinkedHashMap<>();

  public CamConfig(Path file) {
    this.file = file;
  }

  /** Read the config file, or an unlinked config when there is none or it cannot be read. */
  public static CamConfig load(Path file) {
    CamConfig c = new CamConfig(file);
    // Any failure below, a parse error included, throws away the half-filled config and returns a
    // fresh one, so no mix of file and default values survives.
    try {
      // A missing file is not an error and gives the same unlinked defaults.
      if (!Files.exists(file)) return c;
      Object root = JsonParser.parse(Files.readString(file, StandardCharsets.UTF_8));
      if (!(root instanceof Map<?, ?> m)) return c;
      c.endpoint = str(m.get("endpoint"));
      c.token = str(m.get("token"));
      c.server = str(m.get("server"));
      c.gatewayToken = str(m.get("gateway_token"));
      if (m.get("interval_minutes") instanceof Number n) {
        // Goes through the setter so an out-of-range value in the file is clamped; 1 becomes 5.
        c.setIntervalMinutes(n.intValue());
      }
      c.badge = Badge.of(str(m.get("badge")));
      if (m.get("views") instanceof Map<?, ?> vm) {
        for (Map.Entry<?, ?> e : vm.entrySet()) {
          String name = String.valueOf(e.getKey());
          // Bad names and non-object entries are skipped before the cap check, so they do not use
          // up a place. Entries past the cap are dropped, and missing fields read as "" or 0.
          if (!validViewName(name) || !(e.getValue() instanceof Map<?, ?> v)) continue;
          if (c.views.size() >= MAX_VIEWS) break;
          c.views.put(name, new CamView(
              str(v.get("dim")),
              num(v.get("x")),
              num(v.get("y")),
              num(v.get("z")),
              (float) num(v.get("yaw")),
              (float) num(v.get("pitch"))));
        }
      }
      return c;
    } catch (IOException | RuntimeException ignored) {
      // A broken file starts over unlinked.
      return new CamConfig(file);
    }
  }

  private static String str(Object o) {
    // Anything not a string, null included, reads as empty, which linked() treats as absent.
    return o instanceof String s ? s : "";
  }

  private static double num(Object o) {
    return o instanceof Number n ? n.doubleValue() : 0;
  }

  /** Write the config file through a temporary file that replaces it. */
  public synchronized void save() throws IOException {
    Map<String, Object> root = new LinkedHashMap<>();
    root.put("endpoint", endpoint);
    root.put("token", token);
    root.put("server", server);
    root.put("gateway_token", gatewayToken);
    root.put("interval_minutes", intervalMinutes);
    root.put("badge", badge.key);
    Map<String, Object> viewsJson = new LinkedHashMap<>();
    views.forEach((name, v) -> {
      Map<String, Object> viewJson = new LinkedHashMap<>();
      viewJson.put("dim", v.dim());
      viewJson.put("x", v.x());
      viewJson.put("y", v.y());
      viewJson.put("z", v.z());
      // Yaw and pitch are widened to double for writing; load narrows them back with a cast.
      viewJson.put("yaw", (double) v.yaw());
      viewJson.put("pitch", (double) v.pitch());
      viewsJson.put(name, viewJson);
    });
    root.put("views", viewsJson);
    // The absolute path is taken first because a bare file name has no parent.
    Files.createDirectories(file.toAbsolutePath().getParent());
    // Only the move touches the real file, so a failed write leaves the previous config in place.
    Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
    Files.writeString(tmp, Json.write(root), StandardCharsets.UTF_8);
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
  }

  public synchronized boolean linked() {
    // A code link needs both endpoint and token; a gateway token alone is enough.
    return (!endpoint.isEmpty() && !token.isEmpty()) || !gatewayToken.isEmpty();
  }

  /** Whether the link applies to the given server address. */
  public synchronized boolean isFor(String serverAddress) {
    // Only the argument is normalized here; the stored server is compared as it is. link,
    // linkGateway and adoptGatewayToken store it already normalized.
    return linked() && serverAddress != null && normalize(serverAddress).equals(server);
  }

  /**
   * The canonical form of a server address: trimmed, lower case, without
   * trailing dots and without the default port ":25565", so that different
   * spellings of the same address compare equal.
   */
  public static String normalize(String address) {
    if (address == null) return "";
    // " MC.Example.org:25565 " becomes "mc.example.org", and so does "mc.example.org.".
    String s = address.trim().toLowerCase(Locale.ROOT);
    while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
    if (s.endsWith(":25565")) s = s.substring(0, s.length() - 6);
    return s;
  }

  public synchronized void link(String endpoint, String token, String serverAddress) {
    this.endpoint = endpoint;
    this.token = token;
    this.server = normalize(serverAddress);
    // Clearing the gateway token means this call leaves only the code link active.
    this.gatewayToken = "";
  }

  /** A link made through the local gateway - no code token is kept. */
  public synchronized void linkGateway(String gatewayToken, String serverAddress) {
    this.endpoint = "";
    this.token = "";
    this.gatewayToken = gatewayToken;
    this.server = normalize(serverAddress);
  }

  /** Take a gateway token; the server is only set when nothing was linked before. */
  public synchronized void adoptGatewayToken(String gatewayToken, String serverAddress) {
    boolean wasLinked = linked();
    // Endpoint and token are left as they are, so an existing code link stays alongside the
    // gateway token.
    this.gatewayToken = gatewayToken;
    if (!wasLinked && serverAddress != null) {
      this.server = normalize(serverAddress);
    }
  }

  public synchronized boolean codeLinked() {
    return !endpoint.isEmpty() && !token.isEmpty();
  }

  public synchronized String gatewayToken() {
    return gatewayToken;
  }

  public synchronized void unlink() {
    gatewayToken = "";
    endpoint = "";
    token = "";
    server = "";
  }

  public synchronized String endpoint() {
    return endpoint;
  }

  public synchronized String token() {
    return token;
  }

  public synchronized String server() {
    return server;
  }

  public synchronized int intervalMinutes() {
    return intervalMinutes;
  }

  public synchronized void setIntervalMinutes(int minutes) {
    // Clamped to 5..240: 0 gives 5, and 1000 gives 240.
    this.intervalMinutes = Math.max(MIN_INTERVAL_MINUTES, Math.min(MAX_INTERVAL_MINUTES, minutes));
  }

  public synchronized Badge badge() {
    return badge;
  }

  public synchronized void setBadge(Badge b) {
    // Null falls back to the same default as load.
    this.badge = b == null ? Badge.TOP_LEFT : b;
  }

  /** Add or overwrite a view. A new one past the cap is refused; one overwritten is not. */
  public synchronized boolean putView(String name, CamView view) {
    if (!validViewName(name)) return false;
    // At the cap an existing name can still be overwritten; only a new name is refused.
    if (!views.containsKey(name) && views.size() >= MAX_VIEWS) return false;
    views.put(name, view);
    return true;
  }

  public synchronized boolean removeView(String name) {
    return views.remove(name) != null;
  }

  public synchronized CamView view(String name) {
    return views.get(name);
  }

  public synchronized Map<String, CamView> views() {
    // A copy, so callers can iterate without the lock and cannot change the stored views.
    return new LinkedHashMap<>(views);
  }
}
