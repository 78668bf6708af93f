package com.vellania.minecraft.camrender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The CPU world the kernel runs against: a window of chunks around the
 * camera, flattened out of {@link ChunkCopy}s into per-chunk packed
 * arrays.
 *
 * <p>Every chunk's blockstates are interned into one window-wide
 * palette: 16-bit ids per chunk where 0 is air, everything else
 * enumerated across the whole window, up to {@value MAX_PALETTE}
 * kinds.
 */
final class VoxelWorld {

	/** Blockstates the kernel must read as air. */
	static final Set<String> AIR = Set.of(
		"minecraft:air", "minecraft:cave_air", "minecraft:void_air",
		"minecraft:light", "minecraft:barrier", "minecraft:structure_void"
	);

	/** Palette cap; kinds past it are stored as air. */
	static final int MAX_PALETTE = 8000;

	final int cx0, cz0, nx, nz;
	final int y0, h;

	/**
	 * 16-bit voxel ids, {@code h*256} per chunk, or {@code null} for a
	 * chunk that wasn't available — reads as air via {@link #id}.
	 * Array slots indexed by chunk position within the window.
	 */
	private final short[][] ids;

	/** Per chunk, {@code h*256} bytes: sky level in the high nibble,
	 *  block-light in the low. */
	private final byte[][] light;

	/** Per chunk, 256 bytes of biome ids, sampled at the middle Y of
	 *  the window. */
	private final byte[][] biome;

	/** Kind id -> state key, [0] air. */
	final List<String> keys = new ArrayList<>();
	/** Kind id -> map colour + solidity. */
	final List<Integer> mapColors = new ArrayList<>();
	final List<Boolean> solids = new ArrayList<>();
	/** Biome ids -> resource key, [0] plains: exactly what {@link #biome}
	 *  stores, capped at 120 entries. */
	final List<String> biomes = new ArrayList<>();
	/** Whether cells outside the window, in missing chunks or above the
	 *  window read as full sky light. */
	final boolean skyDefault;
	/** Highest Y carrying a non-air block anywhere in the window
	 *  (MIN_VALUE for an all-air window). */
	int maxSolidY = Integer.MIN_VALUE;

	private VoxelWorld(int cx0, int cz0, int nx, int nz, int y0, int h,
	    boolean skyDefault) {
		this.cx0 = cx0;
		this.cz0 = cz0;
		this.nx = nx;
		this.nz = nz;
		this.y0 = y0;
		this.h = h;
		ids = new short[nx * nz][];
		light = new byte[nx * nz][];
		biome = new byte[nx * nz][];
		this.skyDefault = skyDefault;
		keys.add("minecraft:air");
		mapColors.add(-1); // placeholder slot for air
		solids.add(false);
		biomes.add("minecraft:plains");
	}

