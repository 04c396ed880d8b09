package br.com.telrilio.paciente;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Recusa de chamada iniciada pelo nativo (botão "Recusar" da notificação):
 *
 *   POST .../api/cidadao/chat/call/reject-device
 *   Content-Type: application/json
 *   Body: { "token": "<fcm_token do dispositivo>" }
 *
 * O endereço pode ser trocado pela propriedade de sistema regula.reject.endpoint.
 * O fcm_token fica em cache num SharedPreferences para o receiver montar
 * o POST mesmo com o app encerrado.
 */
public final class CallReject {

    private static final String PREFS = "regula_call";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String ENDPOINT =
            "https://api.clinic.example/api/cidadao/chat/call/reject-device";

    private CallReject() {}

    /** Guarda o fcm_token atual. */
    public static void cacheToken(Context ctx, String token) {
        if (ctx == null || token == null || token.isEmpty()) return;
        try {
            ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_TOKEN, token).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Envia a recusa em background. {@code onFinished} roda depois do envio
     * (ou imediatamente se não houver token) — o receiver usa para encerrar
     * o goAsync. Sempre finaliza, mesmo sem conseguir o token.
     */
    public static void send(Context ctx, final Runnable onFinished) {
        final Context app = ctx.getApplicationContext();
        String token = null;
        try {
            token = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_TOKEN, null);
        } catch (Throwable ignored) {}

        if (token != null && !token.isEmpty()) {
            postAsync(token, onFinished);
            return;
        }

        // Sem token em cache: busca no FCM. Se falhar, apenas finaliza.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                String t = (task != null && task.isSuccessful()) ? task.getResult() : null;
                if (t != null && !t.isEmpty()) {
                    cacheToken(app, t);
                    postAsync(t, onFinished);
                } else {
                    finish(onFinished);
                }
            });
        } catch (Throwable ignored) {
            finish(onFinished);
        }
    }

    private static void postAsync(final String token, final Runnable onFinished) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(System.getProperty("regula.reject.endpoint", ENDPOINT));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);

                // Remove aspas do token antes de montar o JSON.
                String safe = token.replace("\"", "");
                String body = "{\"token\":\"" + safe + "\"}";
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();

                // Força o envio; o status não é conferido.
                conn.getResponseCode();
            } catch (Throwable ignored) {
            } finally {
                try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
                finish(onFinished);
            }
        }).start();
    }

    private static void finish(Runnable onFinished) {
        if (onFinished != null) {
            try { onFinished.run(); } catch (Throwable ignored) {}
        }
    }
}
