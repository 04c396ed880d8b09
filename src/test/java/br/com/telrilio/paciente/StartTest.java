/*
 * Launches MainActivity the plain way with WebViewHost in place and checks the first-run work. The
 * bridge must expose RegulaNative to the page, and only permissions not yet granted are requested.
 * The battery-optimization exemption screen must be opened for this package.
 */
package br.com.telrilio.paciente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Abertura: o Android abre a MainActivity (LAUNCHER). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class StartTest {

    @Before
    public void setUp() {
        WebViewHost.install();
    }

    @Test
    public void launchBringsUpBridgeAsksMissingPermissionsAndBattery() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera is granted up front, so the request must list exactly microphone and
        // notifications, in that order.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.getBridge().getWebView();
        assertNotNull(shadowOf(webView).getJavascriptInterface("RegulaNative"));
        assertArrayEquals(new String[] {
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Abertas: isenção de bateria (onCreate) e lembrete de tela cheia (onResume).
        shadowOf(app).getNextStartedActivity();
        // The first recorded activity start is skipped; the second must be the
        // battery-optimization exemption screen for this package.
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:br.com.telrilio.paciente", battery.getDataString());
    }
}
