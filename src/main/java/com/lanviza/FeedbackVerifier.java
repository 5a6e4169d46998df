package com.lanviza;

/**
 * Checks the feedback form before it is sent.
 */
public interface FeedbackVerifier {

	/**
	 * Receives the form content; false shows the message from getVerificationFailedMessage.
	 */
	boolean verifyFeedback(FeedbackContent feedback);

	/**
	 * Message shown when verifyFeedback returned false; null shows a generic prompt.
	 */
	String getVerificationFailedMessage();
}
