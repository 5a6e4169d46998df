/*
 * Sends identify requests through EndpointClient to a server that answers 500 and to a port with
 * nothing listening, and checks the order of the callbacks each time. call() records every
 * callback as a string and returns once onFinish has run.
 */
package com.lanviza.upload;

import static org.junit.Assert.*;

import com.lanviza.StubTestBase;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.platform.http.EndpointClient;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A non-2xx answer or a refused connection reaches onFailure and then onFinish. */
public class EndpointClientTest extends StubTestBase {

    private List<String> call(EndpointClient client) {
        List<String> calls = new CopyOnWriteArrayList<>();
        RequestParams params = new RequestParams();
        // A fresh session token from the stub addresses the request to a session the server knows.
        params.put("sessionToken", server.newSession(APP_TOKEN));
        client.identify(params, new ResponseHandler() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onSuccess(String body) {
                calls.add("success " + body);
            }

            @Override
            public void onFailure(Throwable error, String body) {
                calls.add("failure " + error.getMessage() + " " + body);
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        });
        // Returns the list once "finish" is in it, so every earlier callback has already been
        // recorded.
        return await(() -> calls.contains("finish") ? calls : null);
    }

    @Test
    public void failuresReachOnFailureThenOnFinish() throws Exception {
        server.setHttpError("identify", 500);
        List<String> calls = call(new EndpointClient(server.baseUrl()));
        assertEquals(List.of("start", "failure HTTP 500 error 500", "finish"), calls);

        int port;
        // Opening a socket on port 0 gets a free port, and closing it leaves no listener there, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        calls = call(new EndpointClient("127.0.0.1:" + port));
        assertEquals(3, calls.size());
        // A refused connection has no body, so the failure line ends with "null".
        assertTrue(calls.get(1), calls.get(1).startsWith("failure ") && calls.get(1).endsWith(" null"));
        assertEquals("finish", calls.get(2));
    }
}
