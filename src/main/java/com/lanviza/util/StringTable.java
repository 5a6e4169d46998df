/*
 * Holds string constants shared across the program. Most are plain literals, while the many fields
 * named ENCODED_ plus a suffix are stored letter-rotated in source and restored by rot13 when the
 * class initializes. Those rot13 calls run once, in declaration order, the first time the class is
 * used, so each ENCODED_ value is then fixed for the life of the class. firstLine is the only
 * other public method and cuts text down to its first line. Several constants hold the same text
 * under different names, so anywhere the text is compared they are interchangeable.
 */
package com.lanviza.util;

/**
 * Hard-coded string table
 */
@SuppressWarnings("UnusedDeclaration")
public class StringTable {
    /**
     * Rotates each ASCII letter 13 places within its own case and copies every other char
     * unchanged, so applying it twice gives back the input. Example: "Ab-9" gives 'A'+13 = 'N' and
     * 'b'+13 = 'o', with '-' and '9' untouched, so "No-9"; rot13("No-9") returns "Ab-9". Accented
     * letters and other non-ASCII chars fall outside both ranges and pass through as they are.
     */
    private static String rot13(String input) {
        // Each char maps to exactly one char, so the output length equals the input length and the
        // builder is sized to it up front. A null input throws NullPointerException at
        // input.length().
        StringBuilder sb = new StringBuilder(input.length());
        char currentChar;
        // Works on UTF-16 chars one at a time; both halves of a surrogate pair lie outside the
        // letter ranges and are copied unchanged.
        for (int i = 0; i < input.length(); i++) {
            currentChar = input.charAt(i);
            // These ranges are the first half of each alphabet; 'm' + 13 is 'z' and 'M' + 13 is
            // 'Z', so the result never leaves its case and no modulo is needed.
            if (((currentChar >= 'a') && (currentChar <= 'm'))
                    || ((currentChar >= 'A') && (currentChar <= 'M'))) {

                // Compound assignment on a char narrows back to char without a cast; the value
                // lands in 'n'..'z' or 'N'..'Z'.
                currentChar += 13;

            } else if (((currentChar >= 'n') && (currentChar <= 'z'))
                    || ((currentChar >= 'N') && (currentChar <= 'Z'))) {

                // 'n' - 13 is 'a' and 'z' - 13 is 'm', so the second half maps onto the first
                // half.
                currentChar -= 13;
            }
            // Chars that match neither branch, such as '.', '/', ' ' and digits, are appended as
            // read, so punctuation in the ENCODED_ texts keeps its positions.
            sb.append(currentChar);
        }
        return sb.toString();
    }

    /**
     * Splits given string (short or long) at the first line end (if exists).
     *
     * @param message any string (also null)
     * @return first string of the message before a line end, or the whole message string if it's short,
     *         or "(null)" if message is null
     */
    public static String firstLine(String message) {
        // A null message yields the literal text "(null)" rather than null, so the result can be
        // appended or logged without a null check.
        if (message == null) {
            return "(null)";
        }
        int firstNewLine;
        // Only '\n' counts as a line end: "a\r\nb" gives "a\r" with the carriage return kept. A
        // message without '\n', including the empty string, is returned as the same object.
        if ((firstNewLine = message.indexOf("\n")) == -1) {
            return message;
        }
        // substring stops before the given index, so the newline itself is dropped:
        // "first\nsecond" has '\n' at 5 and yields "first", while "\nrest" yields the empty
        // string.
        return message.substring(0, firstNewLine);
    }

    /**
     * Private, but rotated at class initialization in the same way as the public ENCODED_ fields.
     */
    private static final String decodedMessage = rot13("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");

