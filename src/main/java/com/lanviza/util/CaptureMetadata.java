package com.lanviza.util;

import org.json.JSONObject;

/**
 * The view tree of one capture, as JSON; built by {@link ViewUtils#buildMetadata}.
 */
public class CaptureMetadata extends JSONObject {
}
