/*
 * Single process-wide counter whose synchronized get returns 1, 2, 3 and so on, one distinct value
 * per call.
 */
package me.quavato.api;

public class UniqueGenerator {
	private static final UniqueGenerator instance = new UniqueGenerator();
	private int n;

	private UniqueGenerator() {
		n = 0;
	}

	public static final UniqueGenerator instance() {
		return instance;
	}

	public synchronized int get() {
		return ++n;
	}
}
