package com.lanviza.localization;

/**
 * Texts of the SDK's dialogs and form. Only the English texts exist, so each one is its own
 * translation; an app overrides them through its string resources (util.Localizer).
 */
public class Translations {

	/**
	 * Returns the given text unchanged.
	 */
	public String translate(String english) {
		return english;
	}
}
