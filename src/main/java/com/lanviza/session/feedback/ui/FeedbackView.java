/*
 * Builds a feedback form as a vertical stack. On Lollipop and later a colored block sized to the
 * status bar comes first, then a FeedbackHeader, then a scrolling column. The column holds an
 * optional unsent-count banner, the email and message fields, and either a screenshot section or
 * buttons to take a screenshot or a recording. The constructor builds the whole tree; later calls
 * only read the two fields, toggle visibility, swap the thumbnail bitmap or forward to the header.
 * The header is the one shared target for every action: thumbnail and hint clicks, the capture
 * buttons, enableSend and takeScreenshot all call into it. Removing the screenshot detaches its
 * views, may add a recording button, and then reports to the listener.
 */
package com.lanviza.session.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.f.p.c.FeedbackHeader;
import com.lanviza.f.p.c.FeedbackListener;
import com.lanviza.localization.Translations;
import com.lanviza.util.BitmapMasker;
import com.lanviza.util.DotResources;
import com.lanviza.util.Localizer;
import com.lanviza.util.StringTable;
import com.lanviza.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * All children are created once, in the constructor, from its arguments. The header and the two
 * text fields are always set. The thumbnail and hint views are set only when a screenshot bitmap
 * was passed; otherwise they stay null.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class FeedbackView extends LinearLayout {

    // base64-encoded PNG button icons
    private static final String TAKE_SCREENSHOT_ICON = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAAACXBIWXMAAAsSAAALEgHS3X78AAANp0lEQVR4Xu1dX4hU1xk/5864OxEzO9LG3Qcf9sGChQgJ5MFCSpS2uEFhlRidbYUk9I+7kwSFCrbEUkMTagilK627a5sSQ213Vg0mRImhKRpSSKB9CFRIIHnYBx92bYsz45Ls6tx7+vvGmXS16+4598/ce+5+F8R1PX++8/t+99zvfOc73xGCH0aAEWAEGAFGgBFgBBgBRoARYAQYAUaAEWAEGAFGgBFgBBgBRoARYAQYAUYgnQjINA6rVK7uU0IMJ2lsSqqdY7sLrydJpjBkSR2BhiZqTwilToQBTsht1B2l+o4NFP4acruxNpcqAg1OVB6TSpaBaDZWVO/e+Yx05KMju/J/S6h8xmKlhkClU7WHlafeBgKrjFFob4Up15Obf/fd/Cft7Taa3lJBoMHy9ful8D6wgDwtLU5JJ/PgyK5VU9GotX2tOu3rKpqefvTn2nqQ5y8WkYeA6BGee7F0aqYnGlTa16rVBCIFZB11tqEQyx6sEtcr1z1dOnU16Z/cRZG1lkAEvPLct0kRlnHnf+JK8bBSnacPX1RJNfqXhNZKAj35qsopt5MM5geWHGHSCyjRN3X1+njSxbybfNYRiN7W3MrrfxR4e20F/U65pVI7h8rVX9s4HusIND1dHSXAbQR7CZn3l8qV52wbl1XL+KGJystCyQO2gWwkrxLPjA50HTOqE2PhUAmEJfVXMxmxFYbtNswSa5uro94Yx8ddCzEplLgCICalUOdE5sb5kV1rZsICJhQCNfwZnvsciDMIwaxdUYQFasLbmVVSHMl1eEeHd6yuBJU1MIGGxqtbYdCehCCFoMJw/fYhoKS8gq/E46PFrg+D9BrIiKawCZDnDSZPEBXEU7dpYlykDeggEviegZ4u1/o9oYg8/NiNwCzE3+x3JvJFoMHxa71SOv9Ex1a74e3We3jS0+cs1+Fu8GMT+fuESefnTJ7wFBh3S/Q5m73h7PMjh/EMVDpVXac88amfzrhOohGYlc7cfaZLfOMZSLkqkNGVaAiXt3A54XZsNYXAmEBCyG2mnXB5OxBQPnRrTCDlyF474GApfSBgrFtjAjX9Bz5k4yqJR0AK2n4yeowJZNQ6F7YNgehnINsQYXmjRYBnoGjxTX3rTKDUqzjaATKBosU39a0zgVKv4mgHyMFfwBf7Of/whLiMHxC9p6YywplCpMG0Ul7j5KiTyaz1lNctPUnnz3oQkLUWb95Gq48UhcSr5UqgOvC7pIQ6s6Lunv/Nnq9QyOdiz+RC/0n7gp6S/dJT29N0SsSEW8abqTh+ghfP1kddhrv+iOPMvWm6abjUiCke3HG8x6SQP0FZY3/KUu236/8RF2TEiWUxAzXCN4U41L0m/6fDmyXNPqE/yLbxbzR6HIceX1t5T20v3rLD+Hfqw3zTTqAKbJojs1/kj554SlLkXeRPs5+j+89ee+3GXOYgPpP70Wku8o5j6sBouiIZLfqEvdvZ6T3uJ8ouTF08e/I/a+vZ7Fto04pj2KafsLQu44e7u/OPxk0eIiIZ6AjU+iZ+pMxpqXvS9gmrI8Xd4MhA/g9J0lTTYB8YnKh+IlXDNkrNk6YZCFm/5OakkWc+U8Z2dz3vCLkdvwvtZGjcTEwLgchA3mFD8spjxfybINGeuBUfVv/pIJCUg37PNS0GJB3ZJv9OWGC32iESwZudik+Z9aswOO6OjBTzPw2iZMo59K+p6iOebMR7b8Qf2rLondcm+Y6uNJMUXJIZ+U4Ysx1WtJRYqhhE9rDrmq7C7DaipbiwZs29P/ML4q0jSurg9HRtp5ByMacf4dSL7QoiFaUTPgTl0z5ZGdlWX/KbbRWrsx8qr5NS9FmxxF8IZ5tnIBjNc1/zsyXRSEPjKErmRNlEgjr5KvgcDTty7ld+ZGn6ieicXVA5/L5Ht9UznYGstYHg4T3sR2FYSm8BeUhhYXmIC7Q091Tu473jlYdMtdjwEwmZqHs9TMZgK4E+6+nuMvb1DI1XDkLZ5wBQ6HtUdFrFkfL9wXL1eyYKoLIdne5L+Ctwrh7TfsMobyWBsAw+YLopijxGo7BzjgC0KO2+HGyCk0RUE+WQxxz1DpvUSUpZGwn0IS2DTQBsJK+UDXunPQ+IajoTff5F/jiEm2yPgOH1Yh2BTP0nlEENMUAvhAeZXkuYUV4xsYloFx92Hc2QVj22EajSsyavfd8WrXAw88S1iZmTjnPW5CoDz3Osu5DOLgLBADaxfW5ms7/A6xxbEiwyrD3V+WPdKaURlKaEVXeJWUUg5ein1Lt1BZSIfc8Jq779JrfyIHmFVWkDbSLQrCNvvKP7Nkvh0uwT5YpLV5QCLoXRXpU5UhktEHSFiKqcPQSS4pKu4/CW3ZGoPEba+10ju7o+w8xpzW2G1hAIQera+Yw9r7M/IbNP68XvoSs5dWcBnFHTHqtum1GVs4ZAjieXOrv1JUawO/qiAsxvu0gNuEW3LuTXHqtum1GVs4ZA8JFo3y8KQ3RTVIAFaNdEJu2xBpAnlKrWEIiOGuuOOJFZ1Ayyf2G1yQTSVbZuuQ7X1QK14TxM5qMtlyMd7Zcl7qFaMwNpnF9vYHkjk0nqBbxZ3fBYz3XZBorrzUBIRRJ8PwsOP5t1tGRb4XqRHL+OQifWzEC63txWSpYowArapm7oK06yan/ugsoUtL41BBLiptanaWxg9WRQUCKqry0X4p26I5Ih9GatIZCnHBNQtQzu0NFcvEFtmVzhab0sbZZ/we6sIRDihg1AVUn05OrLJE3GGi+NrCEQHIm9ulBJ5VDcc6IeR+HCW91H2ZOgyhoCYXP0fl3860okbUe7cl9P13u68kMp2mPVbTOqctYQCN7lPmT/0jo71cwW9m5UoJm3q87oBsKRIxQbx8bHg8xlCqeGNQTCcFflVtYe0R02MnU8r1s24nK4yE3SsR2t52Y2Y3xnl1bDERWyiUACs9BOXRxunV3Xj2DUbddHuTGK8dGth8WC9hh124yynFUEMg0Scz2Hki7E6dWtuJ58UVeBzQD8Tbrlk1DOMgIJo8As2ELICCbbdx7sdo3WcQSp2LTHtHSdwEC4JeW2jUBIutpIiqD9NDKWKTGmXSGsgkodQkYy7RhuSjEjhaIc01Y91hEIZOjDvfVG03x3T/5ZaEXfDxNUhSDs6EBB23Cm7qavXseZen1XRVARw6pvH4EwcsTLvGwCAC2hkbV1RztmIswih0YHuoZM5CP3BJbubT89ayLj3cpaSSDyk5TGK7tNACASkWJhE/0gIsN6BgTdNlIsaBvNLfnvyVX3JTKKUgNgKwlE48L1BS+Q3aAxxtuKkE2EldGGEJf4cHyLE9l6/esg6HlTeZDRvoCsIdbZPq1xWksgDGDd1HTt96YKo/K0OhstFnbAwUcJwP16rOEeUG8o4Tw4Vux6Sjdicr689ALMzTmn8bvQ8xX5wcVPHeM32E8nUdXBAbwnS+XqRyPFrqN++mgmyvwOhZpiCdSvpIckm7KVZPP/mmxc2uKpS1ieXwjjxh/kZiRb7tt+ZE9KHZtzJLYwJH/LNpMlsw74WOn1Sun0eErVKaDfzwyzWD+l8dr3lVSv6MjSzjKmORLTQCDClzy+36BPUzvB9tsXnVJFpteLqJ+4L4ApgWy2gebrr5B11Fl8iihlbqIfpAfeCPKQ3ZM48vgBLi0EwgparEf21Q8oC6sfINpRZ2ii9gT6oZnHILqyHZL57yM1BGpCQCl3z8Gw3ucfkvBr0mqrVK79EvswJ9C6VkxT+FJE02LaCEQoZTEbDSPJ5at+/ERhw0w77NNXa28hJNdaX89imKSRQI3x0hIfy+SPTT3WYRGIyDtYruzFVQaf0v5dWO0mrZ3UEqgJ9Dr4bsr4pP3ddAM2iKKeLtf6ibwIDqMogNTYOwthkoqVwFLKpr0z+HQuDk1UL0gpXwzjpp07+6QZZ+pq7VuNaw+EImfksniWBYG+1CQ+JYgn6rt10446h9npzOzn+ff83uhM9o2nOrZIT27HjLMNn01rtyT8sj0tjkS/46d6MyDSBRDqMj45k5TIypEe0qusmGqdZaeTEpT1g44c0wFHz1FrAdxG2Dab0raqMnUkLq8ZaGGarWoG6yOYHTntUUYpMg1duuK8UYOCqlvGIgiG4P4gfE1X3bQb0enSVgJHwwRKoFJsEokJZJO2EigrEyiBSrFJJCaQTdpKoKxMoAQqJS6RKOLStG8/BNLOtGUqDJePFwG4M6InEPwkxp3ECwv3rotAW2YgT7bxhKfuyLlcKAhgcjA+vWv8CYObP2nZv0IBjxsRddcVxufajAk0smv1RwDbmKmsoGQjgNlnzCSTSGs0xgSiijhMF3fenWRrwz7pKsLJGB/JpmH6ItBY8d7L2FR8xj6cWOIFEKhjRtijm0X/zvq+CESNjBULx/HXMKvEbgTw6Trg50x/a9TG8UB3wkVxv4iR+S1+z6EhdnFpBvFNe44V84EWRb5noBZWNBNRggE2rO1hD2UTwaU0G4KSh0YceAaaD1vp1LUHcKdFv4M8ORCSbpxJdUC5LZRpJoWYpDBemZGvm2SNtWWMLCcjwAgwAowAI8AIMAKMACPACDACjAAjwAgwAowAI8AIMAKMACPACDACjAAjwAgwAowAI8AIMAKMACPACDACjAAjwAgwAowAI8AIMAKMACPACDACjAAjwAgwAoyAHgL/BX/5/WkcCsxxAAAAAElFTkSuQmCC";
    /**
     * Decoded with BitmapMasker.decode and drawn 40dp square to the left of both recording
     * buttons: the one in the no-screenshot branch and the one added after the screenshot is
     * removed.
     */
    private static final String TAKE_RECORDING_ICON = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAYAAADnRuK4AAAACXBIWXMAAAsSAAALEgHS3X78AAAEXklEQVR4Xu2cvU5UQRiGZ1YSGw3YGEsKSwsLL8BSEy2MRunEwkhIjBpvgEug8afczvUnsZDGihsgkcLCwgtAGyESwxbseCiMiUY5u+f7Zt5hn01oyMw37zzvw2EplhB4QQACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAgfIEonWElfU083Xr++0U00Iz+2zzNW99xhGbtxlC2kgxvnl+a/Z9bXczFWj51e6ZMNp/l0K4UBsIhbwNt36vN7z/9ObpXYU8bTL02ixquyaNRi+Qpy2tv9c1P82LKR1/PfmE/DvNBFoabN9rHsUX81/hiJ2YwqWll9vXPW+1PNh5YDXfTKAY4g2rUNM+J6a46MXgQJ7mt8Sq1XwzgZpAvO+xaiWEc3ajfk+yludgsqVAcx6XntKZ5n+5eshjLdCUdq1/bS95EEi/+84JPeVBoM71aA/wlgeBtPvvlC6HPAjUqSLdzbnkQSBdByZOllMeBJq4Js2NueVBIE0PJkpVQh4EmqgqvU2l5EEgPRfGTlRSHgQauy6tDaXlQSAtH8ZKoyAPAo1Vmc5iFXkQSMeJ1kmU5EGg1rVpLFSTB4E0vGiVQlEeBGpVXflFqvIgUHk3Dk2gLA8CHVpf2QXq8iBQWT/+e3oN8iCQsECWH73xvKblpzI8czJblAACiRZTSywEqqUp0ZwIJFpMLbEQqJamRHMikGgxtcRCoFqaEs2JQKLF1BILgWppSjQnAokWU0ssBKqlKdGcCCRaTC2xEKiWpkRzIpBoMbXEQqBamhLNiUCixdQSC4FqaUo0JwKJFtPEMvtn4J5XRCBPuh1mP1uYfVSDRAjUoWTvrTVIhEDeFnScry4RAnUsOMd2ZYkQKIcBBmeoSoRABuXmGqEoEQLlat/oHDWJEMio2JxjlCRCoJzNG56lIhECGZaae5SCRAiUu3Xj80pLhEDGhZYYV1IiBCrRuMOZpSRCIIcyS40sIREClWrb6dzcEiGQU5Elx+aUCIFKNu14di6JEMixxNKjc0iEQKVbdj7fWyIEci5QYbynRAik0PAfGWIIn6xjeUlkKdBn60tP67yUwobH3T0kshMohYHHpadxZgxpzeve1hI1T0ub18O33+aGw96HZtq8zcSpnbLWlHy1ltubPYFWr53a3h/Fy83FN2u5vGDOzdg7dlcw1z8jmT2Bfp2wsp5mvmztPA4hXgkxnG++f6ImIGWypo8p9vp7P04+6d+Je2UycCoEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCAAAQgAAEIQAACEIAABCAAAQhAAAIQgAAEIAABCEAAAhCol8BP1KXcmOE9mckAAAAASUVORK5CYII=";
    /**
     * Used only as the icon of the remove-screenshot button, drawn at 40dp square.
     */
    private static final String REMOVE_SCREENSHOT_ICON = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQAQMAAADdiHD7AAAABlBMVEUAAADlOTVSeeIdAAAAAXRSTlMAQObYZgAAAQpJREFUeNrtlksOgzAMRBuxyJIjcBSORo7GUXIEliwQbhGN/MlQWZRu2nr5JOwBkhnfbj9URJZ0RLMmgR6VFGo3NCk0bGitntNPxh1lPW+r2bbSzehZTJqCRttd9u8K4v59QYsdKEcS2ZGBUbIaWEVklOXH2muyslhYz2ixslgYUSWsRkGiZJUWrQBFibIVX+QD1Ek0H6FeouUIDRKtR4ioem8XCholN2o0Gt9BUaN8MWo1mv7oNfrw77jy5Jw+vqcvjPM++u62zyd8ngPMyudywB59vooMGdg2MHcQASAoQJyA0AHRhAIMxBwIQxCZIFhB/KKQBlEOAh+sBWB5QCsGWETAuoKWmm+uOyK6g1Sb1bmzAAAAAElFTkSuQmCC";

    /**
     * Every click handler and the forwarding methods (enableSend, takeScreenshot) go through this
     * header, which is built with the same listener the constructor receives.
     */
    private FeedbackHeader header;
    /**
     * Assigned only when the constructor gets a non-null screenshot; it is never read after
     * construction.
     */
    private TextView hintView;

    /**
     * Assigned only in the screenshot branch, so setThumbnail may be called only on a view that
     * was constructed with a screenshot.
     */
    private ImageView thumbnailView;

    /**
     * Kept as a field so callers can read what the user typed through getEmailField. It exists
     * even when the options hide it.
     */
    private final EditText emailField;
    /**
     * Read by callers through getMessageField; show() also moves focus back to it.
     */
    private final EditText messageField;

    /**
     * The screenshot argument picks the layout branch: non-null shows a thumbnail plus a remove
     * button, null shows capture buttons. The two flags decide which buttons or notices appear.
     * The email and message arguments prefill the fields, and unsentFeedbacks above zero adds a
     * banner.
     */
    public FeedbackView(final Activity activity,
                        Translations strings,
                        String email,
                        String message,
                        FeedbackOptions options,
                        Bitmap screenshot, int unsentFeedbacks, final boolean canTakeScreenshot, final boolean canRecordVideo, final FeedbackListener listener) {
        // The activity serves as the Context for this layout and for every child view created
        // below.
        super(activity);

        // FEEDBACK LAYOUT
        // >statusbarblock
        // >header
        // >feedback
        //   > unsent notice
        //   > email
        //   > message
        //   >---separator---
        //   > screenshot/remove-screenshot
        //   > video/no-video-auto
        //   > take screenshot
        //   > take video

        this.setOrientation(VERTICAL);

        // Color the area behind the status bar because it
        // interferes with feedback view title/header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The block is only considered on Lollipop and later, and only added when the reported
            // height is positive, so a zero height adds nothing above the header.
            int statusBarHeight = DotResources.getStatusBarHeight(activity);
            if (statusBarHeight > 0) {
                View statusBarBlock = new View(activity);
                statusBarBlock.setBackgroundColor(Color.rgb(0x69, 0xa8, 0xf1));
                // Full width, with a height in raw pixels equal to the status bar height, so the
                // header starts just below the bar's area.
                statusBarBlock.setLayoutParams(
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                statusBarHeight));
                this.addView(statusBarBlock);
            }
        }

        // Children of this vertical layout stack in the order they are added, so adding the header
        // before the scroller keeps it fixed above the scrolling content.
        header = new FeedbackHeader(activity, strings, listener);
        this.addView(header);

        // Declared final because the remove-screenshot click handler captures it to detach and
        // append views after construction.
        final LinearLayout container = new LinearLayout(activity);
        container.setOrientation(VERTICAL);

        // notice user about unsent feedbacks
        if (unsentFeedbacks > 0) {
            // The banner is the column's first child. For example, a count of 3 produces "There
            // are 3 unsent feedbacks", while 0 or a negative count adds no banner.
            container.addView(createUnsentBanner(activity, unsentFeedbacks));
        }

        // EMAIL FIELD
        emailField = new EditText(activity);
        // The same localized lookup is done twice, once for the accessibility description and once
        // for the hint. Each call falls back to the translated English text.
        emailField.setContentDescription(
                Localizer.localize(activity, StringTable.EMAIL_HINT, strings.translate("Your email"))
        );
        emailField.setHint(Localizer.localize(activity, StringTable.EMAIL_HINT, strings.translate("Your email")));
        // A color of 0 is fully transparent, which replaces the EditText's default background with
        // nothing.
        emailField.setBackgroundColor(0);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // A null or empty email leaves the field blank so the hint shows instead.
        if (email != null && !email.isEmpty()) {
            emailField.setText(email);
        }

        // GONE removes the field from layout entirely, but the view still exists and getEmailField
        // still returns it.
        if (!options.isEmailFieldVisible()) {
            emailField.setVisibility(GONE);
        }

        LayoutParams emailParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so these 25s are not scaled by screen density, unlike the
        // dp-converted sizes elsewhere.
        emailParams.setMargins(25, 25, 25, 25);
        container.addView(emailField, emailParams);

        // EMAIL-MESSAGE SEPARATOR
        View separator = new View(activity);
        // Drawn as a full-width bar one dp high, converted to pixels through ViewUtils.dpToPx.
        separator.setBackgroundColor(Color.LTGRAY);
        container.addView(separator, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) ViewUtils.dpToPx(activity, 1)));

        // MESSAGE FIELD
        messageField = new EditText(activity);
        // Like the email field, the same localized lookup feeds both the content description and
        // the hint.
        messageField.setContentDescription(Localizer.localize(activity, StringTable.IMPROVE_HINT, strings.translate("Tell us how we can improve your experience using this app")));

        messageField.setHint(Localizer.localize(activity, StringTable.IMPROVE_HINT, strings.translate("Tell us how we can improve your experience using this app")));
        messageField.setBackgroundColor(0);
        // The multi-line flag lets the message hold line breaks, and the cap-sentences flag asks
        // the keyboard to capitalize each sentence start.
        messageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // ensure minimum height
        messageField.setMinimumHeight((int) ViewUtils.dpToPx(activity, 60));
        // Both the generic View minimum and the TextView minimum are set to 60dp, so neither one
        // alone caps the empty box smaller.
        messageField.setMinHeight((int) ViewUtils.dpToPx(activity, 60));

        // Puts the text and hint in the top-left corner of the tall box instead of centering them
        // vertically.
        messageField.setGravity(Gravity.TOP | Gravity.LEFT);

        // Set autofocus in message field only if email
        // is set or email field is not shown.
        if ((email != null && !email.isEmpty()) || !options.isEmailFieldVisible()) {
            messageField.requestFocus();
        }

        // An explicit message wins. The options' default text is used only when the message is
        // null or empty, and only if that default is itself non-empty.
        if (!TextUtils.isEmpty(message)) {
            messageField.setText(message);
        } else {
            if (!TextUtils.isEmpty(options.getDefaultText())) {
                messageField.setText(options.getDefaultText());
            }
        }

        LayoutParams messageParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin is double the others, which leaves extra space before the section that
        // follows.
        messageParams.setMargins(25, 25, 25, 50);

        container.addView(messageField, messageParams);

        // The screenshot branch never adds a take-screenshot button, and the else branch never
        // shows a thumbnail.
        if (screenshot != null) {

            // Tracks the thumbnail and its hint so the remove handler can detach exactly these
            // views. It is cleared afterwards, so a second run of the loop has nothing to remove.
            final List<View> clickable = new ArrayList<View>();

            // SCREENSHOT THUMBNAIL
            thumbnailView = new ImageView(activity);
            thumbnailView.setContentDescription(Localizer.localize(activity, StringTable.SCREENSHOT_THUMB, strings.translate("Screenshot thumbnail")));
            thumbnailView.setImageBitmap(screenshot);
            // FIT_CENTER scales the whole bitmap to fit the square while keeping its aspect ratio.
            thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // View.setBackground(Drawable) exists only from API 16, so older devices get the
            // thumbnail without the 2px gray border.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setStroke(2, Color.LTGRAY);
                thumbnailView.setBackground(shape);
            }
            // The clicked view itself is passed on to the header's editScreenshot.
            thumbnailView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    header.editScreenshot(view);
                }
            });

            // framework dimension resource used for both width and height
            LayoutParams screenshotParams = new LayoutParams(
                    activity.getResources().getDimensionPixelSize(17104897),
                    activity.getResources().getDimensionPixelSize(17104897));
            // Only horizontal margins are set; the hint below provides the vertical spacing.
            screenshotParams.setMargins(25, 0, 25, 0);
            container.addView(thumbnailView, screenshotParams);
            clickable.add(thumbnailView);

            // THUMBNAIL HELPER
            hintView = new TextView(activity);
            // Uses a small 11sp text in a fixed color under the thumbnail.
            hintView.setText(Localizer.localize(activity, StringTable.EDIT_SCREENSHOT, strings.translate("Click to edit screenshot")));

            hintView.setTextColor(Color.rgb(0x89, 0xa6, 0x9b));
            hintView.setTextSize(11);
            // Tapping the hint has the same effect as tapping the thumbnail.
            hintView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    header.editScreenshot(view);
                }
            });

            LayoutParams tapToEditParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The doubled left margin indents the hint relative to the thumbnail.
            tapToEditParams.setMargins(50, 25, 25, 25);
            container.addView(hintView, tapToEditParams);
            clickable.add(hintView);

            // SECONDARY-SEPARATOR
            separator = new View(activity);
            separator.setBackgroundColor(Color.LTGRAY);
            container.addView(separator, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) ViewUtils.dpToPx(activity, 1)));

            // REMOVE-SCREENSHOT BUTTON
            final Button removeScreenshotButton = new Button(activity);
            // Like the other action rows, this button has a transparent background, left-aligned
            // text, 20dp padding except on the right, and a 40dp icon.
            removeScreenshotButton.setText(Localizer.localize(activity, StringTable.REMOVE_SCREENSHOT, strings.translate("Remove screenshot")));
            removeScreenshotButton.setBackgroundColor(0);
            removeScreenshotButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            removeScreenshotButton.setPadding((int) ViewUtils.dpToPx(activity, 20),  (int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
            removeScreenshotButton.setCompoundDrawablePadding((int) ViewUtils.dpToPx(activity, 20));
            removeScreenshotButton.setCompoundDrawablesWithIntrinsicBounds(BitmapMasker.toDrawable(getResources(), BitmapMasker.decode(getResources(), REMOVE_SCREENSHOT_ICON), (int) ViewUtils.dpToPx(activity, 40), (int) ViewUtils.dpToPx(activity, 40)), null, null, null);

            // Captures container, clickable, activity, strings, header, listener and
            // canRecordVideo, all of them final or effectively final, so the handler can rebuild
            // part of the column after construction.
            removeScreenshotButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // remove thumbnail view and edit screenshot hints
                            for (View v : clickable) {
                                // Only the thumbnail and the hint are tracked. The separators
                                // added around this section stay in the column after removal.
                                container.removeView(v);
                            }

                            clickable.clear();

                            // The view passed in here is the remove button itself.
                            container.removeView(view);


                            // remove button
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                                // setBackground needs API 16. The branch uses the older
                                // setBackgroundDrawable on 16 and below.
                                removeScreenshotButton.setBackground(null);
                            } else {
                                removeScreenshotButton.setBackgroundDrawable(null);
                            }

                            // Clearing the icon and the listener means the detached button keeps
                            // no drawable or handler reference.
                            removeScreenshotButton.setCompoundDrawables(null, null, null, null);
                            removeScreenshotButton.setOnClickListener(null);

                            container.removeView(removeScreenshotButton);

                            // Whether a recording button appears is decided once by the
                            // constructor flag. It is appended at the column's end, below the
                            // separators still present.
                            if (canRecordVideo) {
                                // insert a button for recording a video for the developer
                                Button recordVideo = new Button(activity);
                                // This row uses the same text, icon and layout as the recording
                                // button built in the no-screenshot branch.
                                recordVideo.setText(Localizer.localize(activity, StringTable.RECORD_VIDEO, strings.translate("Take a screen recording")));
                                recordVideo.setBackgroundColor(0);
                                recordVideo.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                recordVideo.setCompoundDrawablePadding((int) ViewUtils.dpToPx(activity, 20));
                                recordVideo.setPadding((int) ViewUtils.dpToPx(activity, 20), (int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
                                recordVideo.setCompoundDrawablesWithIntrinsicBounds(BitmapMasker.toDrawable(getResources(), BitmapMasker.decode(getResources(), TAKE_RECORDING_ICON), (int) ViewUtils.dpToPx(activity, 40), (int) ViewUtils.dpToPx(activity, 40)), null, null, null);

                                recordVideo.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Same action as the recording button in the no-screenshot
                                        // branch: the header handles the recording.
                                        header.takeRecording();
                                    }
                                });

                                // The listener is notified on the next line whether or not this
                                // button was added.
                                container.addView(recordVideo);
                            }
                            // The notice for a recording that is not offered is already shown.
                            listener.onScreenshotRemoved();
                        }
                    }
            );

            // Placed after the hint and the secondary separator, so the column reads: thumbnail,
            // hint, separator, remove button, separator.
            container.addView(removeScreenshotButton);

            // TERTIARY-SEPARATOR
            separator = new View(activity);
            separator.setBackgroundColor(Color.LTGRAY);
            container.addView(separator, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) ViewUtils.dpToPx(activity, 1)));

            // When recording is not offered, a gray non-clickable notice takes the place where a
            // recording button would go.
            if (!canRecordVideo) {
                // neutral message about video attachment
                Button videoAttachedButton = new Button(activity);
                videoAttachedButton.setText(Localizer.localize(activity, StringTable.VIDEO_ATTACHED, strings.translate("Video was recorded and will be attached automatically to this feedback")));
                videoAttachedButton.setTextColor(Color.GRAY);
                videoAttachedButton.setBackgroundColor(0);
                videoAttachedButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                videoAttachedButton.setCompoundDrawablePadding((int) ViewUtils.dpToPx(activity, 20));
                videoAttachedButton.setPadding((int) ViewUtils.dpToPx(activity, 20), (int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
                // A Button is used for the same row layout as the action rows, but its listener is
                // cleared and clicks are disabled so it acts as plain text.
                videoAttachedButton.setOnClickListener(null);
                videoAttachedButton.setClickable(false);
                container.addView(videoAttachedButton);

                // QUATERNARY-SEPARATOR
                View separator2 = new View(activity);
                separator2.setBackgroundColor(Color.LTGRAY);
                container.addView(separator2, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) ViewUtils.dpToPx(activity, 1)));
            }

        } else {

            // TERTIARY-SEPARATOR
            if (canTakeScreenshot | canRecordVideo) {
                // The bitwise OR evaluates both flags. When both are false, no separator is added,
                // and the video notice from the else below sits directly under the message field.
                separator = new View(activity);
                separator.setBackgroundColor(Color.LTGRAY);
                container.addView(separator, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) ViewUtils.dpToPx(activity, 1)));
            }

            // TAKE-SCREENSHOT BUTTON
            if (canTakeScreenshot) {
                // Built only when screenshots can be taken, with the same row layout and 40dp icon
                // as the other action buttons.
                final Button takeScreenshotButton = new Button(activity);
                takeScreenshotButton.setText(Localizer.localize(activity, StringTable.TAKE_SCREENSHOT, strings.translate("Take a screenshot")));
                takeScreenshotButton.setBackgroundColor(0);
                takeScreenshotButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                takeScreenshotButton.setPadding((int) ViewUtils.dpToPx(activity, 20), (int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
                takeScreenshotButton.setCompoundDrawablePadding((int) ViewUtils.dpToPx(activity, 20));
                takeScreenshotButton.setCompoundDrawablesWithIntrinsicBounds(BitmapMasker.toDrawable(getResources(), BitmapMasker.decode(getResources(), TAKE_SCREENSHOT_ICON), (int) ViewUtils.dpToPx(activity, 40), (int) ViewUtils.dpToPx(activity, 40)), null, null, null);
                takeScreenshotButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The header performs the capture. This view only forwards the click, as
                        // takeScreenshot() below also does.
                        header.takeScreenshot();

                    }
                });
                container.addView(takeScreenshotButton);

                // QUATERNARY-SEPARATOR
                View separator2 = new View(activity);
                // Separates the screenshot button from the recording row or notice that always
                // follows in this branch.
                separator2.setBackgroundColor(Color.LTGRAY);
                container.addView(separator2, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) ViewUtils.dpToPx(activity, 1)));
            }

            // TAKE-RECORDING BUTTON
            if (canRecordVideo) {
                // Example: with both flags true the column ends with separator, screenshot button,
                // separator, this button, separator.
                Button takeRecordingButton = new Button(activity);
                takeRecordingButton.setText(Localizer.localize(activity, StringTable.RECORD_VIDEO, strings.translate("Take a screen recording")));
                takeRecordingButton.setBackgroundColor(0);
                takeRecordingButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                takeRecordingButton.setCompoundDrawablePadding((int) ViewUtils.dpToPx(activity, 20));
                takeRecordingButton.setPadding((int) ViewUtils.dpToPx(activity, 20), (int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
                takeRecordingButton.setCompoundDrawablesWithIntrinsicBounds(BitmapMasker.toDrawable(getResources(), BitmapMasker.decode(getResources(), TAKE_RECORDING_ICON), (int) ViewUtils.dpToPx(activity, 40), (int) ViewUtils.dpToPx(activity, 40)), null, null, null);
                takeRecordingButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        header.takeRecording();
                    }
                });
                container.addView(takeRecordingButton);
            } else {
                // Same gray, non-clickable notice as in the screenshot branch, shown when
                // recording is not offered.
                Button videoAttachedButton = new Button(activity);
                videoAttachedButton.setText(Localizer.localize(activity, StringTable.VIDEO_ATTACHED, strings.translate("Video was recorded and will be attached automatically to this feedback")));
                videoAttachedButton.setBackgroundColor(0);
                videoAttachedButton.setTextColor(Color.GRAY);
                videoAttachedButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                videoAttachedButton.setCompoundDrawablePadding((int) ViewUtils.dpToPx(activity, 20));
                videoAttachedButton.setPadding((int) ViewUtils.dpToPx(activity, 20), (int) ViewUtils.dpToPx(activity, 20), 0, (int) ViewUtils.dpToPx(activity, 20));
                videoAttachedButton.setOnClickListener(null);
                videoAttachedButton.setClickable(false);
                container.addView(videoAttachedButton);
            }


            // Adds a closing separator only when the screenshot button is present. With recording
            // only, the column ends at the recording button.
            if (canTakeScreenshot) {
                // QUATERNARY-SEPARATOR
                View separator2 = new View(activity);
                separator2.setBackgroundColor(Color.LTGRAY);
                container.addView(separator2, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) ViewUtils.dpToPx(activity, 1)));
            }
        }

        // Add feedback container view on a scrollable container.
        ScrollView scroller = new ScrollView(activity);
        // A ScrollView accepts a single child, so all content goes into the one column, which can
        // then scroll when the keyboard or a small screen leaves too little room.
        scroller.addView(container);
        // Added last, so it sits below the status block and the header.
        this.addView(scroller);
    }

    /**
     * Builds the yellow banner text from the count, using singular wording for exactly one and a
     * formatted plural otherwise. The strings are fixed English and do not go through Localizer.
     */
    private View createUnsentBanner(Context context, int unsentFeedbacks) {
        TextView textView = new TextView(context);
        textView.setBackgroundColor(Color.YELLOW);

        if (unsentFeedbacks == 1) {
            textView.setText("There is 1 unsent feedback");
        } else {
            // String.format uses the default locale to format the number, e.g. 12 becomes "There
            // are 12 unsent feedbacks".
            textView.setText(String.format("There are %d unsent feedbacks", unsentFeedbacks));
        }

        textView.setGravity(Gravity.CENTER);

        // add 4dp padding
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // The 4dp value is converted to pixels with the display metrics and applied to all four
        // sides.
        textView.setPadding(padding, padding, padding, padding);

        // Full width, so the yellow background spans the column.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Only forwards to the header; this view keeps no send state of its own.
     */
    public void enableSend() {
        header.enableSend();
    }

    /**
     * Returns the same EditText instance that is in the layout, so callers read and write the live
     * field.
     */
    public EditText getEmailField() {
        return emailField;
    }

    /**
     * Returns the live message field; its initial text is the message or the options' default
     * chosen in the constructor.
     */
    public EditText getMessageField() {
        return messageField;
    }

    /**
     * GONE keeps all child views and typed text, so a later show() restores the form as it was.
     */
    public void hide() {
        this.setVisibility(GONE);
    }

    /**
     * Also moves focus back to the message field, unlike the constructor, which requests it only
     * under the email conditions.
     */
    public void show() {
        this.setVisibility(VISIBLE);
        messageField.requestFocus();
    }

    /**
     * Replaces only the bitmap inside the existing thumbnail, whose scale type and border stay the
     * same.
     */
    public void setThumbnail(Bitmap bitmap) {
        thumbnailView.setImageBitmap(bitmap);
    }

    /**
     * Gives code outside the view the same action as the take-screenshot button, routed through
     * the header.
     */
    public void takeScreenshot() {
        header.takeScreenshot();
    }
}
