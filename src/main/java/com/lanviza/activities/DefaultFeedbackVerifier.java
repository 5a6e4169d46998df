/*
 * Checks submitted feedback in a fixed order and keeps the first failure message for
 * getVerificationFailedMessage. When the options make email mandatory, an empty email fails first,
 * then an email rejected by EmailValidator; otherwise the email is not checked at all. An empty
 * text fails last.
 */
package com.lanviza.activities;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.util.EmailValidator;

/**
 * Simple feedback verifier which performs basic
 * client side validation to make sure user entered
 * information is valid.
 *
 */
public class DefaultFeedbackVerifier implements FeedbackVerifier {

	public static final String EMPTY_MESSAGE_ERROR = "Can't send an empty message, please type something.";

	public static final String EMAIL_REQUIRED_ERROR = "Please enter your email address.";

	public static final String INVALID_EMAIL_ERROR = "Invalid email address, try again.";

	private String verificationError;

	private FeedbackOptions options;

	public DefaultFeedbackVerifier(FeedbackOptions options) {
		this.options = options;
	}

	@Override
	public boolean verifyFeedback(FeedbackContent feedback) {
		// Cleared on every call, so after a passing check getVerificationFailedMessage returns
		// null rather than an older error.
		verificationError = null;

		String email = feedback.getEmail();
		String text = feedback.getText();

		// Only the first failing rule is reported: a mandatory empty email with empty text yields
		// EMAIL_REQUIRED_ERROR, not EMPTY_MESSAGE_ERROR.
		if (options.isEmailMandatory() && email.isEmpty()) {

			verificationError = EMAIL_REQUIRED_ERROR;
			return false;

		} else if (options.isEmailMandatory() && !EmailValidator.isValid(email)) {

			verificationError = INVALID_EMAIL_ERROR;
			return false;

		} else if (text.isEmpty()) {

			verificationError = EMPTY_MESSAGE_ERROR;
			return false;
		}

		return true;
	}

	@Override
	public String getVerificationFailedMessage() {
		return verificationError;
	}
}
