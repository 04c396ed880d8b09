package br.com.telrilio.paciente;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Serviço de FCM: trata os pushes de chamada (type=call / call_end)
 * e repassa todos os demais ao plugin de push do Capacitor.
 */
public class CallMessagingService extends MessagingService {

    @Override
    public void onNewToken(String token) {
        // Cacheia para a recusa poder funcionar com o app encerrado
        CallReject.cacheToken(this, token);
        // Segue para o plugin registrar o token normalmente
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = (data != null) ? data.get("type") : null;

        if ("call".equals(type)) {
            // Chamada recebida: notificação, toque e serviço em primeiro plano.
            String title = data.get("title");
            String caller = data.get("caller");

            CallNotification.post(this, title, caller);
            CallRinger.start(this);
            try {
                Intent svc = new Intent(this, IncomingCallService.class)
                        .setAction(IncomingCallService.ACTION_START)
                        .putExtra("caller", caller)
                        .putExtra("title", title);
                ContextCompat.startForegroundService(this, svc);
            } catch (Throwable ignored) {}
            return;
        }

        if ("call_end".equals(type)) {
            // Chamada encerrada: desliga toque, notificação e serviço.
            CallRinger.stop();
            CallNotification.cancel(this);
            IncomingCallService.stop(this);
            return;
        }

        // Demais tipos: segue para o plugin do Capacitor.
        super.onMessageReceived(message);
    }
}
