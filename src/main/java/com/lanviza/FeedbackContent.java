package com.lanviza;

/**
 * What the user typed in the feedback form, handed to the verifier and to the callback.
 */
public class FeedbackContent {

	private final String text;
	private final String email;
	/**
	 * Seconds as a float, not milliseconds: 90.5 means ninety and a half seconds in.
	 */
	private final float timestamp;

	public FeedbackContent(String text, String email, float timestamp) {
		this.text = text;
		this.email = email;
		this.timestamp = timestamp;
	}

	public String getText() {
		return text;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Seconds since the session started.
	 */
	public float getTimestamp() {
		return timestamp;
	}
}
