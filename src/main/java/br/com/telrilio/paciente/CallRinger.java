/*
 * Holds process-wide ringing state in static fields guarded by the class lock. start wakes the
 * screen and chooses tone and vibration from the ringer mode. It also schedules stop on the main
 * looper after 60 s. stop releases the player, vibrator and wake lock and nulls each one, so
 * calling it again or without a prior start does nothing harmful. The ringing flag turns a second
 * start into a no-op until stop runs.
 */
package br.com.telrilio.paciente;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Toque + vibração da chamada recebida.
 *
 * O som não vem do canal de notificação: toca direto num MediaPlayer com
 * USAGE_NOTIFICATION_RINGTONE, em loop, respeitando o modo de
 * toque/silencioso do aparelho. Inclui timeout de segurança de 60s e um
 * wake lock curto que acende a tela.
 */
public final class CallRinger {

    /**
     * Used both as the timed wake-lock duration and as the stop delay, so the screen lock and the
     * sound end together even if no one calls stop.
     */
    private static final long RING_TIMEOUT_MS = 60_000L;

    private static MediaPlayer player;
    private static Vibrator vibrator;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Set by start and cleared by stop; for example, CallMessagingService calls start and then
     * IncomingCallService calls start again, and the second call returns at once because this is
     * already true.
     */
    private static boolean ringing;

    private static Handler handler;
    /**
     * A single shared instance is needed so removeCallbacks in start and stop can find the pending
     * timeout.
     */
    private static final Runnable TIMEOUT = new Runnable() {
        @Override public void run() { stop(); }
    };

    private CallRinger() {}

    public static synchronized boolean isRinging() {
        return ringing;
    }

    public static synchronized void start(Context ctx) {
        if (ringing || ctx == null) return;
        ringing = true;
        Context app = ctx.getApplicationContext();

        // Created lazily on the main looper, so the timeout runs on the main thread whichever
        // thread called start.
        if (handler == null) handler = new Handler(Looper.getMainLooper());

        // Wake lock curto: acende a tela enquanto toca
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "regulaplus:chamada");
                // Not reference-counted, so one release drops the lock regardless of how many
                // acquires happened.
                wakeLock.setReferenceCounted(false);
                // The timed acquire lets the system release the lock after 60 s even without stop.
                wakeLock.acquire(RING_TIMEOUT_MS);
            }
        } catch (Throwable ignored) {}

        // If the AudioManager is unavailable, the default of normal mode means both tone and
        // vibration run.
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;
        try {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) ringerMode = am.getRingerMode();
        } catch (Throwable ignored) {}

        // Normal mode plays tone and vibration, vibrate mode only vibrates, and silent mode does
        // neither, though the wake lock and timeout still apply.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            startTone(app);
        }
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            startVibration(app);
        }

        // Removing before posting leaves at most one pending timeout.
        handler.removeCallbacks(TIMEOUT);
        handler.postDelayed(TIMEOUT, RING_TIMEOUT_MS);
    }

    private static void startTone(Context app) {
        MediaPlayer mp = null;
        try {
            // Falls back from the user's ringtone to the default ringtone and then to the default
            // notification sound; if none resolves, the call runs without a tone.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
                    app, RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null) return;

            mp = new MediaPlayer();
            mp.setDataSource(app, uri);
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            // Assigned only after start succeeds; on any failure the half-built player is released
            // and player stays null, so stop has nothing to release.
            player = mp;
        } catch (Throwable ignored) {
            if (mp != null) mp.release();
            player = null;
        }
    }

    private static void startVibration(Context app) {
        try {
            vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Waits 0 ms, vibrates 1000 ms, pauses 900 ms; repeat index 0 loops the whole pattern
            // until cancel.
            long[] pattern = { 0, 1000, 900 }; // vibra, pausa, em loop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Throwable ignored) {}
    }

    public static synchronized void stop() {
        ringing = false;
        // Removes the pending timeout so that an old timer cannot end a ring started later.
        if (handler != null) handler.removeCallbacks(TIMEOUT);
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Throwable ignored) {}
        player = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        vibrator = null;
        try {
            // The timed acquire may already have expired, so release runs only while the lock is
            // still held.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {}
        wakeLock = null;
    }
}
