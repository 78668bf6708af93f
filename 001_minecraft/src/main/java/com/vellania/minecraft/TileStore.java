package com.vellania.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Raster tile cache on disk, one folder per dimension, with a bounded in-memory LRU. */
public final class TileStore {
  private final Path root;
  private final Map<String, TileCanvas> cache;

  public TileStore(Path root, int maxInMemory) {
    this.root = root;
    // Access order makes every get() refresh a tile's recency, so eviction drops the least
    // recently used tile. For example, with maxInMemory 2 a third distinct tile evicts whichever
    // of the first two was touched longer ago.
    this.cache = new LinkedHashMap<>(16, 0.75f, true) {
      @Override protected boolean removeEldestEntry(Map.Entry<String, TileCanvas> eldest) {
        return size() > maxInMemory;
      }
    };
  }

  static String folder(String dim) {
    // Anything outside lowercase letters, digits, underscore, dot and dash becomes an underscore,
    // so different dimension ids can map to one folder.
    return dim.replaceAll("[^a-z0-9_.-]", "_");
  }

  private Path file(String dim, int tx, int tz) {
    return root.resolve(folder(dim)).resolve(tx + "_" + tz + ".png");
  }

  public TileCanvas get(String dim, int tx, int tz) {
    // The key uses the raw dimension id, so ids that share a folder still get separate cache
    // entries.
    String key = dim + "|" + tx + "|" + tz;
    TileCanvas c = cache.get(key);
    if (c != null) return c;
    Path f = file(dim, tx, tz);
    try {
      if (Files.isRegularFile(f)) c = TileCanvas.fromPng(tx, tz, Files.readAllBytes(f));
    } catch (IOException e) { c = null; }
    // A missing or unreadable file gives a blank canvas, and that canvas is cached too, so a file
    // written later is not seen until this entry is evicted.
    if (c == null) c = new TileCanvas(tx, tz);
    cache.put(key, c);
    return c;
  }

  /** One cached tile, recovered from its path. */
  public record Entry(String dim, int tx, int tz) {}

  /**
   * Every tile on disk, found by walking the dimension folders. Folders without
   * a readable dimension marker are skipped.
   */
  public List<Entry> listAll() {
    List<Entry> out = new ArrayList<>();
    if (!Files.isDirectory(root)) return out;
    try (Stream<Path> dirs = Files.list(root)) {
      for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
        String dim;
        try {
          dim = Files.readString(dir.resolve("dim.txt")).trim();
        } catch (IOException e) { continue; }
        try (Stream<Path> files = Files.list(dir)) {
          for (Path f : (Iterable<Path>) files::iterator) {
            Matcher m = FILE.matcher(f.getFileName().toString());
            if (m.matches()) {
              out.add(new Entry(dim, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
            }
          }
        }
      }
    } catch (IOException ignored) { /* an unreadable cache yields what was listed so far */ }
    return out;
  }

  private static final Pattern FILE = Pattern.compile("(-?\\d+)_(-?\\d+)\\.png");

  /** The encoded tile bytes, or {@code null} if there is no readable file. */
  public byte[] readPng(String dim, int tx, int tz) {
    try {
      Path f = file(dim, tx, tz);
      return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    } catch (IOException e) { return null; }
  }

  public void save(String dim, int tx, int tz, byte[] png) throws IOException {
    Path f = file(dim, tx, tz);
    Files.createDirectories(f.getParent());
    // Remember which dimension this folder holds, because the folder name is a
    // sanitised form of it and is not reliably reversible. Listing the cache
    // needs the real id back. The first writer wins; it cannot change.
    Path marker = f.getParent().resolve("dim.txt");
    if (!Files.exists(marker)) Files.writeString(marker, dim);
    // The bytes go to a sibling temp file first, and the .png name is only moved onto once they
    // are fully written. Leftover .tmp files do not match FILE, so listAll ignores them.
    Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
    Files.write(tmp, png);
    Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
  }
}
