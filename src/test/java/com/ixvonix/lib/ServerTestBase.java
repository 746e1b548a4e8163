/*
 * Base for tests that talk to a LocalServer. Before each test it starts the server, gives it and
 * the app's Auth the same signing secret, and points the API host, the CDN base URL and the S3
 * endpoint at it. After each test it stops the server. Subclasses wait through await, which by
 * hand does what the system would do in a running app: it starts TransferService for each intent,
 * runs the main looper and polls a condition. call builds on await to turn an ApiRequest callback
 * into a returned response.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.torberio.liveemoji.server.LocalServer;
import com.torberio.liveemoji.utils.Auth;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Starts the local server and points the app's settings at it. await() runs the main looper, and
 * the S3 TransferService for each start the app asks for, as the system would.
 */
public abstract class ServerTestBase {

    /**
     * The server and Auth get this same value, so requests the app signs check out on the server.
     */
    protected static final String SECRET = "test-secret";

    protected LocalServer server;
    protected Application app;
    private ServiceController<TransferService> transferService;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        // Started before getBaseUrl and getCdnBaseUrl are read below.
        server.start();
        server.setSignSecret(SECRET);
        Auth.setSecret(Auth.SIGNATURE_SECRET, SECRET);
        ApiConfig.setHost(server.getBaseUrl());
        CdnConfig.setCdnBaseUrl(server.getCdnBaseUrl());
        CdnConfig.setS3Endpoint(server.getBaseUrl());
        CdnConfig.init(app);
        DeviceInfo.setUid(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls every 5 ms and fails after 20 s. On each pass it first empties the queue of started
     * services, then idles the main looper, so transfer work and the callbacks it posts can move
     * ahead together.
     */
    protected void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // One service instance is built on the first intent and reused, so later intents
                // go to the same TransferService, as with a running service.
                if (transferService == null) {
                    transferService = Robolectric.buildService(TransferService.class, intent).create();
                }
                transferService.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /** Runs the request and returns its response, checking that it came on the main thread. */
    protected ApiResponse call(ApiRequest request) {
        // A one-element array, because the callback can't assign to a local variable; await ends
        // when the slot is filled.
        final ApiResponse[] out = new ApiResponse[1];
        request.execute(new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                out[0] = response;
            }
        });
        await(() -> out[0] != null);
        return out[0];
    }
}
