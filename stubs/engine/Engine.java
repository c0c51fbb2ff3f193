/*
 * Engine.java: a stand-in of the engine server that the app monitors, for running and testing the
 * app here. It answers the app's REST calls under https://localhost:PORT/api from the data in a
 * plain text file (engine-data.txt describes its format) and keeps its state in memory.
 * Plain JDK 17, run as a single source file from the repository root:
 *
 *   java -Djava.security.properties=stubs/engine/java.security stubs/engine/Engine.java
 *        [--port 8444] [--data stubs/engine/engine-data.txt]
 *        [--cert selfsigned|selfsigned2|expired|ca|ca-otherhost]
 *        [--resultset-expiry-seconds 300] [--max-requests-per-minute 600] [--workdir DIR]
 *
 * --max-requests-per-minute bounds both the calls of each session and the logins of each user
 * (429 beyond it). --port 0 picks a free port. Certificates are made with keytool into the work
 * dir (default: a new temporary dir, removed on exit): server.p12 (the server's key store),
 * server.crt (the server's certificate, PEM) and, for ca and ca-otherhost, ca.crt (the signing
 * CA's certificate, PEM).
 * Prints "engine listening on https://localhost:PORT/api" once ready; listens on 127.0.0.1 only.
 * The data file is re-read whenever it changes; dismissals and component state changes are kept.
 * The data file's end-sessions and fail lines let a test end sessions and make calls fail.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Engine {

    // Names as the app spells them (NoAccessRightsDialog.AccessRight, AlertData.Severity,
    // Alert.State, RetrieveComponentStateAsynTask.ComponentType/ComponentState).
    static final List<String> RIGHTS = List.of("VIEW_ALERTS", "CHANGE_ALERTS", "ERRORQUEUECOUNT", "ERRORQUEUELIST", "SET_COMPONENT_STATE");
    static final List<String> SEVERITIES = List.of("NONE", "WARNING", "ALARM", "ESCALATION");
    static final List<String> ALERT_STATES = List.of("ACTIVE", "NEVER_ACTIVE", "RESOLVED", "USER_DISMISSED");
    static final List<String> TYPES = List.of("commpoint", "route", "webservice");
    static final List<String> COMPONENT_STATES = List.of("INITIALIZING", "STOPPED", "STOPPING", "RUNNING", "RETRYING", "STARTING", "NOT_CONFIGURED", "DELETED", "ERROR");
    static final List<String> SEARCH_FIELDS = List.of("COMPONENT", "NEXT_DESTINATION");
    static final String DISABLED_TLS = "SSLv3, RC4, DES, MD5withRSA, DH keySize < 1024, EC keySize < 224, anon, NULL";
    static final String STORE_PASSWORD = "changeit";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSSX").withZone(ZoneOffset.UTC);
    static final SecureRandom RANDOM = new SecureRandom();

    record User(String name, String password, Set<String> rights, boolean refused, String failure) {}
    record Component(String type, String id, String name, String folderPath, String state) {}
    record Param(int id, String value, String displayName) {}
    record Alert(String id, String mnemonic, String severity, String state, String componentId, long time, List<Param> params, String description) {}
    record Message(String id, String rootId, String componentId, String nextId, long time) {}
    record Fail(String method, String path, int code, String message) {}
    record Data(Map<String, User> users, Map<String, Component> components, Map<String, Alert> alerts, List<Message> messages,
            Set<String> endSessions, List<Fail> fails) {}
    record Session(String id, String token, String user, Deque<Long> calls) {}
    record ResultSet(int id, String sessionId, List<Message> items, int offset, int max, long created, long searchMillis) {}

    /** An HTTP answer; thrown to answer early (errors), returned otherwise. */
    static final class Reply extends RuntimeException {
        final int code;
        final String type, body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, String body) {
            super(null, null, false, false);
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    interface Action {
        Reply run(Session session);
    }

    final Path dataFile;
    final long resultSetExpiryMillis;
    final int maxRequestsPerMinute;
    Data data;
    String dataStamp = "";
    final Map<String, Long> firstSeen = new HashMap<>();        // "alert:ID"/"message:ID" -> when first read
    final Map<String, Long> dismissedUntil = new HashMap<>();   // alert id -> end of dismissal (0: reactivated)
    final Map<String, String> componentStates = new HashMap<>(); // "type/id" -> state set by an action
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Deque<Long>> logins = new HashMap<>();       // user -> times of logins (rate limit)
    final Map<Integer, ResultSet> resultSets = new HashMap<>();
    int lastResultSetId;

    Engine(Path dataFile, long resultSetExpirySeconds, int maxRequestsPerMinute) throws IOException {
        this.dataFile = dataFile;
        this.resultSetExpiryMillis = resultSetExpirySeconds * 1000;
        this.maxRequestsPerMinute = maxRequestsPerMinute;
        reloadIfChanged();
    }

    public static void main(String[] args) throws Exception {
        // The same list as stubs/engine/java.security, so TLSv1 (all the app offers) is allowed
        // even when the override file is not given.
        Security.setProperty("jdk.tls.disabledAlgorithms", DISABLED_TLS);
        Map<String, String> opt = new HashMap<>(Map.of("--port", "8444", "--cert", "selfsigned",
                "--resultset-expiry-seconds", "300", "--max-requests-per-minute", "600",
                "--data", Files.exists(Path.of("stubs/engine/engine-data.txt")) ? "stubs/engine/engine-data.txt" : "engine-data.txt"));
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length || !(opt.containsKey(args[i]) || args[i].equals("--workdir"))) {
                System.err.println("usage: Engine.java [--port N] [--data FILE] [--cert selfsigned|selfsigned2|expired|ca|ca-otherhost]"
                        + " [--resultset-expiry-seconds N] [--max-requests-per-minute N] [--workdir DIR]");
                System.exit(2);
            }
            opt.put(args[i], args[i + 1]);
        }
        if (!List.of("selfsigned", "selfsigned2", "expired", "ca", "ca-otherhost").contains(opt.get("--cert"))) {
            System.err.println("unknown --cert mode " + opt.get("--cert"));
            System.exit(2);
        }
        Path workdir;
        if (opt.containsKey("--workdir")) {
            workdir = Files.createDirectories(Path.of(opt.get("--workdir")));
        } else {
            Path temp = workdir = Files.createTempDirectory("engine-");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(temp)));
        }
        Engine engine = new Engine(Path.of(opt.get("--data")), Long.parseLong(opt.get("--resultset-expiry-seconds")),
                Integer.parseInt(opt.get("--max-requests-per-minute")));
        SSLContext ssl = sslContext(makeCertificates(opt.get("--cert"), workdir));

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}),
                Integer.parseInt(opt.get("--port"))), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setProtocols(new String[] {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"});
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", engine::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "data-file-watch");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(engine::watchDataFile, 500, 500, TimeUnit.MILLISECONDS);
        System.out.println("engine workdir " + workdir.toAbsolutePath() + " (cert " + opt.get("--cert") + ")");
        System.out.println("engine listening on https://localhost:" + server.getAddress().getPort() + "/api");
        System.out.flush();
    }

    // ---------------------------------------------------------------- certificates and TLS

    /** Makes the server's key store (and for the CA modes a CA) with keytool; returns the key store. */
    static Path makeCertificates(String mode, Path dir) throws Exception {
        for (String f : List.of("server.p12", "ca.p12", "server.csr", "server.pem", "server.crt", "ca.crt")) {
            Files.deleteIfExists(dir.resolve(f));
        }
        String store = dir.resolve("server.p12").toString(), caStore = dir.resolve("ca.p12").toString();
        switch (mode) {
            case "selfsigned", "selfsigned2", "expired" -> keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", mode.equals("selfsigned2") ? "CN=localhost, OU=Second Engine" : "CN=localhost, OU=Engine",
                    "-ext", "san=dns:localhost,ip:127.0.0.1", "-keystore", store,
                    "-startdate", mode.equals("expired") ? "-3d" : "-1d", "-validity", mode.equals("expired") ? "1" : "366");
            case "ca", "ca-otherhost" -> {
                String host = mode.equals("ca") ? "localhost" : "other.example.test";
                String san = mode.equals("ca") ? "san=dns:localhost,ip:127.0.0.1" : "san=dns:other.example.test";
                keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Engine Test CA, OU=Engine",
                        "-ext", "bc:c", "-keystore", caStore, "-startdate", "-1d", "-validity", "366");
                keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", caStore, "-file", dir.resolve("ca.crt").toString());
                keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + host + ", OU=Engine",
                        "-keystore", store);
                keytool("-certreq", "-alias", "server", "-keystore", store, "-file", dir.resolve("server.csr").toString());
                keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", caStore, "-infile", dir.resolve("server.csr").toString(),
                        "-outfile", dir.resolve("server.pem").toString(), "-ext", san, "-ext", "ku:c=digitalSignature,keyEncipherment",
                        "-ext", "eku=serverAuth", "-startdate", "-1d", "-validity", "365");
                keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", store, "-file", dir.resolve("ca.crt").toString());
                keytool("-importcert", "-alias", "server", "-keystore", store, "-file", dir.resolve("server.pem").toString());
            }
            default -> throw new IllegalArgumentException(mode);
        }
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", store, "-file", dir.resolve("server.crt").toString());
        return Path.of(store);
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(Arrays.asList(args));
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + String.join(" ", args) + " failed:\n" + out);
        }
    }

    static SSLContext sslContext(Path keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void deleteTree(Path dir) {
        try (var paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // best effort
        }
    }

    // ---------------------------------------------------------------- data file

    void watchDataFile() {
        try {
            reloadIfChanged();
        } catch (Exception e) {
            System.err.println("engine: keeping the old data, " + dataFile + " could not be read: " + e.getMessage());
        }
    }

    synchronized void reloadIfChanged() throws IOException {
        String stamp = Files.getLastModifiedTime(dataFile).toMillis() + "/" + Files.size(dataFile);
        if (stamp.equals(dataStamp)) {
            return;
        }
        boolean first = data == null;
        dataStamp = stamp; // a broken file is reported once, not every poll
        data = parse(Files.readAllLines(dataFile, UTF_8), System.currentTimeMillis());
        sessions.values().removeIf(s -> data.endSessions().contains(s.user()));
        dismissedUntil.keySet().retainAll(data.alerts().keySet());
        componentStates.keySet().retainAll(data.components().values().stream().map(c -> c.type() + "/" + c.id()).toList());
        if (!first) {
            System.err.println("engine: reloaded " + dataFile + ": " + data.alerts().size() + " alerts, " + data.messages().size() + " messages");
        }
    }

    Data parse(List<String> lines, long now) {
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, Component> components = new LinkedHashMap<>();
        Map<String, Alert> alerts = new LinkedHashMap<>();
        Map<String, Message> messages = new LinkedHashMap<>();
        Set<String> endSessions = new TreeSet<>();
        List<Fail> fails = new ArrayList<>();
        Map<String, Integer> fieldCounts = Map.of("user", 4, "refused-user", 3, "failing-user", 4, "component", 6, "alert", 8, "param", 5,
                "message", 6, "end-sessions", 2, "fail", 5);
        for (int n = 1; n <= lines.size(); n++) {
            String line = lines.get(n - 1).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String kind = line.split("\\s+", 2)[0];
            String where = dataFile + ":" + n + ": ";
            if (!fieldCounts.containsKey(kind)) {
                throw new IllegalArgumentException(where + "unknown line kind " + kind);
            }
            String[] w = line.split("\\s+", fieldCounts.get(kind));
            if (w.length < fieldCounts.get(kind)) {
                throw new IllegalArgumentException(where + kind + " needs " + (fieldCounts.get(kind) - 1) + " fields");
            }
            switch (kind) {
                case "user" -> users.put(w[1], new User(w[1], w[2], w[3].equals("-") ? Set.of()
                        : Arrays.stream(w[3].split(",")).map(r -> oneOf(r, RIGHTS, where)).collect(Collectors.toSet()), false, null));
                case "refused-user" -> users.put(w[1], new User(w[1], w[2], Set.of(), true, null));
                case "failing-user" -> users.put(w[1], new User(w[1], w[2], Set.of(), true, w[3]));
                case "component" -> {
                    if (components.containsKey(w[2])) {
                        throw new IllegalArgumentException(where + "component id " + w[2] + " is used twice");
                    }
                    components.put(w[2], new Component(oneOf(w[1], TYPES, where), w[2], w[5], w[4].equals("-") ? null : w[4],
                            oneOf(w[3], COMPONENT_STATES, where)));
                }
                case "alert" -> alerts.put(w[1], new Alert(w[1], w[2], oneOf(w[3], SEVERITIES, where), oneOf(w[4], ALERT_STATES, where),
                        w[5].equals("-") ? null : known(w[5], components, where).id(),
                        firstSeen.computeIfAbsent("alert:" + w[1], k -> now) - minutes(w[6], where), new ArrayList<>(), w[7]));
                case "param" -> known(w[1], alerts, where).params().add(new Param(number(w[2], where), w[3], w[4]));
                case "message" -> messages.put(w[1], new Message(w[1], w[2].equals("-") ? w[1] : w[2], known(w[3], components, where).id(),
                        w[4].equals("-") ? null : known(w[4], components, where).id(),
                        firstSeen.computeIfAbsent("message:" + w[1], k -> now) - minutes(w[5], where)));
                case "end-sessions" -> endSessions.add(known(w[1], users, where).name());
                case "fail" -> fails.add(new Fail(w[1], w[2], number(w[3], where), w[4]));
                default -> throw new AssertionError(kind);
            }
        }
        return new Data(users, components, alerts, new ArrayList<>(messages.values()), endSessions, fails);
    }

    static String oneOf(String value, List<String> allowed, String where) {
        if (!allowed.contains(value)) {
            throw new IllegalArgumentException(where + value + " is not one of " + allowed);
        }
        return value;
    }

    static <T> T known(String id, Map<String, T> map, String where) {
        if (!map.containsKey(id)) {
            throw new IllegalArgumentException(where + "no earlier line defines " + id);
        }
        return map.get(id);
    }

    static int number(String s, String where) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(where + s + " is not a number");
        }
    }

    static long minutes(String s, String where) {
        return number(s, where) * 60_000L;
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) {
        try (ex) {
            Reply reply;
            try {
                reply = route(ex);
            } catch (Reply r) {
                reply = r;
            } catch (Exception e) {
                reply = fail(500, "The engine failed: " + e);
            }
            reply.headers.forEach((name, value) -> ex.getResponseHeaders().add(name, value));
            byte[] body = reply.body == null ? new byte[0] : reply.body.getBytes(UTF_8);
            if (body.length > 0) {
                ex.getResponseHeaders().set("Content-Type", reply.type);
            }
            ex.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            // the client went away
        }
    }

    synchronized Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (!path.equals("/api") && !path.startsWith("/api/")) {
            throw fail(404, "Not found: " + path);
        }
        path = path.substring(4).replaceAll("/+$", "");
        String[] p = path.isEmpty() ? new String[0] : path.substring(1).split("/");
        int n = p.length;
        String right = null;
        Action action = null;
        if (n == 0 && method.equals("GET")) {
            return login(ex);
        } else if (n == 0 && method.equals("DELETE")) {
            action = this::logout;
        } else if (n == 2 && method.equals("GET") && path.equals("/alerts/active")) {
            right = "VIEW_ALERTS";
            action = s -> alerts();
        } else if (n == 4 && method.equals("PUT") && path.startsWith("/alerts/active/") && p[3].equals("state")) {
            right = "CHANGE_ALERTS";
            action = s -> updateAlert(p[2], body);
        } else if (n == 2 && method.equals("GET") && path.equals("/errorqueue/count")) {
            right = "ERRORQUEUECOUNT";
            action = s -> text(200, String.valueOf(data.messages().size()));
        } else if (n == 2 && method.equals("POST") && path.equals("/search/errorqueue")) {
            right = "ERRORQUEUELIST";
            action = s -> startSearch(ex, s, body);
        } else if (n == 3 && method.equals("GET") && path.startsWith("/search/resultset/")) {
            right = "ERRORQUEUELIST";
            action = s -> resultSetPage(ex, resultSet(s, p[2]));
        } else if (n == 4 && method.equals("POST") && path.startsWith("/search/resultset/") && p[3].equals("next")) {
            right = "ERRORQUEUELIST";
            action = s -> nextResultSet(ex, s, resultSet(s, p[2]));
        } else if (n == 3 && method.equals("GET") && TYPES.contains(p[0]) && p[2].equals("state")) {
            action = s -> text(200, componentState(component(p[0], p[1])));
        } else if (n == 3 && method.equals("PUT") && TYPES.contains(p[0]) && p[2].equals("state")) {
            right = "SET_COMPONENT_STATE";
            action = s -> changeComponentState(component(p[0], p[1]), body);
        } else {
            throw fail(404, "Not found: " + method + " /api" + path);
        }
        Session session = authenticate(ex);
        long now = System.currentTimeMillis();
        session.calls().removeIf(t -> t <= now - 60_000);
        if (session.calls().size() >= maxRequestsPerMinute) {
            throw fail(429, "Too many requests: at most " + maxRequestsPerMinute + " a minute");
        }
        session.calls().add(now);
        if (right != null && !data.users().get(session.user()).rights().contains(right)) {
            throw fail(403, "User " + session.user() + " lacks the right " + right);
        }
        for (Fail f : data.fails()) {
            if ((f.method().equals("*") || f.method().equals(method)) && f.path().equals(path)) {
                throw fail(f.code(), f.message());
            }
        }
        return action.run(session);
    }

    // ---------------------------------------------------------------- sessions

    /** The user named by valid Basic credentials, or null. */
    User basicUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String[] nameAndPassword;
        try {
            nameAndPassword = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        User user = data.users().get(nameAndPassword[0]);
        return user != null && nameAndPassword.length == 2 && user.password().equals(nameAndPassword[1]) ? user : null;
    }

    Reply login(HttpExchange ex) {
        User user = basicUser(ex);
        if (user == null) {
            throw unauthorized(ex.getRequestHeaders().containsKey("Authorization") ? "Wrong user name or password" : "Authentication required");
        }
        long now = System.currentTimeMillis();
        Deque<Long> times = logins.computeIfAbsent(user.name(), k -> new ArrayDeque<>());
        times.removeIf(t -> t <= now - 60_000);
        if (times.size() >= maxRequestsPerMinute) {
            throw fail(429, "Too many requests: at most " + maxRequestsPerMinute + " logins a minute");
        }
        times.add(now);
        if (user.failure() != null) {
            throw fail(500, user.failure());
        }
        if (user.refused()) {
            throw fail(403, "User " + user.name() + " may not log in");
        }
        Session session = new Session(randomHex(), randomHex(), user.name(), new ArrayDeque<>());
        sessions.put(session.id(), session);
        return new Reply(303, null, null).header("Location", "/api/")
                .header("Set-Cookie", "JSESSIONID=" + session.id() + "; Path=/api; Secure; HttpOnly")
                .header("X-CSRF-Token", session.token());
    }

    /** The session named by the JSESSIONID cookie, if the token and the Basic credentials fit it. */
    Session authenticate(HttpExchange ex) {
        String id = null;
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split("[;,]")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
                    id = kv[1].replace("\"", "");
                }
            }
        }
        Session session = id == null ? null : sessions.get(id);
        User user = basicUser(ex);
        if (session == null || !session.token().equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))
                || user == null || user.refused() || !user.name().equals(session.user())) {
            throw unauthorized("Not logged in, or the session, token or credentials are not valid");
        }
        return session;
    }

    Reply logout(Session session) {
        sessions.remove(session.id());
        resultSets.values().removeIf(r -> r.sessionId().equals(session.id()));
        return new Reply(204, null, null);
    }

    static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    // ---------------------------------------------------------------- alerts

    String alertState(Alert alert, long now) {
        Long until = dismissedUntil.get(alert.id());
        return until == null ? alert.state() : until > now ? "USER_DISMISSED" : "ACTIVE";
    }

    Reply alerts() {
        long now = System.currentTimeMillis();
        String highest = "NONE";
        List<String> items = new ArrayList<>();
        for (Alert a : data.alerts().values().stream().sorted(Comparator.comparingLong(Alert::time).reversed()).toList()) {
            String state = alertState(a, now);
            if (state.equals("ACTIVE") && SEVERITIES.indexOf(a.severity()) > SEVERITIES.indexOf(highest)) {
                highest = a.severity();
            }
            String params = a.params().stream().map(p -> "{\"id\":" + p.id() + ",\"value\":" + q(p.value())
                    + ",\"displayName\":" + q(p.displayName()) + "}").collect(Collectors.joining(","));
            items.add("{\"id\":" + q(a.id()) + ",\"alertMnemonic\":" + q(a.mnemonic()) + ",\"alertDescription\":" + q(a.description())
                    + ",\"state\":" + q(state) + ",\"severity\":" + q(a.severity()) + ",\"timestamp\":" + q(TIME.format(Instant.ofEpochMilli(a.time())))
                    + ",\"parameters\":[" + params + "],\"componentInfo\":" + componentInfo(a.componentId()) + "}");
        }
        return json("{\"data\":{\"highestSeverity\":" + q(highest) + ",\"alertCount\":" + items.size()
                + ",\"alerts\":[" + String.join(",", items) + "]}}");
    }

    /** {id,name,folderPath} of a component; {} for the engine itself (the app then shows no component). */
    String componentInfo(String id) {
        Component c = id == null ? null : data.components().get(id);
        return c == null ? "{}" : "{\"id\":" + q(c.id()) + ",\"name\":" + q(c.name())
                + (c.folderPath() == null ? "" : ",\"folderPath\":" + q(c.folderPath())) + "}";
    }

    Reply updateAlert(String id, String body) {
        if (!data.alerts().containsKey(id)) {
            throw fail(404, "No active alert " + id);
        }
        Map<String, String> fields = parseJsonObject(body);
        switch (String.valueOf(fields.get("changeAction"))) {
            case "DISMISS" -> {
                int minutes = intField(fields, "suspendMinutes");
                if (minutes <= 0) {
                    throw fail(400, "suspendMinutes must be positive");
                }
                dismissedUntil.put(id, System.currentTimeMillis() + minutes * 60_000L);
            }
            case "REACTIVATE" -> dismissedUntil.put(id, 0L);
            default -> throw fail(400, "changeAction must be DISMISS or REACTIVATE");
        }
        return new Reply(204, null, null);
    }

    // ---------------------------------------------------------------- error queue search

    Reply startSearch(HttpExchange ex, Session session, String body) {
        int max = intField(parseJsonObject(body), "maxResults");
        if (max <= 0) {
            throw fail(400, "maxResults must be positive");
        }
        long start = System.nanoTime();
        List<Message> newestFirst = data.messages().stream()
                .sorted(Comparator.comparingLong(Message::time).thenComparing(Message::id).reversed()).toList();
        return created(ex, session, newestFirst, 0, max, (System.nanoTime() - start) / 1_000_000);
    }

    Reply created(HttpExchange ex, Session session, List<Message> items, int offset, int max, long searchMillis) {
        long now = System.currentTimeMillis();
        resultSets.values().removeIf(r -> r.created() + resultSetExpiryMillis <= now);
        ResultSet set = new ResultSet(++lastResultSetId, session.id(), items, offset, max, now, searchMillis);
        resultSets.put(set.id(), set);
        return new Reply(201, null, null).header("Location", baseUri(ex) + "/search/resultset/" + set.id());
    }

    ResultSet resultSet(Session session, String id) {
        ResultSet set = id.matches("\\d{1,9}") ? resultSets.get(Integer.parseInt(id)) : null;
        if (set == null || !set.sessionId().equals(session.id()) || set.created() + resultSetExpiryMillis <= System.currentTimeMillis()) {
            throw fail(404, "Result set " + id + " does not exist or has expired");
        }
        return set;
    }

    Reply nextResultSet(HttpExchange ex, Session session, ResultSet set) {
        return created(ex, session, set.items(), Math.min(set.offset() + set.max(), set.items().size()), set.max(), set.searchMillis());
    }

    Reply resultSetPage(HttpExchange ex, ResultSet set) {
        Set<String> fields = new TreeSet<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] kv = param.split("=", 2);
            if (URLDecoder.decode(kv[0], UTF_8).equals("field")) {
                fields.add(oneOfOr400(kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "", SEARCH_FIELDS));
            }
        }
        int end = Math.min(set.offset() + set.max(), set.items().size());
        List<String> results = new ArrayList<>();
        for (Message m : set.items().subList(set.offset(), end)) {
            results.add("{\"messageIdentifier\":" + q(m.id()) + ",\"rootMessageIdentifier\":" + q(m.rootId())
                    + ",\"timestamp\":" + q(TIME.format(Instant.ofEpochMilli(m.time())))
                    + (fields.contains("COMPONENT") ? ",\"component\":" + componentInfo(m.componentId()) : "")
                    + (fields.contains("NEXT_DESTINATION") && m.nextId() != null ? ",\"nextDestination\":" + componentInfo(m.nextId()) : "") + "}");
        }
        boolean more = end < set.items().size();
        String setUri = baseUri(ex) + "/search/resultset/" + set.id();
        return json("{\"data\":{\"state\":\"COMPLETED\",\"moreResults\":" + more + ",\"limitedByDateValidation\":false"
                + ",\"completionTime\":" + q(TIME.format(Instant.ofEpochMilli(set.created())))
                + ",\"searchTime\":" + q(set.searchMillis() + " ms")
                + (more ? ",\"nextUri\":" + q(setUri + "/next") : "")
                // the app's ResultData names this field perviousUri
                + (set.offset() > 0 ? ",\"perviousUri\":" + q(setUri + "/previous") : "")
                + ",\"results\":[" + String.join(",", results) + "]}}");
    }

    // ---------------------------------------------------------------- components

    Component component(String type, String id) {
        Component c = data.components().get(id);
        if (c == null || !c.type().equals(type)) {
            throw fail(404, "No " + type + " with id " + id);
        }
        return c;
    }

    String componentState(Component c) {
        return componentStates.getOrDefault(c.type() + "/" + c.id(), c.state());
    }

    Reply changeComponentState(Component c, String body) {
        String action = body.strip(), state = componentState(c);
        if (!List.of("START", "STOP", "RESTART").contains(action)) {
            throw fail(400, "The action must be START, STOP or RESTART");
        }
        if (state.equals("NOT_CONFIGURED") || state.equals("DELETED")) {
            throw fail(500, "Cannot " + action + " the " + c.type() + " '" + c.name() + "' (" + c.id() + ") because it is " + state);
        }
        componentStates.put(c.type() + "/" + c.id(), action.equals("STOP") ? "STOPPED" : "RUNNING");
        return new Reply(204, null, null);
    }

    // ---------------------------------------------------------------- small helpers

    static String baseUri(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "https://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort()) + "/api";
    }

    static Reply json(String body) {
        return new Reply(200, "application/json", body);
    }

    static Reply text(int code, String body) {
        return new Reply(code, "text/plain; charset=UTF-8", body);
    }

    static Reply unauthorized(String message) {
        return text(401, message).header("WWW-Authenticate", "Basic realm=\"engine\"");
    }

    /** Error answer; a 500 carries the HTML page whose error-notification div the app reads. */
    static Reply fail(int code, String message) {
        if (code != 500) {
            return text(code, message);
        }
        String html = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return new Reply(500, "text/html; charset=UTF-8", "<!DOCTYPE html>\n<html>\n\t<head>\n\t\t<title>Engine error</title>\n\t</head>\n"
                + "\t<body>\n\t\t<div class=\"content\">\n\t\t\t<h1>Internal server error</h1>\n"
                + "\t\t\t\t<div class=\"error-notification\">\n\n\t\t\t\t\t" + html + "\n\t\t\t\t</div>\n\t\t</div>\n\t</body>\n</html>\n");
    }

    static String oneOfOr400(String value, List<String> allowed) {
        if (!allowed.contains(value)) {
            throw fail(400, value + " is not one of " + allowed);
        }
        return value;
    }

    /** The string, number and boolean members of a flat JSON object (all this API receives). */
    static Map<String, String> parseJsonObject(String body) {
        String b = body.strip();
        if (!b.startsWith("{") || !b.endsWith("}")) {
            throw fail(400, "A JSON object is expected");
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(b);
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return fields;
    }

    static int intField(Map<String, String> fields, String name) {
        try {
            return Integer.parseInt(String.valueOf(fields.get(name)));
        } catch (NumberFormatException e) {
            throw fail(400, name + " must be a whole number");
        }
    }

    static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }
}
