package com.lanviza.modules.crash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.capture.ScreenshotSender;
import com.lanviza.core.BaseLifecycleCallbacks;
import com.lanviza.core.Session;
import com.lanviza.events.BackgroundEvent;
import com.lanviza.events.CaptureMode;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.session.SessionController;
import com.lanviza.util.CapturedFrame;
import com.lanviza.util.FileUtils;
import com.lanviza.util.StackTraceFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/**
 * Records exceptions and files the app hands in, and sends the last frame taken at a crash.
 */
public class CrashModule extends BaseLifecycleCallbacks {
    private final Session session;

    public CrashModule(Session session) {
        this.session = session;
    }

    @Override
    public void onException(Throwable throwable) {
        // The message may be null; the formatted trace goes with it.
        HashMap<String, Object> data = new HashMap<>(3);
        data.put("type", BackgroundEvent.META_TYPE_CAUGHT_EXCEPTION);
        data.put("message", throwable.getMessage());
        data.put("stackTrace", StackTraceFormatter.format(throwable));
        session.getEventSender().addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_META, data));
    }

    @Override
    public void onFile(File file) {
        HashMap<String, Object> data = new HashMap<>(3);
        data.put("type", BackgroundEvent.META_TYPE_SESSION_FILE_ATTACHMENT);
        data.put("name", file.getName());
        // The whole file is read into memory and sent as text inside the event.
        data.put("content", FileUtils.readText(file));
        session.getEventSender().addEvent(new BackgroundEvent(BackgroundEvent.EVENT_TYPE_META, data));
    }

    @Override
    public void onCrash(Context context, CapturedFrame frame) {
        SessionController controller = session.getSessionController();
        // Without a captured bitmap or an HTTP client there is nothing to send, and the method
        // returns quietly.
        if (frame == null || frame.getBitmap() == null || controller.getHttpClient() == null) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 80 out of 100.
        frame.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        HashMap<String, String> params = new HashMap<>(3);
        params.put("sessionToken", controller.getSessionToken());
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("type", "0");
        // A failed send is only logged, so nothing is thrown out of onCrash.
        try {
            new ScreenshotSender(controller.getHttpClient(), params, jpeg.toByteArray(), session.getEncryptor(),
                    new CaptureMode(0), new ResponseHandler()).send();
        } catch (Exception e) {
            Log.e(Config.TAG, "Could not send the crash screenshot", e);
        }
    }
}
