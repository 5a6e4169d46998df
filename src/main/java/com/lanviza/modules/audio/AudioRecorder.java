package com.lanviza.modules.audio;

import com.lanviza.AudioSample;
import com.lanviza.core.Session;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;
import com.lanviza.settings.Settings;
import com.lanviza.util.ByteEncoder;
import com.lanviza.util.StringTable;

import java.util.HashMap;

/**
 * Uploads the audio samples the app supplies while a session with the "record-audio" or "mic"
 * option runs, as media of type 1 (screenshots are type 0), encrypted when a key is set.
 */
public class AudioRecorder {
    private final Session session;

    public AudioRecorder(Session session) {
        this.session = session;
    }

    public void addSample(AudioSample sample) {
        Settings settings = session.getSettings();
        EndpointClient client = session.getSessionController().getHttpClient();
        // With no active session, client or settings, or neither option set, the sample is dropped
        // without notice.
        if (!session.isSessionActive() || client == null || settings == null
                || !(settings.hasOption(StringTable.RECORD_AUDIO_OPTION) || settings.hasOption(StringTable.MIC_METRIC))) {
            return;
        }
        HashMap<String, String> params = new HashMap<>(3);
        params.put("sessionToken", session.getSessionController().getSessionToken());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // "1" marks the upload as audio; screenshots use "0".
        params.put("type", "1");
        ByteEncoder encryptor = session.getEncryptor();
        // With an encryptor the encrypted bytes are sent; without one the raw sample is sent.
        if (encryptor != null) {
            // The plain ResponseHandler ignores the upload's outcome.
            client.sendEncrypted(params, encryptor.encrypt(sample.getData()), new ResponseHandler());
        } else {
            client.send(params, sample.getData(), new ResponseHandler());
        }
    }
}
