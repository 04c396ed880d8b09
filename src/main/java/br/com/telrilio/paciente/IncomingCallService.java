/*
 * Runs as a foreground service during ringing, showing the call notification through
 * startForeground and keeping its own 60 s timer that calls stopAll. The static stop silences the
 * ringer and notification directly, then sends ACTION_STOP so the service tears itself down. Every
 * path returns START_NOT_STICKY, so the system does not restart the service after killing it.
 */
package br.com.telrilio.paciente;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Serviço em primeiro plano que mantém a chamada viva enquanto toca:
 * carrega a notificação full-screen e o timeout de 60s.
 */
public class IncomingCallService extends Service {

    public static final String ACTION_START = "br.com.telrilio.paciente.CALL_START";
    public static final String ACTION_STOP = "br.com.telrilio.paciente.CALL_STOP";
    /**
     * Matches CallNotification's id, so startForeground takes over a notification already posted
     * instead of showing a duplicate.
     */
    public static final int CALL_NOTIF_ID = CallNotification.CALL_NOTIF_ID;

    private static final long RING_TIMEOUT_MS = 60_000L;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * One bound instance per service, so removeCallbacks matches exactly the runnable that was
     * posted.
     */
    private final Runnable timeoutRunnable = this::stopAll;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any action other than ACTION_STOP, including a null intent or null action, is handled as
        // a start.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopAll();
            return START_NOT_STICKY;
        }

        String caller = intent != null ? intent.getStringExtra("caller") : null;
        String title = intent != null ? intent.getStringExtra("title") : null;
        Notification n = CallNotification.build(this, title, caller);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(CALL_NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(CALL_NOTIF_ID, n);
            }
        } catch (Throwable t) {
            // Não foi possível entrar em primeiro plano: encerra o serviço.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Does nothing if the ringer is already running, e.g. after CallMessagingService started
        // it.
        CallRinger.start(this);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, RING_TIMEOUT_MS);
        return START_NOT_STICKY;
    }

    /**
     * Cancels the timer first, so a timer that fires while teardown is under way does not trigger
     * a second stopAll.
     */
    private void stopAll() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        CallRinger.stop();
        CallNotification.cancel(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Clears the timer so it cannot run stopAll on a destroyed service.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    /** Encerra imediatamente (chamada atendida, recusada ou encerrada). */
    public static void stop(Context ctx) {
        // Silences sound and notification right away, before the intent reaches the service; if
        // startService fails, the exception is ignored and these two steps have already taken
        // effect.
        CallRinger.stop();
        CallNotification.cancel(ctx);
        try {
            ctx.startService(new Intent(ctx, IncomingCallService.class)
                    .setAction(ACTION_STOP));
        } catch (Exception ignored) {
        }
    }
}
