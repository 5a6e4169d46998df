package com.lanviza.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.StubTestBase;
import com.lanviza.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/** Real pixels, a shown activity of coloured blocks and texts, and a session whose options enable video. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CaptureTestBase extends StubTestBase {

    /**
     * Three 200x100 blocks, then a plain text and a password field, stacked on white.
     */
    public static class ShownActivity extends Activity {
        View red, blue, green;
        TextView text;
        EditText password;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            red = block(root, Color.RED);
            blue = block(root, Color.BLUE);
            green = block(root, Color.GREEN);
            text = new TextView(this);
            password = new EditText(this);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            text.setText("WWWWWW");
            password.setText("MMMMMM");
            for (TextView t : new TextView[] {text, password}) {
                t.setTextSize(40);
                t.setTextColor(Color.BLACK);
                // No background, so the only dark pixels in a text's area are its glyphs, which
                // showsText relies on.
                t.setBackground(null);
                root.addView(t);
            }
            // A drawn cursor would add dark pixels and make showsText true even when the text is
            // masked.
            password.setCursorVisible(false);
            setContentView(root);
        }

        private View block(LinearLayout root, int color) {
            View v = new View(this);
            // Ids let hideId and the secure-viewid log entry find a block.
            v.setId(View.generateViewId());
            v.setBackgroundColor(color);
            root.addView(v, new LinearLayout.LayoutParams(200, 100));
            return v;
        }
    }

    protected StubServer.Session session;
    protected ActivityController<ShownActivity> screen;

    protected ShownActivity show(String options) {
        return show(options, a -> { });
    }

    /** Shows the activity, lets the app act on it, starts a session with the options, and brings the activity back to the front before the session runs. */
    protected ShownActivity show(String options, Consumer<ShownActivity> app) {
        // The options are set before the start, so the session starts with them.
        server.setOptions(APP_TOKEN, options);
        screen = Robolectric.buildActivity(ShownActivity.class).setup();
        app.accept(screen.get());
        sdk.start(this.app, APP_TOKEN);
        screen.pause().resume();
        session = startSession();
        return screen.get();
    }

    /** Stops the blinking of the recording dot, which the frames show, so that the screen stays unchanged. */
    protected void stillDot() {
        // Posted work runs first, so views the session added to the decor are there when
        // animations are cleared.
        idle();
        ViewGroup decor = (ViewGroup) screen.get().getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            decor.getChildAt(i).clearAnimation();
        }
    }

    protected List<StubServer.Screenshot> shots() {
        return server.screenshots(session.token);
    }

    protected StubServer.Screenshot awaitShot(int count) {
        // the looper clock moves too, for the draw passes and timeouts that the frames wait for
        List<StubServer.Screenshot> shots = server.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return shots().size() >= count ? shots() : null;
        }, 10000);
        // A null result means the wait ran out before the count was reached.
        assertTrue("screenshot " + count + " did not arrive", shots != null);
        // The count is 1-based: awaitShot(1) returns the first frame.
        return shots.get(count - 1);
    }

    /** Runs the main looper for the given time, so that timer ticks come and their captures run. */
    protected static void runFor(long ms) {
        // Real time passes as well as looper time, about 20 ms of each per round, so work on other
        // threads can finish.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected static Bitmap image(StubServer.Screenshot shot) {
        return BitmapFactory.decodeByteArray(shot.image, 0, shot.image.length);
    }

    /** The colour at the centre of the view in the uploaded frame, to the nearest of the primaries, white and black. */
    protected static int colorAt(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The view's centre in screen coordinates, which match frame pixels because the frame is
        // as wide as the decor.
        return colorAt(frame, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    protected static int colorAt(Bitmap frame, int x, int y) {
        int p = frame.getPixel(x, y);
        // Each channel is rounded at 128, so a pixel of (200, 30, 30) reads as Color.RED despite
        // blending or compression.
        return Color.rgb(Color.red(p) > 128 ? 255 : 0, Color.green(p) > 128 ? 255 : 0, Color.blue(p) > 128 ? 255 : 0);
    }

    /** Whether any dark pixel (text) shows in the view's area of the uploaded frame. */
    protected static boolean showsText(Bitmap frame, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
            for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
                // Red below 64 counts as dark; this tells text from the white backdrop but would
                // also hit a blue background.
                if (Color.red(frame.getPixel(x, y)) < 64) {
                    return true;
                }
            }
        }
        return false;
    }
}
