/*
 * Tests PhpAuthClient's parsing of login callbacks and server replies without any network traffic.
 * The client's interceptor throws AssertionError, so any request fails the test. The deep-link
 * test covers decoding, the expiry fallback and which exception each bad callback raises. The
 * response tests show that a reply succeeds only when both the HTTP-OK flag and the body say so.
 * The last test shows that a session lacking data is refused before any request is made.
 */
package com.brirofen.mclauncher.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brirofen.mclauncher.model.AuthSession;
import com.brirofen.mclauncher.model.JoinTokenResponse;

import org.junit.Test;

import okhttp3.OkHttpClient;

public class PhpAuthClientTest {

    private final PhpAuthClient client = new PhpAuthClient("https://login.example/login.php",
            "https://login.example/api/auth.php",
            new OkHttpClient.Builder().addInterceptor(chain -> {
                // Throwing from the interceptor turns any attempted HTTP call into a test failure.
                throw new AssertionError("no network call expected");
            }).build());

    /**
     * Holds the fields the tests treat as required. Each case appends its own state, or none.
     */
    private static final String GOOD = "prizmarinmc://auth/callback?username=ali&uuid=u-1&launcher_token=lt";

    @Test
    public void deepLinkCallbackIsCheckedAndDecoded() {
        long now = System.currentTimeMillis() / 1000L;
        AuthSession session = client.parseDeepLinkCallback(
                GOOD + "&full_name=Ali%20Veli+Test&email=a%40b.example&join_token=jt&expires_in=abc&state=s1", "s1");
        assertEquals("Ali Veli Test", session.getFullName());
        assertEquals("a@b.example", session.getEmail());
        long expiry = session.getLastJoinTokenExpiresAtEpochSec() - now;
        // Allows one second either way, since the clock may tick between now and the parse.
        assertTrue("expires_in falls back to 120: " + expiry, expiry >= 119 && expiry <= 121);

        assertThrows(IllegalArgumentException.class,
                () -> client.parseDeepLinkCallback("https://auth/callback?username=ali&state=s1", "s1"));
        assertThrows(IllegalArgumentException.class,
                () -> client.parseDeepLinkCallback("prizmarinmc://other/callback?state=s1", "s1"));
        // A state that is missing from the link, differs from the stored one, or is empty on both
        // sides raises SecurityException, so an empty state never matches.
        assertThrows(SecurityException.class, () -> client.parseDeepLinkCallback(GOOD, "s1"));
        assertThrows(SecurityException.class, () -> client.parseDeepLinkCallback(GOOD + "&state=s2", "s1"));
        assertThrows(SecurityException.class, () -> client.parseDeepLinkCallback(GOOD + "&state=", ""));
        // A matching state with no launcher_token raises IllegalStateException.
        assertThrows(IllegalStateException.class, () -> client.parseDeepLinkCallback(
                "prizmarinmc://auth/callback?username=ali&uuid=u-1&state=s1", "s1"));
    }

    @Test
    public void joinTokenResponseNeedsHttpOkAndSuccessStatus() {
        String success = "{\"status\":\"success\",\"join_token\":\"jt\",\"expires_in\":120,"
                + "\"server\":{\"host\":\"mc.example\",\"port\":25570}}";
        JoinTokenResponse ok = PhpAuthClient.parseJoinTokenResponse(success, true);
        assertTrue(ok.isSuccess());
        assertEquals("ok", ok.getReason());
        assertEquals("mc.example", ok.getServerHost());
        assertEquals(25570, ok.getServerPort());

        // The same body with the HTTP-OK flag false is a failure with reason error, so the body
        // alone cannot make a request succeed.
        JoinTokenResponse notOk = PhpAuthClient.parseJoinTokenResponse(success, false);
        assertFalse(notOk.isSuccess());
        assertEquals("error", notOk.getReason());

        JoinTokenResponse reauth = PhpAuthClient.parseJoinTokenResponse(
                "{\"status\":\"error\",\"reauth_required\":true,\"reason\":\"expired\",\"message\":\"m\"}", false);
        assertTrue(reauth.isReauthRequired());
        assertEquals("expired", reauth.getReason());
        // Without a server object, the response falls back to a default host and port 25565.
        assertEquals("play-mc.launcher.example", reauth.getServerHost());
        assertEquals(25565, reauth.getServerPort());
    }

    @Test
    public void verifyResponseNeedsHttpOkAndValid() {
        String valid = "{\"valid\":true,\"user\":{\"username\":\"ali\",\"uuid\":\"u-1\"}}";
        JoinTokenResponse verified = PhpAuthClient.parseVerifyTokenResponse(valid, true);
        assertTrue(verified.isSuccess());
        assertEquals("ali", verified.getUsername());
        // valid true also needs HTTP OK; valid false gives reason invalid.
        assertFalse(PhpAuthClient.parseVerifyTokenResponse(valid, false).isSuccess());
        assertEquals("invalid", PhpAuthClient.parseVerifyTokenResponse("{\"valid\":false}", true).getReason());
    }

    @Test
    public void joinTokenWithoutSessionMakesNoNetworkCall() throws Exception {
        // An AuthSession with most fields empty is refused with reason no_session and reauth
        // required. The interceptor would fail the test if any request had been made.
        JoinTokenResponse response = client.requestJoinToken(new AuthSession("ali", "", "", "", "lt", "", 0));
        assertFalse(response.isSuccess());
        assertTrue(response.isReauthRequired());
        assertEquals("no_session", response.getReason());
    }
}
