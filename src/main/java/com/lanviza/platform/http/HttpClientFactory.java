package com.lanviza.platform.http;

/**
 * Makes the clients of the session; a test may hand in its own.
 */
public class HttpClientFactory {
    /**
     * Every call returns a new client.
     */
    public EndpointClient createClient(String baseUrl) {
        return new EndpointClient(baseUrl);
    }
}
