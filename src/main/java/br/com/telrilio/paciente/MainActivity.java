package br.com.telrilio.paciente;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    // Prefs usadas pelo cache do fcm_token (CallReject) e pelo lembrete
    // de permissão de tela cheia.
    private static final String PREFS = "regula_call";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> perms = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!perms.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    perms.toArray(new String[0]), 100);
        }
        requestBackgroundPermission();

        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(() -> {
                    try {
                        request.grant(request.getResources());
                    } catch (Exception e) {
                        request.deny();
                    }
                });
            }
        });

        // Ponte JS → nativo para o toque e o modo de áudio da chamada,
        // exposta como "RegulaNative".
        try {
            getBridge().getWebView().addJavascriptInterface(
                    new NativeCallBridge(), "RegulaNative");
        } catch (Exception e) {
            // Ponte opcional — se falhar, segue sem ela.
        }

        // Aberto pela notificação "chamada recebida": sobe sobre a tela
        // travada e avisa a página.
        handleIncomingCall(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        requestFullScreenIntentPermission();
    }

    /**
     * Abre a tela do sistema para liberar a intenção de tela cheia
     * (Android 14+). Lembrete limitado a 1x por 24h.
     */
    private void requestFullScreenIntentPermission() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null || nm.canUseFullScreenIntent()) return;

            SharedPreferences sp =
                    getSharedPreferences(PREFS, MODE_PRIVATE);
            final String KEY = "asked_fsi_at";
            long last = sp.getLong(KEY, 0L);
            long now = System.currentTimeMillis();
            if (now - last < 24L * 60L * 60L * 1000L) return; // já lembrou hoje
            sp.edit().putLong(KEY, now).apply();

            Intent fsi = new Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getPackageName()));
            fsi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(fsi);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIncomingCall(intent);
    }

    private boolean launchedFromCall = false;
    private int modoAudioAnterior = AudioManager.MODE_NORMAL;
    private boolean emChamada = false;

    /**
     * Ativa o modo de comunicação (MODE_IN_COMMUNICATION) e define o
     * viva-voz, guardando o modo de áudio anterior na primeira vez.
     */
    private void entrarModoChamada(boolean speaker) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            if (!emChamada) {
                modoAudioAnterior = am.getMode();
                emChamada = true;
            }
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(speaker);
        } catch (Exception e) {}
    }

    private void sairModoChamada() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            am.setSpeakerphoneOn(false);
            am.setMode(emChamada ? modoAudioAnterior : AudioManager.MODE_NORMAL);
            emChamada = false;
        } catch (Exception e) {}
    }

    public class NativeCallBridge {
        @JavascriptInterface public void stopRing() {
            // Atendeu: para o toque nativo.
            runOnUiThread(() -> IncomingCallService.stop(MainActivity.this));
        }
        @JavascriptInterface public void callEnded() {
            // Encerrou/recusou: sai do modo de chamada e fecha a tela de chamada.
            runOnUiThread(() -> {
                sairModoChamada();
                finishCallScreen();
            });
        }
        @JavascriptInterface public void callStarted() {
            // Chamada conectada: modo de comunicação sem viva-voz.
            runOnUiThread(() -> entrarModoChamada(false));
        }
        @JavascriptInterface public void setSpeaker(final boolean speaker) {
            // Alto-falante ligado/desligado pela página (botão da chamada).
            runOnUiThread(() -> entrarModoChamada(speaker));
        }
        @JavascriptInterface public boolean temControleDeAudio() {
            // Indica à página que a ponte nativa de áudio está presente.
            return true;
        }
    }

    /**
     * Para o toque, desfaz o "mostrar sobre a tela travada" e, se a
     * activity foi aberta pela chamada, leva a tarefa ao segundo plano.
     */
    private void finishCallScreen() {
        IncomingCallService.stop(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (launchedFromCall) {
            launchedFromCall = false;
            try {
                moveTaskToBack(true);
            } catch (Exception ignored) {
            }
        }
    }

    private void requestBackgroundPermission() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) {
            // ignora falha
        }
    }

    private void handleIncomingCall(Intent intent) {
        if (intent == null) return;
        if (!intent.getBooleanExtra("incomingCall", false)) return;

        launchedFromCall = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // A página pode ainda não ter carregado nessa hora (app frio
        // acordando pela notificação): avisa em atrasos crescentes.
        final Bridge bridge = getBridge();
        if (bridge == null || bridge.getWebView() == null) return;
        for (int attempt = 1; attempt <= 4; attempt++) {
            bridge.getWebView().postDelayed(() -> {
                try {
                    bridge.getWebView().evaluateJavascript(
                            "window.regulaIncomingCall && window.regulaIncomingCall();",
                            null);
                } catch (Exception e) {
                    // página ainda não pronta: a próxima tentativa cobre
                }
            }, attempt * 1500L);
        }
    }
}
