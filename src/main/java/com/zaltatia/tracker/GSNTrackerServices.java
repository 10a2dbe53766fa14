/*
 * Collects device, network and app details once, then sends tracking events as signed GET requests
 * to one of several regional endpoints. initTracker creates the single shared instance and fills
 * it through initApp, after which the static setters and logCustom act on that instance; calling
 * them earlier dereferences a null instance, and the exception is only logged. logCustom builds a
 * query string from the stored, mostly URL-encoded fields and signs it with an MD5 hex digest. It
 * then hands the URL to a background thread whose TrackerServices task performs the request and
 * passes the response body to onResponseService, which only logs it.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class GSNTrackerServices extends GSNTracker {
    /**
     * Shared instance used by every static entry point; it stays null until initTracker runs, so
     * every static call before that throws inside its own try block and is only logged.
     */
    private static GSNTrackerServices _inst;
    protected String appName;
    protected String appVersion;
    protected String partnerId;
    protected String uniqueId;
    protected String actionType;
    protected String actionTime;
    protected String deviceInfo;
    protected String signature;
    protected String urlRequest;
    protected String urlDirect;
    protected String urlLog;
    protected String AAIDorIDFV;
    protected Context _context;
    protected String deviceIP;
    protected String osVersion;
    protected String deviceModel;
    protected String sessionStartTime;
    protected String networkOperator;
    protected String networkName;
    protected String packageName;
    protected String appOS;

    public GSNTrackerServices() {
        clear();
    }

    /**
     * Replaces any earlier instance, so a second call discards previously set partner and app
     * info.
     */
    public static void initTracker(Context context) {
        try {
            Log.i("GSNTracker 3.9.3", "GSNTracker 3.9.3");
            _inst = new GSNTrackerServices();
            _inst.initApp(context);
            // Runs only if initApp returns normally; if initApp throws, the instance is kept but
            // urlRequest, urlLog and urlDirect keep their values from clear, and urlDirect stays
            // unset.
            changeLocalURL(1);
        } catch (Exception ex) {
            Log.i("GSNTracker 3.9.3", "initTrackerServices error " + ex.getMessage());
        }
    }

    /**
     * Selects the endpoint set: 0 to 4 each set all three URLs, and any other value leaves the
     * current URLs unchanged but still logs them.
     */
    public static void changeLocalURL(int pState) {
        try {
            // The test flag is true only for state 0 and is cleared for every other value,
            // including values the switch ignores.
            _inst._testSDK = (pState == 0);
            switch (pState) {
                case 0:
                    _inst.urlRequest = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
                    break;
                case 1:
                    _inst.urlRequest = "https://vn.tracking.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://vn.tracking.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://vn.tracking.example/TrackClickInstall/log_directstep.php?";
                    break;
                case 2:
                    _inst.urlRequest = "https://sea.tracking.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://sea.tracking.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://sea.tracking.example/TrackClickInstall/log_directstep.php?";
                    break;
                case 3:
                    _inst.urlRequest = "https://in.tracking.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://in.tracking.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://in.tracking.example/TrackClickInstall/log_directstep.php?";
                    break;
                case 4:
                    _inst.urlRequest = "https://br.tracking.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://br.tracking.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://br.tracking.example/TrackClickInstall/log_directstep.php?";
                    break;
            }
            Log.i("GSNTracker 3.9.3", "changeLocalURL " + pState + " : " + _inst.urlRequest);
        } catch (Exception ex) {
            Log.i("GSNTracker 3.9.3", "changeLocalURL Error");
        }
    }

    public static void setPartnerID(String pPartnerID) {
        try {
            _inst.partnerId = pPartnerID;
        } catch (Exception ex) {
            Log.i("GSNTracker 3.9.3", "setPartnerId Error");
        }
    }

    /**
     * Also fixes appOS, which clear left empty, so events sent before this call carry an empty
     * appOS.
     */
    public static void setAppInfo(String pAppName, String pAppVersion) {
        try {
            _inst.appName = pAppName;
            _inst.appVersion = pAppVersion;
            _inst.appOS = "Android";
        } catch (Exception ex) {
            Log.i("GSNTracker 3.9.3", "setAppInfo Error");
        }
    }

    /**
     * Only delegates; the logging itself happens on a background thread, so this returns before
     * any request is made.
     */
    public static void logCustom(String logName, String extraData) {
        try {
            _inst.sendLogCustom(logName, extraData);
        } catch (Exception ex) {
            Log.e("GSNTracker 3.9.3", "logCustom " + ex.getMessage());
        }
    }

    /**
     * Called from the constructor to set defaults; urlDirect is not set here, so it needs
     * changeLocalURL before a custom log is sent.
     */
    @Override
    protected void clear() {
        _context = null;
        urlRequest = "https://default.tracking.example/TrackClickInstall/log_directclient.php?";
        urlLog = "https://default.tracking.example/TrackClickInstall/log_direct_debug.php?";
        partnerId = "GSN";
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        signature = "";
    }

    /**
     * Reads each device property with its own fallback string, so one failing lookup does not stop
     * the rest.
     */
    protected void initApp(Context mContext) {
        _context = mContext;

        // region -- init app info
        sessionStartTime = "" + System.currentTimeMillis();

        // region -- get device id
        String deviceId = "uniqueId_error";
        try {
            // On failure deviceId keeps the placeholder "uniqueId_error", which is then used as
            // uniqueId and feeds every signature.
            deviceId = Settings.Secure.getString(_context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }
        // endregion
        // region -- get device model
        String deviceModel = "model_error";
        try {
            deviceModel = (Build.MANUFACTURER) + "_" + (Build.MODEL);
        } catch (Exception ex) {
        }
        // endregion
        // region -- get IP
        String ipAddress = "ip_error";
        try {
            WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            // lowest byte first
            ipAddress = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "."
                    + (ip >> 24 & 0xff);
        } catch (Exception ex) {
            Log.e("GSNTracker", "Network Error " + ex.getMessage());
        }
        // endregion
        // region -- get OS
        String osVersion = Build.VERSION.RELEASE;
        // endregion
        // region -- get network info
        TelephonyManager tManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike the steps above, these calls have no try block, so an exception here leaves
        // initApp early and skips every assignment below.
        String netOperator = tManager.getNetworkOperator();
        String netName = tManager.getNetworkOperatorName();
        // endregion
        // region -- get mac address
        String deviceMac = "";
        // endregion

        // region -- deviceinfo
        deviceInfo = "{\"IP\":\"" + ipAddress + "\"";
        // The values go in unescaped, so a quote inside a model name would change the structure of
        // this JSON-like text; formatString below only filters and URL-encodes the finished
        // string.
        deviceInfo += ",\"DeviceModel\":\"" + deviceModel + "\"";
        deviceInfo += ",\"DeviceID\":\"" + deviceId + "\"";
        deviceInfo += ",\"MAC\":\"" + deviceMac + "\"";
        deviceInfo += ",\"OSVersion\":\"" + osVersion + "\"";
        deviceInfo += "}";
        // endregion
        // endregion

        // --------------------------------------------------------
        this.networkOperator = formatString(netOperator);
        // Every stored value is filtered and URL-encoded once here, so sendLogCustom can append
        // these fields to the query string without encoding them again.
        this.networkName = formatString(netName);
        this.osVersion = formatString(osVersion);
        this.deviceModel = formatString(deviceModel);
        this.uniqueId = formatString(deviceId);
        this.packageName = formatString(_context.getPackageName());
        this.deviceIP = formatString(ipAddress);
        this.deviceInfo = formatString(deviceInfo);
        // --------------------------------------------------------
    }

    /**
     * Signs partnerId, appName, uniqueId, the last six characters of actionTime and actionType in
     * that order, and stores the result in signature.
     */
    @Override
    protected void initSignature() {
        String localActionTime = generateActionTime();
        String fullStringData = partnerId + appName + uniqueId + localActionTime + actionType;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, so the server must hash the same bytes
            // for the signatures to match.
            byte[] byteData = fullStringData.getBytes();

            // Tinh md5
            md.update(byteData, 0, byteData.length);
            byte[] MD5 = md.digest();

            StringBuilder result = new StringBuilder();

            // Masking with 0xFF gives 0 to 255, and the padding keeps two digits per byte; for
            // example, byte 0x0A gives "a", padded to "0a", so the digest is always 32 hex
            // characters.
            for (byte aMD5 : MD5) {
                String hex = Integer.toHexString(aMD5 & 0xFF);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                result.append(hex);
            }

            signature = result.toString();
        }
        catch (Exception exp)
        {
            // The fallback string is sent as the sig value, so a failed hash still produces a
            // request.
            signature = "md5_error_encrypt";
            Log.i("GSNTracker 3.9.3", "String-MD5 encrypt error");
        }
    }

    /**
     * Same hash as initSignature but uses the given partner and app names and returns the digest
     * without changing the signature field.
     */
    @Override
    protected String generateSignature(String pPartnerID, String pAppName){
        String localActionTime = generateActionTime();
        String fullStringData = pPartnerID + pAppName + uniqueId + localActionTime + actionType;
        String localSignature = "";

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] byteData = fullStringData.getBytes();

            // Tinh md5
            md.update(byteData, 0, byteData.length);
            byte[] MD5 = md.digest();

            StringBuilder result = new StringBuilder();

            for (byte aMD5 : MD5) {
                String hex = Integer.toHexString(aMD5 & 0xFF);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                result.append(hex);
            }

            localSignature = result.toString();
        }
        catch (Exception exp)
        {
            localSignature = "md5_error_encrypt";
            Log.i("GSNTracker 3.9.3", "String-MD5 encrypt error");
        }

        return localSignature;
    }

    /**
     * Differs from initSignature only by leaving partnerId out of the hashed text.
     */
    @Override
    protected void initSignatureLog() {
        String localActionTime = generateActionTime();
        String fullStringData = appName + uniqueId + localActionTime + actionType;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] byteData = fullStringData.getBytes();

            // Tinh md5
            md.update(byteData, 0, byteData.length);
            byte[] MD5 = md.digest();

            StringBuilder result = new StringBuilder();

            for (byte aMD5 : MD5) {
                String hex = Integer.toHexString(aMD5 & 0xFF);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                result.append(hex);
            }

            signature = result.toString();
        }
        catch (Exception exp)
        {
            signature = "md5_error_encrypt";
            Log.i("GSNTracker 3.9.3", "String-MD5 encrypt error");
        }
    }

    /**
     * Hashes the same fields in the same order as initSignature; sendLogCustom uses this one.
     */
    @Override
    protected void initSignatureDirect(){
        String localActionTime = generateActionTime();
        String fullStringData = partnerId + appName + uniqueId + localActionTime + actionType;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] byteData = fullStringData.getBytes();

            // Tinh md5
            md.update(byteData, 0, byteData.length);
            byte[] MD5 = md.digest();

            StringBuilder result = new StringBuilder();

            for (byte aMD5 : MD5) {
                String hex = Integer.toHexString(aMD5 & 0xFF);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                result.append(hex);
            }

            signature = result.toString();
        }
        catch (Exception exp)
        {
            signature = "md5_error_encrypt";
            Log.i("GSNTracker 3.9.3", "String-MD5 encrypt error");
        }
    }

    /**
     * Sets actionTime before signing, so the six digits in sig come from the same timestamp sent
     * as actiontime.
     */
    @Override
    protected void sendLogCustom(String pLogName, String pLogValue)
    {
        try {
            actionTime = "" + System.currentTimeMillis();
            actionType = "CUSTOM_LOG";
            initSignatureDirect();

            // partnerId, appName, appOS and appVersion are appended as given, without
            // formatString, while the fields set in initApp were already encoded there.
            String Url = urlDirect + "partnerid=" + partnerId;
            Url += "&appname=" + appName;
            Url += "&appOS=" + appOS;
            Url += "&appVersion=" + appVersion;
            Url += "&uniqueid=" + uniqueId;
            Url += "&actiontype=" + actionType;
            Url += "&actiontime=" + actionTime;
            Url += "&SDKVersion=3.9.3";
            Url += "&IP=" + deviceIP;
            Url += "&OSVersion=" + osVersion;
            Url += "&DeviceModel=" + deviceModel;
            Url += "&NetworkOperator=" + networkOperator;
            Url += "&NetworkName=" + networkName;
            Url += "&AAIDorIDFV=" + AAIDorIDFV;
            Url += "&PackageName=" + packageName;
            Url += "&SessionStartTime=" + sessionStartTime;
            // The log name and extra data are filtered and encoded here because they come straight
            // from the caller.
            Url += "&LogName=" + formatString(pLogName);
            Url += "&ExtraData=" + formatString(pLogValue);
            Url += "&sig=" + signature;

            sendLogDebug(actionType, Url);

        }catch (Exception ex)
        {Log.e("GSNTracker 3.9.3","sendLogScreenView Exception " + ex.getMessage());}
    }

    /**
     * Returns at once; the new thread creates and executes the task, and any failure there is only
     * logged, so the caller never learns whether the request was sent.
     */
    @Override
    protected void sendLogDebug(final String actionType, final String url){

        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TrackerServices myTask = new TrackerServices();
                        myTask.execute(url, actionType);

                    } catch (Exception ex) {
                        Log.i("GSNTracker 3.9.3", "sendLogDebug Thread Exception " + ex.getMessage());
                    }
                }
            });

            thread.start();

        }catch (Exception ex)
        {Log.i("GSNTracker 3.9.3","sendLogDebug Exception " + ex.getMessage());}
    }

    /**
     * Keeps the last six characters of actionTime; for example, "1234567890123" gives "890123".
     * Strings of six characters or fewer, including an empty one, are returned whole.
     */
    @Override
    protected String generateActionTime()
    {
        String result = "";
        if (actionTime.length() > 6) {
            result = actionTime.substring(actionTime.length() - 6, actionTime.length());

        }else{
            result = actionTime;
        }

        return result;
    }

    /**
     * Null is passed through unchanged; FILTER_STRING comes from the base class.
     */
    protected static String filterString(String pStr)
    {
        if (pStr == null) { return pStr; }
        try
        {
            String strVal = pStr;
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String val = FILTER_STRING[i];
                // Repeats until no match remains, because removing one match can join its
                // neighbours into a new one; for example, removing "ab" from "aabb" leaves "ab",
                // and a second pass leaves "".
                while (strVal.indexOf(val) > -1)
                {
                    strVal = strVal.replace(val, "");
                }
            }
            pStr = strVal;
        }
        catch (Exception exp) {
            Log.i("GSNTracker 3.9.3", "FilterString error !");
        }
        return pStr;
    }

    /**
     * Null becomes "", and the value is filtered before encoding so that the filter sees the raw
     * characters rather than percent escapes.
     */
    protected static String formatString(String pStr)
    {
        if (pStr == null) { pStr = ""; }
        try
        {
            pStr = filterString(pStr);
        }
        catch (Exception exp)
        {
            pStr = "filter_" + pStr;
        }
        try
        {
            // After this step, for example, a space becomes "+" and "&" becomes "%26", so a value
            // cannot start a new query parameter.
            pStr = URLEncoder.encode(pStr, "utf-8");
        }
        catch (Exception exp)
        {
            pStr = "exception_" + pStr;
        }
        return pStr;
    }

    /**
     * Receives the action type and the raw response body, or "" when the request failed.
     */
    @Override
    protected void onResponseService(String in_actionType, String in_data) {
        Log.i("GSNTracker 3.9.3", "onResponseService with action " + in_actionType + " : " + in_data);
    }

    /**
     * Performs one GET per execute call; params[0] is the full URL and params[1] is the action
     * type echoed back in onPostExecute.
     */
    private class TrackerServices extends AsyncTask<String, Void, String> {
        /**
         * This field shadows the outer actionType, so the value reported for a response is the one
         * captured when its request was queued.
         */
        private String actionType = "";

        @Override
        protected String doInBackground(String...params) {
            String sendLog = "";
            try {
                // A missing parameter leaves the default, so an absent URL becomes "" and the URL
                // parse below fails and yields an empty result.
                sendLog = params[0];
            } catch (Exception ex) {
            }
            try {
                actionType = params[1];
            } catch (Exception ex) {
                actionType = "";
            }
            Log.i("GSNTracker 3.9.3", "TrackerService URL : " + sendLog);
            HttpURLConnection conn = null;
            try {
                String url = sendLog;
                String server = System.getProperty("tracker.server");
                if (server != null) {
                    url = server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
                }

                URL requestUrl = new URL(url);
                conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();

                // readLine drops line breaks, so a multi-line body arrives as one joined string.
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader reader = new BufferedReader(in);
                StringBuilder buffer = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                } finally {
                    reader.close();
                    in.close();
                }

                return buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Reached on any failure, including a failed connection or an error status that makes
            // getInputStream throw, so failures look like an empty body.
            return "";
        }

        /**
         * Uses the shared instance rather than the one that queued the task, so after a second
         * initTracker the reply goes to the newer instance.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            _inst.onResponseService(actionType, result);
        }
    }
}
