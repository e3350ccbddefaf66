// A stand-in of the app's back-end server written for this project: the sign-in (PrivateID) host.
// It listens with TLS on port 443 of 127.0.0.1 (the app drops the port of the redirect), once per
// JVM, with a key made at run time by keytool into a temp dir, and checks the credentials of
// accounts made by sign-up on the main server named by the `return_to` parameter.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class SignInHost {

    static final int PORT = 443;

    private static String storePath;
    private static String storePassword;
    private static HttpsServer server;

    private SignInHost() {
    }

    static synchronized String keyStorePath() {
        return storePath;
    }

    static synchronized String keyStorePassword() {
        return storePassword;
    }

    /**
     * Makes the key store (once), sets the trust-store system properties of this JVM to it, and
     * starts the TLS host on port 443 (once). A port already taken is reported and left alone.
     */
    static synchronized void ensureStarted() throws IOException {
        if (storePath == null) {
            File dir = Files.createTempDirectory("standin-signin-tls").toFile();
            dir.deleteOnExit();
            File store = new File(dir, "signin.p12");
            byte[] raw = new byte[12];
            new SecureRandom().nextBytes(raw);
            StringBuilder pw = new StringBuilder();
            for (byte b : raw) {
                pw.append(String.format("%02x", b));
            }
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            if (!new File(keytool).exists()) {
                keytool = "keytool";
            }
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", store.getPath(),
                    "-storetype", "PKCS12", "-storepass", pw.toString(), "-keypass", pw.toString())
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (p.waitFor() != 0) {
                    throw new IOException("keytool failed: " + out);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            store.deleteOnExit();
            storePath = store.getAbsolutePath();
            storePassword = pw.toString();
        }
        System.setProperty("javax.net.ssl.trustStore", storePath);
        System.setProperty("javax.net.ssl.trustStorePassword", storePassword);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        if (server != null) {
            return;
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(storePath)) {
                ks.load(in, storePassword.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storePassword.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            final HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "signin-host");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", SignInHost::handle);
            // Started from a daemon thread so the dispatcher thread is a daemon too: the host
            // lives as long as the JVM and never keeps it from exiting.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException e) {
            System.err.println("StandInServer: sign-in host not started on port " + PORT + ": " + e);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 404;
        Object body = Json.obj("errorMsg", "Not found");
        try {
            String path = ex.getRequestURI().getRawPath();
            if ("POST".equals(ex.getRequestMethod()) && "/signinproc".equals(path)) {
                Map<String, String> q = StandInServer.Req.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                StandInServer main = StandInServer.byUrl(q.get("return_to"));
                if (main == null) {
                    status = 400;
                    body = Json.obj("errorMsg", "Unknown application");
                } else {
                    String next = main.signIn(q.get("email"), q.get("password"));
                    if (next == null) {
                        status = 401;
                        body = Json.obj("errorMsg", "Invalid login credentials");
                    } else {
                        status = 200;
                        body = Json.obj("nextUrl", next);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = Json.obj("errorMsg", String.valueOf(e));
        }
        byte[] data = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
