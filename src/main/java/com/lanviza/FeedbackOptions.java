/*
 * Immutable settings for the feedback form, made with Builder: whether the email field shows and
 * is required, a default text, an optional browser URL and a callback. The constructor copies the
 * builder's fields once, so changing the builder afterwards does not alter an instance already
 * built.
 */
package com.lanviza;

/**
 * Options of the feedback form, made with {@link Builder}.
 */
public class FeedbackOptions {

	/**
	 * Outcome of a feedback form. Reason 1 of onFeedbackFailed means the upload failed.
	 */
	public interface Callback {
		void onFeedbackSent(FeedbackContent feedback);

		void onFeedbackFailed(int reason, FeedbackContent feedback);

		void onFeedbackCancelled();
	}

	/**
	 * Stands in when no callback was set; each method does nothing, so callers can invoke the
	 * callback without checking it.
	 */
	private static final Callback NO_CALLBACK = new Callback() {
		@Override
		public void onFeedbackSent(FeedbackContent feedback) {
		}

		@Override
		public void onFeedbackFailed(int reason, FeedbackContent feedback) {
		}

		@Override
		public void onFeedbackCancelled() {
		}
	};

	private final boolean emailFieldVisible;
	private final boolean emailMandatory;
	private final String defaultText;
	private final String browserUrl;
	private final Callback callback;

	private FeedbackOptions(Builder builder) {
		emailFieldVisible = builder.emailFieldVisible;
		emailMandatory = builder.emailMandatory;
		defaultText = builder.defaultText;
		browserUrl = builder.browserUrl;
		// A null callback from the builder is replaced here, which is how getCallback keeps its
		// guarantee.
		callback = builder.callback != null ? builder.callback : NO_CALLBACK;
	}

	public boolean isEmailFieldVisible() {
		return emailFieldVisible;
	}

	public boolean isEmailMandatory() {
		return emailMandatory;
	}

	public String getDefaultText() {
		return defaultText;
	}

	/**
	 * When set, this URL opens in a browser instead of the feedback form.
	 */
	public String getBrowserUrl() {
		return browserUrl;
	}

	/**
	 * Never null.
	 */
	public Callback getCallback() {
		return callback;
	}

	public static class Builder {
		/**
		 * The email field starts out both visible and mandatory unless the builder is told
		 * otherwise.
		 */
		private boolean emailFieldVisible = true;
		private boolean emailMandatory = true;
		private String defaultText;
		private String browserUrl;
		private Callback callback;

		public Builder setEmailFieldVisible(boolean visible) {
			emailFieldVisible = visible;
			return this;
		}

		public Builder setEmailMandatory(boolean mandatory) {
			emailMandatory = mandatory;
			return this;
		}

		public Builder setDefaultText(String text) {
			defaultText = text;
			return this;
		}

		public Builder setBrowserUrl(String url) {
			browserUrl = url;
			return this;
		}

		public Builder setCallback(Callback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Each call makes a new instance from the builder's current fields, so one builder can
		 * produce several differing options.
		 */
		public FeedbackOptions build() {
			return new FeedbackOptions(this);
		}
	}
}
