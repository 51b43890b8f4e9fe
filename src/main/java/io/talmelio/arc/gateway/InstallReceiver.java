/*
 * Relays an install broadcast to ArcGatewayService as a start intent, copying its action, data,
 * MIME type and extras so the service sees the same request.
 */
package io.talmelio.arc.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards received install broadcasts to {@link ArcGatewayService}
 * for processing.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("ArcGateway", "Received install broadcast: "
                + intent.getAction() + " data=" + intent.getData());

        Intent serviceIntent = new Intent(context, ArcGatewayService.class);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.setDataAndType(intent.getData(), intent.getType());
        // getExtras is null when the broadcast carries none.
        if (intent.getExtras() != null) {
            serviceIntent.putExtras(intent.getExtras());
        }

        context.startService(serviceIntent);
    }
}
