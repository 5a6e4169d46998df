package com.lanviza.localization;

import android.content.Context;

/**
 * Gives the texts for the context's locale.
 */
public class TranslationsProvider {

	private static final Translations ENGLISH = new Translations();

	/**
	 * The context is not read. Every locale gets the same shared English instance.
	 */
	public static Translations get(Context context) {
		return ENGLISH;
	}
}
