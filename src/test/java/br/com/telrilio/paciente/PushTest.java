/*
 * Feeds Firebase messages into CallMessagingService, created in setUp, and checks the effects
 * through Android shadows. A call push posts the high-importance call notification, starts the
 * ringer and asks for IncomingCallService; a call_end push undoes that. A chat push reaches the
 * Capacitor push plugin on the page, and a new token is stored in shared preferences. The last
 * tests call CallNotification and CallRinger directly to check default texts and how the ringer
 * mode picks tone and vibration.
 */
package br.com.telrilio.paciente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** O FCM entrega pushes e tokens ao CallMessagingService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class PushTest {

    private Application app;
    private NotificationManager nm;
    private CallMessagingService fcm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        fcm = Robolectric.setupService(CallMessagingService.class);
    }

    @After
    public void tearDown() {
        // Stops the ringer after each test so a test that leaves it ringing does not change the
        // next one's checks.
        CallRinger.stop();
    }

    private static RemoteMessage push(String type, String title, String caller) {
        // Every push carries a type; title and caller are added only when non-null, so the
        // call_end message has no text fields at all.
        RemoteMessage.Builder b = new RemoteMessage.Builder("fcm").addData("type", type);
        if (title != null) b.addData("title", title);
        if (caller != null) b.addData("caller", caller);
        return b.build();
    }

    @Test
    public void callPushPostsNotificationRingsAndRunsServiceUntilTimeout() {
        fcm.onMessageReceived(push("call", "Consulta", "Dra. Ana"));

        // Reads the notification by its fixed id; its channel must exist with high importance, and
        // title and text come straight from the push's title and caller fields.
        Notification n = shadowOf(nm).getNotification(CallNotification.CALL_NOTIF_ID);
        assertEquals("incoming_calls_v4", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel("incoming_calls_v4").getImportance());
        assertEquals("Consulta", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dra. Ana", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Atender", n.actions[0].title);
        assertEquals("Recusar", n.actions[1].title);
        // The full-screen intent must open MainActivity with incomingCall true, the same signal
        // the activity tests use, while the Recusar action goes to CallActionReceiver instead.
        Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("incomingCall", false));
        assertEquals(CallActionReceiver.class.getName(),
                shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(CallRinger.isRinging());

        // O Android sobe o serviço pedido em primeiro plano.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.ACTION_START, started.getAction());
        // Robolectric records the start request without running the service, so the test builds it
        // from that intent and runs one start command; it must then be in the foreground under the
        // same notification id and caller text.
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class, started)
                .create().startCommand(0, 1).get();
        assertEquals(CallNotification.CALL_NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Dra. Ana", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));

        // Sixty seconds of looper time passes the ring timeout: the ringer stops, the notification
        // is cancelled and the service stops itself, all without any call_end push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(CallRinger.isRinging());
        assertNull(shadowOf(nm).getNotification(CallNotification.CALL_NOTIF_ID));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void callEndPushStopsRingingNotificationAndService() {
        fcm.onMessageReceived(push("call", "Consulta", "Dra. Ana"));
        // Forgets the start request from the first push so the next recorded service start is the
        // one caused by call_end.
        shadowOf(app).clearStartedServices();

        fcm.onMessageReceived(push("call_end", null, null));

        assertFalse(CallRinger.isRinging());
        assertNull(shadowOf(nm).getNotification(CallNotification.CALL_NOTIF_ID));
        // call_end is expected to reach the service as a start request carrying ACTION_STOP.
        assertEquals(IncomingCallService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void otherPushReachesPushPluginAndNewTokenIsCached() throws Exception {
        // Only this test builds an activity, so it alone installs the WebView package.
        WebViewHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The chat push arrives before the page has any listener; the plugin is expected to keep
        // it and deliver it once a listener registers.
        fcm.onMessageReceived(push("chat", "Nova mensagem", null));
        // A página registra o listener do plugin e recebe o push retido.
        WebView webView = activity.getBridge().getWebView();
        ((com.getcapacitor.MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"PushNotifications\","
                        + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"pushNotificationReceived\"}}");
        // The bridge handles the message asynchronously, so the loop sleeps and idles the looper
        // in turns, at most 50 rounds of 100 ms, about five seconds, until the evaluated script
        // carries the push title.
        String js = null;
        for (int i = 0; i < 50 && (js == null || !js.contains("Nova mensagem")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(webView).getLastEvaluatedJavascript();
        }
        // The script itself is the failure message, showing what the page last received.
        assertTrue(js, js.contains("Nova mensagem"));

        // The token is expected under fcm_token in the private regula_call preferences.
        fcm.onNewToken("tok-123");
        assertEquals("tok-123", app.getSharedPreferences("regula_call", Context.MODE_PRIVATE)
                .getString("fcm_token", null));
    }

    @Test
    public void blankTitleAndCallerGetDefaults() {
        // A title of a single space and a null caller both fall back to fixed texts, so blank is
        // treated like missing.
        Notification n = CallNotification.build(app, " ", null);
        assertEquals("Chamada de voz", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Atendente", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void ringerModeDecidesToneAndVibration() {
        // O toque padrão do aparelho é parte do host.
        List<MediaPlayer> players = new ArrayList<>();
        // Registers the default ringtone URI as a playable source with a 3000 ms duration, so the
        // shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records each MediaPlayer created during start, so the test can inspect the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        int[] modes = { AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE,
                AudioManager.RINGER_MODE_SILENT };
        // Per mode, expected tone then vibration: normal gives both, vibrate gives only vibration,
        // silent gives neither.
        boolean[][] expected = { { true, true }, { false, true }, { false, false } };
        for (int i = 0; i < modes.length; i++) {
            players.clear();
            am.setRingerMode(modes[i]);
            CallRinger.start(app);
            // A tone counts only if a player was created and is both playing and looping; no
            // player at all counts as no tone.
            boolean tone = !players.isEmpty() && players.get(0).isPlaying() && players.get(0).isLooping();
            assertEquals("tom, modo " + modes[i], expected[i][0], tone);
            assertEquals("vibração, modo " + modes[i], expected[i][1], shadowOf(vibrator).isVibrating());
            // Stops before the next mode so each round starts without a player or vibration left
            // from the previous one.
            CallRinger.stop();
        }
    }

    @Test
    public void toneThatCannotBeReadReleasesItsPlayer() {
        List<MediaPlayer> players = new ArrayList<>();
        // Setting the default ringtone as the data source throws; the ringer must then release the
        // player it created, leaving it in the END state.
        ShadowMediaPlayer.addException(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new IOException("toque ilegível"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CallRinger.start(app);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
