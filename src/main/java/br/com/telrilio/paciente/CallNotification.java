/*
 * Builds and shows the single "incoming call" notification under one fixed id, on a channel that
 * makes no sound of its own. build first makes sure the channel exists. It then wires tap,
 * full-screen and "Atender" to the MainActivity call intent, and "Recusar" to a broadcast handled
 * by CallActionReceiver. post and cancel use that same id, so a repeated post replaces the
 * notification and a single cancel removes it. Errors in post and cancel are swallowed, so callers
 * never see an exception from them.
 */
package br.com.telrilio.paciente;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notificação persistente de "chamada recebida": canal de importância
 * alta, full-screen intent (abre a MainActivity sobre a tela travada)
 * e dois botões — Atender / Recusar.
 */
public final class CallNotification {

    /**
     * Channel settings cannot be changed once the channel exists, and ensureChannel skips creation
     * when this id is already present, so the settings below only apply to a device that has no
     * channel with this id yet.
     */
    public static final String CHANNEL_CALLS = "incoming_calls_v4";
    /**
     * Also used by IncomingCallService.startForeground, so the service's notification and a posted
     * one are the same entry.
     */
    public static final int CALL_NOTIF_ID = 4120;

    private CallNotification() {}

    public static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; on older versions the builder's PRIORITY_MAX sets how
        // prominent the notification is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Makes repeated calls (build calls this every time) return right away once the channel
        // has been created.
        if (nm == null || nm.getNotificationChannel(CHANNEL_CALLS) != null) return;

        NotificationChannel ch = new NotificationChannel(
                CHANNEL_CALLS, "Chamadas recebidas",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Chamadas de voz do atendimento");
        // With no channel sound and vibration, only CallRinger's looping player and vibrator
        // sound, and they follow its ringer-mode rules.
        ch.setSound(null, null); // o som é tocado pelo CallRinger direto
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        nm.createNotificationChannel(ch);
    }

    public static Notification build(Context ctx, String title, String caller) {
        ensureChannel(ctx);
        // Blank or whitespace-only values fall back to defaults, e.g. caller "  " shows
        // "Atendente" and a null title shows "Chamada de voz".
        String who = (caller == null || caller.trim().isEmpty()) ? "Atendente" : caller;
        String head = (title == null || title.trim().isEmpty()) ? "Chamada de voz" : title;

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take the
        // new extras; FLAG_IMMUTABLE is added from API 23 on.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Toque na notificação / "Atender" → MainActivity (tela de chamada
        // cheia), com ação própria e o extra "incomingCall".
        Intent open = new Intent(ctx, MainActivity.class)
                .setAction("br.com.telrilio.paciente.INCOMING_CALL")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("incomingCall", true);
        // One PendingIntent serves as the full-screen intent, the content intent and the "Atender"
        // action, so all three open the activity with the incomingCall extra.
        PendingIntent openPi = PendingIntent.getActivity(
                ctx, 1001, open, piFlags);

        // Recusar → receiver dedicado (para o toque e avisa o servidor)
        Intent reject = new Intent(ctx, CallActionReceiver.class)
                .setAction("br.com.telrilio.paciente.CALL_REJECT");
        PendingIntent rejectPi = PendingIntent.getBroadcast(
                ctx, 1002, reject, piFlags);

        // setOngoing(true) and setAutoCancel(false) keep the notification until cancel is called,
        // so tapping it does not remove it.
        return new NotificationCompat.Builder(ctx, CHANNEL_CALLS)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(head)
                .setContentText(who)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                // Sobe a MainActivity (tela de chamada) sobre a tela travada.
                .setFullScreenIntent(openPi, true)
                .setContentIntent(openPi)
                .addAction(android.R.drawable.sym_action_call, "Atender", openPi)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "Recusar", rejectPi)
                .build();
    }

    public static void post(Context ctx, String title, String caller) {
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // notify with the fixed id replaces any call notification already shown instead of
            // adding a second one.
            if (nm != null) nm.notify(CALL_NOTIF_ID, build(ctx, title, caller));
        } catch (Throwable ignored) {}
    }

    public static void cancel(Context ctx) {
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CALL_NOTIF_ID);
        } catch (Throwable ignored) {}
    }
}
