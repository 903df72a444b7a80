package com.evrovan.speech.stubs;

import java.util.ArrayList;
import java.util.List;

/** The calls that a listener received, one line each, for the tests to wait on and read. */
public class Callbacks {
	private final List<String> lines = new ArrayList<>();

	public synchronized List<String> lines() {
		return new ArrayList<>(lines);
	}

	protected synchronized void add(String line) {
		lines.add(line);
	}

	/** Waits for the first line that starts with the prefix and returns it. */
	public String await(String prefix, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20; i++) {
			for (String line : lines()) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + prefix + " in " + lines());
	}
}
