/*
 * Drives the poll cycle over the shared Connection. It fetches polling server addresses from the
 * select-connector API, tries them in turn, and sends a signed poll request. Whenever a poll ends
 * or fails, it closes the socket and starts again, as long as the network is up. connected is a
 * flag read and written by poll, connect and heartbeat; heartbeat runs on another thread and can
 * close the connection under a running poll. haveTry counts failed attempts and serves both as the
 * round-robin index into mPollingAddrList and as the trigger for fetching a new list.
 */
package com.pelvavia.push.tps;

import com.pelvavia.push.api.APIManager;
import com.pelvavia.push.common.PushResponse;
import com.pelvavia.push.http.NetworkStatus;
import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.HttpUtils;
import com.pelvavia.push.utils.SignUtils;
import com.pelvavia.push.utils.StrUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for maintaining the polling connection to server. Make sure try to
 * connect the polling server.
 */
class ConnectionManager {
    private static final String TAG = PushLogger.getFormattedTag(ConnectionManager.class.getSimpleName());

    private static final String TPS_API_KEY = "YOUR_TPS_API_KEY";
    private static final String TPS_API_VERSION = "1.1";

    /**
     * mPollingURL is set by connect; its host and port open the socket and its path is used by
     * poll.
     */
    private Connection connection;
    private URL mPollingURL = null;
    private List<String> mPollingAddrList = new ArrayList<String>();
    private int haveTry = 0;
    private boolean connected = false;

