/*
 * Keeps one TCP socket to a polling server and speaks a minimal HTTP/1.1 chunked exchange over it.
 * connect opens or reuses the socket and wraps it in a UTF-8 reader and writer. poll sends a GET,
 * checks the response header for chunked encoding, then reads chunk after chunk and parses each
 * one as JSON; each is either acknowledged through the listener or handed to TPSManager. heartbeat
 * writes one character through the same writer. Socket, reader, writer and listener are fields of
 * the single shared instance, so connect must succeed before poll or heartbeat, and close clears
 * them for the next connect.
 */
package com.pelvavia.push.tps;

import com.pelvavia.push.log.PushLogger;
import com.pelvavia.push.utils.StrUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.MalformedChunkCodingException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection that using HTTP chunked encoding.
 */
class Connection {
    private static final String TAG = PushLogger.getFormattedTag(Connection.class.getSimpleName());

    /**
     * Connect timeout in milliseconds
     */
    private final int CONNECT_TIMEOUT = 60 * 5 * 1000;

    /**
     * Written raw, not framed as a chunk, as a keep-alive; ACK_RECEIVED is written the same way
     * after a message the listener accepted.
     */
    private static final String HEARTBEAT_VALUE = "0";
    private final String ACK_RECEIVED = "1";
    /**
     * Socket IO timeout in milliseconds
     */
    private final int SOCKET_READ_TIMEOUT = 30 * 60 * 1000;
    /**
     * Searched for anywhere in the header block; if it is absent, poll returns without reading any
     * chunk.
     */
    private final String CHUNKED_STRING = "Transfer-Encoding: chunked";
    /**
     * When getChunkedSize returns this value, poll reads another size line instead of a body; a
     * size of 0 ends polling.
     */
    private final int READ_TIMEOUT = -1;
    private final String NEW_LINE = "\r\n";

    private Socket mSocket = null;

    private BufferedReader mReader = null;
    private BufferedWriter mWriter = null;

    /**
     * Null until setMessageListener is called; while null, poll neither delivers nor acknowledges
     * messages.
     */
    private MessageListener mListener = null;

    public static interface MessageListener {
        /**
         * @param tpsMessage
         * @return Whether this message received successfully
         */
        boolean receiveMessage(JSONObject tpsMessage);
    }

    static Connection instance;

    private Connection() {
    }

    /**
     * Lazily created; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized Connection getInstance() {
        if (instance == null) {
            instance = new Connection();
        }

        return instance;
    }

    void setMessageListener(MessageListener listener) {
        mListener = listener;
    }

    /**
     * Connect to the polling server
     *
     * @param pollingAddress
     *            main polling server's host and port separated by ":"
     * @return
     * @throws ConnectionBrokenException
     */
    boolean connect(String pollingAddress) throws ConnectionBrokenException {
        try {
            PushLogger.debug(TAG, "Connecting polling server: " + pollingAddress);
            // A null or closed socket is replaced by a fresh, unconnected one. It gets a 30-minute
            // read timeout (30*60*1000 ms) and has Nagle's algorithm off, so one-byte heartbeats
            // and acks go out at once.
            if (null == mSocket || mSocket.isClosed()) {
                mSocket = new Socket();
                mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
                mSocket.setTcpNoDelay(true);
            }

            // A connected socket with both directions open is reused. New reader and writer
            // wrappers are still built over its streams, so anything left buffered in the old
            // reader is dropped.
            if (mSocket.isConnected()
                    && !mSocket.isInputShutdown() && !mSocket.isOutputShutdown()) {
                PushLogger.debug(TAG, "Reuse opened socket.");
                mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF8"));
                mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF8"));
                return true;
            }

            // A connected socket that gets here has one direction shut down. close also sets
            // mSocket to null, so a new socket must be built before connecting.
            if (mSocket.isConnected()) {
                PushLogger.error(TAG, "Half open connection detected.");
                close();
                mSocket = new Socket();
                mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
                mSocket.setTcpNoDelay(true);
            }

            // pollingAddress must be "host:port". A missing or non-numeric port throws and lands
            // in the last catch, which returns false. The connect waits up to CONNECT_TIMEOUT, 5
            // minutes.
            String[] serverEnd = pollingAddress.split(":");
            mSocket.connect(new InetSocketAddress(serverEnd[0], Integer.valueOf(serverEnd[1])),
                    CONNECT_TIMEOUT);

            mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF8"));
            mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF8"));

            PushLogger.debug(TAG, "Successfully connected to polling server: " + pollingAddress
                      + ", local port " + mSocket.getLocalPort());
            return true;
        } catch (NoRouteToHostException e) {
            /*
             * Couldn't reach server
             */
            PushLogger.error(TAG, e);
            // NoRouteToHostException is a SocketException, so it is caught ahead of that clause;
            // an unreachable host is reported with its address and the socket is not closed.
            throw new ConnectionBrokenException(pollingAddress, e);
        } catch (SocketException e) {
            PushLogger.error(TAG, e);
            String err = e.getMessage();
            // Only this message closes the socket here; any other socket error leaves it for the
            // caller to close.
            if (err.contains("Bad file number")) {
                close();
            }

            throw new ConnectionBrokenException(pollingAddress, e);
        } catch (Exception e) {
            PushLogger.error(TAG, "Failed to connect polling server: " + pollingAddress, e);
            // Every other failure, including a malformed address, comes back as false instead of
            // ConnectionBrokenException.
            return false;
        }
    }

