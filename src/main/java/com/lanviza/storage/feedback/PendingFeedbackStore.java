package com.lanviza.storage.feedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Feedback whose upload failed, kept in process memory until it is sent
 * (modules.reports.ReportUploader) or the process ends.
 */
public class PendingFeedbackStore {

	/**
	 * Shared by all threads. Every access locks on this list, and entries() returns a copy, so
	 * callers can iterate while others save or delete.
	 */
	private static final List<Entry> ENTRIES = new ArrayList<>();

	public static class Entry {
		private final HashMap<String, String> headers;
		private final byte[] screenshot;
		private final String apiKey;

		Entry(HashMap<String, String> headers, byte[] screenshot, String apiKey) {
			this.headers = headers;
			this.screenshot = screenshot;
			this.apiKey = apiKey;
		}

		public HashMap<String, String> getHeaders() {
			return headers;
		}

		/**
		 * The image bytes, or null when the feedback has no screenshot.
		 */
		public byte[] getScreenshot() {
			return screenshot;
		}

		public void delete() {
			synchronized (ENTRIES) {
				// Entry does not override equals, so this removes this exact entry. Removing one
				// already gone does nothing.
				ENTRIES.remove(this);
			}
		}
	}

	public static Entry save(HashMap<String, String> headers, byte[] screenshot, String apiKey) {
		Entry entry = new Entry(headers, screenshot, apiKey);
		synchronized (ENTRIES) {
			ENTRIES.add(entry);
		}
		return entry;
	}

	public static List<Entry> entries() {
		synchronized (ENTRIES) {
			return new ArrayList<>(ENTRIES);
		}
	}

	public static int count(String apiKey) {
		int count = 0;
		synchronized (ENTRIES) {
			for (Entry entry : ENTRIES) {
				// A null key counts only the entries saved with a null key.
				if (apiKey == null ? entry.apiKey == null : apiKey.equals(entry.apiKey)) {
					count++;
				}
			}
		}
		return count;
	}
}