	/** Intern this window's blockstates into a palette and flatten
	 *  every chunk into packed arrays. A {@code stop} that trips
	 *  mid-build returns the partial window. */
	static VoxelWorld build(List<ChunkCopy> chunks, int cx0, int cz0,
	    int nx, int nz, int yLo, int yHi, boolean skyLit,
	    BooleanSupplier stop) {
		// h is at least 1, so every chunk array has at least 256 cells even when yHi is below yLo.
		VoxelWorld w = new VoxelWorld(cx0, cz0, nx, nz, yLo,
		    Math.max(1, yHi - yLo + 1), skyLit);
		// palette caches by state object so key() runs once per distinct state; byKey then merges
		// different state objects sharing one key into a single id.
		Map<Object, Short> palette = new HashMap<>(); // state identity
		Map<String, Short> byKey = new HashMap<>();   // key equality
		Map<String, Byte> biomeIds = new HashMap<>();
		biomeIds.put("minecraft:plains", (byte) 0);
		for (ChunkCopy c : chunks) {
			if (stop.getAsBoolean()) break;
			int ix = c.cx() - cx0, iz = c.cz() - cz0;
			if (ix < 0 || iz < 0 || ix >= nx || iz >= nz) continue;
			// Slot order is ix*nz+iz, which id(), light() and biome() must repeat; with nz=4,
			// ix=1, iz=2 gives slot 6.
			int slot = ix * nz + iz;
			short[] id = new short[256 * w.h];
			byte[] li = new byte[256 * w.h];
			byte[] bi = new byte[256];
			// The middle of the range, clamped into it; yLo=-64, yHi=319 samples biomes at Y 127.
			int biomeY = Math.max(yLo, Math.min(yHi, (yLo + yHi) / 2));
			for (int y = yLo; y <= yHi; y++) {
				int base = (y - yLo) * 256;
				// Cells in an empty section keep id 0 but still get their light written below.
				boolean empty = c.emptySection(y >> 4);
				for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
					int i = base + z * 16 + x;
					// Sky in the high nibble, block light in the low: sky 15, block 3 packs to
					// 0xf3, which is negative as a byte, so reads mask with 0xff.
					li[i] = (byte) (clamp15(c.skyLight(x, y, z)) << 4
					    | clamp15(c.blockLight(x, y, z)));
					if (empty) continue;
					Object s = c.state(x, y, z);
					Short p = palette.get(s);
					if (p == null) {
						String key = c.key(s);
						if (key == null || AIR.contains(stripProps(key))) {
							p = 0; // id 0: air
						} else {
							p = byKey.get(key);
							if (p == null) {
								// Past the cap a new kind becomes 0 and is cached that way, so it
								// stays air for the rest of the build.
								if (w.keys.size() >= MAX_PALETTE) p = 0;
								else {
									// The id is the kind's index, keeping keys, mapColors and
									// solids aligned; 8000 fits a short.
									p = (short) w.keys.size();
									w.keys.add(key);
									w.mapColors.add(c.mapColor(s));
									w.solids.add(c.solid(s));
									byKey.put(key, p);
								}
							}
						}
						palette.put(s, p);
					}
					if (p != 0) {
						id[i] = p;
						// Counts every non-air id, including kinds whose solid flag is false.
						if (y > w.maxSolidY) w.maxSolidY = y;
					}
				}
			}
			for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
				String b = c.biome(x, biomeY, z);
				if (b == null) continue;
				Byte v = biomeIds.get(b);
				// Ids stay within 0..119, so the signed byte never goes negative; biomes past the
				// cap and null biomes leave the column at 0 (plains).
				if (v == null && biomeIds.size() < 120) {
					v = (byte) biomeIds.size();
					biomeIds.put(b, v);
					w.biomes.add(b);
				}
				if (v != null) bi[z * 16 + x] = v;
			}
			// stop is checked only between chunks, so a stored chunk is always complete; a
			// repeated chunk position overwrites the earlier one.
			w.ids[slot] = id;
			w.light[slot] = li;
			w.biome[slot] = bi;
		}
		return w;
	}

	/** Strips the {@code [properties]} suffix from a blockstate key. */
	static String stripProps(String key) {
		int b = key.indexOf('[');
		return b < 0 ? key : key.substring(0, b);
	}

	/**
	 * Keeps each value within one nibble; 20 becomes 15 instead of spilling into the sky bits.
	 */
	private static int clamp15(int v) {
		return v < 0 ? 0 : (v > 15 ? 15 : v);
	}

	/** Any block id at a world position; 0 (air) outside the window
	 *  and outside height. */
	int id(int x, int y, int z) {
		int ly = y - y0;
		if (ly < 0 || ly >= h) return 0;
		// The shift floors and the mask wraps for negative coordinates: x=-1 is chunk -1, column
		// 15.
		int ix = (x >> 4) - cx0, iz = (z >> 4) - cz0;
		if (ix < 0 || iz < 0 || ix >= nx || iz >= nz) return 0;
		short[] a = ids[ix * nz + iz];
		return a == null ? 0 : a[ly * 256 + (z & 15) * 16 + (x & 15)];
	}

	/** Unpacked light at a world position, {@code sky<<4|block}.
	 *  Outside the window, in a missing chunk or above the window it
	 *  is full sky when {@link #skyDefault} is set, else dark; below
	 *  the window it is dark. */
	int light(int x, int y, int z) {
		int ix = (x >> 4) - cx0, iz = (z >> 4) - cz0;
		// Window and missing-chunk checks come before height, so those cells read as sky even
		// below y0.
		if (ix < 0 || iz < 0 || ix >= nx || iz >= nz) return skyDefault ? 0xf0 : 0;
		byte[] a = light[ix * nz + iz];
		if (a == null) return skyDefault ? 0xf0 : 0; // missing chunk
		int ly = y - y0;
		if (ly >= h) return skyDefault ? 0xf0 : 0; // above the window
		if (ly < 0) return 0; // below the window
		return a[ly * 256 + (z & 15) * 16 + (x & 15)] & 0xff;
	}

	/** Biome id at a world column; 0 outside the window. */
	int biome(int x, int z) {
		int ix = (x >> 4) - cx0, iz = (z >> 4) - cz0;
		if (ix < 0 || iz < 0 || ix >= nx || iz >= nz) return 0;
		byte[] a = biome[ix * nz + iz];
		return a == null ? 0 : a[(z & 15) * 16 + (x & 15)];
	}

	/** Did the window contain any decoded chunk at all? */
	boolean any() {
		for (short[] a : ids) if (a != null) return true;
		return false;
	}
}
