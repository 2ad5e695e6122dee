// The backend's stand-in: a small HTTPS server for every host the app names (app.example and its
// storage, update and media hosts), keeping its state in memory. Not the real service.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    /** A part of the backend: answers the calls it knows and returns false for the rest. */
    interface Module { boolean handle(Call call) throws Exception; }

    static final List<Module> MODULES = List.of(new Accounts(), new Updates(), new Catalogs(), new Storage(),
            new Voices(), new Clones(), new Toolbox(), new Creation(), new Works(), new Billing());

    private static HttpsServer server;

    /** Starts the stand-in once per JVM on {@code ip}:443 (system property standin.ip, default 127.0.0.1). */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        File dir = new File(System.getProperty("stubs.dir", "stubs"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "standin.p12"))) { keys.load(in, "standin".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, Integer.getInteger("standin.port", 443)), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.createContext("/", exchange -> {
            Call call = new Call(exchange);
            try {
                boolean handled = false;
                for (Module module : MODULES) if (handled = module.handle(call)) break;
                if (!handled) call.error(404, "Not found");
            } catch (Exception failure) {
                System.err.println("stand-in: " + call.method + " " + call.host + call.path + " failed: " + failure);
                if (!call.answered()) call.error(500, "Internal error: " + failure.getMessage());
            } finally {
                exchange.close();
            }
        });
        https.start();
        server = https;
        System.out.println("stand-in: listening on https://" + ip + ":" + https.getAddress().getPort());
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private StandIn() {
    }
}
