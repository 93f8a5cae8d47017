/* Stand-in for the cloud API (a server that can't be had here, not the real one): HTTPS on
 * 127.0.0.1 with its own self-signed certificate. It holds accounts with their access and refresh
 * tokens and their homes, answers 401 to a token it doesn't know, gives a new access token for a
 * known refresh token, serves each account's homes and their geo data, and keeps each presence
 * and failure report it receives. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudApiServer implements Closeable {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final KeyStore keyStore;
    private final String clientAuth;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<JSONObject> presenceReports = new ArrayList<>();
    private final List<JSONObject> failureReports = new ArrayList<>();

    /** port: 0 for any free one; clientAuth: the Basic credentials that the app must send to refresh a token. */
    public CloudApiServer(int port, String clientAuth) throws Exception {
        this.clientAuth = clientAuth;
        keyStore = selfSignedKeyStore();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    private static KeyStore selfSignedKeyStore() throws Exception {
        File file = File.createTempFile("cloud-standin", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, STORE_PASSWORD);
        }
        file.delete();
        return store;
    }

    /** An SSL context that trusts this server's certificate, as a phone's trust store would. */
    public SSLContext trustingContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("cloud", keyStore.getCertificate("cloud"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addAccount(String name, String accessToken, String refreshToken) {
        accounts.put(name, new Account(accessToken, refreshToken));
    }

    /** Adds the home to the account, or moves it. */
    public synchronized void putHome(String account, String id, double latitude, double longitude, double range) throws JSONException {
        JSONObject position = new JSONObject().put("latitude", latitude).put("longitude", longitude);
        accounts.get(account).homes.put(id, new JSONObject().put("outdoor_range", range).put("position", position));
    }

    /** The account's access token stops being valid; its refresh token still gives a new one. */
    public synchronized void expireToken(String account) {
        accounts.get(account).accessToken = UUID.randomUUID().toString();
    }

    public synchronized String getAccessToken(String account) {
        return accounts.get(account).accessToken;
    }

    /** Each presence report received: its body with the home's id as "group". */
    public synchronized List<JSONObject> getPresenceReports() {
        return new ArrayList<>(presenceReports);
    }

    public synchronized List<JSONObject> getFailureReports() {
        return new ArrayList<>(failureReports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = Http.body(exchange);
        int code;
        String answer = null;
        try {
            synchronized (this) {
                if (path.equals("/client/token")) {
                    answer = token(exchange, body);
                    code = answer == null ? 401 : 200;
                } else {
                    Account account = byBearer(exchange);
                    String[] parts = path.split("/");
                    if (account == null) {
                        code = 401;
                    } else if (path.equals("/api/v2/grouped_devs")) {
                        JSONArray groups = new JSONArray();
                        for (String id : account.homes.keySet()) {
                            groups.put(new JSONObject().put("id", id));
                        }
                        answer = groups.toString();
                        code = 200;
                    } else if (path.equals("/api/v2/geolocation/failure_report")) {
                        failureReports.add(new JSONObject(body));
                        code = 201;
                    } else if (parts.length == 6 && parts[3].equals("groups") && account.homes.containsKey(parts[4])) {
                        if (parts[5].equals("geo_data")) {
                            answer = account.homes.get(parts[4]).toString();
                            code = 200;
                        } else if (parts[5].equals("user_presence")) {
                            presenceReports.add(new JSONObject(body).put("group", parts[4]));
                            code = 201;
                        } else {
                            code = 404;
                        }
                    } else {
                        code = 404;
                    }
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        Http.send(exchange, code, answer);
    }

    private Account byBearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        for (Account account : accounts.values()) {
            if (("Bearer " + account.accessToken).equals(authorization)) {
                return account;
            }
        }
        return null;
    }

    /** grant_type=refresh_token with Basic client auth: a new access token, or null. */
    private String token(HttpExchange exchange, String body) throws JSONException {
        if (!("Basic " + clientAuth).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return null;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        if (!"refresh_token".equals(form.get("grant_type"))) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (account.refreshToken.equals(form.get("refresh_token"))) {
                account.accessToken = UUID.randomUUID().toString();
                return new JSONObject().put("access_token", account.accessToken).toString();
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static class Account {
        final String refreshToken;
        final Map<String, JSONObject> homes = new LinkedHashMap<>();
        String accessToken;

        Account(String accessToken, String refreshToken) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
        }
    }
}
