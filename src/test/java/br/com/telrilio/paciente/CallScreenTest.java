/*
 * Drives MainActivity under Robolectric and checks what the page and the system see during a call.
 * WebViewHost supplies the WebView package and the service-worker controller. Each test builds the
 * activity either plainly or with the incoming-call intent from callIntent. It then reaches the
 * page side through the RegulaNative JavaScript interface on the bridge's WebView, or through its
 * WebChromeClient. The call tests advance the main looper before reading the last evaluated
 * script, and the assertions read state from AudioManager, NotificationManager and the activity
 * shadow.
 */
package br.com.telrilio.paciente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A página e a MainActivity: ponte de áudio, chamada pela notificação, tela cheia e WebChromeClient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class CallScreenTest {

    /**
     * Exact script the activity is expected to evaluate when a call opens or re-targets it; the
     * guard on window.regulaIncomingCall makes it do nothing on a page that has not defined that
     * function.
     */
    private static final String PAGE_CALL = "window.regulaIncomingCall && window.regulaIncomingCall();";

    private Application app;
    private AudioManager am;

    @Before
    public void setUp() {
        // Runs before any test builds MainActivity, so the activity's WebView setup sees the
        // package WebViewHost provides.
        WebViewHost.install();
        app = RuntimeEnvironment.getApplication();
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** A intent do full-screen / "Atender" da notificação de chamada. */
    private Intent callIntent() {
        // The action and the incomingCall extra mark the launch as a call; the plain launch in
        // callEndedDoesNotMoveTaskWhenNotOpenedByCall is expected to behave differently at call
        // end.
        return new Intent(app, MainActivity.class)
                .setAction("br.com.telrilio.paciente.INCOMING_CALL")
                .putExtra("incomingCall", true);
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static MainActivity.NativeCallBridge page(MainActivity activity) {
        // Fetches the object the activity registered under RegulaNative, so tests call the same
        // methods the page's JavaScript would, but directly on the test thread.
        return (MainActivity.NativeCallBridge) shadowOf(webView(activity)).getJavascriptInterface("RegulaNative");
    }

    @Test
    public void audioBridgeStopsRingAndEntersAndLeavesCallMode() {
        // Opened by the call intent, so callEnded at the end is expected to send the task back,
        // unlike the plain launch in the next test.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, callIntent()).setup().get();
        MainActivity.NativeCallBridge page = page(activity);
        CallNotification.post(app, "Consulta", "Dra. Ana");
        CallRinger.start(app);
        // Ringtone mode is set before the call, so the final check shows callEnded restores the
        // mode seen before callStarted instead of forcing a fixed one.
        am.setMode(AudioManager.MODE_RINGTONE);

        assertTrue(page.temControleDeAudio());
        // stopRing alone must both silence CallRinger and cancel the call notification posted
        // above.
        page.stopRing();
        assertFalse(CallRinger.isRinging());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(CallNotification.CALL_NOTIF_ID));

        // Entering the call switches to communication mode with the loudspeaker off; setSpeaker
        // then changes only the speaker and leaves the mode as it was.
        page.callStarted();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        page.setSpeaker(true);
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

        // Ending the call restores ringtone mode, turns the speaker off, clears the lock-screen
        // and screen-on flags the call launch set, and moves the task to the back.
        page.callEnded();
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void callEndedDoesNotMoveTaskWhenNotOpenedByCall() {
        // Plain launch without the call intent: callEnded must leave the task where it is.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(activity).callEnded();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void openedByCallShowsOverLockScreenAndTellsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, callIntent()).setup().get();

        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        // Advances main-looper time six seconds so any delayed post to the page has run before the
        // last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(PAGE_CALL, shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void callIntentOnRunningActivityTellsPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Idling after a plain start proves a normal launch sends no call notice, so the later
        // match can only come from newIntent.
        assertNull(shadowOf(webView(controller.get())).getLastEvaluatedJavascript());

        // Delivers the call intent to the running activity; the lock-screen flag and the page
        // notice must follow from this path as well.
        controller.newIntent(callIntent());

        assertTrue(shadowOf(controller.get()).getShowWhenLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(PAGE_CALL, shadowOf(webView(controller.get())).getLastEvaluatedJavascript());
    }

    @Test
    public void fullScreenIntentReminderOpensOnceIn24h() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A second pause and resume gives onResume another chance to open the reminder; the count
        // below must still be one.
        controller.pause().resume();

        int reminders = 0;
        // Drains every recorded activity start, counting only full-screen-intent settings screens,
        // each of which must target this package's URI.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT.equals(i.getAction())) {
                assertEquals(Uri.parse("package:br.com.telrilio.paciente"), i.getData());
                reminders++;
            }
        }
        assertEquals(1, reminders);
    }

    @Test
    public void chromeClientGrantsPageMediaRequest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Asks for microphone and camera together; the grant must hand back exactly this array, in
        // this order.
        String[] asked = { PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        // One-slot array lets the anonymous request record what was granted; it stays null if the
        // client denies or never answers, which fails the final check.
        String[][] granted = new String[1][];
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
            @Override public String[] getResources() { return asked; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() {}
        };

        // Calls the chrome client the activity installed on the WebView directly, as the WebView
        // would for a page's media request.
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(request);

        assertArrayEquals(asked, granted[0]);
    }
}
