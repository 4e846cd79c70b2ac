// Stand-in for the bank's servers, which can't be had here: serves ib., www. and cnm.bank.example over HTTPS on 127.0.0.1 from the files in stubs/server/data.
package bank.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-in: one HTTPS server for every bank host, routed by path (a route may also be
 * bound to one host, where paths clash). At start it makes its key and certificate with keytool
 * when the PKCS12 file is missing, exports the certificate as PEM beside it (for curl --cacert),
 * and writes a hosts file beside it mapping every host to 127.0.0.1.
 *
 * <p>A JVM client (the app under Robolectric, tests) reaches it with:
 * <pre>
 *   -Djdk.net.hosts.file=target/standin/hosts
 *   -Djavax.net.ssl.trustStore=target/standin/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * </pre>
 */
public final class BankStandIn {
    public static final String[] HOSTS = {"bank.example", "ib.bank.example", "www.bank.example", "cnm.bank.example"};
    public static final Path DEFAULT_KEYSTORE = Path.of("target", "standin", "standin.p12");
    public static final String PASSWORD = "changeit";
    /** The loopback address to serve on (-Dstandin.address), so that two checkouts can test at once. */
    public static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");

    /** A running stand-in. */
    public static final class Handle {
        private final HttpsServer server;
        private final ExecutorService pool;
        private final Path keyStore, hostsFile, certPem;

        private Handle(HttpsServer server, ExecutorService pool, Path keyStore, Path hostsFile, Path certPem) {
            this.server = server;
            this.pool = pool;
            this.keyStore = keyStore;
            this.hostsFile = hostsFile;
            this.certPem = certPem;
        }

        public void stop() {
            server.stop(0);
            pool.shutdownNow();
        }

        public int port() {
            return server.getAddress().getPort();
        }

        /** PKCS12 key store, also the client's javax.net.ssl.trustStore (password "changeit"). */
        public Path keyStore() {
            return keyStore;
        }

        /** The file for -Djdk.net.hosts.file. */
        public Path hostsFile() {
            return hostsFile;
        }

        /** The certificate as PEM, for curl --cacert. */
        public Path certPem() {
            return certPem;
        }
    }

    interface Handler {
        void handle(Req q) throws IOException;
    }

    /** Routes "METHOD path" (optionally for one host) and path prefixes; filled before the server starts. */
    static final class Router {
        private final Map<String, Map<String, Handler>> exact = new LinkedHashMap<>();
        private final Map<String, Map<String, Handler>> prefixes = new LinkedHashMap<>();

        void add(String method, String path, Handler h) {
            add(null, method, path, h);
        }

        void add(String host, String method, String path, Handler h) {
            exact.computeIfAbsent(host == null ? path : host + path, k -> new LinkedHashMap<>()).put(method, h);
        }

        void prefix(String method, String prefix, Handler h) {
            prefixes.computeIfAbsent(prefix, k -> new LinkedHashMap<>()).put(method, h);
        }

        void dispatch(Req q) throws IOException {
            Map<String, Handler> byMethod = exact.get(q.host + q.path);
            if (byMethod == null) byMethod = exact.get(q.path);
            if (byMethod == null) {
                for (Map.Entry<String, Map<String, Handler>> p : prefixes.entrySet()) {
                    if (q.path.startsWith(p.getKey())) {
                        byMethod = p.getValue();
                        break;
                    }
                }
            }
            if (byMethod == null) {
                q.text(404, "no such path: " + q.path);
            } else if (!byMethod.containsKey(q.method)) {
                q.header("Allow", String.join(", ", byMethod.keySet()));
                q.text(405, q.method + " not allowed on " + q.path);
            } else {
                byMethod.get(q.method).handle(q);
            }
        }

        List<String> paths() {
            List<String> out = new ArrayList<>();
            exact.forEach((k, v) -> out.add(String.join("|", v.keySet()) + " " + k));
            prefixes.forEach((k, v) -> out.add(String.join("|", v.keySet()) + " " + k + "..."));
            return out;
        }
    }

    private BankStandIn() {}

    /** Starts on 127.0.0.1:443 with the key store at target/standin/standin.p12. */
    public static Handle start(Path dataDir) throws IOException {
        return start(dataDir, DEFAULT_KEYSTORE, 443);
    }

    /** Starts on 127.0.0.1:port (0 = any free port); the hosts file and PEM go beside keyStore. */
    public static Handle start(Path dataDir, Path keyStore, int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        keyStore = keyStore.toAbsolutePath();
        Path dir = keyStore.getParent();
        Files.createDirectories(dir);
        if (!Files.exists(keyStore)) makeKey(keyStore);
        Path pem = dir.resolve("standin.pem");
        Path hosts = dir.resolve("hosts");
        SSLContext ssl;
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            Certificate cert = ks.getCertificate(ks.aliases().nextElement());
            Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + keyStore + ": " + e, e);
        }
        StringBuilder h = new StringBuilder("# For -Djdk.net.hosts.file: the bank's hosts on this machine.\n127.0.0.1 localhost\n::1 localhost\n");
        for (String host : HOSTS) h.append(ADDRESS).append(' ').append(host).append('\n');
        Files.writeString(hosts, h);

        Router router = new Router();
        new EasyLogin(dataDir).register(router);
        new Documents(dataDir).register(router);
        new Loans(dataDir).register(router);
        new PushStore().register(router);
        router.add("GET", "/", q -> q.text(200, "Bank stand-in. Paths:\n" + String.join("\n", router.paths())));

        boolean log = Boolean.getBoolean("standin.log");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "bank-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", ex -> serve(router, ex, log));
        server.start();
        return new Handle(server, pool, keyStore, hosts, pem);
    }

    private static void serve(Router router, HttpExchange ex, boolean log) throws IOException {
        try {
            Req q = new Req(ex);
            if (log) System.err.println("[standin] " + q.method + " " + q.host + ex.getRequestURI() + " " + q.params);
            router.dispatch(q);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] msg = ("stand-in error: " + e + "\n").getBytes();
                ex.sendResponseHeaders(500, msg.length);
                ex.getResponseBody().write(msg);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private static void makeKey(Path keyStore) throws IOException {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=ip:" + ADDRESS + ",dns:*.bank.example");
        for (String host : HOSTS) san.append(",dns:").append(host);
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=bank.example, O=Bank stand-in", "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
    }

    /** Args: [dataDir (default stubs/server/data)] [keyStore (default target/standin/standin.p12)] [port (default 443)]. */
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/server/data");
        Path ks = args.length > 1 ? Path.of(args[1]) : DEFAULT_KEYSTORE;
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        Handle h = start(data, ks, port);
        System.out.println("Bank stand-in on https://" + ADDRESS + ":" + h.port() + " for " + String.join(", ", HOSTS));
        System.out.println("  -Djdk.net.hosts.file=" + h.hostsFile() + " -Djavax.net.ssl.trustStore=" + h.keyStore()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        Runtime.getRuntime().addShutdownHook(new Thread(h::stop));
        Thread.currentThread().join();
    }
}
