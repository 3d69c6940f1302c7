/*
 * Stand-in for the update server at updates.example, which this machine cannot reach: an HTTPS
 * server that serves the real files of a folder by path and answers 404 for what it lacks. With a
 * rate (bytes a second) it sends each file in tenths of that rate ten times a second, so that a
 * download is still running when the app cancels it. up.sh starts it.
 * Usage: java UpdateServer.java FOLDER KEYSTORE PASSWORD ADDRESS [RATE]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        long rate = args.length > 4 ? Long.parseLong(args[4]) : 0;

        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[3], 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                int chunk = rate > 0 ? (int) Math.max(1, rate / 10) : Math.max(1, body.length);
                for (int at = 0; at < body.length; at += chunk) {
                    out.write(body, at, Math.min(chunk, body.length - at));
                    out.flush();
                    if (rate > 0) Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("serving " + root + " on https://" + args[3] + ":443" + (rate > 0 ? " at " + rate + " B/s" : ""));
    }
}
