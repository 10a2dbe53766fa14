/*
 * Robolectric tests drive the static GSNTrackerServices API against a local HTTP server that each
 * test starts beforehand and stops afterward, and whose port is published in the tracker.server
 * system property. The server parses every request's query into a map, queues it in received, and
 * answers "got " plus the LogName. The tests expect that answer to come back as an
 * onResponseService line in the log under TAG. awaitResponse pumps the main looper until that line
 * appears. sentTo and messages read the same log, so tests find what the tracker did only through
 * its log lines and the queued requests.
 */
package com.zaltatia.tracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerServicesTest {
    /**
     * Log tag the tracker writes under; messages() keeps only lines with this exact tag, so it
     * must match the tracker's tag string.
     */
    private static final String TAG = "GSNTracker 3.9.3";
    /**
     * The one path the local server answers; sentTo also cuts the logged URL at this path to get
     * its scheme and host.
     */
    private static final String PATH = "/TrackClickInstall/log_directstep.php";

    /**
     * Filled on the HttpServer's handler thread and read on the test thread, so it is a blocking
     * queue, which is safe for that handoff.
     */
    private final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, exchange -> {
            Map<String, String> query = new HashMap<>();
            // The raw query keeps its percent-encoding, so splitting on & and = happens before
            // decoding; decoding first would split values that held an encoded & or =.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                // The limit of 2 splits only at the first =, so anything after it stays in the
                // value.
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
            }
            received.add(query);
            // This reply text is what the tracker should pass on, e.g. "got level_up" for the
            // first test.
            byte[] body = ("got " + query.get("LogName")).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Read back after start() because the port chosen for port 0 is only known once the server
        // is bound.
        System.setProperty("tracker.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Cleared so a later test does not see the port of a server that is already stopped;
        // stop(0) does not wait for open exchanges.
        System.clearProperty("tracker.server");
        server.stop(0);
    }

    @Test
    public void logCustomSendsSignedLogWithDeviceFactsAndAnswerReachesOnResponseService() throws Exception {
        // The value expected back as uniqueid and as part of the signed string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setNetworkOperator("45204");
        telephony.setNetworkOperatorName("Viettel Mobile");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 7");

        // initTracker comes first; the test of calls made before it shows that setters then only
        // log an error.
        GSNTrackerServices.initTracker(app);
        GSNTrackerServices.setPartnerID("P42");
        GSNTrackerServices.setAppInfo("Racer", "2.1");
        // The quote in it's and the angle brackets are filtered out, so the server gets its b, as
        // checked below.
        GSNTrackerServices.logCustom("level_up", "{\"level\":3, \"note\":\"it's <b>\"}");

        // The handler queues the request before it replies, so once the answer is logged, received
        // already holds the request.
        assertEquals("onResponseService with action CUSTOM_LOG : got level_up", awaitResponse());
        // remove() rather than poll() makes the test fail with an exception if nothing was queued.
        Map<String, String> log = received.remove();
        assertEquals(Set.of("partnerid", "appname", "appOS", "appVersion", "uniqueid", "actiontype", "actiontime",
                "SDKVersion", "IP", "OSVersion", "DeviceModel", "NetworkOperator", "NetworkName", "AAIDorIDFV",
                "PackageName", "SessionStartTime", "LogName", "ExtraData", "sig"), log.keySet());
        assertEquals("P42", log.get("partnerid"));
        assertEquals("Racer", log.get("appname"));
        assertEquals("2.1", log.get("appVersion"));
        assertEquals("Android", log.get("appOS"));
        assertEquals("a1b2c3d4", log.get("uniqueid"));
        assertEquals("192.168.1.5", log.get("IP"));
        assertEquals("Acme_Phone 7", log.get("DeviceModel"));
        assertEquals("45204", log.get("NetworkOperator"));
        assertEquals("Viettel Mobile", log.get("NetworkName"));
        assertEquals(app.getPackageName(), log.get("PackageName"));
        assertEquals("level_up", log.get("LogName"));
        assertEquals("{\"level\":3, \"note\":\"its b\"}", log.get("ExtraData"));
        String time = log.get("actiontime");
        // The signed string is partner ID, app name, unique ID, the last six characters of
        // actiontime and the action type; e.g. actiontime 1700000123456 contributes 123456.
        String signed = "P42" + "Racer" + "a1b2c3d4" + time.substring(time.length() - 6) + "CUSTOM_LOG";
        byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes(UTF_8));
        // BigInteger drops leading zero bytes, so %032x pads the hex back to the full 32 digits of
        // an MD5.
        assertEquals(String.format("%032x", new BigInteger(1, digest)), log.get("sig"));
    }

    @Test
    public void changeLocalUrlSelectsEachStatesServerAndKeepsItForAnUnknownState() throws Exception {
        // The index in this array is the state passed to changeLocalURL, and index 1 is expected
        // right after initTracker.
        String[] servers = {"https://203.0.113.28", "https://vn.tracking.example", "https://sea.tracking.example",
                "https://in.tracking.example", "https://br.tracking.example"};
        GSNTrackerServices.initTracker(app);
        assertEquals(servers[1], sentTo());
        for (int state = 0; state < servers.length; state++) {
            GSNTrackerServices.changeLocalURL(state);
            assertEquals(servers[state], sentTo());
        }
        // 9 matches no state, so the URL set by the last call, state 4, must stay.
        GSNTrackerServices.changeLocalURL(9);
        assertEquals(servers[4], sentTo());
    }

    @Test
    public void callsBeforeInitTrackerLogTheirErrorAndSendNothing() throws Exception {
        // Tracker state is static and outlives earlier tests, so _inst is set to null by
        // reflection to reproduce a tracker that was never initialised.
        Field inst = GSNTrackerServices.class.getDeclaredField("_inst");
        inst.setAccessible(true);
        inst.set(null, null);

        GSNTrackerServices.setPartnerID("P42");
        GSNTrackerServices.logCustom("early", "");

        assertTrue(messages().contains("setPartnerId Error"));
        // Only the prefix is checked, so the rest of the logCustom error text may change without
        // breaking the test.
        assertTrue(messages().stream().anyMatch(msg -> msg.startsWith("logCustom ")));
        assertTrue(received.isEmpty());
    }

    @Test
    public void unreachableServerGivesOnResponseServiceAnEmptyAnswer() throws Exception {
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // tracker's connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("tracker.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        GSNTrackerServices.initTracker(app);
        GSNTrackerServices.logCustom("lost", "");

        // A failed send still reaches onResponseService, with an empty text after the colon.
        assertEquals("onResponseService with action CUSTOM_LOG : ", awaitResponse());
    }

    @Test
    public void formatStringStripsFilteredSubstringsThenUrlEncodes() {
        // null becomes an empty string rather than an exception.
        assertEquals("", GSNTrackerServices.formatString(null));
        assertEquals("abcdefghi", GSNTrackerServices.formatString("a'b;c<d>e\\f\rg\nh--i"));
        // Removing ' first turns a-'-b into a--b, whose -- is then removed as well, giving ab;
        // this only works because ' comes before -- in FILTER_STRING.
        assertEquals("ab", GSNTrackerServices.formatString("a-'-b"));
        // Encoding is form style: a space becomes + and characters such as { " : , & = ? become
        // %XX escapes.
        assertEquals("%7B%22IP%22%3A%221.2.3.4%22%2C%22MAC%22%3A%22%22%7D+a%26b%3Dc%3F",
                GSNTrackerServices.formatString("{\"IP\":\"1.2.3.4\",\"MAC\":\"\"} a&b=c?"));
    }

    @Test
    public void generateActionTimeTakesTheLastSixCharacters() {
        // Built directly rather than through initTracker, setting the package-visible actionTime
        // field by hand.
        GSNTrackerServices tracker = new GSNTrackerServices();
        tracker.actionTime = "1700000123456";
        assertEquals("123456", tracker.generateActionTime());
        // A value shorter than six characters is returned whole, not padded.
        tracker.actionTime = "1234";
        assertEquals("1234", tracker.generateActionTime());
    }

    // sends a log and gives the scheme and host of the URL that TrackerServices logged
    private String sentTo() throws InterruptedException {
        // Cleared so a URL logged by an earlier send cannot be picked up.
        ShadowLog.clear();
        GSNTrackerServices.logCustom("screen", "");
        awaitResponse();
        for (String msg : messages()) {
            if (msg.startsWith("TrackerService URL : ")) {
                String url = msg.substring("TrackerService URL : ".length());
                assertTrue(url, url.contains(PATH + "?"));
                return url.substring(0, url.indexOf(PATH));
            }
        }
        throw new AssertionError("no TrackerService URL logged");
    }

    private static String awaitResponse() throws InterruptedException {
        // 500 rounds of 20 ms cap the wait at about ten seconds.
        for (int i = 0; i < 500; i++) {
            // Robolectric runs tasks posted to the main looper only when it is idled, so the
            // answer cannot be delivered without this call.
            shadowOf(Looper.getMainLooper()).idle();
            for (String msg : messages()) {
                if (msg.startsWith("onResponseService")) {
                    return msg;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer reached onResponseService");
    }

    private static List<String> messages() {
        return ShadowLog.getLogsForTag(TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
