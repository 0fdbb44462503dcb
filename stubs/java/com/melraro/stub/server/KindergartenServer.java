// The stand-in kindergarten server: the redirect, main and version SOAP services, uploaded files
// and the school pages, on 127.0.0.1:9580. The app's fixed hosts reach it through the JVM's HTTP
// proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9580), so it routes by path alone; it
// listens on the proxy port when one is set.
// Start it with `mvn -B -q compile exec:java`, or from a test with start().
package com.melraro.stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;

public class KindergartenServer {
    public static final int PORT = Integer.getInteger("http.proxyPort", 9580);
    static final String BASE_URL = "http://kindergarten.example:" + PORT;
    public static final String SERVICE_URL = BASE_URL + "/kindergarten/service/service.php?wsdl";
    static final String FILES_URL = BASE_URL + "/files/";

    private static final String REDIRECT_PATH = "/redirect/service/redirect.php";
    private static final String SERVICE_PATH = "/kindergarten/service/service.php";
    private static final String APPVER_PATH = "/appver/service/qx_appver_service.php";
    private static final String FILES_PATH = "/files/";
    private static final String SCHOOL_PATH = "/school/";
    private static final String INTRODUCTION_PATH = "/kindergarten/extra/school_introduction.php";
    private static final String VERIFY_CODE_PATH = "/stub/verifycode";
    private static final String FEEDBACK_PATH = "/stub/feedback";
    private static final String PACKAGE_PATH = "/stub/package";
    /** The seed and the static files, relative to the project root where Maven runs. */
    private static final File STUBS = new File("stubs");

    private static HttpServer sServer;
    private static Store sStore;
    private static Actions sActions;

    /** A SOAP method: its parameters in, its result string out. */
    private interface Method {
        String call(Map<String, String> params) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        if (!start()) {
            System.err.println("port " + PORT + " is in use: is the server already running?");
            System.exit(1);
        }
        Thread.currentThread().join();
    }

    /**
     * Starts the server unless it runs. Each Robolectric test class has its own class loader and
     * so its own copy of this class: a bound port means a copy in another loader serves it.
     *
     * @return whether this copy started it now or before
     */
    public static synchronized boolean start() throws IOException {
        if (sServer != null) {
            return true;
        }
        Store store = Store.load(new File(System.getProperty("kindergarten.seed", new File(STUBS, "seed.json").getPath())));
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            log("127.0.0.1:%d is taken: the server already runs", PORT);
            return false;
        }
        server.createContext("/", KindergartenServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kindergarten-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        sStore = store;
        sActions = new Actions(store);
        sServer = server;
        log("listening on 127.0.0.1:%d; the main service is %s", PORT, SERVICE_URL);
        return true;
    }

    /**
     * The last verification code sent to that phone, or null. When the server runs in another
     * class loader it is asked over HTTP.
     */
    public static String lastVerifyCode(String phone) throws IOException {
        Store store = sStore;
        if (store != null) {
            synchronized (store) {
                return store.lastVerifyCode(phone);
            }
        }
        return ask(VERIFY_CODE_PATH + "?mobilephone=" + URLEncoder.encode(phone, "UTF-8"));
    }

    /**
     * The feedback users sent (user_feedback_info), oldest first, each {index, user_index, id,
     * content, sendtime}. When the server runs in another class loader it is asked over HTTP.
     */
    public static JSONArray feedback() throws IOException {
        Store store = sStore;
        if (store != null) {
            synchronized (store) {
                return new JSONArray(store.feedback);
            }
        }
        try {
            return new JSONArray(ask(FEEDBACK_PATH));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sets when the package of the account with that phone expires ("yyyy-MM-dd"), as
     * check_user_package_expiretime then answers. When the server runs in another class loader it
     * is told over HTTP.
     */
    public static void setPackageExpiry(String phone, String expiretime) throws IOException {
        Store store = sStore;
        if (store == null) {
            ask(PACKAGE_PATH + "?" + URLEncoder.encode(phone, "UTF-8") + "=" + URLEncoder.encode(expiretime, "UTF-8"));
            return;
        }
        synchronized (store) {
            try {
                Store.find(store.users, "mobilephone", phone).put("package_expiretime", expiretime);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** The first line of the running server's answer at that path, or null for 404. */
    private static String ask(String path) throws IOException {
        URL url = new URL("http://127.0.0.1:" + PORT + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            return new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } finally {
            connection.disconnect();
        }
    }

    static void log(String format, Object... args) {
        System.out.println("[kindergarten] " + String.format(format, args));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (REDIRECT_PATH.equals(path)) {
                soap(exchange, "getRequestParams", p -> sActions.redirect(p.get("mobilephone")));
            } else if (SERVICE_PATH.equals(path)) {
                soap(exchange, "getRequestJSON", p -> sActions.handle(p.get("requestJSON")));
            } else if (APPVER_PATH.equals(path)) {
                soap(exchange, "getRequest", p -> sActions.appVersion(p.get("request")));
            } else if (VERIFY_CODE_PATH.equals(path)) {
                String query = exchange.getRequestURI().getRawQuery();
                String phone = URLDecoder.decode(query == null ? "" : query.replaceFirst("^mobilephone=", ""), "UTF-8");
                String code = lastVerifyCode(phone);
                send(exchange, code == null ? 404 : 200, "text/plain; charset=utf-8", code == null ? "" : code);
            } else if (FEEDBACK_PATH.equals(path)) {
                send(exchange, 200, "application/json; charset=utf-8", feedback().toString());
            } else if (PACKAGE_PATH.equals(path)) {
                String[] phoneAndExpiry = exchange.getRequestURI().getQuery().split("=");
                setPackageExpiry(phoneAndExpiry[0], phoneAndExpiry[1]);
                send(exchange, 200, "text/plain; charset=utf-8", "");
            } else if (path.startsWith(FILES_PATH)) {
                String name = path.substring(FILES_PATH.length());
                byte[] uploaded = sStore.files.get(name);
                sendFile(exchange, name, uploaded != null ? uploaded : read(new File(STUBS, "files"), name));
            } else if (INTRODUCTION_PATH.equals(path)) {
                String query = exchange.getRequestURI().getRawQuery();
                String page = sActions.schoolIntroduction(query == null ? "" : query.replaceFirst("^u_id=", ""));
                send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? "no such user" : page);
            } else if (path.startsWith(SCHOOL_PATH)) {
                String name = path.substring(SCHOOL_PATH.length());
                sendFile(exchange, name, read(new File(STUBS, "school"), name));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "no such path: " + path);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void soap(HttpExchange exchange, String method, Method body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain; charset=utf-8", "post a SOAP request");
            return;
        }
        int status = 200;
        String reply;
        try {
            Soap call = Soap.read(exchange.getRequestBody());
            if (!method.equals(call.method)) {
                throw new IllegalArgumentException("no method " + call.method + " here");
            }
            reply = call.reply(body.call(call.params));
        } catch (Exception e) {
            log("SOAP fault: %s", e);
            status = 500;
            reply = Soap.fault("Client", String.valueOf(e));
        }
        send(exchange, status, "text/xml; charset=utf-8", reply);
    }

    /** A static file below dir, or null; names leaving dir are not served. */
    private static byte[] read(File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    private static void sendFile(HttpExchange exchange, String name, byte[] data) throws IOException {
        if (data == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "no such file: " + name);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        if (type == null) {
            type = "application/octet-stream";
        } else if (type.startsWith("text/")) {
            type += "; charset=utf-8";
        }
        send(exchange, 200, type, data);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