    /**
     * Send poll command to polling server
     *
     * @param path
     * @throws Exception
     */
    void poll(String path) throws Exception {
        PushLogger.debug(TAG, "Polling...");

        // The request line is followed directly by the blank line, so no headers are sent.
        String input = "GET " + path + " HTTP/1.1" + NEW_LINE + NEW_LINE;
        write(input);

        // Check if encoding is chunked
        String httpHeader = readUntil(mReader, NEW_LINE + NEW_LINE);
        // The header block comes from readUntil and holds the status line and headers joined by
        // CRLF.
        if (!httpHeader.contains(CHUNKED_STRING)) {
            PushLogger.error(TAG, "Encoding is not chunked");
            return;
        }

        int chunkedSize = getChunkedSize(mReader);
        // The loop runs while the size is positive or equals READ_TIMEOUT. A size of 0 (the last
        // chunk, end of stream or a null reader) or any other negative number ends it.
        while (chunkedSize > 0 || chunkedSize == READ_TIMEOUT) {
            if (chunkedSize <= 0) {
                chunkedSize = getChunkedSize(mReader);
                continue;
            }

            String chunkedData = getChunkedData(mReader, chunkedSize);
            // The chunkedData will have new lines which will cause the
            // JSONObject parse faied.
            chunkedData = chunkedData.trim();
            try {
                JSONObject json = new JSONObject(chunkedData);
                // A chunk without an integer "ack" throws JSONException; the error is logged and
                // the loop goes on to the next chunk.
                int ackCode = json.getInt("ack");
                TPSManager.ACKCode ackResult = TPSManager.ACKCode.getACK(ackCode);
                // When not success, run off the loop
                if (ackResult != TPSManager.ACKCode.SUCCESS) {
                    // A non-success ack is passed to TPSManager and reading stops, so poll returns
                    // normally.
                    TPSManager.getInstance().handleAckCode(ackResult);
                    break;
                }
                if (null != mListener) {
                    boolean processed = mListener.receiveMessage(json);
                    // Send ACK to server when successfully handle the message
                    if (processed) {
                        // The ack is sent only when the listener returns true; a false return, or
                        // no listener, sends nothing for this chunk.
                        write(ACK_RECEIVED);
                    }
                }
            } catch (JSONException e) {
                PushLogger.error(TAG, e);
            }

            chunkedSize = getChunkedSize(mReader);
        }

        PushLogger.warn(TAG, "Received end chunk.");
    }

    void heartbeat() throws IOException {
        write(HEARTBEAT_VALUE);
    }

    /**
     * Closes the reader, the writer, then the socket. If one close throws, the rest are skipped,
     * but mSocket is still cleared so the next connect builds a new socket. With no socket, reader
     * and writer are left untouched.
     */
    void close() {
        if (mSocket != null) {
            try {
                if (mReader != null) {
                    mReader.close();
                    mReader = null;
                }
                if (mWriter != null) {
                    mWriter.close();
                    mWriter = null;
                }
                mSocket.close();
            } catch (Exception e) {
                PushLogger.warn(TAG, e);
            }
            mSocket = null;
        }

        PushLogger.debug(TAG, "Closed the connection to polling server.");
    }

    /**
     * Flushes each write at once so small writes leave immediately. Needs a successful connect
     * first, because mWriter is null until then.
     */
    private void write(String data) throws IOException {
        PushLogger.debug(TAG, "Write data to socket: " + data);
        mWriter.write(data);
        mWriter.flush();
    }

