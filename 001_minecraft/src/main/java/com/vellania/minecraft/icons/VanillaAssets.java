package com.vellania.minecraft.icons;

import com.vellania.minecraft.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Downloads the Minecraft client once from Mojang, so the item pictures are drawn
 * from the game's own textures.
 *
 * <p>The walk is three files: the public version manifest, the version's own file,
 * which carries the client's SHA-1, and the client itself. Only Mojang hosts are
 * accepted, every download is held to a size ceiling while it streams, and the
 * client is held to its SHA-1 before it is kept.
 */
public final class VanillaAssets {

  private VanillaAssets() {}

  /** The public version manifest the walk starts from. */
  static final String MANIFEST =
      "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

  /** The only hosts that are asked. */
  static final Set<String> HOSTS =
      Set.of("piston-meta.mojang.com", "piston-data.mojang.com", "launchermeta.mojang.com");

  /** Ceiling for the manifest files; checked while reading. */
  static final int MAX_JSON = 8 * 1024 * 1024;
  /** Ceiling for the client, checked as it streams. */
  static final long MAX_JAR = 120L * 1024 * 1024;

  // Two or three small numbers. Bounded, so nothing unbounded reaches a URL or a file name.
  private static final Pattern VERSION =
      Pattern.compile("^[0-9]{1,2}\\.[0-9]{1,2}(\\.[0-9]{1,2})?$");

  /** How the downloads travel. Injectable, so another source can stand in. */
  public interface Source {
    /** The body's stream, already checked to sit on Mojang's hosts. */
    InputStream open(String url) throws IOException;
  }

