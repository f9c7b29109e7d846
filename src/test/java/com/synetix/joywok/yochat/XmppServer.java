package com.synetix.joywok.yochat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.xmpp.XmppBinder;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.RestServer;

/**
 * A real XMPP server for the chat tests and the start: Debian's prosody as a child process, on a free port of
 * 127.0.0.1, with the app's XMPP domain (JWChatTool.DOMAIN) as its VirtualHost, a MUC component at
 * conference.DOMAIN, the host app.DOMAIN (an external component, which the REST replacement speaks for), the
 * server's own modules of stubs/prosody, offline messages, plain-password accounts, and a self-signed certificate
 * (the app requires STARTTLS) that the JVM trusts.
 */
public class XmppServer {
    public final int port;
    private final int componentPort;
    private final String componentSecret = java.util.UUID.randomUUID().toString();
    public final String domain = JWChatTool.DOMAIN;
    private final File dir;
    private final File config;
    private final Process process;
    private ServiceController<XMPPService> service;
    private int starts;

    private XmppServer() throws Exception {
        dir = Files.createTempDirectory("xmpp").toFile();
        try (ServerSocket s = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
            port = s.getLocalPort();
            componentPort = c.getLocalPort();
        }
        File cert = new File(dir, "cert.pem"), key = new File(dir, "key.pem");
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-keyout", key.getPath(),
                "-out", cert.getPath(), "-subj", "/CN=" + domain,
                "-addext", "subjectAltName=DNS:" + domain + ",DNS:conference." + domain);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (FileInputStream in = new FileInputStream(cert)) {
            trust.setCertificateEntry("xmpp", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File trustFile = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        dropCachedTrust();

        new File(dir, "data").mkdirs();
        new File(dir, "certs").mkdirs();
        config = new File(dir, "prosody.cfg.lua");
        String d = dir.getPath();
        String cfg = "run_as_root = true\n"
                + "pidfile = \"" + d + "/prosody.pid\"\n"
                + "data_path = \"" + d + "/data\"\n"
                + "certificates = \"" + d + "/certs\"\n"
                + "log = { info = \"" + d + "/prosody.log\" }\n"
                + "interfaces = { \"127.0.0.1\" }\n"
                + "c2s_ports = { " + port + " }\n"
                + "s2s_ports = { }\ncomponent_ports = { " + componentPort + " }\ncomponent_interfaces = { \"127.0.0.1\" }\n"
                + "http_ports = { }\nhttps_ports = { }\n"
                + "plugin_paths = { \"" + new File("stubs/prosody").getAbsolutePath() + "\" }\n"
                + "modules_enabled = { \"roster\"; \"saslauth\"; \"tls\"; \"disco\"; \"ping\"; \"smacks\"; \"posix\"; \"offline\"; \"message_withdraw\" }\n"
                + "modules_disabled = { \"s2s\" }\n"
                + "authentication = \"internal_plain\"\n"
                + "storage = \"internal\"\n"
                + "c2s_require_encryption = true\n"
                + "ssl = { certificate = \"" + cert.getPath() + "\"; key = \"" + key.getPath() + "\" }\n"
                + "VirtualHost \"" + domain + "\"\n"
                + "Component \"conference." + domain + "\" \"muc\"\n"
                + "  modules_enabled = { \"muc_members\" }\n  max_history_messages = 0\n"
                + "Component \"app." + domain + "\"\n  component_secret = \"" + componentSecret + "\"\n";
        Files.write(config.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("prosody", "--config", config.getPath(), "-F")
                .redirectErrorStream(true).redirectOutput(new File(dir, "stdout.txt")).start();
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("prosody did not start: "
                            + new String(Files.readAllBytes(new File(dir, "stdout.txt").toPath()), StandardCharsets.UTF_8));
                }
                Thread.sleep(100);
            }
        }
    }

    public static XmppServer start() throws Exception {
        return new XmppServer();
    }

    /** Points the REST replacement at this server: the config it hands out, the accounts of its logins, its app host. */
    public void serve(RestServer rest) {
        rest.setXmppPort(port);
        rest.setAppHost(domain, componentPort, componentSecret);
        rest.onLogin(this::register);
    }

    /**
     * Hands the app's request to start the XMPP service to it, as the system would: the service is made on the
     * first request and bound screens get its binder (Robolectric hands them the binder we give it).
     */
    public void startService(Intent request) {
        Application app = RuntimeEnvironment.getApplication();
        if (service == null) {
            service = Robolectric.buildService(XMPPService.class, request).create();
            // Smack looks host names up with Android's DNS settings (getprop), which the JVM has not: use the JVM's
            DNSUtil.setDNSResolver(new DNSResolver(false) {
                @Override
                protected List<SRVRecord> lookupSRVRecords0(String name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                    return new ArrayList<>();
                }
            });
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), new XmppBinder(service.get()));
        }
        service.get().onStartCommand(request, 0, ++starts);
    }

    /** A screen has bound the service: the system calls its onBind on the first bind (Robolectric hands the binder out without). */
    public void firstBind() {
        service.get().onBind(new Intent(RuntimeEnvironment.getApplication(), XMPPService.class));
    }

    /** Destroys the service that startService made (the app's process ends). */
    public void stopService() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Makes (or resets) the account user@domain with the password. */
    public void register(String user, String password) {
        try {
            run("prosodyctl", "--config", config.getPath(), "register", user, domain, password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws Exception {
        stopService();
        process.destroy();
        process.waitFor();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        dropCachedTrust();
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }

    /**
     * Robolectric's TLS provider (Conscrypt) keeps the default trust manager it made first; drop it so that the
     * next TLS context reads the trust store set above (the JDK's own provider reads it again by itself).
     */
    private static void dropCachedTrust() throws Exception {
        try {
            Class<?> params = Class.forName("org.conscrypt.SSLParametersImpl");
            for (String name : new String[]{"defaultX509TrustManager", "defaultParameters"}) {
                java.lang.reflect.Field f = params.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ClassNotFoundException e) {
            // no Conscrypt: nothing cached
        }
    }

    private void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "cmd.txt")).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + ": "
                    + new String(Files.readAllBytes(new File(dir, "cmd.txt").toPath()), StandardCharsets.UTF_8));
        }
    }
}
