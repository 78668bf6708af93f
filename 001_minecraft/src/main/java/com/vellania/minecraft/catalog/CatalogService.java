package com.vellania.minecraft.catalog;

import com.vellania.minecraft.ModsService;
import com.vellania.minecraft.icons.ItemModels;
import com.vellania.minecraft.trade.TradeSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The item catalog browser: every valid item id with its name, its mod
 * namespace (the facet), its recipes, and an icon request per item shown.
 */
public final class CatalogService {

	/** Page size for the browser — one screenful per fetch. */
	public static final int PAGE = 96;
	/** Recipes shown per list (a catalog browser, not an exhaustive book). */
	public static final int MAX_PER_KIND = 12;
	/** Input alternatives kept per slot (tag fan-out bound). */
	static final int MAX_ALTERNATIVES = 4;
	/** Slots per recipe. */
	static final int MAX_SLOTS = 36;
	/** The catalog barely changes once built — keep it warm this long. */
	static final long KEEP_MS = 5 * 60_000;
	/** Recipe types that qualify; everything else is dropped. */
	static final Set<String> TYPES = Set.of("crafting_shaped", "crafting_shapeless",
		"smelting", "blasting", "smoking", "campfire", "stonecutting", "smithing");

	private final Supplier<Catalog> source;
	private final Consumer<String> picture;
	private final LongSupplier clock;
	/** After a failed fetch, don't ask again for this long. */
	static final long RETRY_MS = 15_000;

	private long builtAt;
	private boolean built;
	private List<Catalog.Item> items = List.of();
	private Map<String, Integer> mods = Map.of();
	private Map<String, String> names = new HashMap<>();
	private Map<String, List<Catalog.Recipe>> makes = new HashMap<>();
	private Map<String, List<Catalog.Recipe>> uses = new HashMap<>();
	private long nextTryAt;

	public CatalogService(Supplier<Catalog> source,
			Consumer<String> picture, LongSupplier clock) {
		this.source = source;
		this.picture = picture == null ? id -> {} : picture;
		this.clock = clock;
	}

	/**
	 * Returns false only while nothing has ever been built; a failed or null fetch keeps serving
	 * the previous catalog.
	 */
	private boolean refresh() {
		long now = clock.getAsLong();
		if (built && now - builtAt < KEEP_MS) return true;
		if (now < nextTryAt) return built; // a failing source must not be re-asked per request
		try {
			var c = source.get();
			if (c == null) {
				nextTryAt = now + RETRY_MS;
				return built;
			}
			// built and builtAt are set only after build() succeeds, so a throwing build is
			// retried after the backoff.
			build(c);
			builtAt = now;
			built = true;
		} catch (RuntimeException e) {
			// Source failed — retry after a backoff.
			nextTryAt = now + RETRY_MS;
		}
		return built;
	}

	/**
	 * Everything is built into local maps and swapped in at the end, so a throwing build leaves
	 * the previous catalog intact.
	 */
	private void build(Catalog c) {
		List<Catalog.Item> list = new ArrayList<>();
		Map<String, String> newNames = new HashMap<>();
		Map<String, List<Catalog.Recipe>> newMakes = new HashMap<>();
		Map<String, List<Catalog.Recipe>> newUses = new HashMap<>();
		// A TreeMap so the mod facets come out sorted by namespace.
		Map<String, Integer> ns = new TreeMap<>();

		// Items first; a missing or untranslated name falls back to pretty(path).
		for (var it : c.items()) {
			// The first entry for an id wins; later duplicates are skipped.
			if (!ItemModels.validId(it.id())
				|| newNames.containsKey(it.id())) continue;
			String name = ModsService.clean(it.name(), 60);
			// A dotted name without spaces is taken as an untranslated key and replaced by the
			// prettified path.
			if (name.isEmpty() || (name.indexOf('.') >= 0 && name.indexOf(' ') < 0))
				name = TradeSummary.pretty(path(it.id()));
			newNames.put(it.id(), name);
			list.add(new Catalog.Item(it.id(), name));
			ns.merge(space(it.id()), 1, Integer::sum);
		}

		// Recipes, re-validated and indexed by result and by input.
		for (var raw : c.recipes()) {
			var r = clean(raw);
			if (r == null) continue;
			add(newMakes, r.result(), r);
			// A recipe is indexed once per input id even when the id fills several slots.
			Set<String> seen = new HashSet<>();
			for (var slot : r.inputs()) for (String id : slot) {
				if (seen.add(id)) add(newUses, id, r);
			}
		}

		// Vanilla items first, then by namespace, then by name.
		list.sort(Comparator
			.comparing((Catalog.Item i) ->
				space(i.id()).equals("minecraft") ? 0 : 1)
			.thenComparing(i -> space(i.id()))
			.thenComparing(i -> i.name().toLowerCase(Locale.ROOT)));
		items = list;
		mods = ns;
		names = newNames;
		makes = newMakes;
		uses = newUses;
	}

	private static void add(Map<String, List<Catalog.Recipe>> m,
			String id, Catalog.Recipe r) {
		var l = m.computeIfAbsent(id, k -> new ArrayList<>());
		// Only the first 40 recipes per id, in source order, are kept.
		if (l.size() < 40) l.add(r);
	}

