/*
 * Logs a request's result under Config.TAG with its name: a debug line on success and a warning
 * carrying the error on failure, while start and finish stay as inherited.
 */
package com.lanviza.library.http;

import android.util.Log;

import com.lanviza.Config;

/**
 * Logs the outcome of a request under the given name.
 */
public class NamedCallback extends ResponseHandler
{
    private final String name;

    public NamedCallback(String name)
    {
        this.name = name;
    }

    @Override
    public void onSuccess(String body)
    {
        Log.d(Config.TAG, name + " succeeded");
    }

    @Override
    public void onFailure(Throwable error, String body)
    {
        Log.w(Config.TAG, name + " failed", error);
    }
}
