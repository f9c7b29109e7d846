// Stand-in for the Janus gateway client library (computician.janusclientapi), which no registry here serves. The Janus
// media server and WebRTC media are not rebuilt: a session connects, plugins attach and registrations and room joins are
// answered, with no media (each media step reports that no media engine is present), so the call screens and their
// signalling run; destroying the session releases its handles.
package computician.janusclientapi;

import android.content.Context;

import javax.net.ssl.TrustManager;

/** Gateway session: Connect() creates it, attach() gives a plugin handle. */
public class JanusServer {
    private static final java.util.concurrent.atomic.AtomicLong ids = new java.util.concurrent.atomic.AtomicLong(1);

    private final IJanusGatewayCallbacks gatewayCallbacks;
    private TrustManager[] trustManagers;
    private Context mediaContext;
    private final java.util.List<JanusPluginHandle> handles = new java.util.concurrent.CopyOnWriteArrayList<>();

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
                gatewayCallbacks.onSuccess(TransactionType.create);
            }
        }).start();
    }

    public void attach(final IJanusPluginCallbacks callbacks) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JanusPluginHandle handle = new JanusPluginHandle(java.math.BigInteger.valueOf(ids.incrementAndGet()), callbacks);
                handles.add(handle);
                callbacks.success(handle);
            }
        }).start();
    }

    public void Destroy() {
        for (JanusPluginHandle handle : handles) {
            handle.release();
        }
        gatewayCallbacks.onDestroy();
    }
}
