/*
 * Timer task that SignalerClient schedules after an abnormal close: when it fires it cancels and
 * clears the client's reconnect timer and reconnects only if the socket is still closed.
 */
package app.signal;

import com.orhanobut.logger.Logger;

import java.util.TimerTask;

class ReconnectTask extends TimerTask {

    final SignalerClient client;

    ReconnectTask(SignalerClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        Logger.d("-------get peers--------");
        if (client.reconnectTimer != null) {
            client.reconnectTimer.cancel();
        }
        if (client.isClosed()) {
            client.reconnect();
        }
        Logger.d("signaler reconnect");
        client.reconnectTimer = null;
    }
}
