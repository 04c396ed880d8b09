/*
 * Checks the Recusar path end to end. The test starts a local RejectDeviceServer and points the
 * regula.reject.endpoint system property at it. It then broadcasts the reject action to
 * CallActionReceiver and waits for the receiver's async work before reading what the server got.
 * With a cached token the ringer must stop, the notification must go and the token must arrive
 * without its quote; with none, the receiver must still finish and post nothing.
 */
package br.com.telrilio.paciente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import clinic.RejectDeviceServer;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** "Recusar" da notificação chega ao servidor (o stand-in em stubs/). */
@RunWith(RobolectricTestRunner.class)
public class RejectTest {

    private Application app;
    private RejectDeviceServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() then reports the real one.
        server = RejectDeviceServer.start(0);
        System.setProperty("regula.reject.endpoint", server.url());
    }

    @After
    public void tearDown() {
        // Clears the property and stops the server so no later test inherits an endpoint pointing
        // at a stopped server.
        System.clearProperty("regula.reject.endpoint");
        server.stop();
        CallRinger.stop();
    }

    /** Envia o "Recusar" como o PendingIntent da notificação e espera o goAsync terminar. */
    private void tapReject() throws Exception {
        // Explicit intent with the same action the notification's Recusar button carries.
        app.sendBroadcast(new Intent(app, CallActionReceiver.class)
                .setAction("br.com.telrilio.paciente.CALL_REJECT"));
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastReceiver receiver = null;
        // After idling, the receiver instance that handled the broadcast is found among the app's
        // registered receivers.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof CallActionReceiver) receiver = w.broadcastReceiver;
        }
        // The PendingResult taken by goAsync; its future completes when the receiver calls finish.
        BroadcastReceiver.PendingResult pending = shadowOf(receiver).getOriginalPendingResult();
        // Waits at most ten seconds; a receiver that never finishes makes this throw and fails the
        // test.
        shadowOf(pending).getFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void rejectStopsRingingAndPostsCachedTokenWithoutQuotes() throws Exception {
        // The cached token holds a double quote, and the server must record abc, so the quote is
        // dropped before the body is sent.
        CallReject.cacheToken(app, "ab\"c");
        CallNotification.post(app, "Consulta", "Dra. Ana");
        CallRinger.start(app);

        tapReject();

        assertFalse(CallRinger.isRinging());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(CallNotification.CALL_NOTIF_ID));
        assertEquals(Collections.singletonList("abc"), server.rejectedTokens());
    }

    @Test
    public void withoutCachedTokenAndFirebaseTheReceiverStillFinishes() throws Exception {
        tapReject();

        // Nothing cached means no POST reaches the server, while tapReject returning shows the
        // receiver still finished.
        assertTrue(server.rejectedTokens().isEmpty());
    }
}
