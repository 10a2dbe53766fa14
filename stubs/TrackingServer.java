// Stand-in for the tracking server, which can't be had here. It serves the one address that
// GSNTrackerServices.logCustom calls, checks each log's fields and sig, prints each good log and
// answers with a short reply. Run: java stubs/TrackingServer.java PORT (listens on 127.0.0.1).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackingServer {
    static final String[] FIELDS = {"partnerid", "appname", "appOS", "appVersion", "uniqueid", "actiontype",
            "actiontime", "SDKVersion", "IP", "OSVersion", "DeviceModel", "NetworkOperator", "NetworkName",
            "AAIDorIDFV", "PackageName", "SessionStartTime", "LogName", "ExtraData", "sig"};
    static final AtomicInteger logs = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/TrackClickInstall/log_directstep.php", TrackingServer::handle);
        server.start();
        System.out.println("tracking stub listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0]
                : new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 400;
        String reply = null;
        for (String field : FIELDS) {
            if (!q.containsKey(field)) {
                reply = "missing field " + field;
                break;
            }
        }
        if (reply == null) {
            String time = q.get("actiontime");
            String data = q.get("partnerid") + q.get("appname") + q.get("uniqueid")
                    + time.substring(Math.max(0, time.length() - 6)) + q.get("actiontype");
            if (!md5(data).equals(q.get("sig"))) {
                reply = "wrong sig";
            } else {
                status = 200;
                reply = "OK " + q.get("actiontype") + " " + q.get("LogName") + " log " + logs.incrementAndGet();
                System.out.println(q.get("actiontype") + " partner=" + q.get("partnerid") + " app=" + q.get("appname")
                        + " LogName=" + q.get("LogName") + " ExtraData=" + q.get("ExtraData")
                        + " uniqueid=" + q.get("uniqueid") + " IP=" + q.get("IP") + " DeviceModel=" + q.get("DeviceModel")
                        + " OSVersion=" + q.get("OSVersion") + " NetworkOperator=" + q.get("NetworkOperator")
                        + " NetworkName=" + q.get("NetworkName") + " PackageName=" + q.get("PackageName"));
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
