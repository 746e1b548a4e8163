/*
 * Exercises the request and response types against the test base's local server. Each test either
 * sends a request through the inherited call and checks the decoded code, status and fields, or
 * builds a response straight from JSON bytes. Login and register share the server's account state,
 * so the first test's order matters: unknown login, then register, then login again. One test
 * changes the signing secret and another points ApiConfig at a stopped server. The envelope test
 * needs no network at all.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torberio.liveemoji.server.LocalServer;
import com.torberio.liveemoji.utils.Auth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest extends ServerTestBase {

    @Test
    public void loginAsksANewAccountToRegisterThenLogsItIn() {
        // A first social login for an unknown open id still succeeds at the envelope level (code
        // 0), but answers status 1 with a reason and no uid; that is the prompt to register.
        LoginResponse login = (LoginResponse) call(new SocialLoginRequest(5, "open-1"));
        assertEquals(0, login.code);
        assertEquals(1, login.status);
        assertNotNull(login.reason);
        assertNull(login.uid);

        // Registering with the same first two arguments as the login creates the account whose uid
        // and nickname the next login must return.
        RegisterResponse register = (RegisterResponse) call(new SocialRegisterRequest(5, "open-1", "Ann", null));
        assertEquals(0, register.code);
        assertEquals(0, register.status);
        assertEquals("Ann", register.nickname);

        login = (LoginResponse) call(new SocialLoginRequest(5, "open-1"));
        assertEquals(0, login.status);
        assertEquals(register.uid, login.uid);
        assertEquals("Ann", login.nickname);
        assertEquals("", login.avatarUrl);
    }

    @Test
    public void aWrongSignIsRefused() {
        // With the client's signature secret changed, the request carries a sign the server
        // rejects with CODE_BAD_SIGN and its message. The typed response still comes back, with
        // works left null.
        Auth.setSecret(Auth.SIGNATURE_SECRET, "other");
        ApiResponse response = call(new HotWorksRequest(0, null));
        assertEquals(LocalServer.CODE_BAD_SIGN, response.code);
        assertEquals("Invalid sign", response.message);
        assertNull(((HotWorksResponse) response).works);
    }

    @Test
    public void aServerThatCannotBeReachedGivesANetworkError() throws Exception {
        // Starting and then stopping a server gives a base URL that nothing listens on. The call
        // reports the failure as ERROR_CODE_NETWORK in the response instead of throwing.
        LocalServer gone = new LocalServer();
        gone.start();
        gone.stop();
        ApiConfig.setHost(gone.getBaseUrl());
        ApiResponse response = call(new HotWorksRequest(0, null));
        assertEquals(ApiResponse.ERROR_CODE_NETWORK, response.code);
    }

    @Test
    public void theEnvelopeIsReadByCodeThenStatus() {
        // A success envelope whose result lacks avatarUrl and nickname is reported as
        // ERROR_CODE_PARSE.
        LoginResponse missingKey = new LoginResponse(bytes("{\"code\":0,\"result\":{\"status\":0,\"uid\":\"7\"}}"), null);
        assertEquals(ApiResponse.ERROR_CODE_PARSE, missingKey.code);

        LoginResponse noReason = new LoginResponse(
                bytes("{\"code\":0,\"result\":{\"status\":4,\"uid\":\"7\",\"avatarUrl\":\"\",\"nickname\":\"N\"}}"), null);
        assertEquals(0, noReason.code);
        assertEquals(4, noReason.status);
        assertEquals("7", noReason.uid);

        // A missing status reads as 0. A missing reason, as in the case above, does not stop
        // parsing.
        LoginResponse noStatus = new LoginResponse(
                bytes("{\"code\":0,\"result\":{\"uid\":\"8\",\"avatarUrl\":\"\",\"nickname\":\"N\"}}"), null);
        assertEquals(0, noStatus.status);
        assertEquals("8", noStatus.uid);

        // With a nonzero code, msg becomes message and status stays 0.
        LoginResponse failed = new LoginResponse(bytes("{\"code\":9,\"msg\":\"busy\"}"), null);
        assertEquals(9, failed.code);
        assertEquals("busy", failed.message);
        assertFalse(failed.status != 0);
    }

    @Test public void theEmojiListHoldsTheAddedPacks() {
        // The added pack's resource key, turned into a URL by CdnConfig, resolves under the test
        // server's CDN base as emoji_7.zip. The 26 comes back as the supported version code.
        server.addEmojiPack(7, new byte[]{1, 2}, 26);
        AllEmojiResponse list = (AllEmojiResponse) call(new AllEmojiRequest());
        assertEquals(0, list.code);
        assertEquals(1, list.emojis.size());
        assertEquals(7, list.emojis.get(0).getmEmojiId());
        assertEquals(server.getCdnBaseUrl() + "emoji_7.zip", CdnConfig.cdnUrl(list.emojis.get(0).getmResourceKey()));
        assertEquals(26, list.emojis.get(0).getmSupportVersionCode());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
