// Replaces the product's common utilities: comma-separated lists.
package com.vmware.vdi.commonutils;

public final class RenderList {

	private RenderList() {
	}

	/**
	 * @return null for null or blank input, else the comma-separated items, trimmed.
	 */
	public static String[] stringToArray(final String list) {
		if (list == null || list.isBlank())
			return null;
		final String[] items = list.split(",");
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim();
		return items;
	}
}
