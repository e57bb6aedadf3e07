/*
 * A small working replacement for the push server behind APIManager and for its TPS connector,
 * for runs and tests on this machine; the real servers can't be had here. It serves the apps,
 * messages, geofence triggers and rich-media pages of a data file and prints a line for each
 * request. Usage: PushServer PORT DATA_FILE (the HTTP API on 127.0.0.1:PORT, the connector on a
 * free port that SELECT_CONNECTOR names).
 */
package pushserver;

import com.pelvavia.push.utils.SignUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves two channels from one shared state: an HttpServer on the given port answers a GET with
 * the page the data file's "pages" keeps under that path and hands each POST body to answer, while
 * a connector socket on a free loopback port gets one daemon thread per connection running poll. A
 * POST to /login has to come first, since it makes the one Device for a udid and app key, with a
 * random token, and queues that app's data-file messages with rich-media paths turned into this
 * server's URLs; every other POST and each poll finds its device by that token. A poll writes the
 * queued messages of the requested app keys as one chunk and drops them from the queue only after
 * the client writes "1", so messages not acknowledged on a connection that ends are sent again on
 * the next poll. The device maps and queues are guarded by the server's own lock, and stop closes
 * the HTTP server, the connector and every socket it has accepted.
 */
public class PushServer {
    /** What the server keeps of one device of one app. */
    public static class Device {
        public String token;
        public String appKey;
        public JSONObject userVars = new JSONObject();
        public List<String> tags = new ArrayList<String>();
        public String alias;
        /** Messages not yet acknowledged: { appKey, content }. */
        final List<JSONObject> queue = new ArrayList<JSONObject>();
    }

