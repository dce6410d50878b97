/*
 * Network callback that, when a requested network becomes available, checks whether it is cellular
 * and, if so, passes that network with the stored API name, scene, headers and token to a
 * NetworkSendTask run on AsyncExecutor. The constructor captures all request data up front so
 * onAvailable can forward it unchanged. On a non-cellular network no task is started, and any
 * Throwable raised while checking or dispatching is caught and passed to v0_2.d.
 */
package app.network.check;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.android.gms.internal.play_billing.v0_2;

import dispatch.DispatchCallback;

import executor.AsyncExecutor;

import java.util.HashMap;

public final class NetworkCheckCallback extends ConnectivityManager.NetworkCallback {
    public final Bridge bridge;
    public final ConnectivityManager connectivityManager;
    public final String apiName;
    public final String scene;
    public final HashMap headers;
    public final String token;

    public NetworkCheckCallback(Bridge bridge, ConnectivityManager connectivityManager, String apiName, String scene, HashMap headers, String token) {
        this.bridge = bridge;
        this.connectivityManager = connectivityManager;
        this.apiName = apiName;
        this.scene = scene;
        this.headers = headers;
        this.token = token;
    }

    @Override
    public final void onAvailable(Network network) {
        v0_2.c("mspl", "AlipayChinaMobileBridge checkNetworkAndRequest onAvailable");
        try {
            // getNetworkCapabilities can yield null for a network that is no longer known, so
            // hasTransport would throw here and the catch block absorbs it.
            NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);
            // Transport 0 is the cellular transport
            if (networkCapabilities.hasTransport(0)) {
                Bridge bridge = this.bridge;
                String apiName = this.apiName;
                String scene = this.scene;
                HashMap headers = this.headers;
                String token = this.token;
                DispatchCallback callback = new DispatchCallback(this, this, 24, false);
                v0_2.c("mspl", "AlipayChinaMobileBridge sendNetworkAsync");
                AsyncExecutor.execute(new NetworkSendTask(bridge, network, apiName, scene, headers, token, callback));
                return;
            }
            v0_2.c("mspl", "AlipayChinaMobileBridge sendNetworkByWifiBridge net error ");
        } catch (Throwable th2) {
            v0_2.d(th2);
        }
    }
}
