/*
 * Calls ServerApi against the local StandIn server, which StandIn.reset() clears before every
 * test, and checks push-token upload, signature tasks and login tasks. storedUser() reads the
 * server's record of the test user through a route outside the app's API. That lets the push-token
 * test see what the app actually sent.
 */
package com.valvomex.app.main;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvomex.app.MyFirebaseInstanceIDService;
import com.valvomex.app.ServerApi;
import com.valvomex.app.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import static com.valvomex.app.main.MainTests.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    /** The stand-in's entry of the user, through its test route. */
    private static JSONObject storedUser() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + StandIn.port() + "/standin/login/user?email=" + EMAIL).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 only at end of stream, so the loop copies the whole body whatever
            // its size, at most 4096 bytes per pass.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    @Test
    public void pushTokenIsSentAfterLogin() throws Exception {
        MainTests.loggedIn();
        MyFirebaseInstanceIDService.sendToken();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The upload is awaited by polling the stored record until pushToken equals the device
        // token, for up to 10 s, with the main looper running between polls.
        MainTests.waitFor(() -> token.equals(storedUser().optString("pushToken")));

        // An empty token or an empty email must each make sendPushToken return false.
        assertFalse(ServerApi.sendPushToken("", EMAIL));
        assertFalse(ServerApi.sendPushToken(token, ""));
    }

    @Test
    public void signatureTaskIsSignedAndAccepted() throws Exception {
        JSONObject task = ServerApi.getSignatureTask(EMAIL);
        int diff = task.getInt("diff");
        JSONObject reply = ServerApi.submitSignature(task.getString("task"), diff, 12345);
        // The nonce 12345 is accepted for the issued task; an empty reply means refusal, as the
        // repeat submission and the unknown-task test show.
        assertTrue(reply.getBoolean("ok"));
        // a task is good once
        assertEquals(0, ServerApi.submitSignature(task.getString("task"), diff, 12345).length());
    }

    @Test
    public void signatureOfAnUnknownTaskIsRefused() {
        assertEquals(0, ServerApi.submitSignature("not-issued", 2, 1).length());
    }

    @Test
    public void loginTaskForAKnownLogin() {
        ServerApi.TaskRespResult result = ServerApi.getTask(EMAIL);
        assertTrue(result.ok);
        assertFalse(result.totpReq);
        assertFalse(result.task.data.isEmpty());
        assertTrue(result.task.count > 0);

        ServerApi.TaskRespResult unknown = ServerApi.getTask("nobody@example.com");
        assertFalse(unknown.ok);
        assertEquals("Unknown login", unknown.errorText);
    }
}