    private final JSONObject data;
    private int port;
    private HttpServer http;
    private ServerSocket connector;
    private volatile boolean running;
    private final List<Socket> polls = new ArrayList<Socket>();
    private final Map<String, Device> devicesByUdidAndAppKey = new HashMap<String, Device>();
    private final Map<String, Device> devicesByToken = new HashMap<String, Device>();
    /** Every line printed, for a test to read. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public PushServer(int port, String dataFile) throws Exception {
        this.port = port;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(Integer.parseInt(args[0]), args[1]);
        server.start();
    }

    /** Starts listening; after a stop, it starts again on the same port with the same state. */
    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        connector = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        port = http.getAddress().getPort();
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleHttp(exchange);
            }
        });
        http.start();
        running = true;
        Thread accepting = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptConnections();
            }
        }, "connector");
        accepting.setDaemon(true);
        accepting.start();
        print("listening on 127.0.0.1:" + getPort() + ", connector on 127.0.0.1:" + connector.getLocalPort());
    }

    /** Stops listening and closes the open polls without the last chunk, as a stopped connector does. */
    public void stop() {
        running = false;
        http.stop(0);
        try {
            connector.close();
            synchronized (polls) {
                for (Socket socket : polls) {
                    socket.close();
                }
            }
        } catch (IOException e) {
            print("close: " + e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized Device getDeviceByToken(String token) {
        return devicesByToken.get(token);
    }

    /** Queues a message for every device of appKey that has logged in. */
    public synchronized void queueMessage(String appKey, JSONObject content) throws Exception {
        for (Device device : devicesByToken.values()) {
            if (device.appKey.equals(appKey)) {
                device.queue.add(new JSONObject().put("appKey", appKey).put("content", content));
            }
        }
    }

    private synchronized void print(String line) {
        log.add(line);
        System.out.println("[push server] " + line);
    }

    // ---------------------------------------------------------------- HTTP API

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                answer = data.optJSONObject("pages").optString(path, null);
                status = answer == null ? 404 : 200;
                print("GET " + path + " -> " + status);
            } else {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                answer = answer(path, request);
            }
        } catch (ForbiddenException e) {
            status = 403;
            answer = "{\"message\":" + JSONObject.quote(e.getMessage()) + "}";
            print(path + " refused: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
            print(path + " failed: " + e);
        }
        byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static class ForbiddenException extends Exception {
        ForbiddenException(String message) {
            super(message);
        }
    }

    private synchronized String answer(String path, JSONObject request) throws Exception {
        if (path.equals("/login")) {
            return login(request).toString();
        }
        Device device = devicesByToken.get(request.optString("token"));
        if (device == null) {
            print(path + " refused: unknown token " + request.optString("token"));
            return new JSONObject().put("ack", 104).put("message", "Invalid device").toString();
        }
        JSONObject ok = new JSONObject().put("ack", 0);
        if (path.equals("/userVars")) {
            JSONObject vars = request.getJSONObject("userVars");
            for (Iterator<String> it = vars.keys(); it.hasNext();) {
                String key = it.next();
                device.userVars.put(key, vars.get(key));
            }
            print("EDIT_USER_VAR " + device.token + " userVars now " + device.userVars);
        } else if (path.equals("/tags/add") || path.equals("/tags/delete")) {
            JSONArray tags = request.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                device.tags.remove(tags.getString(i));
                if (path.equals("/tags/add")) {
                    device.tags.add(tags.getString(i));
                }
            }
            print((path.equals("/tags/add") ? "ADD_TAG " : "DELETE_TAG ") + device.token + " tags now " + device.tags);
        } else if (path.equals("/alias")) {
            device.alias = request.getString("alias");
            print("SET_ALIAS " + device.token + " alias now " + device.alias);
        } else if (path.equals("/reports/click")) {
            print("REPORT_MESSAGE_CLICK " + device.token + " nid " + request.getString("nid"));
        } else if (path.equals("/reports/event")) {
            print("REPORT_EVENT " + device.token + " " + request.getString("event") + " trigger "
                    + request.getString("triggerId") + " fence " + request.getString("geoFenceId"));
        } else if (path.equals("/triggers")) {
            JSONArray triggers = app(device.appKey).optJSONArray("triggers");
            print("GET_TRIGGER " + device.token + " -> " + (triggers == null ? 0 : triggers.length()) + " triggers");
            return triggers == null ? "[]" : triggers.toString();
        } else if (path.equals("/connectors")) {
            String address = "127.0.0.1:" + connector.getLocalPort();
            List<String> unavailable = Arrays.asList(request.optString("unavailable").replace("http://", "").split(","));
            JSONArray addrs = new JSONArray();
            if (!unavailable.contains(address)) {
                addrs.put(address);
            }
            print("SELECT_CONNECTOR " + device.token + " appKeys " + request.optString("appKeys") + " -> " + addrs);
            return (addrs.length() == 0 ? new JSONObject().put("ack", 301) : ok.put("addrs", addrs)).toString();
        } else {
            throw new ForbiddenException("no API at " + path);
        }
        return ok.toString();
    }

    private JSONObject app(String appKey) throws Exception {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("appKey").equals(appKey)) {
                return apps.getJSONObject(i);
            }
        }
        throw new ForbiddenException("unknown app key " + appKey);
    }

    /** One token for each device of an app; a new device gets the app's messages queued. */
    private JSONObject login(JSONObject request) throws Exception {
        String appKey = request.getString("appKey");
        JSONObject app = app(appKey);
        String key = request.getString("udid") + "/" + appKey;
        Device device = devicesByUdidAndAppKey.get(key);
        if (device == null) {
            device = new Device();
            device.token = UUID.randomUUID().toString();
            device.appKey = appKey;
            devicesByUdidAndAppKey.put(key, device);
            devicesByToken.put(device.token, device);
            JSONArray messages = app.optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                queueMessage(appKey, withServerUrls(messages.getJSONObject(i)));
            }
        }
        print("LOGIN " + request.getString("udid") + " " + request.optString("service") + " "
                + request.optString("regId") + " -> token " + device.token);
        return new JSONObject().put("token", device.token).put("userVars", device.userVars);
    }

    /** A rich-media path of the data file ("tr": "/page") becomes this server's URL. */
    private JSONObject withServerUrls(JSONObject content) throws Exception {
        JSONObject copy = new JSONObject(content.toString());
        if (copy.optString("tr").startsWith("/")) {
            copy.put("tr", "http://127.0.0.1:" + getPort() + copy.getString("tr"));
        }
        return copy;
    }

    // ---------------------------------------------------------------- TPS connector

    private void acceptConnections() {
        while (running) {
            try {
                final Socket socket = connector.accept();
                synchronized (polls) {
                    polls.add(socket);
                }
                Thread polling = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            poll(socket);
                        } catch (Exception e) {
                            print("poll ended: " + e);
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                print("close: " + e);
                            }
                        }
                    }
                }, "poll");
                polling.setDaemon(true);
                polling.start();
            } catch (IOException e) {
                if (running) {
                    print("accept: " + e);
                }
            }
        }
    }

    /**
     * "GET /?k=v&... HTTP/1.1", then a chunked answer held open: each chunk carries the queued
     * messages of the polled app keys, dropped from the queue once the client writes "1"; a "0"
     * is a heartbeat.
     */
    private void poll(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String requestLine = reader.readLine();
        while (!reader.readLine().isEmpty()) {
            // skip the headers
        }
        TreeMap<String, String> params = new TreeMap<String, String>();
        String query = requestLine.split(" ")[1];
        for (String pair : query.substring(query.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String sign = params.remove("sign");
        boolean signed = SignUtils.generateSignature(params).equals(sign);
        Device device = getDeviceByToken(params.get("token"));
        print("poll token " + params.get("token") + " appKeys " + params.get("appKeys")
                + (signed ? "" : " -> bad signature") + (device == null ? " -> unknown token" : ""));
        if (!signed) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        if (device == null) {
            writeChunk(out, new JSONObject().put("ack", 104));
            out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        List<String> appKeys = Arrays.asList(params.get("appKeys").split(","));
        socket.setSoTimeout(200);
        List<JSONObject> sent = new ArrayList<JSONObject>();
        while (running) {
            if (sent.isEmpty()) {
                synchronized (this) {
                    for (JSONObject message : device.queue) {
                        if (appKeys.contains(message.getString("appKey"))) {
                            sent.add(message);
                        }
                    }
                }
                if (!sent.isEmpty()) {
                    writeChunk(out, new JSONObject().put("ack", 0).put("msgs", new JSONArray(sent)));
                    print("sent " + sent.size() + " message(s) to " + device.token);
                }
            }
            int c;
            try {
                c = reader.read();
            } catch (SocketTimeoutException e) {
                continue;
            }
            if (c == -1) {
                return;
            } else if (c == '1' && !sent.isEmpty()) {
                synchronized (this) {
                    device.queue.removeAll(sent);
                }
                print("ACK from " + device.token + " for " + sent.size() + " message(s)");
                sent.clear();
            } else if (c == '0') {
                print("heartbeat from " + device.token);
            }
        }
    }

    /** A chunk's size counts the bytes of its UTF-8 JSON. */
    private static void writeChunk(OutputStream out, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        out.write((Integer.toHexString(bytes.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
