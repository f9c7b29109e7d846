package com.synetix.joywok.yochat;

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
import java.util.Comparator;

/**
 * A real XMPP server for the chat tests: Debian's prosody as a child process, on a free port of 127.0.0.1,
 * with the app's XMPP domain (JWChatTool.DOMAIN) as its VirtualHost, a MUC component at conference.DOMAIN,
 * plain-password accounts, and a self-signed certificate (the app requires STARTTLS) that the JVM trusts.
 */
public class XmppServer {
    public final int port;
    public final String domain = JWChatTool.DOMAIN;
    private final File dir;
    private final File config;
    private final Process process;

    private XmppServer() throws Exception {
        dir = Files.createTempDirectory("xmpp").toFile();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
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
                + "s2s_ports = { }\ncomponent_ports = { }\nhttp_ports = { }\nhttps_ports = { }\n"
                + "modules_enabled = { \"roster\"; \"saslauth\"; \"tls\"; \"disco\"; \"ping\"; \"smacks\"; \"posix\" }\n"
                + "modules_disabled = { \"s2s\" }\n"
                + "authentication = \"internal_plain\"\n"
                + "storage = \"internal\"\n"
                + "c2s_require_encryption = true\n"
                + "ssl = { certificate = \"" + cert.getPath() + "\"; key = \"" + key.getPath() + "\" }\n"
                + "VirtualHost \"" + domain + "\"\n"
                + "Component \"conference." + domain + "\" \"muc\"\n";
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

    /** Makes (or resets) the account user@domain with the password. */
    public void register(String user, String password) {
        try {
            run("prosodyctl", "--config", config.getPath(), "register", user, domain, password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws Exception {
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
