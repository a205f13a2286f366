/*
 * Process-wide static state for the shelf screen: an initialized flag, the current shelf type, and
 * a saved scroll position for each integer shelf key. Only the flag's accessors are synchronized;
 * the other accessors read and write their fields and the HashMap without locking.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import java.util.HashMap;

/** 書棚画面の状態。 */
public class ShelfState
{
	private ShelfState() {}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static synchronized void setInitialized(final boolean value) {
		initialized = value;
	}

	public static Bookshelf.ShelfType getCurrentShelfType() {
		return currentShelfType;
	}

	public static void setCurrentShelfType(final Bookshelf.ShelfType shelfType) {
		currentShelfType = shelfType;
	}

	public static ShelfScrollPosition getScrollPosition(final int shelfType) {
		// Returns null when no position is saved for the key; hasScrollPosition tells that apart
		// from a stored null.
		return scrollPositions.get(shelfType);
	}

	public static boolean hasScrollPosition(final int shelfType) {
		return scrollPositions.containsKey(shelfType);
	}

	public static void putScrollPosition(final int shelfType, final ShelfScrollPosition scrollPosition) {
		scrollPositions.put(shelfType, scrollPosition);
	}

	public static void removeScrollPosition(final int shelfType) {
		scrollPositions.remove(shelfType);
	}

	private static boolean initialized = false;
	private static Bookshelf.ShelfType currentShelfType = Bookshelf.ShelfType.NONE;
	private static HashMap<Integer,ShelfScrollPosition> scrollPositions = new HashMap<Integer, ShelfScrollPosition>();
}
