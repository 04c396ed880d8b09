package br.com.telrilio.paciente;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Resposta ao botão "Recusar" da notificação de chamada recebida:
 *  1. para o toque e a notificação imediatamente;
 *  2. dispara a recusa no servidor através de {@link CallReject}.
 *
 * O "Atender" não passa por aqui — é um PendingIntent direto para
 * a MainActivity, que abre a tela de chamada cheia.
 */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 1) A chamada deixou de existir: corta o toque já.
        CallRinger.stop();
        CallNotification.cancel(context);
        IncomingCallService.stop(context);

        // 2) Recusa no servidor.
        //    goAsync segura o receiver vivo até o envio terminar.
        final PendingResult pending = goAsync();
        CallReject.send(context, pending::finish);
    }
}