	/** Keep the recipe only if it has a recognized type, a valid result
	 *  and count, and at least one valid input id (an emptied slot stays
	 *  a hole so shaped layout survives). Null = drop. */
	static Catalog.Recipe clean(Catalog.Recipe r) {
		if (r == null || !TYPES.contains(r.type())
			|| !ItemModels.validId(r.result())
			|| r.count() < 1 || r.count() > 9999 || r.inputs() == null
			|| r.inputs().isEmpty() || r.inputs().size() > MAX_SLOTS) return null;
		List<List<String>> in = new ArrayList<>();
		boolean any = false;
		for (var slot : r.inputs()) {
			List<String> alts = new ArrayList<>();
			if (slot != null) for (String id : slot) {
				// Keeps the first four distinct valid ids; invalid ones are dropped.
				if (ItemModels.validId(id)
					&& alts.size() < MAX_ALTERNATIVES && !alts.contains(id)) alts.add(id);
			}
			any |= !alts.isEmpty();
			in.add(alts);
		}
		if (!any) return null;
		boolean shaped = "crafting_shaped".equals(r.type());
		// Shapeless recipes are one row of all slots; shaped sizes clamp to 1..6, so a 3x3 recipe
		// needs exactly 9 slots and anything wider than 6 fails the check below.
		int w = shaped ? Math.max(1, Math.min(r.width(), 6)) : in.size();
		int h = shaped ? Math.max(1, Math.min(r.height(), 6)) : 1;
		if (shaped && w * h != in.size()) return null; // malformed layout
		return new Catalog.Recipe(r.type(), w, h, in, r.result(), r.count());
	}

	static String space(String id) {
		int i = id.indexOf(':');
		return i < 0 ? "minecraft" : id.substring(0, i);
	}

	static String path(String id) {
		int i = id.indexOf(':');
		String p = i < 0 ? id : id.substring(i + 1);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** The browsable catalog page: mod facets with counts + a page of item
	 *  descriptors. {@code q} narrows by name or id substring; {@code mod}
	 *  narrows to one namespace. */
	public synchronized Map<String, Object> items(String q, String mod, int page) {
		if (!refresh()) return null;
		String needle = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
		String only = mod == null ? "" : mod;
		List<Catalog.Item> hits = new ArrayList<>();
		for (var it : items) {
			if (!only.isEmpty() && !space(it.id()).equals(only)) continue;
			// The lowercased needle is matched against the lowercased name but against the id as
			// it stands.
			if (!needle.isEmpty() && !it.name().toLowerCase(Locale.ROOT).contains(needle)
				&& !it.id().contains(needle)) continue;
			hits.add(it);
		}
		int pg = Math.max(0, page);
		// The long multiply avoids int overflow on huge pages; clamping to the hit count makes a
		// page past the end empty, and page 2 starts at 192.
		int from = (int) Math.min((long) pg * PAGE, hits.size());
		List<Map<String, Object>> out = new ArrayList<>();
		for (var it : hits.subList(from, Math.min(hits.size(), from + PAGE))) {
			out.add(item(it.id()));
			picture.accept(it.id()); // request the icon for each item shown
		}
		Map<String, Object> res = new LinkedHashMap<>();
		List<Map<String, Object>> ms = new ArrayList<>();
		mods.forEach((k, v) -> ms.add(Map.of("id", k, "count", v)));
		res.put("mods", ms);
		res.put("items", out);
		res.put("total", hits.size());
		res.put("page", pg);
		res.put("pageSize", PAGE);
		return res;
	}

	/** One item descriptor; the caller owns the sync. */
	private Map<String, Object> item(String id) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("id", id);
		// Recipe results may be missing from the item list, so their names fall back to the
		// prettified path.
		o.put("name", names.getOrDefault(id, TradeSummary
			.pretty(path(id))));
		return o;
	}

	/** Everything one item takes part in: what it is plus its {@code
	 *  makes} list (recipes producing it, capped) and {@code uses}
	 *  list (recipes consuming it, capped). Null when the catalog can't
	 *  answer or doesn't know the item. */
	public synchronized Map<String, Object> recipes(String itemId) {
		if (!refresh() || !ItemModels.validId(itemId)
			|| !names.containsKey(itemId)) return null;
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("item", item(itemId));
		picture.accept(itemId);
		res.put("makes", recipeList(makes.get(itemId)));
		res.put("uses", recipeList(uses.get(itemId)));
		return res;
	}

	private List<Map<String, Object>> recipeList(
			List<Catalog.Recipe> rs) {
		List<Map<String, Object>> out = new ArrayList<>();
		if (rs == null) return out;
		for (var r : rs) {
			// Stored lists may hold up to 40 recipes; each reply carries at most 12.
			if (out.size() >= MAX_PER_KIND) break;
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("type", r.type());
			o.put("w", r.width());
			o.put("h", r.height());
			o.put("in", r.inputs());
			Map<String, Object> result = item(r.result());
			// item() returns a fresh map, so adding the count does not touch the cached names.
			result.put("n", r.count());
			o.put("out", result);
			// Request icons for every input alternative and the result.
			for (var slot : r.inputs()) slot.forEach(picture);
			picture.accept(r.result());
			out.add(o);
		}
		return out;
	}
}
