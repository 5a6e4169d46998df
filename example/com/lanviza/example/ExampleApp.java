package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanviza.LanviZaApi;
import com.lanviza.session.SessionController2;

import java.net.URI;

/**
 * A small checkout screen that uses the SDK as an app does: it records its session, names the
 * user and the screen, masks the card field, and on "Pay" logs, records its network call and
 * sends text feedback. The endpoint and app token come in the intent.
 */
public class ExampleApp extends Activity {
    public static final String EXTRA_ENDPOINT = "endpoint";
    public static final String EXTRA_TOKEN = "token";

    private final LanviZaApi lanviza = new SessionController2();
    EditText card;
    Button pay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        card = new EditText(this);
        card.setHint("Card number");
        pay = new Button(this);
        pay.setText("Pay");
        pay.setOnClickListener(v -> pay());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(card);
        layout.addView(pay);
        setContentView(layout);

        lanviza.setEndpoint(getIntent().getStringExtra(EXTRA_ENDPOINT));
        lanviza.start(getApplicationContext(), getIntent().getStringExtra(EXTRA_TOKEN));
        lanviza.setUserId("user@example.com");
        lanviza.setAttribute("plan", "free");
        lanviza.setScreenName("Checkout");
        // The example run counts drawn pixels inside this field in each uploaded frame to show the
        // masking.
        lanviza.hideView(card);
    }

    private void pay() {
        lanviza.logEntry("Checkout", "pressed pay");
        long now = System.currentTimeMillis();
        // A 120 ms call from now - 120 to now, with sizes of 256 sent and 64 received.
        lanviza.recordNetworkEvent(URI.create("https://shop.example/api/pay"), "POST", 500, now - 120, now, 256, 64, "Internal Server Error");
        lanviza.submitFeedback("The pay button does nothing");
    }

    @Override
    protected void onDestroy() {
        lanviza.stop();
        super.onDestroy();
    }
}