  /**
   * Builds one HttpClient for all downloads, with a 10-second connect timeout and a 3-minute limit
   * on each whole request. Redirects are never followed, so a 3xx answer ends in the non-200 error
   * below. This source does not check addresses; readJson and clientJar call checkUrl before each
   * open.
   */
  public static Source mojang() {
    HttpClient http =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    return url -> {
      // A redirect is never followed: one to somewhere else is an error, not a detour.
      try {
        HttpResponse<InputStream> res =
            http.send(
                HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(3))
                    .header("User-Agent", "VellaNiaLink/0.1 (Minecraft)")
                    .GET()
                    .build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) {
          // The unread body is closed before throwing so the connection is not left holding an
          // open stream.
          res.body().close();
          throw new IOException("Mojang answered HTTP " + res.statusCode());
        }
        return res.body();
      } catch (InterruptedException e) {
        // The interrupt flag is set again so callers still see the interruption after it is turned
        // into an IOException.
        Thread.currentThread().interrupt();
        throw new IOException("interrupted", e);
      }
    };
  }

  /** Throws unless the address is a plain https Mojang address: no userinfo, no other host. */
  static void checkUrl(String url) throws IOException {
    URI u = URI.create(url);
    // Hosts are compared in lower case because host names ignore case. A string URI.create cannot
    // parse throws IllegalArgumentException there, not an IOException.
    if (!"https".equals(u.getScheme())
        || u.getHost() == null
        || !HOSTS.contains(u.getHost().toLowerCase(Locale.ROOT))
        || u.getUserInfo() != null) {
      throw new IOException("not a Mojang address: " + url);
    }
  }

  private static Map<?, ?> readJson(Source src, String url) throws IOException {
    checkUrl(url);
    try (InputStream in = src.open(url)) {
      // Reading one byte past the ceiling tells an answer of exactly MAX_JSON bytes from a longer
      // one without reading the rest. For example, at most 8,388,609 bytes are read for the
      // 8,388,608-byte ceiling.
      byte[] b = in.readNBytes(MAX_JSON + 1);
      if (b.length > MAX_JSON) {
        throw new IOException("answer too large");
      }
      try {
        // A top-level value that is not an object becomes an empty map, which callers then see as
        // missing fields.
        return JsonParser.parse(new String(b, StandardCharsets.UTF_8)) instanceof Map<?, ?> m
            ? m
            : Map.of();
      } catch (IllegalArgumentException e) {
        throw new IOException("unreadable answer", e);
      }
    }
  }

  /**
   * The client for a version, kept in {@code cacheDir} under a name carrying the
   * version. A file already there is reused; a new download is held to the SHA-1
   * Mojang lists for it before it is kept.
   */
  public static Path clientJar(Path cacheDir, String mcVersion, Source src, Consumer<String> log)
      throws IOException {
    // The version goes into the cache file name and is matched against the manifest, so it is
    // checked before either use.
    if (mcVersion == null || !VERSION.matcher(mcVersion).matches()) {
      throw new IOException("unknown game version");
    }
    Path jar = cacheDir.resolve("client-" + mcVersion + ".jar");
    // A cached file is returned on its name alone and is not hashed again.
    if (Files.isRegularFile(jar)) {
      return jar;
    }
    log.accept(
        "Downloading the Minecraft "
            + mcVersion
            + " client from Mojang once, to draw item pictures from its textures.");
    Map<?, ?> manifest = readJson(src, MANIFEST);
    String versionUrl = null;
    if (manifest.get("versions") instanceof List<?> vs) {
      for (Object o : vs) {
        // The first entry whose id equals the version and whose url is a string wins.
        if (o instanceof Map<?, ?> v && mcVersion.equals(v.get("id")) && v.get("url") instanceof String u) {
          versionUrl = u;
          break;
        }
      }
    }
    if (versionUrl == null) {
      throw new IOException("Mojang does not list version " + mcVersion);
    }
    Map<?, ?> vj = readJson(src, versionUrl);
    if (!(vj.get("downloads") instanceof Map<?, ?> dl
        && dl.get("client") instanceof Map<?, ?> c
        && c.get("url") instanceof String url
        && c.get("sha1") instanceof String sha1)) {
      throw new IOException("the version file has no client download");
    }
    // This address comes from a downloaded file, so it is held to the same host rule before it is
    // opened.
    checkUrl(url);

    Files.createDirectories(cacheDir);
    // The partial download has a unique name in the same directory, so an unfinished file never
    // carries the final name.
    Path tmp = Files.createTempFile(cacheDir, "client-", ".part");
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      long total = 0;
      try (InputStream in = src.open(url);
          OutputStream out = Files.newOutputStream(tmp)) {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
          total += n;
          // The count is checked before the write, so the file never grows past MAX_JAR
          // (125,829,120 bytes).
          if (total > MAX_JAR) {
            throw new IOException("the client download is too large");
          }
          md.update(buf, 0, n);
          out.write(buf, 0, n);
        }
      }
      // Mojang publishes this hash beside the download; a file that disagrees is
      // not the client and is never kept as one. SHA-1 here checksums, it does
      // not authenticate, so the host check above stays.
      if (!HexFormat.of().formatHex(md.digest()).equalsIgnoreCase(sha1)) {
        throw new IOException("the client download does not match Mojang's checksum");
      }
      // REPLACE_EXISTING lets the move succeed even if another call finished the same version
      // first.
      Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
      log.accept("Minecraft " + mcVersion + " textures are ready.");
      return jar;
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    } finally {
      // After a successful move the temporary file is gone, so this removes something only when a
      // step failed.
      Files.deleteIfExists(tmp);
    }
  }

  /**
   * The game version in a Bukkit {@code getVersion()} string or a plain version:
   * the part before the first dash, space or parenthesis, cut at {@code ".build"}.
   * {@code null} when that is not a version.
   */
  public static String versionOf(String bukkitOrMc) {
    if (bukkitOrMc == null) {
      return null;
    }
    // For example, "1.20.4-R0.1-SNAPSHOT" gives "1.20.4". A string that starts with a dash or a
    // parenthesis gives "", which the pattern refuses.
    String v = bukkitOrMc.trim().split("[-\\s(]")[0];
    int build = v.indexOf(".build");
    // The check is "> 0", so a leading ".build" is left in place and then fails the pattern.
    // "1.20.1.build.5" becomes "1.20.1".
    if (build > 0) {
      v = v.substring(0, build);
    }
    return VERSION.matcher(v).matches() ? v : null;
  }
}
