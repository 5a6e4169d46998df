/*
 * Uploads one compressed screenshot through the endpoint client and encrypts it first when an
 * encoder is present. send encrypts the bytes, stores the ciphertext, records the encrypt time and
 * passes the headers, bytes and callback to the client. resend repeats that upload with the same
 * headers and callback, so a retry never compresses or encrypts again. On the encrypted path
 * resend needs send to have run first, because the stored ciphertext is set only there.
 */
package com.lanviza.capture;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.events.CaptureMode;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.util.ByteEncoder;

import java.security.GeneralSecurityException;
import java.util.Map;

public class ScreenshotSender {

	private final Map<String, String> headers;
	private final byte[] data;
	private final ResponseHandler callback;
	private final EndpointClient uploader;
	private final ByteEncoder encryptor;
	private final CaptureMode metrics;

	/**
	 * Written only by send after encryption succeeds; resend uploads this array instead of
	 * encrypting data again.
	 */
	private byte[] encryptedData;

	public ScreenshotSender(EndpointClient uploader, Map<String, String> headers, byte[] data, ByteEncoder encryptor, CaptureMode metrics, ResponseHandler callback) {
		this.headers = headers;
		this.data = data;
		this.callback = callback;
		this.uploader = uploader;
		this.encryptor = encryptor;
		this.metrics = metrics;
	}

	private void setEncryptedData(byte[] encryptedData) {
		this.encryptedData = encryptedData;
	}

	private byte[] getEncryptedData() {
		return this.encryptedData;
	}

	public void send() throws GeneralSecurityException {
		if (encryptor != null) {
			Log.v(Config.TAG, "Sending out encrypted screenshot of " + data.length + " bytes");
			byte[] encrypted = encryptor.encrypt(data);
			Log.v(Config.TAG, "Encrypted array is " + encrypted.length + " bytes");

			setEncryptedData(encrypted);
			// Encrypt time is recorded only on this branch, so a plain upload adds no encrypt
			// timing to the metrics.
			metrics.recordEncryptTime();
			uploader.sendEncrypted(headers, encrypted, callback);
		} else {
			uploader.send(headers, data, callback);
		}
	}

	public void resend() {
		Log.d(Config.TAG, "Resending previous screenshot");
		if (encryptor != null) {
			uploader.sendEncrypted(headers, getEncryptedData(), callback);
		} else {
			uploader.send(headers, data, callback);
		}
	}
}