    /**
     * Each ENCODED_ field is set by a method call, so it is not a constant expression under Java
     * rules; unlike the plain literals further down, it cannot be a switch case label or an
     * annotation value. The texts from here through ENCODED_p share one rotated prefix ending in a
     * dot, and since rot13 maps letter to letter and keeps dots, their restored values also share
     * a prefix of the same length.
     */
    public final static String ENCODED_b = rot13("grfgsnvel.frffvba.nqqRiragf");
    public final static String ENCODED_c = rot13("grfgsnvel.frffvba.nqqFperrafubg");
    public final static String ENCODED_d = rot13("grfgsnvel.frffvba.nqqRapelcgrqFperrafubg");
    public final static String ENCODED_e = rot13("grfgsnvel.frffvba.nqqOhvyqVasb");
    public final static String ENCODED_f = rot13("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public final static String ENCODED_g = rot13("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public final static String ENCODED_h = rot13("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public final static String ENCODED_i = rot13("grfgsnvel.frffvba.nqqNabalzbhfHfreSrrqonpx");
    public final static String ENCODED_j = rot13("grfgsnvel.frffvba.fgnegFrffvba");
    public final static String ENCODED_k = rot13("grfgsnvel.frffvba.erfhzrFrffvba");
    public final static String ENCODED_l = rot13("grfgsnvel.frffvba.frgHfreQngn");
    public final static String ENCODED_m = rot13("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
    public final static String ENCODED_n = rot13("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");
    public final static String ENCODED_o = rot13("grfgsnvel.frffvba.nggnpuSvyr");
    public final static String ENCODED_p = rot13("grfgsnvel.frffvba.trgQvfgevohgvbaFgnghf");
    /**
     * This text holds slashes, a space and a hyphen, which rot13 leaves in place; only its letters
     * change.
     */
    public final static String ENCODED_q = rot13("/flfgrz/ova/ybtpng -i gvzr");

    /**
     * From here through ENCODED_N the texts share a three-segment dotted prefix, so the restored
     * values share it too and differ only in the last segment.
     */
    public final static String ENCODED_r = rot13("pbz.grfgsnvel.srrqonpx.frffvbaGbxra");
    public final static String ENCODED_s = rot13("pbz.grfgsnvel.srrqonpx.ercbegreRznvy");
    public final static String ENCODED_t = rot13("pbz.grfgsnvel.srrqonpx.qrfpevcgvba");
    public final static String ENCODED_u = rot13("pbz.grfgsnvel.srrqonpx.gvgyr");
    public final static String ENCODED_v = rot13("pbz.grfgsnvel.srrqonpx.fraqOhggbaPbagrag");
    public final static String ENCODED_w = rot13("pbz.grfgsnvel.srrqonpx.pnapryOhggbaPbagrag");
    public final static String ENCODED_x = rot13("pbz.grfgsnvel.srrqonpx.gunaxLbhGrkg");
    public final static String ENCODED_y = rot13("pbz.grfgsnvel.srrqonpx.irevslReebeGrkg");
    public final static String ENCODED_z = rot13("pbz.grfgsnvel.srrqonpx.fraqvatCebterffGrkg");
    public final static String ENCODED_A = rot13("pbz.grfgsnvel.srrqonpx.cbjrerqOlGrkg");
    public final static String ENCODED_B = rot13("pbz.grfgsnvel.srrqonpx.rznvyCynprubyqre");
    public final static String ENCODED_C = rot13("pbz.grfgsnvel.srrqonpx.srrqonpxQrfpevcgvbaCynprubyqre");
    public final static String ENCODED_D = rot13("pbz.grfgsnvel.srrqonpx.vapyhqrFperrafubgPurpxobk");
    public final static String ENCODED_E = rot13("pbz.grfgsnvel.srrqonpx.fperrafubgGuhzoanvy");
    public final static String ENCODED_F = rot13("pbz.grfgsnvel.srrqonpx.rqvgFperrafubg");
    public final static String ENCODED_G = rot13("pbz.grfgsnvel.srrqonpx.gnxrFperrafubg");
    public final static String ENCODED_H = rot13("pbz.grfgsnvel.srrqonpx.erzbirFperrafubg");
    public final static String ENCODED_I = rot13("pbz.grfgsnvel.srrqonpx.gnxrFperraErpbeq");
    public final static String ENCODED_J = rot13("pbz.grfgsnvel.srrqonpx.fperraErpbeqrq");
    public final static String ENCODED_K = rot13("pbz.grfgsnvel.srrqonpx.pbafragQvnybtGvgyr");
    public final static String ENCODED_L = rot13("pbz.grfgsnvel.srrqonpx.pbafragQvnybtZrffntr");
    public final static String ENCODED_M = rot13("pbz.grfgsnvel.srrqonpx.pbafragQvnybtBxOhggba");
    public final static String ENCODED_N = rot13("pbz.grfgsnvel.srrqonpx.pbafragQvnybtPnapryOhggba");
    /**
     * Most texts from here to ENCODED_k0 share a four-segment dotted prefix that is kept, letter
     * for letter rotated, in the restored values.
     */
    public final static String ENCODED_O = rot13("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    public final static String ENCODED_P = rot13("pbz.grfgsnvel.vagrag.rkgen.hgpgvzrfgnzc");
    public final static String ENCODED_Q = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");
    public final static String ENCODED_R = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxIrevsvre");
    public final static String ENCODED_S = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxNpgvbaUbyqre");
    public final static String ENCODED_T = rot13("com.lanviza.intent.extra.disableFooter");
    public final static String ENCODED_U = rot13("pbz.grfgsnvel.vagrag.rkgen.nggevohgrf");
    public final static String ENCODED_V = rot13("pbz.grfgsnvel.vagrag.rkgen.frffvbaInyvq");
    public final static String ENCODED_W = rot13("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
    public final static String ENCODED_X = rot13("pbz.grfgsnvel.vagrag.rkgen.hfreVq");
    public final static String ENCODED_Y = rot13("pbz.grfgsnvel.vagrag.rkgen.fperraAnzr");
    public final static String ENCODED_Z = rot13("pbz.grfgsnvel.vagrag.rkgen.fperrafubgOvgznc");
    public final static String ENCODED_a0 = rot13("pbz.grfgsnvel.vagrag.rkgen.srrqonpxOhaqyrVq");
    public final static String ENCODED_b0 = rot13("pbz.grfgsnvel.vagrag.rkgen.erfgPyvrag");
    public final static String ENCODED_c0 = rot13("pbz.grfgsnvel.vagrag.rkgen.nccGbxra");
    /**
     * ENCODED_d0 to ENCODED_g0 add a fifth shared segment after that prefix.
     */
    public final static String ENCODED_d0 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.irefvba");
    public final static String ENCODED_e0 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.fubegIrefvba");
    public final static String ENCODED_f0 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.qvfcynlAnzr");
    public final static String ENCODED_g0 = rot13("pbz.grfgsnvel.vagrag.rkgen.ohaqyr.vqragvsvre");
    public final static String ENCODED_h0 = rot13("pbz.grfgsnvel.vagrag.rkgen.grfgreVq");
    public final static String ENCODED_i0 = rot13("pbz.grfgsnvel.vagrag.rkgen.qrivprQngn");
    public final static String ENCODED_j0 = rot13("pbz.grfgsnvel.vagrag.rkgen.cyngsbez");
    public final static String ENCODED_k0 = rot13("pbz.grfgsnvel.vagrag.rkgen.svyrfQveCngu");
    /**
     * ENCODED_l0 to ENCODED_p0 are space-separated phrases; rot13 keeps spaces, hyphens and letter
     * case, so the restored texts keep the same word lengths and capitals.
     */
    public final static String ENCODED_l0 = rot13("Fubjvat Cebivqr-Srrqonpx qvnybt");
    public final static String ENCODED_m0 = rot13("Fubjvat Cebivqr-Srrqonpx npgvivgl");
    public final static String ENCODED_n0 = rot13("Srrqonpx frag fhpprffshyyl");
    public final static String ENCODED_o0 = rot13("Srrqonpx pnapryyrq");
    public final static String ENCODED_p0 = rot13("Pbhyq abg pbaarpg gb argjbex gb fraq srrqonpx naq jvyy ergel yngre");
    /**
     * Mixed-case dotted names; every letter keeps its case through rot13, so the capitals stay in
     * the same positions.
     */
    public final static String ENCODED_q0 = rot13("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public final static String ENCODED_r0 = rot13("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
    /**
     * Phrases whose spaces and word boundaries survive rotation unchanged.
     */
    public final static String ENCODED_s0 = rot13("Pnhtug TrarenyFrphevglRkprcgvba reebe va fraqFperrafubg");
    public final static String ENCODED_t0 = rot13("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
    /**
     * ENCODED_u0 to ENCODED_Q0 are single words with no dots or spaces, mostly lowerCamel; since
     * case is preserved, the restored words keep their inner capitals where they are.
     */
    public final static String ENCODED_u0 = rot13("gbxra");
    public final static String ENCODED_v0 = rot13("fgnegGvzr");
    public final static String ENCODED_w0 = rot13("senzrjbexf");
    public final static String ENCODED_x0 = rot13("qrivprQngn");
    public final static String ENCODED_y0 = rot13("vafgnyyreCnpxntrAnzr");
    public final static String ENCODED_z0 = rot13("gnetrgFqxIrefvba");
    public final static String ENCODED_A0 = rot13("jvsv");
    public final static String ENCODED_B0 = rot13("vqragvgl");
    public final static String ENCODED_C0 = rot13("qvqYnfgFrffvbaPenfu");
    public final static String ENCODED_D0 = rot13("gvzrFvaprYnfgPenfu");
    public final static String ENCODED_E0 = rot13("zrgevpf");
    public final static String ENCODED_F0 = rot13("pregvsvpngrFvtangher");
    public final static String ENCODED_G0 = rot13("rapelcgrq");
    public final static String ENCODED_H0 = rot13("bcgvbaf");
    public final static String ENCODED_I0 = rot13("ntragIrefvba");
    public final static String ENCODED_J0 = rot13("irefvba");
    public final static String ENCODED_K0 = rot13("cyngsbez");
    public final static String ENCODED_L0 = rot13("ohaqyrIrefvba");
    public final static String ENCODED_M0 = rot13("ohaqyrFubegIrefvba");
    public final static String ENCODED_N0 = rot13("ohaqyrQvfcynlAnzr");
    public final static String ENCODED_O0 = rot13("ohaqyrVqragvsvre");
    public final static String ENCODED_P0 = rot13("grfgreVq");
    public final static String ENCODED_Q0 = rot13("vfFreivpr");
    /**
     * The two trailing dots pass through rot13 unchanged.
     */
    public final static String ENCODED_R0 = rot13("Oynpx fperrafubg, vtabevat..");
    public final static String ENCODED_S0 = rot13("npgvivglAnzr");
    public final static String ENCODED_T0 = rot13("Rkprcgvba juvyr qenjvat ivrj gerr");

    /* CONTEXT KEYS */

    public final static String TASK_NAME_KEY = "taskName";
    /**
     * From here on the constants are plain literals, so they are constant expressions, need no
     * work at class initialization and read in source exactly as they are matched.
     */
    public final static String PACKAGE_NAME_KEY = "packageName";
    public final static String CLASS_NAME_KEY = "className";
    public final static String USER_TIME_KEY = "utime";
    public final static String SYSTEM_TIME_KEY = "stime";
    public final static String THREADS_KEY = "threads";
    public final static String STATE_KEY = "state";

    /* THREADS */

    public final static String RECORDER_THREAD_NAME = "lanviza-recorder";
    /**
     * Every thread name here contains "lanviza", the substring ThreadUtils.listLanvizaThreads
     * filters on, so a live thread with one of these names appears in that list and in
     * describeLanvizaThreads. A name without that substring would drop out of both, and any other
     * thread whose name contains it is listed as well.
     */
    public final static String SCREENSHOT_THREAD_NAME = "lanviza-screenshot-handler";
    public final static String BACKGROUND_TIMER_THREAD_NAME = "lanviza-background-timer";
    public final static String EVENT_MANAGER_THREAD_NAME = "lanviza-event-manager";
    public final static String BACKGROUND_UPLOADER_THREAD_NAME = "lanviza-background-uploader";
    public final static String FEEDBACK_UPLOADER_THREAD_NAME = "lanviza-feedback-uploader";

    /**
     * ENCODED_h1, ENCODED_i1, ENCODED_j1 and ENCODED_l1 are dotted names; ENCODED_k1 is a single
     * word.
     */
    public final static String ENCODED_h1 = rot13("pbz.tbbtyr.nqf.NqIvrj");
    public final static String ENCODED_i1 = rot13("pbz.havgl3q.cynlre.HavglCynlre");
    public final static String ENCODED_j1 = rot13("wnin.hgvy.pbapheerag.PbapheeragYvaxrqDhrhr");
    public final static String ENCODED_k1 = rot13("zFhesnprUbyqre");
    public final static String ENCODED_l1 = rot13("pbz.grfgsnvel.syhggre.GrfgsnvelSyhggreCyhtva");
    /**
     * ENCODED_n1 ends with a colon and a space, which rot13 keeps, so its restored text ends the
     * same way and can be followed directly by appended text.
     */
    public final static String ENCODED_m1 = rot13("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    public final static String ENCODED_n1 = rot13("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public final static String ENCODED_o1 = rot13("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");
    /**
     * ENCODED_p1 and ENCODED_q1 share a two-segment dotted prefix; ENCODED_r1 and ENCODED_s1 are
     * single words.
     */
    public final static String ENCODED_p1 = rot13("grfgsnvel.erqverpg.hey");
    public final static String ENCODED_q1 = rot13("grfgsnvel.erqverpg.rkcvengvba");
    public final static String ENCODED_r1 = rot13("ybpngvba");
    public final static String ENCODED_s1 = rot13("rkcvengvba");

    /* VERSION CHECKER */

    public final static String DOWNLOAD_URL_KEY = "downloadUrl";
    /**
     * OK_VALUE and FAIL_VALUE are lower case, so an equals test against them is case-sensitive:
     * "OK" would not match "ok".
     */
    public final static String UPGRADE_URL_KEY = "upgradeUrl";
    public final static String APP_NAME_KEY = "appName";
    public final static String NEW_VERSION_KEY = "newVersion";
    public final static String STATUS_KEY = "status";
    public final static String CODE_KEY = "code";
    public final static String FAIL_VALUE = "fail";
    public final static String OK_VALUE = "ok";

    /* METRICS */

    public final static String CPU_METRIC = "cpu";
    /**
     * Most of these texts are lower-case words joined by hyphens, but ENABLE_CRASH_REPORTER_OPTION
     * and ENABLE_FEEDBACK_FORM_OPTION are camelCase and six options start with "x-", so any exact
     * comparison must use the texts as written. WIFI_METRIC, NETWORK_METRIC and BATTERY_METRIC
     * have the same text as PARAM_WIFI_STATE, NETWORK_KEY and BATTERY_KEY below.
     */
    public final static String GPS_METRIC = "gps";
    public final static String WIFI_METRIC = "wifi";
    public final static String LOGCAT_METRIC = "logcat";
    public final static String SESSION_LENGTH_METRIC = "session-length";
    public final static String NETWORK_METRIC = "network";
    public final static String BATTERY_METRIC = "battery";
    public final static String MEMORY_METRIC = "memory";
    public final static String MIC_METRIC = "mic";
    public final static String RECORD_AUDIO_OPTION = "record-audio";
    public final static String ANONYMOUS_OPTION = "anonymous";
    public final static String PHONE_SIGNAL_METRIC = "phone-signal";
    public final static String SHAKE_OPTION = "shake";
    public final static String SCREENSHOT_INTERVAL_OPTION = "screenshot-interval";
    public final static String VIDEO_OPTION = "video";
    public final static String VIDEO_WIFI_OPTION = "video=wifi";
    public final static String VIDEO_QUALITY_OPTION = "video-quality";
    public final static String VIDEO_RESCALE_OPTION = "video-rescale";
    public final static String VIDEO_JPEG_QUALITY_OPTION = "video-jpeg-quality";
    public final static String VIDEO_ONLY_WIFI_OPTION = "video-only-wifi";
    public final static String DATA_ONLY_WIFI_OPTION = "data-only-wifi";
    public final static String VIDEO_FRONT_CAMERA_OPTION = "video-front-camera";
    public final static String HIDE_USER_INPUT_OPTION = "hide-user-input";
    public final static String RECORD_ON_BACKGROUND_OPTION = "record-on-background";
    public final static String VERIFY_EMAIL_OPTION = "verify-email";
    public final static String ANR_OPTION = "anr";
    public final static String USER_INTERACTIONS_OPTION = "user-interactions";
    public final static String INVALIDATE_VIEW_ON_SCREENSHOT_OPTION = "x-invalidate-view-on-screenshot";
    public final static String INVALIDATE_NATIVESCRIPT_OPTION = "x-invalidate-nativescript";
    public final static String INVALIDATE_APPBAR_OPTION = "x-invalidate-appbar";
    public final static String MAX_SHAKES_ALLOWED_OPTION = "max-shakes-allowed";
    public final static String VIEWTREE_OPTION = "viewtree";
    public final static String TEXT_ON_SCREEN_OPTION = "text-on-screen";
    public final static String DISABLE_FEEDBACK_FOOTER_OPTION = "disable-feedback-footer";
    public final static String ENABLE_CRASH_REPORTER_OPTION = "enableCrashReporter";
    public final static String ENABLED_METRICS_OPTION = "x-enabled-metrics";
    public final static String DISABLED_METRICS_OPTION = "x-disabled-metrics";
    public final static String DISABLE_VIDEO_RECORDING_OPTION = "disable-video-recording";
    public final static String ENABLE_FEEDBACK_FORM_OPTION = "enableFeedbackForm";
    public final static String IGNORE_AUTO_UPDATE_OPTION = "ignore-auto-update";
    public final static String BLINKING_DOT_OPTION = "blinking-dot";
    public final static String ENABLE_PIXELCOPY_OPTION = "x-enable-pixelcopy";

    /* KEYS */

    public final static String INTENT_KEY = "intent";
    /**
     * STACKTRACE_EXTRA through EVENTS_EXTRA all start with "lanviza-". DEVICE_DATA_KEY,
     * USER_ID_KEY, SESSION_ATTRIBUTES_KEY and TIMESTAMP_KEY repeat texts that other constants
     * below also hold.
     */
    public final static String FEEDBACK_KEY = "feedback";
    public final static String STACKTRACE_EXTRA = "lanviza-stacktrace";
    public final static String LAST_SCREENSHOT_EXTRA = "lanviza-last-screenshot";
    public final static String SCREENSHOT_PARAMS_EXTRA = "lanviza-screenshot-params";
    public final static String LAST_VIEWNODE_EXTRA = "lanviza-last-viewnode";
    public final static String FEEDBACK_EXTRA = "lanviza-feedback";
    public final static String EVENTS_EXTRA = "lanviza-events";
    public final static String DEVICE_DATA_KEY = "deviceData";
    public final static String USER_ID_KEY = "userId";
    public final static String SESSION_ATTRIBUTES_KEY = "sessionAttributes";
    public final static String TIMESTAMP_KEY = "timestamp";
    public final static String MESSAGE_KEY = "message";
    public final static String STACK_TRACE_KEY = "stackTrace";

    /* BUNDLE KEYS, REQUEST PARAMETERS, MESSAGES AND RESOURCE NAMES */

    public final static String SESSION_ID_KEY = "sessionToken";
    /**
     * SESSION_ID_KEY and BUNDLE_SESSION_TOKEN both hold "sessionToken", and the pairs that follow
     * each share one text too, so in any string-keyed map the two names of a pair address one
     * entry and a write through either overwrites the other.
     */
    public final static String BUNDLE_SESSION_TOKEN = "sessionToken";
    public final static String BUNDLE_USER_ID = "userId";
    /**
     * APP_TOKEN_KEY, BUNDLE_TOKEN and BUNDLE_API_KEY all resolve to "token".
     */
    public final static String APP_TOKEN_KEY = "token";
    public final static String BUNDLE_TOKEN = "token";
    public final static String BUNDLE_API_KEY = "token";
    /**
     * BUNDLE_TIMESTAMP holds "duration", the same as DURATION_KEY, while BUNDLE_UTC_TIMESTAMP
     * holds "timestamp", the same as TIMESTAMP_KEY; go by the values, not the names, when matching
     * keys.
     */
    public final static String DURATION_KEY = "duration";
    public final static String BUNDLE_TIMESTAMP = "duration";
    public final static String BUNDLE_UTC_TIMESTAMP = "timestamp";
    public final static String OPTIONS_KEY = "feedbackOptions";
    public final static String BUNDLE_FEEDBACK_OPTIONS = "feedbackOptions";
    public final static String VERIFIER_KEY = "feedbackVerifier";
    public final static String BUNDLE_FEEDBACK_VERIFIER = "feedbackVerifier";
    public final static String MODE_KEY = "stateHolder";
    public final static String BUNDLE_STATE_HOLDER = "stateHolder";
    public final static String ENDPOINT_CLIENT_KEY = "endpointClient";
    public final static String BUNDLE_ENDPOINT_CLIENT = "endpointClient";
    public final static String SCREEN_NAME_KEY = "screenName";
    public final static String BUNDLE_SCREEN_NAME = "screenName";
    public final static String SCREENSHOT_KEY = "screenshot";
    public final static String BUNDLE_SCREENSHOT = "screenshot";
    public final static String PLATFORM_KEY = "platform";
    public final static String BUNDLE_PLATFORM = "platform";
    /**
     * ATTRIBUTES_KEY, BUNDLE_SESSION_ATTRIBUTES and SESSION_ATTRIBUTES_KEY all hold
     * "sessionAttributes".
     */
    public final static String ATTRIBUTES_KEY = "sessionAttributes";
    public final static String BUNDLE_SESSION_ATTRIBUTES = "sessionAttributes";
    /**
     * DEVICE_ID_KEY and PARAM_DEVICE_ID hold "deviceId", which is also the key
     * DeviceInfo.buildDeviceInfo writes Build.ID under.
     */
    public final static String DEVICE_ID_KEY = "deviceId";
    public final static String BUNDLE_TESTER_ID = "testerId";
    public final static String BUNDLE_VIDEO_ENABLED = "videoEnabled";
    public final static String BUNDLE_USE_SESSION_TOKEN = "useSessionToken";
    public final static String BUNDLE_VERSION = "bundleVersion";
    public final static String BUNDLE_SHORT_VERSION = "bundleShortVersion";
    public final static String BUNDLE_DISPLAY_NAME = "bundleDisplayName";
    public final static String BUNDLE_IDENTIFIER = "bundleIdentifier";
    /**
     * BUNDLE_DEVICE_DATA, PARAM_DEVICE_DATA and DEVICE_DATA_KEY share "deviceData".
     */
    public final static String BUNDLE_DEVICE_DATA = "deviceData";
    public final static String USER_NAME_KEY = "userName";
    public final static String CREATED_AT_KEY = "createdAt";
    /**
     * Same text as the key DeviceInfo.buildDeviceInfo uses for Build.MODEL.
     */
    public final static String DEVICE_MODEL_KEY = "deviceModel";
    public final static String BATTERY_KEY = "battery";
    public final static String SDK_VERSION_KEY = "sdkVersion";
    public final static String NETWORK_KEY = "network";
    public final static String LOCALE_KEY = "locale";
    /**
     * ENDPOINT_KEY and REDIRECT_ENDPOINT both hold "endpoint", while ENDPOINT_EXPIRATION_KEY and
     * REDIRECT_EXPIRATION hold different texts.
     */
    public final static String ENDPOINT_KEY = "endpoint";
    public final static String ENDPOINT_EXPIRATION_KEY = "endpointExpiration";
    public final static String EXTRA_BUNDLE_ID = "com.lanviza.extra.BUNDLE_ID";
    /**
     * The three PREF_ keys share the "feedback." prefix.
     */
    public final static String PREF_EMAIL = "feedback.email";
    public final static String PREF_TEXT = "feedback.text";
    public final static String PREF_SESSION_TOKEN = "feedback.sessionToken";
    public final static String REDIRECT_ENDPOINT = "endpoint";
    public final static String REDIRECT_EXPIRATION = "expiration";
    public final static String PARAM_API_KEY = "apiKey";
    public final static String PARAM_INITIAL_SCREENSHOT_PATH = "initialScreenshotPath";
    public final static String PARAM_INITIAL_SCREENSHOT_NAME = "initialScreenshotName";
    public final static String PARAM_SCREENSHOT_METHOD = "screenshotMethod";
    /**
     * PARAM_MANUFACTURER and PARAM_OS_VERSION equal keys that DeviceInfo.buildDeviceInfo writes;
     * PARAM_MODEL's "model" differs from that method's "deviceModel".
     */
    public final static String PARAM_MANUFACTURER = "manufacturer";
    public final static String PARAM_MODEL = "model";
    public final static String PARAM_OS_VERSION = "osVersion";
    /**
     * SDK_VERSION_KEY, PARAM_SDK_VERSION, sdkVersion and SDK_VERSION_PARAM all hold "sdkVersion".
     */
    public final static String PARAM_SDK_VERSION = "sdkVersion";
    public final static String PARAM_APP_VERSION = "appVersion";
    public final static String PARAM_DEVICE_ID = "deviceId";
    public final static String PARAM_HAS_PERMISSIONS = "hasPermissions";
    public final static String PARAM_DEVICE_DATA = "deviceData";
    public final static String PARAM_APP_NAME = "appName";
    public final static String PARAM_VERSION_CODE = "versionCode";
    public final static String PARAM_TAGS = "tags";
    public final static String PARAM_CAMPAIGN = "campaign";
    /**
     * Same text as the startTime field below.
     */
    public final static String PARAM_START_TIME = "startTime";
    public final static String PARAM_WIFI_STATE = "wifi";
    public final static String PARAM_IDENTITY = "identity";
    public final static String PARAM_SHOWING_FEEDBACK = "showingFeedback";
    public final static String PARAM_RECORDER_OFFSET = "recorderOffset";
    public final static String PARAM_OPTIONS = "options";
    public final static String PARAM_ENCODING = "encoding";
    /**
     * These fields have lowerCamel names but are public static final constants like the rest.
     */
    public final static String identifier = "identifier";
    public final static String startTime = "startTime";
    public final static String sessionInfo = "sessionInfo";
    public final static String protocolVersion = "protocolVersion";
    public final static String sdkVersion = "sdkVersion";
    public final static String SDK_VERSION_PARAM = "sdkVersion";
    /**
     * Plain English message texts, stored verbatim.
     */
    public final static String NULL_BITMAP_MESSAGE = "Screenshot bitmap is empty, skipping";
    public final static String ENCRYPTION_ERROR_MESSAGE = "Could not encrypt screenshot";
    public final static String SCREENSHOT_ERROR_MESSAGE = "Could not send screenshot";
    public final static String SCREENSHOT_FAILED = "Failed to take screenshot";
    public final static String SCREENSHOT_OUT_OF_MEMORY = "Not enough memory to allocate the screenshot bitmap";
    /**
     * Fully qualified class names in the form Class.forName accepts, the same lookup
     * Diagnostics.isRunningInTests performs for its own class name.
     */
    public final static String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";
    public final static String FLUTTER_PLUGIN_CLASS = "com.lanviza.flutter.LanvizaFlutterPlugin";
    public final static String GL_VIEW_CLASS_NAME = "io.flutter.embedding.android.FlutterSurfaceView";
    /**
     * Log and toast texts in plain English.
     */
    public final static String SHAKE_LOG_MESSAGE = "Shake detected, showing feedback prompt";
    public final static String FEEDBACK_LOG_MESSAGE = "Opening feedback form";
    public final static String LOG_FEEDBACK_SENT = "Feedback sent";
    public final static String LOG_FEEDBACK_CANCELLED = "Feedback cancelled";
    public final static String FEEDBACK_NOT_SENT_TOAST = "Feedback could not be sent now; it will be sent later";
    /**
     * From here to the end, each text is lower case with underscores and starts with
     * "lanviza_feedback_", the characters Android resource names allow; a lookup by name needs the
     * exact text.
     */
    public final static String KEY_THANK_YOU = "lanviza_feedback_thank_you";
    public final static String KEY_FILL_FORM = "lanviza_feedback_fill_form";
    public final static String KEY_SENDING_FEEDBACK = "lanviza_feedback_sending";
    public final static String KEY_RECORDING_TITLE = "lanviza_feedback_recording_title";
    public final static String KEY_RECORDING_MESSAGE = "lanviza_feedback_recording_message";
    public final static String KEY_START_NOW = "lanviza_feedback_start_now";
    public final static String KEY_CANCEL = "lanviza_feedback_cancel";
    public final static String CLOSE_CONTENT_DESCRIPTION = "lanviza_feedback_close";
    public final static String FEEDBACK_TITLE = "lanviza_feedback_title";
    public final static String SEND_CONTENT_DESCRIPTION = "lanviza_feedback_send";
    public final static String EMAIL_HINT = "lanviza_feedback_email_hint";
    public final static String IMPROVE_HINT = "lanviza_feedback_text_hint";
    public final static String SCREENSHOT_THUMB = "lanviza_feedback_screenshot_thumbnail";
    public final static String EDIT_SCREENSHOT = "lanviza_feedback_edit_screenshot";
    public final static String REMOVE_SCREENSHOT = "lanviza_feedback_remove_screenshot";
    public final static String TAKE_SCREENSHOT = "lanviza_feedback_take_screenshot";
    /**
     * The text ends in "take_screen_recording", not in the constant's name, so match on the text.
     */
    public final static String RECORD_VIDEO = "lanviza_feedback_take_screen_recording";
    public final static String VIDEO_ATTACHED = "lanviza_feedback_video_attached";
}
