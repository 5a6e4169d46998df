/*
 * Checks payload encryption. With an RSA public key set, the session start carries encoding "1".
 * An event holds an AES key and IV, each RSA-encrypted, and later log text and screenshots are
 * AES/CBC encrypted with them. A key that cannot be parsed, or is too small for the AES key,
 * leaves the data unencrypted, with log text only Base64-encoded.
 */
package com.lanviza.modules;

import static org.junit.Assert.*;

import android.app.Activity;
import android.util.Base64;

import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionTest extends StubTestBase {
    private static byte[] rsaDecrypt(KeyPair keys, String text) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // The field is Base64 of RSA ciphertext, and the plaintext is itself Base64 text, so
        // decoding happens twice to reach the raw bytes.
        return Base64.decode(new String(rsa.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8"), Base64.NO_WRAP);
    }

    @Test
    public void publicKeyEncryptsLogsAndScreenshots() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts on its own
        // line.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----\n";
        server.setOptions(APP_TOKEN, "video");
        Robolectric.buildActivity(Activity.class).setup();
        sdk.setPublicKey(pem);
        StubServer.Session session = startSession();
        assertEquals("1", session.fields.get("encoding"));
        sdk.logEntry("app", "confidential");

        // The meta-28 event holds aesKey and aesIv, both needed to build the decrypting cipher.
        JSONObject keyEvent = await(() -> server.awaitEvents(session.token, e -> e.meta() == 28, 100)).get(0).data;
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsaDecrypt(keys, keyEvent.getString("aesKey")), "AES"),
                new IvParameterSpec(rsaDecrypt(keys, keyEvent.getString("aesIv"))));

        List<StubServer.Event> logs = await(() -> server.awaitEvents(session.token, e -> e.type == 29, 100));
        // Reads the last type-29 event, which is expected to be the one from logEntry.
        String text = logs.get(logs.size() - 1).data.getString("text");
        assertEquals("confidential", new String(aes.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8"));
        // With encryption on, no plain type-1 log is sent.
        assertTrue(server.awaitEvents(session.token, e -> e.type == 1, 100).isEmpty());

        StubServer.Screenshot shot = await(() -> server.screenshots(session.token)).get(0);
        assertTrue(shot.encrypted);
        // The whole image is ciphertext; once decrypted it starts with the JPEG start-of-image
        // marker FF D8.
        byte[] jpeg = aes.doFinal(shot.image);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void badKeyRecordsErrorAndLeavesDataUnencrypted() {
        assertLeftUnencrypted("not a key");
    }

    @Test
    public void aKeyTooSmallForTheAesKeyLeavesDataUnencrypted() throws Exception {
        // the key parses, but the 44 characters of the encoded AES key do not fit in 384 bits
        SecureRandom random = new SecureRandom();
        // Two 192-bit primes give a modulus of 383 or 384 bits, at most 48 bytes. PKCS#1 v1.5
        // padding fits at most 48 − 11 = 37 bytes, fewer than 44.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(BigInteger.probablePrime(192, random)
                .multiply(BigInteger.probablePrime(192, random)), BigInteger.valueOf(65537));
        // The key is passed as bare Base64 of its X.509 encoding, without PEM markers.
        assertLeftUnencrypted(Base64.encodeToString(KeyFactory.getInstance("RSA").generatePublic(spec).getEncoded(), Base64.NO_WRAP));
    }

    private void assertLeftUnencrypted(String key) {
        sdk.setPublicKey(key);
        StubServer.Session session = startSession();
        sdk.logEntry("app", "plain");
        // The meta-29 event is expected as the record that encryption could not be set up.
        assertFalse(await(() -> server.awaitEvents(session.token, e -> e.meta() == 29, 100)).isEmpty());
        // the NoOpEncryptor left in place keeps the encrypted log's form, with the text only Base64-encoded
        assertFalse(await(() -> server.awaitEvents(session.token, e -> e.type == 29
                && "plain".equals(new String(Base64.decode(e.data.optString("text"), Base64.NO_WRAP))), 100)).isEmpty());
    }
}
