// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: Connect() reports that no gateway is reachable, so the call screens run.
package computician.janusclientapi;

import android.content.Context;

import javax.net.ssl.TrustManager;

/** Gateway session. With no Janus server in this build, Connect() ends in onGatewayError. */
public class JanusServer {
    public static final int ERROR_NO_GATEWAY = 0;

    private final IJanusGatewayCallbacks gatewayCallbacks;
    private TrustManager[] trustManagers;
    private Context mediaContext;

    public JanusServer(IJanusGatewayCallbacks gatewayCallbacks) {
        this.gatewayCallbacks = gatewayCallbacks;
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public boolean initializeMediaContext(Context context, boolean audio, boolean video, boolean videoHwAcceleration) {
        mediaContext = context;
        return context != null;
    }

    public void Connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JanusLog.d("JanusServer/Connect/" + gatewayCallbacks.getServerUri());
                gatewayCallbacks.onGatewayError(ERROR_NO_GATEWAY, "Janus gateway not available (stand-in): " + gatewayCallbacks.getServerUri());
            }
        }).start();
    }

    /** No session exists without a gateway, so no plugin handle can be attached. */
    public void attach(IJanusPluginCallbacks callbacks) {
        callbacks.onCallbackError("Janus session not connected");
    }

    public void Destroy() {
        gatewayCallbacks.onDestroy();
    }
}
