package com.lanviza.library.http;

/**
 * Callbacks of one request. EndpointClient calls onStart, then onSuccess for a 2xx answer or
 * onFailure otherwise, and always onFinish last. All do nothing here.
 */
public class ResponseHandler
{
    public void onStart()
    {
    }

    /**
     * body is the response text of a 2xx answer.
     */
    public void onSuccess(String body)
    {
    }

    /**
     * body is the server's answer for a non-2xx code, or null when no answer came.
     */
    public void onFailure(Throwable error, String body)
    {
    }

    /**
     * Called after onSuccess or onFailure, so it suits work that must run either way.
     */
    public void onFinish()
    {
    }
}
