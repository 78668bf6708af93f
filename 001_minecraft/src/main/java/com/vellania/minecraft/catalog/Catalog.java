package com.vellania.minecraft.catalog;

import java.util.List;

/**
 * The whole catalog as the source serves it: items with display names,
 * and the recipes. Cached by {@link CatalogService} for five minutes.
 */
public record Catalog(List<Catalog.Item> items, List<Catalog.Recipe> recipes) {
	public record Item(String id, String name) {
	}

	/**
	 * Cleaned recipes hold width*height input slots; an empty slot is a hole.
	 */
	public record Recipe(String type, int width, int height,
			List<List<String>> inputs, String result, int count) {
	}
}