    /**
     * Get chunked transfer code Process the \r\n after size line already get.
     *
     * @param in
     *            InputStream which responsible for reading Data from server
     * @return
     * @throws Exception
     */
    private int getChunkedSize(BufferedReader in) throws Exception {
        if (in == null) {
            return 0;
        }

        // readLine strips the line terminator. Null at end of stream becomes 0, which makes poll
        // stop.
        String line = in.readLine();
        if(null == line) {
            return 0;
        }

        // Chunk extensions after ';' are ignored, so "1a;x=y" parses as hex "1a", which is 26.
        int separator = line.indexOf(';');
        if (separator < 0) {
            separator = line.length();
        }

        try {
            int chunkSize = Integer.parseInt(line.substring(0, separator).trim(), 16);
            PushLogger.debug(TAG, "Received chunk, size: " + chunkSize);
            return chunkSize;
        } catch (NumberFormatException e) {
            // A size line that is not hex throws; poll does not catch this, so it propagates.
            throw new MalformedChunkCodingException("Bad chunk header");
        }
    }

    /**
     * Read chunked data. Need to have chunkSize bytes; the stream ending before them throws
     *
     * @param buffer
     * @param chunkSize
     * @return
     * @throws IOException
     */
    private String getChunkedData(BufferedReader buffer, int chunkSize) throws IOException {
        if (chunkSize <= 0) {
            return "";
        }

        int readSize = 0;
        StringBuffer stringBuffer = new StringBuffer("");
        // Reads line by line and counts each line as its UTF-8 bytes plus 2 for the CRLF added
        // back. For chunkSize 5 with body "hello": "hello" counts 5+2=7, which is at least 5, so
        // reading stops. This also consumes the CRLF that ends the chunk.
        while (readSize < chunkSize) {
            try {
                String line = "";
                while ((line = buffer.readLine()) != null) {
                    stringBuffer.append(line + NEW_LINE);
                    readSize += line.getBytes("UTF8").length + NEW_LINE.length();
                    if (readSize >= chunkSize) {
                        break;
                    }
                }
                if (line == null) {
                    throw new EOFException("Stream ended inside a chunk");
                }
            } catch (SocketTimeoutException e) {
                // A read timeout is logged and the outer loop carries on, keeping what has been
                // collected so far.
                PushLogger.warn(TAG, e);
            } catch (SocketException e) {
                PushLogger.warn(TAG, e);
                String eMessage = e.getMessage();
                // An ETIMEDOUT socket error also resumes reading; any other socket error is
                // rethrown to poll.
                if(!StrUtils.isEmpty(eMessage) && eMessage.contains("ETIMEDOUT")) {
                    // Connection timed out
                    continue;
                } else {
                    throw e;
                }
            }
        }
        // Cuts the re-encoded text to exactly chunkSize bytes, which drops the CRLF added after
        // the last line; "hello\r\n" becomes "hello".
        return new String(stringBuffer.toString().getBytes("UTF8"), 0, chunkSize, "UTF8");
    }

    /**
     * Read data from stream, until terminate characters shown. Use the
     * substring before the terminateChars
     *
     * @param buffer
     * @param terminateChars
     * @return substring
     * @throws IOException
     */
    private String readUntil(BufferedReader buffer, String terminateChars) throws IOException {
        // Lines are joined again with CRLF, so the blank line that ends the headers yields
        // "\r\n\r\n" even when the server uses bare LF. Example: "HTTP/1.1 200 OK",
        // "Transfer-Encoding: chunked", "" gives the first two lines joined by CRLF. If the stream
        // ends first, the result is "".
        StringBuffer stringBuffer = new StringBuffer("");
        String line = "";
        String header = "";
        while ((line = buffer.readLine()) != null) {
            stringBuffer.append(line + NEW_LINE);
            int index = stringBuffer.indexOf(terminateChars);
            if (index != -1) {
                header = stringBuffer.substring(0, index);
                break;
            }
        }

        PushLogger.debug(TAG, "Received data: " + header);
        return header;
    }

    /**
     * A non-static inner class, so each instance belongs to a Connection. brokenUrl holds the
     * address that failed.
     */
    public class ConnectionBrokenException extends IOException {
        private static final long serialVersionUID = 1345L;

        /*
         * The host name that broken
         */
        public String brokenUrl = "";

        public ConnectionBrokenException(String url, Throwable inner) {
            // Only the cause's message is kept, not the cause itself.
            super(inner.getMessage());
            brokenUrl = url;
        }
    }
}