    private static final int POLL_CONNECT_SLEEP = 60 * 1000;
    private static ConnectionManager instance;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }

        return instance;
    }

    private ConnectionManager() {
        connection = Connection.getInstance();
    }

    public void registerMessageListener(Connection.MessageListener listener) {
        connection.setMessageListener(listener);
    }

    /**
     * Polling
     */
    public void poll() {
        PushLogger.info(TAG, "Begin to poll");
        while (NetworkStatus.isConnected()) {
            try {
                // connect blocks until a server accepts or the network drops, so connected may
                // still be false here.
                connect();
                if (connected) {
                    String apiParams = HttpUtils.getParamsString(getPollingParams());
                    // Blocks while chunks are read, until the end chunk, a non-success ack or an
                    // exception.
                    connection.poll(mPollingURL.getPath() + "/?" + apiParams);
                    // After a poll returns there is a 10-second pause; the close that follows
                    // forces a fresh connect on the next pass.
                    Thread.sleep(1000 * 10);
                }
            } catch (Exception e) {
                connected = false;
                PushLogger.error(TAG, e);
            }
            // Always close the connection
            closePollingConnection();
        }
        PushLogger.info(TAG, String.format("Polling failed { network: %s }",
                    NetworkStatus.isConnected()));
    }

    public void heartbeat() {
        // Writes only while connected. On failure the socket is closed, which also makes a read
        // blocked on the polling thread throw, so that thread loops back to connect.
        if (connected) {
            try {
                connection.heartbeat();
                PushLogger.error(TAG, "0");
            } catch (Exception e) {
                PushLogger.error(TAG, e);
                closePollingConnection();
            }
        } else {
            PushLogger.warn(TAG, "Send heartbeat while not connecting the polling server.");
        }
    }

    boolean isConnected() {
        return connected;
    }

    private void connect() throws InterruptedException {
        // Form connect url to polling server
        String connector = "";
        PushLogger.info(TAG, "At first, get connectors");
        // connector starts empty, so the first nextPollingServerURL call of each connect fetches a
        // fresh address list. Each failed try sleeps POLL_CONNECT_SLEEP (60 s) before the next
        // one.
        while (NetworkStatus.isConnected() && !connected) {
            try {
                connector = nextPollingServerURL(connector);
                // A null connector means no address list is available: nothing is tried, haveTry
                // stays the same, and the loop just sleeps and asks again.
                if (connector != null) {
                    mPollingURL = new URL(connector);
                    // Only host and port reach Connection; the path is kept for poll.
                    connected = connection.connect(mPollingURL.getHost() + ":" + mPollingURL.getPort());
                    if (!connected) {
                        haveTry++;
                    }
                }
            } catch (Exception e) {
                connected = false;
                haveTry++;
                PushLogger.error(TAG, e);
            }

            if(!connected) {
                // Sleep some time before next try
                Thread.sleep(POLL_CONNECT_SLEEP);
                PushLogger.error(TAG, "Connect to polling server: " + connector + " failed!");
            }
        }

        if(!connected) {
            PushLogger.info(TAG, String.format(
                        "Get connector failed { network: %s, connected: %s }",
                        NetworkStatus.isConnected(), connected));
        }
    }

    /**
     * Close the connection when exception occurred
     */
    void closePollingConnection() {
        connection.close();
        connected = false;
    }

    /**
     * Return polling server url
     *
     * @return null -- polling server not exist
     * @throws JSONException
     */
    private String nextPollingServerURL(String currentUrl) throws JSONException {
        String unavailableAddresses = "";
        // With 3 addresses maxTry is 15 and tries cycle through indexes 0,1,2,0,... Once haveTry
        // reaches 16, the whole list is reported as unavailable, haveTry resets to 0 and a new
        // list is fetched. A null list gives a maxTry of 5.
        int maxTry = 5 * (mPollingAddrList == null ? 1 : mPollingAddrList.size());
        if (haveTry > maxTry || StrUtils.isEmpty(currentUrl)) {
            if (haveTry > maxTry) {
                unavailableAddresses = StrUtils.join(mPollingAddrList, ",");
                haveTry = 0;
            }
            mPollingAddrList = getPollingServerAddrs(unavailableAddresses);
        }

        // The index is haveTry modulo the list size; haveTry 4 with 3 addresses picks index 1.
        return (null == mPollingAddrList) ? null : mPollingAddrList.get(haveTry
                % mPollingAddrList.size());
    }

    /**
     * Get polling server's address
     *
     * @return address
     * @throws JSONException
     */
    private List<String> getPollingServerAddrs(String unavailableAddresses) throws JSONException {
        JSONObject addressesJsonObject = null;
        // App ids are sent comma-joined, along with the addresses to exclude.
        String appIds = StrUtils.linkJSONArrayByComma(TPSPreference.getInstance().getAppIds());
        PushResponse response = APIManager.getInstance().resolve(
                APIManager.API.SELECT_CONNECTOR, appIds, unavailableAddresses);
        // A network issue or a non-success ack is handed to TPSManager and yields null, so connect
        // tries nothing.
        if (response.getCode() == PushResponse.REQUEST_ACK_NETWORK_ISSUE) {
            TPSManager.getInstance().handleAckCode(TPSManager.ACKCode.NETWORK_ISSUE);
            return null;
        }

        addressesJsonObject = (JSONObject) response.getBody();
        if (addressesJsonObject.has("ack")) {
            int ack = addressesJsonObject.getInt("ack");
            TPSManager.ACKCode ackCode = TPSManager.ACKCode.getACK(ack);
            if(ackCode != TPSManager.ACKCode.SUCCESS) {
                TPSManager.getInstance().handleAckCode(ackCode);
                return null;
            }
        }

        List<String> addrs = new ArrayList<String>();
        if (addressesJsonObject.has("addrs")) {
            JSONArray addressJsonArray = addressesJsonObject.getJSONArray("addrs");
            for (int i = 0; i < addressJsonArray.length(); i++) {
                // Prefixed so java.net.URL accepts them and getHost and getPort can split them.
                addrs.add("http://" + addressJsonArray.getString(i));
            }

            // An empty array is handled like a missing "addrs" field.
            if (addrs.size() < 1)
                return null;

            return addrs;
        } else {
            return null;
        }
    }

    /**
     * Get all params for polling
     *
     * @return
     * @throws Exception
     */
    private TreeMap<String, String> getPollingParams() throws Exception {
        // TreeMap keeps the keys sorted; "sign" is added last, so it is not part of its own input.
        TreeMap<String, String> params = new TreeMap<String, String>();
        // TODO To decide if it is necessary to encode
        params.put("token", TPSPreference.getInstance().getToken());
        params.put("apiVersion", TPS_API_VERSION);
        params.put("apiKey", TPS_API_KEY);
        params.put("appKeys", StrUtils.linkJSONArrayByComma(TPSPreference.getInstance().getAppIds()));
        params.put("sign", SignUtils.generateSignature(params));

        return params;
    }
}
