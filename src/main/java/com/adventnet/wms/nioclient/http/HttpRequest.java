/*
 * Drives one HTTP/1.1 client exchange over a non-blocking SocketChannel. It builds the request
 * line, headers, query parameters and body, and writes them directly, through TLS, or through a
 * proxy CONNECT tunnel. It then parses the response step by step as reads arrive. The header block
 * is found by its CRLFCRLF end marker, and the body is then taken by Content-Length, by chunked
 * decoding, or until the connection closes. The body is handed out through EventDispatcher as
 * ON_RESPONSE, ON_DATA or ON_COMPLETE, and notifyListener routes each event to the plain listener,
 * the streaming listener or the inner ProxyImpl. Reading, writing and closing share the lock
 * object, statReports collects per-phase timings and byte counts, and with ConnectionManager
 * keep-alive on, connect() tries a pooled socket while close() can hand an open one back.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.EventConstants;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.SSLWrapper;
import com.adventnet.wms.nioclient.rtsp.KeyValueProp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;

/**
 * The same object can send twice: after a 2xx proxy CONNECT reply and on internal redirection,
 * resetDefaults clears the per-exchange flags and the request is written again.
 */
public class HttpRequest {

    // LOGGER INIT

    private static Logger logger = Logger.getLogger(HttpRequest.class.getName());

    // GENERAL DECLARATION

    private boolean hsdone = false;
    /**
     * True when reads and writes must go through TLS right now. setProxy turns it off so the
     * CONNECT exchange goes in plain text, and it is turned back on once the tunnel reply arrives
     * for an https or wss URL.
     */
    protected boolean isSSL = false;
    /**
     * Read buffer for plain sockets; under TLS readData replaces it with the wrapper's decrypted
     * data buffer. Between reads it may hold an unparsed header tail or chunk-size line, so it is
     * cleared only once those bytes are consumed.
     */
    protected ByteBuffer byteBuffer = ByteBuffer.allocate(3072);
    /**
     * Holds the serialized request only while writeData runs; it is dropped at the end of each
     * call.
     */
    protected ByteBuffer writeBB = null;
    protected String url = null;
    protected String host = null;
    /**
     * The socket connects here. It equals host and port unless setProxy points it at a proxy; host
     * and port keep naming the origin used in the Host header and the CONNECT line.
     */
    protected String connecthost = null;
    /**
     * Replaced by setProxy. They are joined as user:password and Base64-encoded into the CONNECT
     * request's Proxy-Authorization header, and they are part of the lookup key for pooled proxied
     * connections.
     */
    protected String proxyUsername = "proxy";
    protected String proxyPassword = "proxy";
    protected int port = -1;
    protected int connectport = -1;
    /**
     * Path sent on the request line; writeData appends the query string to this field itself.
     */
    private String uri = null;
    private String reqType = null;
    /**
     * Counts consecutive reads that returned zero bytes, and any read with data resets it. With
     * the default limit of 100, readData throws on the 101st empty read in a row.
     */
    protected int zeroReadCount = 0;
    protected int maxZeroReadCount = 100;
    protected static final int MAX_SIZE = 3072;
    /**
     * Capacity of the write buffer. It starts with 1024 bytes of headroom, setBody adds body
     * sizes, and writeData adds URI, parameter and header lengths. The headroom has to cover the
     * request line, the blank line and, for CONNECT, the authorization line.
     */
    protected int inputdatasize = 1024;
    private static String NEWLINE = "\r\n";
    /**
     * Created when the response header block is found, or with a synthesized 403 when the reply
     * does not start like HTTP; it is shared with the wrapper so listeners can read it.
     */
    protected HttpResponse response = null;
    /**
     * headerread means parseResponse has consumed the header block, and headerComplete means the
     * CRLFCRLF marker was found. When both are true, isHeaderComplete only flips the buffer for
     * body reads.
     */
    protected boolean headerread = false;
    /**
     * While true, the next write is a CONNECT request, and timings and read byte counts are not
     * recorded. parseResponse clears it once the tunnel reply is handled.
     */
    protected boolean isProxyConnectRequest = false;
    /**
     * Length of the response header block including the final CRLFCRLF, counted from the start of
     * the read buffer.
     */
    protected int headerLength = 0;
    /**
     * Sized to Content-Length when the body spans several reads; it fills until full, and then the
     * response completes.
     */
    private ByteBuffer bodyBuffer = null;
    /**
     * Holds the current chunk of a chunked response while its bytes span several reads; it is null
     * between chunks.
     */
    private ByteBuffer chunkBuffer = null;
    protected SSLWrapper ssl = null;
    protected SocketChannel sc = null;
    /**
     * Serialized header lines in insertion order, written as-is after the request line; headerMap
     * holds the same headers by name.
     */
    private ByteArrayOutputStream headerbaos = new ByteArrayOutputStream();
    /**
     * Request body collected by setBody; it stays null until the first setBody call.
     */
    private ByteArrayOutputStream bodybaos = null;
    protected HttpRequestWrapper requestWrapper = null;
    protected boolean https = false;
    protected boolean requestComplete = false;
    private boolean headerComplete = false;
    private StringBuffer paramBuffer = new StringBuffer();
    private HashMap headerMap = new HashMap();
    private HashMap paramMap = new HashMap();
    protected HttpRequestEventListener listener = null;
    /**
     * Keeps the caller's listener while setProxy swaps listener for ProxyImpl, so
     * setRequestListener can restore it after the tunnel.
     */
    private HttpRequestEventListener requestListener = null;
    private HttpStreamRequestEventListener streamListener = null;
    /**
     * Copy of the streaming listener kept for setRequestListener.
     */
    private HttpStreamRequestEventListener streamRequestListener = null;
    protected int readtimeout = 30000;
    /**
     * Absolute deadline in ms registered with ReadTimeOutListener.TRACKER. The tracker is called
     * with the old value to update or remove an entry, so the field changes only alongside those
     * calls.
     */
    protected long readexpiretime = -1;
    protected long pingExpireTime = -1;
    protected boolean closed = false;
    /**
     * When false, no read deadline is registered or extended.
     */
    protected boolean timeoutstate = true;
    protected SelectionKey key = null;
    /**
     * True by default, so a chunked body is collected in streamBuffer and delivered once.
     * setAsyncMode(true) instead sends each chunk to the listener as soon as it is complete.
     */
    private boolean bufferingConnection = true;
    /**
     * Collects body bytes in two cases: a buffered chunked response, or a response with neither
     * Content-Length nor chunking, which lasts until close. Outside stream mode, close() delivers
     * the collected bytes as ON_RESPONSE.
     */
    private ByteArrayOutputStream streamBuffer = null;
    /**
     * Set when the reply does not begin with HTTP; the next pass in readData then reports the
     * synthesized 403 and closes.
     */
    private boolean closeConnection = false;
    /**
     * Set to 2 when a chunk's data ended exactly at the end of the read buffer. Its trailing CRLF
     * then arrives with the next read and is skipped before the next size line.
     */
    private int pendingnlcut = 0;
    private int maxResponseChunkQueueLimit = 25;
    /**
     * Bytes from the latest read not yet consumed. It is set to the read count, then reduced by
     * the header length and by each body or chunk slice taken.
     */
    protected int pendingcount = 0;
    /**
     * When set, non-buffered chunk data is not delivered as it arrives. doDelimitedCheck first
     * reframes it into messages that each start with a decimal length line.
     */
    private boolean delimited = false;
    private boolean highpriority = false;
    private ByteBuffer delimitedBuffer = null;
    /**
     * Bytes waiting for doDelimitedCheck: a partial length line, or data beyond the current
     * message.
     */
    private ByteArrayOutputStream delimbaos = new ByteArrayOutputStream();
    /**
     * Keeps the read deadline from being registered twice for one submission; resetDefaults clears
     * it.
     */
    protected boolean tmentryadded = false;
    private boolean requestSubmitted = false;
    /**
     * Serializes readData, writeData, close and the proxy handler's interest change; getLockObject
     * exposes it.
     */
    protected Object lock = new Object();
    private boolean writeCompleted = false;
    private boolean http2 = false;
    private long initConnectTime;
    protected long bytesRead = 0;
    protected long bytesWritten = 0;
    private long connectexpiretime;
    protected boolean isWebsocketConnection = false;
    protected boolean streamwrite = false;
    /**
     * Insertion-ordered timings, as epoch ms or ms durations, and byte counts, returned by
     * getReports.
     */
    protected HashMap statReports = new LinkedHashMap();
    /**
     * When true, a 301 or 302 with a Location header is followed inside this object rather than
     * reported. writeData also keeps the header buffer after writing, since doInternalRedirection
     * rebuilds it.
     */
    private boolean internalRedirection = false;
    /**
     * Set when an internal redirection reconnects; from then on ON_SUBMIT is not passed to the
     * listener.
     */
    private boolean redirect = false;
    /**
     * Taken from the response headers; isCloseable uses it to decide whether the socket goes back
     * to ConnectionManager.
     */
    private boolean keepalive = false;
    private boolean proxyEnabled = false;
    /**
     * Set only by the streaming-listener constructor. Body data is then pushed as ON_DATA and
     * ON_COMPLETE instead of one ON_RESPONSE.
     */
    private boolean streammode = false;
    private Object dispatcherlock = new Object();
    /**
     * getDispatcherLock uses it to choose between one shared monitor and a fresh object per call.
     */
    private boolean dispatcherthreadsafe = NioConfManager.isDispatcherThreadSafe();
    /**
     * Becomes true when the terminating empty chunk is sent; any later stream write throws.
     */
    private boolean isFinalWriteChunkSent = false;
    private Multipart multipart;
    private String sniServerName = null;

    /**
     * The listener is stored twice: listener may later be swapped for the proxy handler, while
     * requestListener keeps the original.
     */
    public HttpRequest(String url, int port, String reqType, HttpRequestEventListener listener) throws Exception {
        this(url, port, reqType, false);
        this.listener = listener;
        this.requestListener = listener;
    }

    /**
     * Turns on stream mode and async mode, so chunks are never gathered into one buffered
     * response.
     */
    public HttpRequest(String url, int port, String reqType, HttpStreamRequestEventListener listener) throws Exception {
        this(url, port, reqType, false);
        this.streamListener = listener;
        this.streamRequestListener = listener;
        this.streammode = true;
        this.setAsyncMode(true);
    }

    public HttpRequest(String url, int port, String reqType, HttpRequestEventListener listener, boolean http2) throws Exception {
        this(url, port, reqType, http2);
        this.listener = listener;
        this.requestListener = listener;
    }

    /**
     * Derives host, port and path from the URL; a port of -1 means take it from the URL, or from
     * the scheme default. Any method that is not GET, POST or one NioConfManager allows is
     * rejected, but HTTP/2 requests skip that check. The default headers are added here, so they
     * come first in the header block.
     */
    private HttpRequest(String url, int port, String reqType, boolean http2) throws Exception {
        this.url = url;
        this.host = getHost();
        this.connecthost = this.host;
        if (port == -1) {
            port = getPort();
        }
        this.port = port;
        this.connectport = port;
        this.uri = getURI();
        this.reqType = reqType;
        this.http2 = http2;
        if (http2) {
            //ignore
        } else {
            if ((reqType == null) || !reqType.equals("GET") && !reqType.equals("POST") && !NioConfManager.isSupportedGetRequest(reqType) && !NioConfManager.isSupportedPostRequest(reqType)) {
                throw new Exception("Request type invalid");
            }
        }
        if (this.isHttps()) {
            this.isSSL = true;
        }
        this.intializeDefaultParams();
        this.byteBuffer = ByteBuffer.allocate(MAX_SIZE);
    }

    /**
     * Replaces the read buffer, which drops any bytes it held; calling it in the middle of a
     * response discards buffered data.
     */
    public void setReadBufferSize(int size) {
        byteBuffer = ByteBuffer.allocate(size);
    }

    public void setProxy(String host, int port) throws IOException {
        this.setProxy(host, port, null, null);
    }

    /**
     * Sends the request through a proxy: the socket goes to the proxy, the first write is a
     * CONNECT for host:port, and TLS waits until the tunnel is up. ProxyImpl becomes the listener
     * so it can handle the CONNECT reply before control returns to the caller's listener.
     */
    public void setProxy(String host, int port, String username, String password) throws IOException {
        this.connecthost = host;
        this.connectport = port;
        this.proxyUsername = username;
        this.proxyPassword = password;
        // the CONNECT request carries the credentials (writeData); the request sent through the tunnel does not
        this.isProxyConnectRequest = true;
        this.proxyEnabled = true;
        if (this.isSSL) {
            this.isSSL = false;
        }
        ProxyImpl impl = new ProxyImpl();
        impl.setRequest(this);
        this.listener = impl;
    }

    /**
     * Async mode drops any collected body, since chunks are then delivered one at a time.
     */
    public void setAsyncMode(boolean isAsync) {
        this.bufferingConnection = !isAsync;
        if (this.bufferingConnection == false) {
            clearEOFBuffer();
        }
    }

    /**
     * Only has an effect on non-buffered chunked responses; doInternalRedirection does not touch
     * it.
     */
    public void setDelimited() {
        this.delimited = true;
    }

    public void setHighPriority() {
        this.highpriority = true;
    }

    public boolean isHighPriority() {
        return this.highpriority;
    }

    /**
     * Each new HttpResponse receives this limit when its header arrives, so it has to be set
     * before the response starts.
     */
    public void setResponseChunkQueueLimit(int limit) {
        this.maxResponseChunkQueueLimit = limit;
    }

    /**
     * Clears the per-exchange flags so the same object can write and read again, as after a proxy
     * tunnel or a redirection, and drops the pending read deadline. The response, buffers and
     * statistics are left as they are.
     */
    public void resetDefaults() {
        this.headerComplete = false;
        this.headerread = false;
        this.requestComplete = false;
        this.writeCompleted = false;
        this.requestSubmitted = false;
        this.tmentryadded = false;
        ReadTimeOutListener.TRACKER.remove(this.readexpiretime, this);
    }

    /**
     * Adds the three default headers without encoding. On redirection it runs again, so the Host
     * entry in the map is replaced with the new host:port.
     */
    private void intializeDefaultParams() {
        try {
            this.addHeader("Host", this.host + ":" + port, false);
            this.addHeader("User-agent", "Java", false);
            this.addHeader("connection", "keep-alive", false);
        } catch (Exception e) {
            logger.log(INFO, "Exception while intializeDefaultParams : ", e);
        }
    }

    /**
     * Undoes the listener swap made by setProxy: a non-null listener, possibly the proxy handler,
     * gets the caller's original back.
     */
    public void setRequestListener() {
        if (listener != null) {
            listener = requestListener;
        } else if (streamListener != null) {
            streamListener = streamRequestListener;
        }
    }

    /**
     * Adds a leading slash when it is missing; for example, api/v1 becomes /api/v1.
     */
    public void setRequestURI(String reqUri) {
        if (!(reqUri.startsWith("/"))) {
            reqUri = "/" + reqUri;
        }
        this.uri = reqUri;
    }

    public void setReadTimeout(int timeout) {
        this.readtimeout = timeout;
    }

    public int getReadTimeout() {
        return readtimeout;
    }

    public void setTimeOutState(boolean state) {
        this.timeoutstate = state;
    }

    public String getHost() {
        return getHost(url);
    }

    /**
     * Strips the scheme, then everything from the first colon, then everything from the first
     * slash. A URL with scheme https, host h, port 8443 and path /a gives h. A relative location
     * such as /a gives an empty string, and doInternalRedirection tests for that.
     */
    public String getHost(String url) {
        return url.replaceAll("http://|https://|ws://|wss://", "").replaceAll(":.*", "").replaceAll("/.*", "");
    }

    private int getPort() {
        return getPort(this.url);
    }

    /**
     * Takes the text after the first colon of the URL once scheme and path are removed. With no
     * explicit port, index 1 is out of bounds and the catch returns 443 for https or wss, 80
     * otherwise; a non-numeric port falls back the same way.
     */
    private int getPort(String url) {
        try {
            String port = url.replaceAll("http://|https://|www.|ws://|wss://", "").replaceAll("/.*", "").split(":")[1];
            return Integer.parseInt(port);
        } catch (Exception ex) {
            return this.isHttps() ? 443 : 80;
        }
    }

    private String getURI() {
        return getURI(this.url);
    }

    /**
     * Removes one leading scheme and returns everything from the first slash. A URL with no path
     * makes indexOf return -1, substring throws, and "/" is returned.
     */
    private String getURI(String url) {
        try {
            String tmp = url.replaceFirst("^(http://|https://|www\\.|ws://|wss://)", "");
            tmp = tmp.substring(tmp.indexOf("/"));
            return tmp;
        } catch (Exception ex) {
            return "/";
        }
    }

    /**
     * Records the connect start time. For TLS it creates a new wrapper bound to the origin host
     * and the optional SNI name, so setSNIServerName must be called before this.
     */
    public void setSocketChannel(SocketChannel sc) {
        try {
            this.sc = sc;
            initConnectTime = System.currentTimeMillis();
            if (isSSL) {
                ssl = new SSLWrapper(sc, this.getHost(), this.sniServerName);
            }
        } catch (Exception e) {
            logger.log(INFO, "Exception in setSocketChannel : ", e);
        }
    }

    public void setSNIServerName(String sniServerName) {
        this.sniServerName = sniServerName;
    }

    public void setHSDone() {
        this.hsdone = true;
    }

    public boolean isHSDone() {
        return hsdone;
    }

    public boolean isSSL() {
        return isSSL;
    }

    /**
     * Each entry is added without encoding; an entry that fails is logged and skipped, and the
     * rest continue.
     */
    public void addHeader(ArrayList headerList) {
        for (int i = 0; i < headerList.size(); i++) {
            try {
                KeyValueProp param = (KeyValueProp) headerList.get(i);
                addHeader(param.getName(), param.getValue(), false);
            } catch (Exception e) {
                logger.log(INFO, "Exception in add header : ", e);
            }
        }
    }

    /**
     * URL-encodes the value before storing it; the three-argument form sends a value unchanged.
     */
    public void addHeader(String header, String value) throws IOException {
        addHeader(header, value, true);
    }

    /**
     * Stores the header by name and appends its serialized line. A repeated name replaces the map
     * entry but adds a second line, so both lines are sent; only a redirection rebuild collapses
     * them to one per name.
     */
    public void addHeader(String header, String value, boolean encode) throws IOException {
        if (encode) {
            value = URLEncoder.encode(value, "UTF-8");
        }
        headerMap.put(header, value);
        headerbaos.write((header + ": " + value + NEWLINE).getBytes("UTF-8"));
    }

    public void addParam(String param, String value) throws IOException {
        addParam(param, value, true);
    }

    /**
     * Builds the query string for the request line, with an & before every pair except the first.
     * For example, addParam("q", "a b") then addParam("n", "1") gives q=a+b&n=1.
     */
    public void addParam(String param, String value, boolean encode) throws IOException {
        if (encode) {
            value = URLEncoder.encode(value, "UTF-8");
        }
        if ((paramMap.size() > 0) && (paramBuffer.length() > 0)) {
            paramBuffer.append("&");
        }
        paramMap.put(param, value);
        paramBuffer.append(param + "=" + (value));
    }

    /**
     * Appends UTF-8 bytes to the body and enlarges the write-buffer size. A null or empty string
     * adds nothing but still creates the body stream.
     */
    public void setBody(String data) throws IOException {
        if (bodybaos == null) {
            bodybaos = new ByteArrayOutputStream();
        }
        if (data != null && !data.equals("")) {
            bodybaos.write(data.getBytes("UTF-8"));
            inputdatasize += bodybaos.toByteArray().length;
        }
    }

    public void setBody(byte[] data) throws IOException {
        if (bodybaos == null) {
            bodybaos = new ByteArrayOutputStream();
        }
        if (data != null && !(data.length <= 0)) {
            bodybaos.write(data);
            inputdatasize += bodybaos.toByteArray().length;
        }
    }

    /**
     * Works only for POST: it serializes the parts, sets Content-Length and Content-Type, then
     * appends the encoded bytes as the body. For other methods it only logs, and no body is sent.
     */
    public void setBody(Multipart mimedata) throws IOException {
        if (reqType.equals("POST")) {
            mimedata.processMultipart(false);
            addHeader("Content-Length", "" + mimedata.getContentLength());
            addHeader("Content-Type", mimedata.getContentType(), false);
            setBody(mimedata.getData());
        } else {
            logger.log(SEVERE, "Multipart header supported only on POST request. Current request type : {0}", new Object[]{reqType});
        }
    }

    public void connect() throws IOException {
        connect(20000);
    }

    /**
     * First tries a pooled keep-alive socket, never for websocket connections. Otherwise it
     * snapshots the request into a wrapper and asks the selector pool to open a socket to
     * connecthost:connectport. The pool is chosen by the origin port even when the socket goes to
     * a proxy port.
     */
    public void connect(long timeout) throws IOException {
        if (!isWebsocketConnection && ConnectionManager.isKeepaliveEnabled() && isKeepaliveConnectionAvailable(timeout)) {
            //Connection Established.
            logger.log(INFO, "Since keep alive is enabled, connection established with preused connection...");
            statReports.put("inittime", System.currentTimeMillis());
            return;
        }
        createRequestWrapper();
        if (this.highpriority) {
            SelectorPoolFactory.getHighPriorityInstance(port).connect(connecthost, connectport, this, timeout);
        } else {
            SelectorPoolFactory.getInstance(port).connect(connecthost, connectport, this, timeout);
        }
        statReports.put("inittime", System.currentTimeMillis());
    }

    /**
     * Reuses a pooled socket only if a one-byte probe read shows it is still open. Proxied entries
     * are looked up by proxy, origin and credentials, and their socket already carries a tunnel.
     * So the listener is restored, no CONNECT is sent, and TLS resumes on the stored engine with
     * the handshake marked done. The key is re-attached to this object and ON_CONNECT fires
     * directly. Any exception means no reuse, and a fresh connect follows.
     */
    private boolean isKeepaliveConnectionAvailable(long timeout) throws IOException {
        //Keep Alive is Enabled.
        try {
            if (proxyEnabled) {
                HttpKeepaliveConnection obj = ConnectionManager.getAvailableConnection(connecthost, connectport, host, port, proxyUsername, proxyPassword);
                if (obj == null) {
                    return false;
                } else {
                    setRequestListener();
                    isProxyConnectRequest = false;
                    if (isHttps()) {
                        isSSL = true;
                    }
                    SocketChannel socketChannel = obj.getSocketChannel();
                    if (isConnectionOpen(socketChannel)) {
                        sc = socketChannel;
                        if (isSSL) {
                            // A pooled TLS tunnel without a stored engine cannot be resumed, so a
                            // new connection is made instead.
                            if (obj.getSSLEngine() == null) {
                                return false;
                            }
                            ssl = new SSLWrapper(sc, obj.getSSLEngine(), this.host, this.sniServerName, true);
                            this.setHSDone();
                            ssl.setSSLHSComplete(true);
                        }
                        createRequestWrapper();
                        setSelectionKey(obj.getSelectionKey());
                        key.attach(this);
                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        // A connect deadline is set just as it would be for a new connection.
                        setConnectExpireTime(System.currentTimeMillis() + timeout);
                        NetworkEventProcessor.process(this, EventConstants.ON_CONNECT);
                        initConnectTime = System.currentTimeMillis();
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                HttpKeepaliveConnection obj = ConnectionManager.getAvailableConnection(host, port);
                if (obj == null) {
                    return false;
                } else {
                    SocketChannel socketChannel = obj.getSocketChannel();
                    if (isConnectionOpen(socketChannel)) {
                        sc = socketChannel;
                        initConnectTime = System.currentTimeMillis();
                        if (isSSL) {
                            ssl = new SSLWrapper(sc, obj.getSSLEngine(), this.host, this.sniServerName, true);
                            this.setHSDone();
                            ssl.setSSLHSComplete(true);
                        }
                        createRequestWrapper();
                        setSelectionKey(obj.getSelectionKey());
                        key.attach(this);
                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        setConnectExpireTime(System.currentTimeMillis() + timeout);
                        NetworkEventProcessor.process(this, EventConstants.ON_CONNECT);
                        statReports.put("inittime", System.currentTimeMillis());
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(INFO, "Exception during keepalive connection checking ", e);
            return false;
        }
    }

    /**
     * The wrapper gets shallow copies of the header and parameter maps. Headers or parameters
     * added after this are still written to the socket but are not seen through the wrapper.
     */
    public void createRequestWrapper() {
        requestWrapper = new HttpRequestWrapper(host, port, reqType, https, url, (HashMap) headerMap.clone(), (HashMap) paramMap.clone());
        requestWrapper.setURI(uri);
    }

    protected boolean isHttps() {
        return isHttps(url);
    }

    protected boolean isHttps(String url) {
        if (!(url.startsWith("https://") || url.startsWith("wss://"))) {
            return false;
        } else {
            this.https = true;
        }
        return this.https;
    }

    /**
     * Serializes and sends the whole request while holding lock. A CONNECT request carries only
     * the Host and Proxy-Authorization lines. GET-like and POST-like methods send the request line
     * with query string and the headers; POST also sends the body unless stream writing is
     * registered. The buffer is written in a loop with a 1 ms sleep until every byte is out, so
     * the caller blocks until then. Afterwards it starts the read deadline, records statistics and
     * fires ON_SUBMIT, or ON_WRITE_REFILL when the body will be streamed.
     */
    public void writeData() throws IOException {
        synchronized (lock) {
            // writeinittime is set only once and never for the CONNECT write, so writetime covers
            // only the real request.
            if (!statReports.containsKey("writeinittime")) {
                if (!isProxyConnectRequest) {
                    statReports.put("writeinittime", System.currentTimeMillis());
                }
            }
            if (uri != null && !(uri.length() <= 0)) {
                inputdatasize += uri.length();
            }
            if (paramBuffer.length() > 0) {
                inputdatasize += paramBuffer.toString().getBytes("UTF-8").length;
            }

            if (headerbaos != null && !(headerbaos.toByteArray().length <= 0)) {
                inputdatasize += headerbaos.toByteArray().length;
            }
            // The capacity must hold everything put below, or put throws BufferOverflowException.
            this.writeBB = ByteBuffer.allocate(inputdatasize);
            if (this.isProxyConnectRequest) {
                // The credentials are user:password in UTF-8, Base64-encoded. The request ends
                // with a blank line and has no body.
                String fline = "CONNECT" + " " + host + ":" + port + " " + "HTTP/1.1" + NEWLINE + "Host" + ": " + host + ":" + port + NEWLINE + "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString((proxyUsername + ":" + proxyPassword).getBytes("UTF-8")) + NEWLINE;
                writeBB.put(fline.getBytes("UTF-8"));
                writeBB.put(NEWLINE.getBytes());
                this.writeCompleted = true;
            } else {
                if (reqType.equals("GET") || NioConfManager.isSupportedGetRequest(reqType)) {
                    if (paramBuffer.length() > 0) {
                        // The query string is appended to the stored uri field itself, not to a
                        // copy.
                        uri = uri + "?" + paramBuffer.toString();
                    }
                    String fline = null;
                    fline = reqType + " " + uri + " " + "HTTP/1.1" + NEWLINE;
                    writeBB.put(fline.getBytes("UTF-8"));
                    writeBB.put(headerbaos.toByteArray());
                    writeBB.put(NEWLINE.getBytes());
                    this.writeCompleted = true;
                } else if (reqType.equals("POST") || NioConfManager.isSupportedPostRequest(reqType)) {
                    if (paramBuffer.length() > 0) {
                        uri = (uri) + "?" + paramBuffer.toString();
                    }
                    String fline = null;
                    fline = reqType + " " + uri + " " + "HTTP/1.1" + NEWLINE;
                    writeBB.put(fline.getBytes("UTF-8"));
                    writeBB.put(headerbaos.toByteArray());
                    writeBB.put(NEWLINE.getBytes("UTF-8"));
                    // With stream writing, only the headers go out here and the body follows
                    // through writeToStream. writeCompleted stays false, so ON_WRITE_REFILL fires
                    // instead of ON_SUBMIT.
                    if (!streamwrite) {
                        if (bodybaos != null) {
                            writeBB.put(bodybaos.toByteArray());
                        }
                        this.writeCompleted = true;
                    }
                }
            }
            int written = 0;
            if (this.isSSL) {
                writeBB.flip();
                while (writeBB.hasRemaining()) {
                    // Under TLS nothing is written until the handshake reports done; the loop
                    // keeps retrying with a 1 ms sleep until then.
                    if (ssl.doHandshake(key)) {
                        written = ssl.write(writeBB);
                    }
                    try {
                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }
                }
            } else {
                writeBB.flip();
                while (writeBB.hasRemaining()) {
                    written = sc.write(writeBB);
                    try {
                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }
                }
            }
            // The read deadline starts only after the full request is out, and only once per
            // submission.
            if (this.writeCompleted == true) {
                this.requestSubmitted = true;
                if (timeoutstate && (tmentryadded == false)) {
                    readexpiretime = System.currentTimeMillis() + readtimeout;
                    ReadTimeOutListener.TRACKER.touch(readexpiretime, this);
                    tmentryadded = true;
                }
            }
            // After the CONNECT write the header block is kept, because the real request still has
            // to be written. With internal redirection it is kept for rebuilding. Otherwise both
            // buffers are released.
            if (!isProxyConnectRequest && !internalRedirection) {
                headerbaos = null;
                bodybaos = null;
                bytesWritten += written;
                statReports.put("byteswritten", bytesWritten);
                // A single writetime duration is recorded only for one-shot requests; websocket
                // and stream writes just record the latest write time.
                if (!(isWebsocketConnection || streamwrite)) {
                    statReports.put("writeendtime", System.currentTimeMillis());
                    statReports.put("writetime", (Long.parseLong(statReports.get("writeendtime").toString()) - Long.parseLong(statReports.get("writeinittime").toString())));
                } else {
                    statReports.put("lastwrittentime", System.currentTimeMillis());
                }
            }
            if (writeCompleted) {
                EventDispatcher.process(this, EventConstants.ON_SUBMIT);
            } else if (streamwrite) {
                // The connect-timeout entry is removed, and the wrapper is given this request
                // before the listener is asked for body data.
                ConnectTimeOutListener.TRACKER.remove(connectexpiretime, key);
                requestWrapper.setRequest(this);
                EventDispatcher.process(this, EventConstants.ON_WRITE_REFILL);
            }
            this.writeBB = null;
        }
    }

    public void writeToStream(String data, boolean isFinalChunk) throws IOException {
        writeToStream(data.getBytes(StandardCharsets.UTF_8), isFinalChunk);
    }

    public void writeToStream(byte[] data, boolean isFinalChunk) throws IOException {
        writeToStream(ByteBuffer.wrap(data), isFinalChunk);
    }

    /**
     * Sends one chunk of a streamed body; when isFinalChunk is set, completeWriteToStream also
     * sends the terminating empty chunk. Non-final chunks fire ON_WRITE_REFILL to ask for more.
     * registerStreamWrite and a Transfer-Encoding: chunked header are both required first.
     */
    private void writeToStream(ByteBuffer data, boolean isFinalChunk) throws IOException {
        if (isFinalWriteChunkSent) {
            throw new IOException("Final write chunk already sent.");
        }
        chunkWrite(data);
        if (isFinalChunk) {
            completeWriteToStream();
        } else {
            statReports.put("lastwrittentime", System.currentTimeMillis());
            statReports.put("byteswritten", bytesWritten);
            EventDispatcher.process(this, EventConstants.ON_WRITE_REFILL);
        }
    }

    /**
     * Ends a streamed body with a zero-length chunk, marks the request submitted, starts the read
     * deadline and switches the key to read-only interest. A second call throws, and so does any
     * writeToStream after it.
     */
    public void completeWriteToStream() throws IOException {
        if (isFinalWriteChunkSent) {
            throw new IOException("Final write chunk already sent.");
        }
        isFinalWriteChunkSent = true;
        chunkWrite(ByteBuffer.allocate(0));
        writeCompleted = true;
        requestSubmitted = true;
        if (timeoutstate && (tmentryadded == false)) {
            readexpiretime = System.currentTimeMillis() + readtimeout;
            ReadTimeOutListener.TRACKER.touch(readexpiretime, this);
            tmentryadded = true;
        }
        statReports.put("lastwrittentime", System.currentTimeMillis());
        statReports.put("writeendtime", System.currentTimeMillis());
        // writeinittime was set by the header write in writeData, so writetime spans from the
        // headers to the last chunk.
        statReports.put("writetime", (Long.parseLong(statReports.get("writeendtime").toString()) - Long.parseLong(statReports.get("writeinittime").toString())));
        key.interestOps(SelectionKey.OP_READ);
    }

    /**
     * Frames the data as one HTTP chunk and writes all of it, sleeping 1 ms between attempts. The
     * check compares the stored header value, so Transfer-Encoding must have been added with
     * exactly chunked; anything else throws.
     */
    private void chunkWrite(ByteBuffer data) throws IOException {
        if (streamwrite && headerMap.get("Transfer-Encoding") != null && headerMap.get("Transfer-Encoding").equals("chunked")) {
            data = getChunkedData(data);
            int written = 0;
            while (data.hasRemaining()) {
                if (this.isSSL) {
                    written += ssl.write(data);
                    try {
                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }
                } else {
                    written += sc.write(data);
                    try {
                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }
                }
            }
            bytesWritten += written;
        } else {
            logger.log(SEVERE, "Stream write not supported/registered other than a chunked encode connection.");
            throw new IOException("Stream write not supported/registered other than a chunked encode connection");
        }
    }

    /**
     * Builds hex length, CRLF, data, CRLF from the buffer's whole backing array. The five bytes
     * hello become 5\r\nhello\r\n, which is 10 bytes; 26 bytes get the length 1a. An empty buffer
     * gives 0\r\n\r\n, the terminating chunk.
     */
    public ByteBuffer getChunkedData(ByteBuffer data) throws IOException {
        try {
            byte[] dat = data.array();
            byte[] hex = Integer.toHexString(dat.length).getBytes("UTF-8");
            byte[] newline = NEWLINE.getBytes("UTF-8");
            int destbuffsize = hex.length + newline.length + dat.length + newline.length;
            ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream(destbuffsize);
            chunkBuffer.write(hex);
            chunkBuffer.write(newline);
            chunkBuffer.write(dat);
            chunkBuffer.write(newline);
            return ByteBuffer.wrap(chunkBuffer.toByteArray());
        } catch (Exception ex) {
            logger.log(INFO, " Exception ", ex);
            throw new IOException("Error forming chunked data for " + this.url + " : " + ex.getMessage());
        }
    }

    /**
     * Only these four methods may stream a body. writeData leaves the body out only in its
     * POST-like branch, which PUT, PATCH and DELETE reach only when NioConfManager lists them as
     * supported POST requests.
     */
    public void registerStreamWrite() throws IOException {
        if (reqType.equals("POST") | reqType.equals("PUT") | reqType.equals("PATCH") | reqType.equals("DELETE")) {
            streamwrite = true;
        } else {
            throw new IOException("Chunked stream write supported only for POST or PUT or PATCH or DELETE requests");
        }
    }

    public long getReadExpireTime() {
        return readexpiretime;
    }

    public long getPingExpireTime() {
        return pingExpireTime;
    }

    /**
     * Always returns false, so no read-timeout entry is treated as stale here.
     */
    public boolean isInvalidReadTimeoutEntry(long time) {
        return false;
    }

    public boolean isInvalidPingTimeoutEntry(long time) {
        return false;
    }

    /**
     * Also returns false before any channel is set, because the resulting exception is caught.
     */
    public boolean isConnectionOpen() {
        try {
            return sc.isOpen();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Probes a socket by reading one byte: -1 means the peer has closed it, and any exception also
     * counts as closed.
     */
    private boolean isConnectionOpen(SocketChannel channel) {
        try {
            if (!channel.isOpen() || channel.socket().isClosed()) {
                return false;
            }
            ByteBuffer bb = ByteBuffer.allocate(1);
            int readcount = channel.read(bb);
            if (readcount < 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public void doPing() {

    }

    /**
     * Records the key on first use, runs the wrapper's handshake, and copies its handshake figures
     * into statReports. ssl must already exist, which is only the case for TLS connections.
     */
    public boolean doHandshake(SelectionKey key) throws IOException {
        if (this.key == null) {
            this.key = key;
        }
        boolean status = ssl.doHandshake(key);
        if (isSSL) {
            Iterator iter = ssl.handshakeReports().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();
                statReports.put(pair.getKey(), pair.getValue());
            }
        }
        return status;
    }

    /**
     * Runs under lock for each readable event. It appends socket data to the read buffer, finds
     * and parses the response header, then takes the body as chunked, by Content-Length, or until
     * close. Data that cannot be used yet, such as a partial header, size line or chunk, stays
     * buffered and the key stays interested in reads. End of stream, or too many empty reads,
     * records the read end time and throws IOException.
     */
    public void readData(SelectionKey key) throws IOException, CancelledKeyException {
        synchronized (lock) {
            if (isClosed()) {
                return;
            }
            if (!statReports.containsKey("readinittime")) {
                if (!isProxyConnectRequest) {
                    statReports.put("readinittime", System.currentTimeMillis());
                }
            }
            if (this.key == null) {
                this.key = key;
            }
            int count = -1;
            if (isSSL) {
                // Under TLS nothing is read until the handshake is complete and the request has
                // been fully sent.
                if (ssl.doHandshake(key)) {
                    if (requestSubmitted) {
                        count = ssl.read();
                        byteBuffer = ssl.getDataBuffer();
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                count = ((SocketChannel) key.channel()).read(byteBuffer);
            }
            // Bytes of the CONNECT reply are not counted.
            if (!isProxyConnectRequest) {
                bytesRead += count;
            }
            if (count > 0) {
                this.zeroReadCount = 0;
                pendingcount = count;
                // On the first call this also parses the header and may already complete the whole
                // response; later calls only flip the buffer for reading.
                if (isHeaderComplete(byteBuffer)) {
                    // Each read with data moves the read deadline readtimeout ms further out, so
                    // the timeout measures silence rather than total time.
                    if (timeoutstate && !closed) {
                        long oldTime = readexpiretime;
                        readexpiretime = System.currentTimeMillis() + readtimeout;
                        ReadTimeOutListener.TRACKER.update(oldTime, readexpiretime, this);
                    }
                    // Set when parseResponse already finished the response or the CONNECT reply,
                    // so any leftover bytes are discarded.
                    if (requestComplete) {
                        key.interestOps(SelectionKey.OP_READ);
                        clearBuffer(byteBuffer);
                        return;
                    }
                    if (response.isChunked()) {
                        // Each pass consumes a size line and as much chunk data as this read
                        // holds. The loop returns when the buffer is used up or more data is
                        // needed.
                        while (true) {
                            int clen = -1;
                            if (chunkBuffer == null) {
                                // Skips the CRLF left over from a chunk that ended exactly at the
                                // previous buffer's edge.
                                if (byteBuffer.remaining() >= 2 && pendingnlcut == 2) {
                                    byteBuffer.position(byteBuffer.position() + 2);
                                    pendingnlcut = 0;
                                }
                                int chunklength = getChunkLength(byteBuffer);
                                if (chunklength == -1) {//Need more data
                                    key.interestOps(SelectionKey.OP_READ);
                                    // copyPending moves the unread tail to the buffer start and
                                    // leaves the buffer in write mode, so the next read appends
                                    // the rest of the size line.
                                    copyPending(byteBuffer);
                                    return;
                                }
                                // A size of 0 marks the last chunk. Buffered mode delivers the
                                // whole collected body in one ON_RESPONSE, then close() closes the
                                // socket or returns it to the pool.
                                if (chunklength == 0) {
                                    if (bufferingConnection) {
                                        if (streamBuffer != null && streamBuffer.size() > 0) {
                                            response.addChunk(streamBuffer.toByteArray());
                                            EventDispatcher.process(this, EventConstants.ON_RESPONSE);
                                            clearEOFBuffer();
                                        }
                                    }
                                    clearBuffer(byteBuffer);
                                    if (response.isChunked()) {
                                        if (!ConnectionManager.isKeepaliveEnabled()) {
                                            EventDispatcher.process(this, EventConstants.ON_DISCONNECT);
                                        }
                                    }
                                    readEndTime();
                                    close();
                                    return;
                                }
                                // clen is the part of this chunk present now; the rest arrives in
                                // later reads through the chunkBuffer path below.
                                chunkBuffer = ByteBuffer.allocate(chunklength);
                                clen = chunklength;
                                if (byteBuffer.remaining() < chunklength) {
                                    clen = byteBuffer.remaining();
                                }
                                if (clen > 0) {
                                    byte[] chunk = new byte[clen];
                                    byteBuffer.get(chunk);
                                    chunkBuffer.put(chunk);
                                    if (clen == chunklength) {		// current chunks data is received completely
                                        if (bufferingConnection) {
                                            try {
                                                streamBuffer.write(chunk);
                                                chunkBuffer = null;
                                            } catch (Exception ee) {
                                                logger.log(INFO, "Exception - readData : ", ee);
                                            }
                                        } else {
                                            if (!delimited) {
                                                response.addChunk(chunk);
                                                dispatch();
                                            } else {
                                                doDelimitedCheck(chunk);
                                            }
                                            chunkBuffer = null;
                                        }
                                        key.interestOps(SelectionKey.OP_READ);
                                        // The CRLF after the chunk data is skipped now if present;
                                        // otherwise pendingnlcut records it for the next read.
                                        if (byteBuffer.remaining() >= 2) {
                                            byteBuffer.position(byteBuffer.position() + 2);
                                        } else {
                                            pendingnlcut = 2;
                                        }
                                        int chunkDatalen = chunk.length;
                                        pendingcount = pendingcount - chunkDatalen;
                                        chunk = null;
                                        //Since one byte buffer may contain multiple chunks.
                                        if (byteBuffer.hasRemaining()) {
                                            continue;
                                        }
                                    } else {
                                        key.interestOps(SelectionKey.OP_READ);
                                    }
                                } else {
                                    key.interestOps(SelectionKey.OP_READ);
                                }
                            }
                            // Reached with a partly filled chunkBuffer. If this read holds fewer
                            // bytes than the chunk still needs, all of them are stored and the
                            // method waits for more.
                            if (byteBuffer.hasRemaining()) {
                                if ((chunkBuffer.limit() - chunkBuffer.position()) > pendingcount) {
                                    //partial Need more data
                                    byte[] data = new byte[pendingcount];
                                    byteBuffer.get(data);
                                    chunkBuffer.put(data);
                                    data = null;
                                    clearBuffer(byteBuffer);
                                    key.interestOps(SelectionKey.OP_READ);
                                    return;
                                }
                            } else {
                                //byteBuffer has no data
                                key.interestOps(SelectionKey.OP_READ);
                                clearBuffer(byteBuffer);
                                return;
                            }
                            // Otherwise exactly the missing bytes complete the chunk, which is
                            // then buffered or delivered like a chunk that arrived in one piece.
                            byte[] data = new byte[(chunkBuffer.limit() - chunkBuffer.position())];
                            byteBuffer.get(data);
                            chunkBuffer.put(data);
                            int dataLen = data.length;
                            byte[] chunkData = new byte[chunkBuffer.limit()];
                            chunkBuffer.flip();
                            chunkBuffer.get(chunkData);
                            if (bufferingConnection) {
                                try {
                                    streamBuffer.write(chunkData);
                                    chunkBuffer = null;
                                    chunkData = null;
                                } catch (Exception eee) {
                                    logger.log(INFO, "Exception - readData : ", eee);
                                }
                            } else {
                                if (!delimited) {
                                    response.addChunk(chunkData);
                                    dispatch();
                                } else {
                                    doDelimitedCheck(chunkData);
                                }
                                chunkData = null;
                                chunkBuffer = null;
                            }
                            key.interestOps(SelectionKey.OP_READ);
                            if (byteBuffer.remaining() >= 2) {
                                byteBuffer.position(byteBuffer.position() + 2);
                            } else {
                                pendingnlcut = 2;
                            }
                            pendingcount = pendingcount - dataLen;
                            data = null;
                        }
                    } else {//Non-chunked response
                        // A non-null bodyBuffer means a Content-Length body is being collected; a
                        // non-null streamBuffer means a body that lasts until close.
                        if (byteBuffer.hasRemaining()) {
                            if (bodyBuffer != null) {
                                // When enough bytes have arrived, stream mode sends the final
                                // slice with ON_COMPLETE. Otherwise the whole body is assembled,
                                // parsed as multipart if needed, and delivered in one ON_RESPONSE.
                                // Example: Content-Length 1000 with 600 bytes stored needs 400
                                // more, and a 500-byte read supplies them.
                                if ((bodyBuffer.limit() - bodyBuffer.position()) <= byteBuffer.remaining()) {//complete data received
                                    byte[] data = new byte[(bodyBuffer.limit() - bodyBuffer.position())];
                                    byteBuffer.get(data);
                                    if (streammode) {
                                        response.addChunk(data);
                                        data = null;
                                        EventDispatcher.process(this, EventConstants.ON_COMPLETE);
                                    } else {
                                        bodyBuffer.put(data);
                                        byte[] responseData = new byte[bodyBuffer.limit()];
                                        bodyBuffer.flip();
                                        bodyBuffer.get(responseData);
                                        if (response.isMultipart()) {
                                            parseMultipart(responseData);
                                        } else {
                                            response.setBody(responseData);
                                        }
                                        data = null;
                                        responseData = null;
                                        EventDispatcher.process(this, EventConstants.ON_RESPONSE);
                                    }
                                    close();
                                    this.requestComplete = true;
                                    bodyBuffer = null;
                                } else {
                                    // Not enough yet: every byte of this read is stored, and in
                                    // stream mode it is also passed on as ON_DATA.
                                    byte[] data = new byte[pendingcount];
                                    byteBuffer.get(data);
                                    bodyBuffer.put(data);
                                    if (streammode) {
                                        response.addChunk(data);
                                        EventDispatcher.process(this, EventConstants.ON_DATA);
                                    }
                                    data = null;
                                    key.interestOps(SelectionKey.OP_READ);
                                }
                            } else if (streamBuffer != null) {
                                // Body that lasts until close: bytes are only collected here, and
                                // close() delivers them outside stream mode.
                                byte[] data = new byte[pendingcount];
                                byteBuffer.get(data);
                                streamBuffer.write(data);
                                if (streammode) {
                                    response.addChunk(data);
                                    EventDispatcher.process(this, EventConstants.ON_DATA);
                                }
                                data = null;
                                key.interestOps(SelectionKey.OP_READ);
                            }
                        } else {
                            key.interestOps(SelectionKey.OP_READ);
                        }
                        clearBuffer(byteBuffer);
                    }
                } else {//Need more data
                    // isHeaderComplete sets closeConnection for a reply not starting with HTTP.
                    // The synthesized 403 goes out as ON_RESPONSE, which notifyListener routes to
                    // onResponseError.
                    if (closeConnection) {
                        clearBuffer(byteBuffer);
                        EventDispatcher.process(this, EventConstants.ON_RESPONSE);
                        readEndTime();
                        close();
                    } else {
                        key.interestOps(SelectionKey.OP_READ);
                        return;
                    }
                }
            } else if (count < 0) {
                // End of stream: the read time is recorded before the exception goes to the
                // caller.
                readEndTime();
                throw new IOException("Read -1");
            } else if (count == 0) {
                // Reads of zero bytes are tolerated up to maxZeroReadCount times in a row.
                zeroReadCount++;
                key.interestOps(SelectionKey.OP_READ);
                if (zeroReadCount > maxZeroReadCount) {
                    readEndTime();
                    throw new IOException("Key Read Count = 0 : Max Crossed");
                }
            }
        }
    }

    public void setMaxZeroReadCount(int newMaxZeroCount) {
        maxZeroReadCount = newMaxZeroCount;
    }

    /**
     * Needs readinittime, which readData sets on its first call outside the CONNECT exchange; the
     * CONNECT exchange is skipped here as well.
     */
    private void readEndTime() {
        if (!isProxyConnectRequest) {
            statReports.put("readendtime", System.currentTimeMillis());
            statReports.put("bytesread", bytesRead);
            statReports.put("readtime", (Long.parseLong(statReports.get("readendtime").toString()) - Long.parseLong(statReports.get("readinittime").toString())));
        }
    }

    private void doDelimitedCheck(byte[] data) throws IOException {
        delimbaos.write(data);
        doDelimitedCheck();
    }

    /**
     * Splits the collected bytes into messages framed as a decimal length, CRLF, then that many
     * bytes. With no message open, the text before the first CRLF is parsed as the length; a
     * non-number is discarded up to that CRLF. With a message open, bytes fill delimitedBuffer,
     * each completed message goes to addChunk and dispatch, and any surplus is parsed again by
     * recursion. Example: 5\r\nhello3\r\nabc delivers hello then abc, while 5\r\nhel waits for 2
     * more bytes.
     */
    private void doDelimitedCheck() throws IOException {
        byte[] chunk = delimbaos.toByteArray();
        if (delimitedBuffer == null) {
            boolean chunkpresent = false;
            for (int i = 0; i < (chunk.length - 1) && (chunkpresent == false); i++) {
                if ((chunk[i] == 13) && (chunk[i + 1] == 10)) {
                    try {
                        int delimlength = Integer.parseInt(new String(chunk, 0, i));
                        delimitedBuffer = ByteBuffer.allocate(delimlength);
                        delimbaos = new ByteArrayOutputStream();
                        if (chunk.length >= (i + 2)) {
                            delimbaos.write(chunk, i + 2, chunk.length - (i + 2));
                            doDelimitedCheck();
                        }
                        chunkpresent = true;
                    } catch (NumberFormatException ex) {
                        delimbaos = new ByteArrayOutputStream();
                        if (chunk.length >= (i + 2)) {
                            delimbaos.write(chunk, i + 2, chunk.length - (i + 2));
                            doDelimitedCheck();
                        }
                    }
                }
            }
        } else {
            int remdatalength = delimitedBuffer.limit() - delimitedBuffer.position();
            if (chunk.length < remdatalength) {
                delimitedBuffer.put(chunk);
                delimbaos = new ByteArrayOutputStream();
            } else if (chunk.length == remdatalength) {
                delimitedBuffer.put(chunk, 0, remdatalength);
                byte[] result = new byte[delimitedBuffer.limit()];
                delimitedBuffer.flip();
                delimitedBuffer.get(result, 0, result.length);
                delimitedBuffer = null;
                response.addChunk(result);
                dispatch();
                delimbaos = new ByteArrayOutputStream();
            } else {
                delimitedBuffer.put(chunk, 0, remdatalength);
                byte[] result = new byte[delimitedBuffer.limit()];
                delimitedBuffer.flip();
                delimitedBuffer.get(result, 0, result.length);
                delimitedBuffer = null;
                response.addChunk(result);
                dispatch();
                delimbaos = new ByteArrayOutputStream();
                delimbaos.write(chunk, remdatalength, chunk.length - remdatalength);
                doDelimitedCheck();
            }
        }
    }

    /**
     * Compacts the buffer: unread bytes move to the start, and the buffer stays in write mode
     * after them for the next channel read. With nothing unread it is simply cleared.
     */
    private void copyPending(ByteBuffer bb) {
        int rem = bb.remaining();
        if (rem == 0) {
            bb.clear();
            return;
        }
        byte[] remdata = new byte[rem];
        bb.get(remdata);
        bb.clear();
        bb.put(remdata);
        remdata = null;
    }

    /**
     * Under TLS the read buffer is the wrapper's data buffer, so that buffer is cleared as well.
     */
    protected void clearBuffer(ByteBuffer bb) {
        if (isSSL) {
            ssl.clearDataBuffer();
        }
        bb.clear();
    }

    /**
     * Discards any collected body without delivering it.
     */
    private void clearEOFBuffer() {
        try {
            if (streamBuffer != null) {
                streamBuffer.reset();
                streamBuffer.close();
                streamBuffer = null;
            }
        } catch (Exception e) {
            logger.log(INFO, "Exception - clearEOFBuffer : ", e);
        }
    }

    /**
     * Handles three cases. If the header was already parsed, it flips the buffer and returns true
     * for body reading. If there is no header yet and the reply does not start with HTTP, it
     * synthesizes a 403 and sets closeConnection. Otherwise it scans absolute indexes 0 to
     * position-4 for CRLFCRLF, so the buffer must still be in write mode. Example: a 38-byte
     * header has its CRLFCRLF at index 34, giving headerLength 38, and parseResponse then runs.
     */
    protected boolean isHeaderComplete(ByteBuffer bb) throws IOException {
        if (headerComplete && headerread) {
            bb.flip();
            return true;
        } else if (!headerComplete && !isProperHttpResponse(bb)) {
            closeConnection = true;
            response = new HttpResponse();
            response.setResponseCode("403");
            requestWrapper.setResponse(response);
            return headerComplete;
        } else {
            for (int i = 0; (i <= (bb.position() - 4)) && ((headerComplete == false)); i++) {
                if ((bb.get(i) == 13) && (bb.get(i + 1) == 10) && (bb.get(i + 2) == 13) && (bb.get(i + 3) == 10)) {
                    this.headerComplete = true;
                    this.headerLength = i + 4;
                }
            }
            if (headerComplete) {
                response = new HttpResponse();
                response.setResponseChunkQueueLimit(this.maxResponseChunkQueueLimit);
                requestWrapper.setResponse(response);
                parseResponse(bb);
            }
            return headerComplete;
        }
    }

    /**
     * Compares the first four bytes, by absolute index, with the ASCII codes of HTTP.
     */
    protected boolean isProperHttpResponse(ByteBuffer tempbb) {
        boolean validResponse = false;
        try {
            if (tempbb.get(0) == 72 && tempbb.get(1) == 84 && tempbb.get(2) == 84 && tempbb.get(3) == 80) {
                validResponse = true;
            }
        } catch (Exception e) {
            logger.log(INFO, "Exception - isProperHttpResponse : ", e);
        }
        return validResponse;
    }

    /**
     * Looks for the CRLF ending a chunk-size line that starts at the current position. When found,
     * the line and its CRLF are consumed and the text is parsed as hexadecimal, so 1a gives 26.
     * Otherwise it returns -1 and consumes nothing. A zero size in stream mode with no trailer
     * fires ON_COMPLETE.
     */
    protected int getChunkLength(ByteBuffer bb) throws IOException {
        int chunkcharcount = -1;
        boolean chunklengthpresent = false;
        int cntcharcount = 0;
        int remaining = bb.remaining();
        int i = bb.position();
        for (int counter = 2; (counter < remaining) && (chunklengthpresent == false); counter = counter + 2, i++)//Partial Data recheck needed
        {
            if ((bb.get(i) == 13) && (bb.get(i + 1) == 10)) {
                chunklengthpresent = true;
                chunkcharcount = cntcharcount;
            }
            cntcharcount++;
        }
        if (chunklengthpresent) {
            byte[] lendata = new byte[chunkcharcount];
            bb.get(lendata);
            byte[] nl = new byte[2];
            bb.get(nl);
            String chunklen = new String(lendata);
            int chunklength = Integer.parseInt(chunklen.trim(), 16);
            if (chunklength == 0 && streammode && isLastChunk(bb)) {
                EventDispatcher.process(this, EventConstants.ON_COMPLETE);
            }
            return chunklength;
        } else {
            return -1;
        }
    }

    /**
     * returns true if last buffer.get was '\r\n\r\n'.
     */
    private boolean isLastChunk(ByteBuffer bb) {
        try {
            // Right after the size line, position-2 is the CR of the consumed CRLF. The result is
            // true when another CRLF follows at once, meaning the body ended as 0 CRLF CRLF with
            // no trailers. Reading past the limit throws and counts as false.
            int i = bb.position() - 2;
            if (bb.get(i) == 13 && bb.get(i + 1) == 10 && bb.get(i + 2) == 13 && bb.get(i + 3) == 10) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Parses the status line and headers once, with names lowercased and values trimmed, then
     * chooses how the body is taken. Content-Length 0, or a body already fully buffered, completes
     * at once; a partial body goes to bodyBuffer; chunked bodies are left to readData; with
     * neither, the body is collected until close. A CONNECT reply instead completes the exchange
     * and, for https, prepares TLS for the tunnel.
     */
    public void parseResponse(ByteBuffer bb) throws IOException {
        if (!headerread) {
            // Flips the buffer to read mode; when this method returns, the position sits just
            // after the header.
            bb.flip();
            byte[] headerData = new byte[headerLength];
            bb.get(headerData);
            pendingcount = pendingcount - headerData.length;
            BufferedReader br = new BufferedReader(new StringReader(new String(headerData)));
            String line = br.readLine();
            String tokens[] = line.split(" ");
            String version = tokens[0];
            String responsecode = tokens[1];
            String responsestatusmsg = "";
            if (tokens.length >= 3) {
                // The message is everything after the code, inner spaces included: HTTP/1.1 404
                // Not Found gives offset 8+3+2=13 and the message Not Found.
                responsestatusmsg = line.substring(version.length() + responsecode.length() + 2, line.length());
            } else {
                // With only two tokens the line must end in whitespace, as HTTP/1.1 200 followed
                // by a space does, since split drops the trailing empty token; otherwise the
                // status line is rejected.
                if (!Character.isSpace(line.charAt(line.length() - 1))) { //To skip space at end of line
                    throw new IOException("Invalid HTTP status line in response " + line);
                }
            }
            response.setResponseCode(responsecode);
            response.setResponseMessage(responsestatusmsg);
            String rawUrl = tokens[1];
            while (((line = br.readLine()) != null) && (!line.equals(""))) {
                // Splits on the first colon only, so values that contain colons stay whole.
                tokens = line.split(":", 2);
                if (tokens.length == 2) {
                    response.addHeader((tokens[0]).toLowerCase(), tokens[1].trim());
                } else {
                    logger.log(INFO, "MALFORMWRONGHEADER {0}", new Object[]{line});
                }
            }
            headerData = null;
        }
        headerread = true;
        keepalive = response.isKeepAliveEnabled();
        int code = response.getResponseCode();
        String location = response.getResponseHeader("location");
        String currentURL = requestWrapper.getCompleteHost();
        // A 301 or 302 with a Location header under internal redirection starts a new connection
        // and skips the rest of this response.
        if ((code == 301 || code == 302) && location != null && internalRedirection) {
            doInternalRedirection();
            return;
        }
        // A buffered chunked response needs streamBuffer before readData starts appending chunks
        // to it.
        if (response.isChunked() && bufferingConnection && streamBuffer == null) {
            streamBuffer = new ByteArrayOutputStream();
        }
        if (isProxyConnectRequest) {
            this.requestComplete = true;
            // The tunnel is up; from now on, traffic to an https origin is wrapped in TLS inside
            // it.
            if (isHttps()) {
                this.isSSL = true;
                ssl = new SSLWrapper(sc, this.getHost(), this.sniServerName);
            }
            // the listener goes on with the tunnel: it sees the TLS set up
            EventDispatcher.process(this, EventConstants.ON_RESPONSE);
            isProxyConnectRequest = false;
        } else {
            if (response.getResponseHeader("content-length") != null) {
                String respLength = response.getResponseHeader("content-length");
                int length = Integer.parseInt(respLength.trim());
                // An empty body completes at once: ON_COMPLETE in stream mode, ON_RESPONSE
                // otherwise.
                if (length == 0) {
                    this.requestComplete = true;
                    dispatch(true);
                    readEndTime();
                    close();
                    return;
                }
                // The header ended exactly at the end of the buffer, so the whole body comes in
                // later reads.
                if (bb.remaining() == 0) {
                    bodyBuffer = ByteBuffer.allocate(length);
                } else if ((length > 0) && bb.remaining() >= length) {
                    byte[] data = new byte[length];
                    bb.get(data);
                    pendingcount = pendingcount - data.length;
                    if (response.isMultipart()) {
                        parseMultipart(data);
                    } else {
                        response.setBody(data);
                    }
                    data = null;
                    this.requestComplete = true;
                    dispatch(true);
                    readEndTime();
                    close();
                } else if ((bb.remaining() > 0) && (bb.remaining() < length)) {
                    byte[] data = new byte[bb.remaining()];
                    bb.get(data);
                    pendingcount = pendingcount - data.length;
                    bodyBuffer = ByteBuffer.allocate(length);
                    bodyBuffer.put(data);
                    // Stream mode passes the first slice on at once and marks the response as
                    // streamed.
                    if (streammode) {
                        response.setStreamMode();
                        response.addChunk(data);
                        EventDispatcher.process(this, EventConstants.ON_DATA);
                    }
                    data = null;
                }
            } else {// No content-length header
                // readData decodes chunked bodies right after this method returns.
                if (response.isChunked()) {  //for 0{CRLF}{CRLF}
                    return;
                }
                // With no length and no chunking, the body lasts until the connection closes, so
                // it is collected in streamBuffer.
                response.setAsyncMode();
                streamBuffer = new ByteArrayOutputStream();
                byte[] data = new byte[bb.remaining()];
                bb.get(data);
                pendingcount = pendingcount - data.length;
                streamBuffer.write(data);
                if (streammode) {
                    response.setStreamMode();
                    response.addChunk(data);
                    EventDispatcher.process(this, EventConstants.ON_DATA);
                }
                data = null;
            }
        }
    }

    /**
     * Splits a multipart body on --boundary using the Content-Type's charset, or ISO-8859-1 when
     * none is given. The text before the first delimiter becomes the preamble, each middle piece
     * becomes a Part, and the last piece must be the closing -- with an optional epilogue. Any
     * error is only logged.
     */
    private void parseMultipart(byte[] data) {
        try {
            String contenttype = response.getResponseHeader("content-type");
            String boundary = getHeaderParameter(contenttype, "boundary");
            String charset = getHeaderParameter(contenttype, "charset");
            if (boundary == null) {
                throw new IOException("Invalid MIME Header : " + contenttype);
            }
            if (charset == null) {
                charset = "ISO-8859-1";
            }
            this.multipart = new Multipart(contenttype, boundary, charset);
            // Example: with boundary b, the trimmed body pre--b\r\nA--b\r\nB--b-- splits into pre,
            // \r\nA, \r\nB and --. The two middle pieces become parts, and the final -- means
            // there is no epilogue.
            String parts[] = new String(data, charset).trim().split("--" + boundary);
            for (int i = 1; i < parts.length - 1; i++) {
                Part part = new Part(parts[i], charset);
                multipart.addPart(part);
            }
            response.setMultipartData(multipart);
            multipart.setPreambleContent(parts[0].replace("\r\n", ""));
            if (!parts[parts.length - 1].equals("--")) {
                if (!parts[parts.length - 1].startsWith("--")) {
                    throw new IOException("Invalid MIME content closure " + parts[parts.length - 1]);
                }
                multipart.setEpilogueContent(parts[parts.length - 1].replace("--\r\n", ""));
            }
        } catch (Exception ex) {
            logger.log(SEVERE, "Exception during Multipart parsing : ", ex);
        }
    }

    /**
     * Skips the first segment, the media type, and returns the value of the first later segment
     * that contains the name, without quotes. Example: multipart/mixed; boundary="xyz" gives xyz
     * for boundary. Matching is by substring, and a segment without exactly one = is logged and
     * passed over.
     */
    private String getHeaderParameter(String headerValue, String parameter) {
        String parameters[] = headerValue.split(";");
        for (int i = 1; i < parameters.length; i++) {
            if (parameters[i].contains(parameter)) {
                String[] keyValue = parameters[i].split("=");
                if (keyValue.length == 2) {
                    return keyValue[1].trim().replace("\"", "");
                } else {
                    logger.log(INFO, "UNDEFINED HEADER PARAM : {0}", new Object[]{parameters[i]});
                }
            }
        }
        return null;
    }

    /**
     * Follows a Location header on this same object. It works out the new URL, host, path and
     * port, refuses a redirect to the identical target, and refuses query parameters in Location
     * that were not already added. It then resets the exchange flags, points the connect target at
     * the proxy or the new host, and rebuilds the header block with a new Host header. Finally it
     * makes sure the TLS domain list and the selector pool cover the new target and connects
     * again. Failures are only logged.
     */
    private void doInternalRedirection() {
        try {
            String location = response.getResponseHeader("location");
            String newhost = getHost(location);
            String newuri = getURI(location);
            String newurl = "";
            logger.log(INFO, "[Internal Redirection] [CURRENT URL] {0} [NEW LOCATION] ", new Object[]{this.url, location});
            // For an absolute location with scheme http, host h2, port 8080 and path /x, the first
            // part keeps only http: and the second gives h2:8080, joined with //. A relative
            // location has an empty host and keeps the current URL.
            if (location.startsWith("http")) {
                newurl = location.replaceAll("/.*", "") + "//" + location.replaceAll("http://|https://", "").replaceAll("/.*", "");
            } else {
                if (newhost.length() != 0) {
                    if (this.isHttps()) {
                        newurl = "https://" + newhost;
                    } else {
                        newurl = "http://" + newhost;
                    }
                } else {
                    newhost = host;
                    newurl = this.url;
                }
            }
            // A redirect counts as circular only when host, path, port and scheme all match the
            // current request.
            if (!(this.host.equals(newhost) && this.uri.equals(newuri) && this.port == getPort(location) && isHttps() == isHttps(location))) {
                this.url = newurl;
                this.port = getPort(location);
                setRequestURI(newuri);
                //check params for new hit
                if (location.contains("?")) {
                    // Each parameter named in Location must already exist in paramMap; values are
                    // not compared, and writeData sends the stored parameters again.
                    String[] params = location.split("\\?")[1].split("&");
                    for (int i = 0; i < params.length; i++) {
                        String[] paramSplit = params[i].split("=");
                        if (!this.paramMap.containsKey(paramSplit[0])) {
                            throw new Exception("Undefined params on Redirection");
                        }
                    }
                }
                resetDefaults();
                // connecthost still differs from host when a proxy was set, so the CONNECT setup
                // is repeated for the new origin; otherwise the socket goes straight to the new
                // host.
                if (!connecthost.equals(host)) {
                    setProxy(connecthost, connectport, proxyUsername, proxyPassword);
                } else if (!getHost().isEmpty()) {
                    connecthost = getHost();
                }
                if (!getHost().isEmpty()) {
                    this.host = getHost();
                }
                // the header block is written again from the header map, with the new host
                intializeDefaultParams();
                // intializeDefaultParams appended the default lines a second time, so the block is
                // cleared and rewritten from the map with one line per header name.
                headerbaos.reset();
                for (Object header : headerMap.keySet()) {
                    headerbaos.write((header + ": " + headerMap.get(header) + NEWLINE).getBytes("UTF-8"));
                }
                // A new https host is added to SSLManager's external domain list before
                // connecting.
                if (!this.isValidDomain(host) && this.isHttps()) {
                    this.updateValidDomain(host);
                }
                // A selector pool is created for a port that has none yet.
                if (!this.isPortInitiated(port)) {
                    this.initializeSelectorpool(port);
                }
                // The new connection needs its own TLS handshake, and redirect stops a second
                // ON_SUBMIT from reaching the listener.
                this.hsdone = false;
                this.redirect = true;
                byteBuffer = ByteBuffer.allocate(MAX_SIZE);
                connect();
            } else {
                throw new Exception("Circular Redirection");
            }
        } catch (Exception e) {
            logger.log(INFO, "Exception during internal redirection : ", e);
        }
    }

    public HttpResponse getResponse() {
        return response;
    }

    /**
     * Synthesized 502 reply used when the proxy step fails before any real response; if encoding
     * fails, the reply has no body.
     */
    public HttpResponse getProxyErrorResponse(String message) {
        HttpResponse response = new HttpResponse();
        response.setResponseCode("502");
        response.setResponseMessage("Bad Gateway");
        try {
            response.setBody(message.getBytes("UTF-8"));
        } catch (Exception e) {
        }
        return response;
    }

    public boolean isValidDomain(String domain) {
        return SSLManager.getExternalDomains().contains(domain);
    }

    public void updateValidDomain(String domain) {
        SSLManager.updateExternalDomains(domain);
    }

    /**
     * True when SelectorPoolFactory already holds a pool for this port.
     */
    public boolean isPortInitiated(int port) {
        return SelectorPoolFactory.getInstance(port) != null;
    }

    public void initializeSelectorpool(int port) {
        try {
            SelectorPoolFactory.init(port, 2);
        } catch (Exception ex) {
            logger.log(INFO, "Exception - init selectorpool : ", ex);
        }
    }

    /**
     * The TLS wrapper needs the key too, so it is passed on when TLS is active.
     */
    public void setSelectionKey(SelectionKey key) {
        this.key = key;
        if (this.isSSL()) {
            ssl.setSelectionKey(key);
        }
    }

    public SelectionKey getSelectionKey() {
        return key;
    }

    public long getInitConnectTime() {
        return initConnectTime;
    }

    public void setConnectExpireTime(long time) {
        connectexpiretime = time;
    }

    public long getConnectExpireTime() {
        return connectexpiretime;
    }

    /**
     * A connect deadline never set stays 0 and so counts as expired.
     */
    public boolean isConnectExpired() {
        return (System.currentTimeMillis() >= connectexpiretime);
    }

    /**
     * A timeout entry carrying any other time is stale, because the deadline has moved since that
     * entry was registered.
     */
    public boolean isInvalidConnectExpireTime(long time) {
        return (time != connectexpiretime);
    }

    /**
     * Hands the socket, key and TLS engine, if any, to ConnectionManager under the same key that
     * isKeepaliveConnectionAvailable looks up. Direct connections are keyed by origin; proxied
     * ones by proxy, origin and credentials. Websocket connections are not pooled.
     */
    private void update() {
        try {
            if (isWebsocketConnection) {
                //ignore
            } else {
                if (isSSL) {
                    if (proxyEnabled) {
                        ConnectionManager.updateConnectionInfo(connecthost, connectport, host, port, proxyUsername, proxyPassword, sc, key, ssl.getSSLEngine());
                    } else {
                        ConnectionManager.updateConnectionInfo(this.host, this.port, sc, key, ssl.getSSLEngine());
                    }
                } else {
                    if (proxyEnabled) {
                        ConnectionManager.updateConnectionInfo(connecthost, connectport, host, port, proxyUsername, proxyPassword, sc, key, null);
                    } else {
                        ConnectionManager.updateConnectionInfo(this.host, this.port, sc, key, null);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(INFO, "Exception in update : ", e);
        }
    }

    /**
     * Returns false only when the server allowed keep-alive and the probe read shows the socket
     * open, and in that case pools the connection first. Otherwise, or on any exception, it
     * returns true and the socket is closed.
     */
    private boolean isCloseable() {
        try {
            if (!keepalive || !isConnectionOpen(sc)) {
                return true;
            } else {
                update();
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Ends the exchange under lock. With pooling on and a reusable socket, it only drops the read
     * deadline and marks this object closed, leaving the socket for the next request. Otherwise it
     * delivers any body collected until close, drops the deadline, closes TLS, cancels the key and
     * closes the channel. Each step has its own try, so a failure does not skip the later steps.
     */
    public void close() {
        synchronized (lock) {
            try {
                if (isWebsocketConnection || !ConnectionManager.isKeepaliveEnabled()) {
                    //Requires closing of connection.
                } else {
                    if (!isCloseable()) {
                        ReadTimeOutListener.TRACKER.remove(this.readexpiretime, this);
                        if (isSSL) {
                            ssl.clearDataBuffer();
                        }
                        this.closed = true;
                        statReports.put("closetime", System.currentTimeMillis());
                        return;
                    }
                }
            } catch (Exception e) {
                logger.log(INFO, "Exception in keepalive close : ", e);
            }
            try {
                // A body that lasts until close is delivered here as ON_RESPONSE; in stream mode
                // its data already went out as ON_DATA.
                if (streamBuffer != null && !streammode) {
                    response.addChunk(streamBuffer.toByteArray());
                    EventDispatcher.process(this, EventConstants.ON_RESPONSE);
                    clearEOFBuffer();
                }
            } catch (Exception ex) {
                logger.log(INFO, "Exception in streamBuffer close : ", ex);
            }
            try {
                ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
            } catch (Exception e) {

            }
            try {
                if (isSSL) {
                    ssl.close();
                }
            } catch (Exception ex) {
                logger.log(INFO, "Exception in ssl close : ", ex);
            }
            SocketChannel ch = null;
            try {
                ch = (SocketChannel) key.channel();
            } catch (Exception ex) {
                logger.log(INFO, "Exception in key channel : ", ex);
            }
            try {
                key.cancel();
            } catch (Exception ex) {
                logger.log(INFO, "Exception in key cancel : ", ex);
            }
            try {
                if (ch.isOpen()) {
                    ch.close();
                }
            } catch (Exception ex) {
                logger.log(INFO, "Exception in key channel close : ", ex);
            }
            this.closed = true;
            statReports.put("closetime", System.currentTimeMillis());
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getLockObject() {
        return lock;
    }

    public void notifyListener(int event) throws Exception {
        notifyListener(event, null, -1);
    }

    /**
     * Public entry for dispatched events, where an errorcode of -1 becomes the socket-close code.
     * Stream mode goes to the streaming listener, except while the CONNECT request is pending,
     * when the proxy handler installed as listener has to see the events.
     */
    public void notifyListener(int event, byte[] data, int errorcode) throws Exception {
        if (errorcode == -1) {
            errorcode = EventConstants.ERROR_CODE_SOCKET_CLOSE;
        }
        if (streammode && !isProxyConnectRequest) {
            if (streamListener != null) {
                notifyStreamListener(event, requestWrapper);
            } else if (listener != null) {
                notifyListener(event, requestWrapper, data, errorcode);
            }
        } else {
            notifyListener(event, requestWrapper, data, errorcode);
        }
    }

    /**
     * Maps each event number to a listener callback; numbers not listed do nothing. ON_RESPONSE
     * with a code of 400 or more goes to onResponseError, so a 404 never reaches onResponse. A
     * failed refill or error report ends in onDisconnect.
     */
    private void notifyListener(int event, HttpRequestWrapper requestWrapper, byte[] data, int errorcode) throws Exception {
        switch (event) {
            case EventConstants.ON_CONNECT:
                listener.onConnect(requestWrapper);
                break;
            case EventConstants.CONNECT_ERROR:
                listener.onConnectError(requestWrapper);
                break;
            case EventConstants.READ_TIMEOUT:
                listener.onReadTimeout(requestWrapper);
                break;
            case EventConstants.ON_SUBMIT:
                // Suppressed after an internal redirection, so the listener sees one submit per
                // request.
                if (!redirect) {
                    synchronized (getDispatcherLock()) {
                        listener.onSubmit(requestWrapper);
                    }
                }
                break;
            case EventConstants.ON_SUBMIT_ERROR:
                listener.onSubmitError(requestWrapper);
                break;
            case EventConstants.ON_PING_SENT:
                listener.onPingSent(requestWrapper);
                break;
            case EventConstants.ON_PONG_RECEIVED:
                listener.onPongReceived(requestWrapper, data);
                break;
            case EventConstants.ON_WRITE_REFILL:
                try {
                    listener.onWriteRefill(requestWrapper);
                } catch (Exception e) {
                    listener.onDisconnect(requestWrapper, errorcode);
                }
                break;
            case EventConstants.WS_UPGRADE:
                synchronized (getDispatcherLock()) {
                    listener.onWSUpgrade(requestWrapper);
                }
                break;
            case EventConstants.ON_RESPONSE:
                // The code comes from this object's response, which for a reply not starting with
                // HTTP is the synthesized 403.
                int code = response.getResponseCode();
                if (code >= 400) {
                    listener.onResponseError(requestWrapper);
                } else {
                    try {
                        synchronized (getDispatcherLock()) {
                            this.listener.onResponse(requestWrapper);
                        }
                    } catch (Exception ex) {
                        logger.log(INFO, "Exception in notifyListener : ", ex);
                    }
                }
                break;
            case EventConstants.ON_RESPONSE_ERROR:
                try {
                    listener.onResponseError(requestWrapper);
                } catch (Exception e) {
                    try {
                        listener.onWriteRefill(requestWrapper);
                    } catch (Exception ex) {
                        listener.onDisconnect(requestWrapper, errorcode);
                    }
                }
                break;
            case EventConstants.ON_DISCONNECT:
                listener.onDisconnect(requestWrapper, errorcode);
                break;
        }
    }

    /**
     * Like notifyListener, but streaming listeners have no connect, ping or websocket callbacks.
     * ON_COMPLETE first hands over any last data through onData, then calls onComplete.
     */
    private void notifyStreamListener(int event, HttpRequestWrapper requestWrapper) throws Exception {
        switch (event) {
            case EventConstants.CONNECT_ERROR:
                streamListener.onConnectError(requestWrapper);
                break;
            case EventConstants.READ_TIMEOUT:
                streamListener.onReadTimeout(requestWrapper);
                break;
            case EventConstants.ON_SUBMIT:
                if (!redirect) {
                    streamListener.onSubmit(requestWrapper);
                }
                break;
            case EventConstants.ON_SUBMIT_ERROR:
                streamListener.onSubmitError(requestWrapper);
                break;
            case EventConstants.ON_DATA:
                synchronized (getDispatcherLock()) {
                    // onData runs only when a queued chunk or a non-empty body is there to read.
                    if (response.isChunkAvailable()) {
                        streamListener.onData(requestWrapper);
                    } else if (!response.isBodyEmpty()) {
                        streamListener.onData(requestWrapper);
                    }
                }
                break;
            case EventConstants.ON_COMPLETE:
                synchronized (getDispatcherLock()) {
                    streamListener.onData(requestWrapper);
                    streamListener.onComplete(requestWrapper);
                }
                break;
            case EventConstants.ON_WRITE_REFILL:
                try {
                    streamListener.onWriteRefill(requestWrapper);
                } catch (Exception e) {
                }
                break;
            case EventConstants.ON_RESPONSE_ERROR:
                try {
                    streamListener.onResponseError(requestWrapper);
                } catch (Exception e) {
                    streamListener.onDisconnect(requestWrapper);
                }
                break;
            case EventConstants.ON_DISCONNECT:
                streamListener.onDisconnect(requestWrapper);
                break;
        }
    }

    /**
     * When dispatch is marked thread-safe, all callbacks share one monitor and never overlap.
     * Otherwise each call returns a new object, so the synchronized blocks exclude nothing.
     */
    private synchronized Object getDispatcherLock() {
        if (dispatcherthreadsafe) {
            return dispatcherlock;
        } else {
            return new Object();
        }
    }

    public void setDispatcherThreadSafe(boolean status) {
        dispatcherthreadsafe = status;
    }

    private void dispatch() {
        dispatch(false);
    }

    /**
     * Maps a finished body piece to an event: ON_DATA or ON_COMPLETE in stream mode, ON_RESPONSE
     * otherwise.
     */
    private void dispatch(boolean isFinalChunk) {
        if (streammode) {
            if (!isFinalChunk) {
                EventDispatcher.process(this, EventConstants.ON_DATA);
            } else {
                EventDispatcher.process(this, EventConstants.ON_COMPLETE);
            }
        } else {
            EventDispatcher.process(this, EventConstants.ON_RESPONSE);
        }
    }

    public void setInternalRedirection(boolean internalRedirection) {
        this.internalRedirection = internalRedirection;
    }

    public void setInterestOps(int op) {
        this.key.interestOps(op);
    }

    public boolean getInternalRedirection() {
        return internalRedirection;
    }

    /**
     * With humanReadable, counts and durations are copied as numbers, and every other entry is
     * read as epoch ms and turned into a Date. Otherwise the live map itself is returned.
     */
    public HashMap getReports(boolean humanReadable) {
        HashMap humanReadableStats = new LinkedHashMap();
        if (humanReadable) {
            Iterator it = statReports.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if ((pair.getKey() == "bytesread") || (pair.getKey() == "byteswritten") || (pair.getKey() == "readtime") || (pair.getKey() == "writetime") || (pair.getKey() == "handshaketime")) {
                    humanReadableStats.put(pair.getKey(), pair.getValue());
                } else {
                    humanReadableStats.put(pair.getKey(), new Date(Long.parseLong(pair.getValue().toString())));
                }
            }
            return humanReadableStats;
        }
        return statReports;
    }

    /**
     * Takes the caller's place as listener during the CONNECT exchange. A 2xx tunnel reply resumes
     * the real request through the tunnel. A failure or any other reply restores the caller's
     * listener and forwards the event, with a synthesized 502 for connect, submit and timeout
     * failures.
     */
    class ProxyImpl implements HttpRequestEventListener {

        private HttpRequest request;

        public void setRequest(HttpRequest request) {
            this.request = request;
        }

        @Override
        public void onConnect(HttpRequestWrapper req) {
            logger.log(INFO, "PROXY LISTENER :: ON CONNECT {0}", new Object[]{req});
        }

        @Override
        public void onSubmit(HttpRequestWrapper req) {
            // Marks when the CONNECT request was written.
            statReports.put("proxyinittime", System.currentTimeMillis());
            logger.log(INFO, "PROXY LISTENER :: ON SUBMIT ", new Object[]{req});
        }

        @Override
        public void onResponse(HttpRequestWrapper req) {
            logger.log(INFO, "PROXY LISTENER :: ON RESPONSE {0}, RESPONSE CODE : {1}", new Object[]{req, req.getResponse().getResponseCode()});
            // Codes 200 through 208 count as an open tunnel; other codes below 400 are forwarded
            // as a response, while 400 and above arrive at onResponseError instead.
            if (req.getResponse().getResponseCode() >= 200 && req.getResponse().getResponseCode() <= 208) {
                try {
                    request.setRequestListener();
                    request.resetDefaults();
                    // A fresh read buffer keeps leftover bytes of the CONNECT reply apart from the
                    // origin's reply.
                    byteBuffer = ByteBuffer.allocate(MAX_SIZE);
                    // A plain tunnel writes the real request right away. For TLS, write and read
                    // interest are re-armed so the handshake over the tunnel, which writeData also
                    // waits for, can proceed.
                    if (!isSSL()) {
                        request.writeData();
                    } else {
                        synchronized (lock) {
                            request.key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                        }
                    }
                } catch (Exception ex) {
                    logger.log(INFO, "Exception in proxyListener's onResponse : ", ex);
                }
            } else {
                request.setRequestListener();
                try {
                    request.notifyListener(EventConstants.ON_RESPONSE);
                } catch (Exception ex) {
                    logger.log(INFO, "FAILURE TO NOTIFY REQUEST LISTENER ON RESPONSE :: {0} Exception ", new Object[]{req, ex});
                }
            }
            // Recorded for every CONNECT reply that reaches onResponse, whether or not a tunnel
            // opened.
            statReports.put("proxytunnelconnecttime", System.currentTimeMillis());
        }

        @Override
        public void onResponseError(HttpRequestWrapper req) {
            // A 4xx or 5xx CONNECT reply, for example 407, arrives here and reaches the caller as
            // ON_RESPONSE_ERROR.
            logger.log(INFO, "PROXY LISTENER :: ON RESPONSE ERROR {0}, ", new Object[]{req, req.getResponse().getResponseCode()});
            request.setRequestListener();
            try {
                request.notifyListener(EventConstants.ON_RESPONSE_ERROR);
            } catch (Exception ex) {
                logger.log(INFO, "FAILURE TO NOTIFY REQUEST LISTENER ON RESPONSE ERROR :: {0} Exception {1}", new Object[]{req, ex});
            }
        }

        @Override
        public void onSubmitError(HttpRequestWrapper req) {
            logger.log(INFO, "PROXY LISTENER :: ON SUBMIT ERROR ", new Object[]{req});
            request.setRequestListener();
            // The caller sees a 502 Bad Gateway in place of a proxy reply.
            req.setResponse(request.getProxyErrorResponse("Proxy request submit failure"));
            try {
                request.notifyListener(EventConstants.ON_SUBMIT_ERROR);
            } catch (Exception ex) {
                logger.log(INFO, "FAILURE TO NOTIFY REQUEST LISTENER ON SUBMIT ERROR :: {0} Exception {1}", new Object[]{req, ex});
            }
        }

        @Override
        public void onConnectError(HttpRequestWrapper req) {
            logger.log(INFO, "PROXY LISTENER :: ON CONNECT ERROR {0}", new Object[]{req});
            request.setRequestListener();
            // The caller gets a 502 response describing the failed proxy connect.
            req.setResponse(request.getProxyErrorResponse("Proxy connect failure"));

            try {
                request.notifyListener(EventConstants.CONNECT_ERROR);
            } catch (Exception ex) {
                logger.log(INFO, "FAILURE TO NOTIFY REQUEST LISTENER ON CONNECT ERROR :: {0} Exception {1}", new Object[]{req, ex});
            }
        }

        @Override
        public void onReadTimeout(HttpRequestWrapper req) {
            logger.log(INFO, "PROXY LISTENER :: ON READ TIMEOUT {0}", new Object[]{req});
            request.setRequestListener();
            // A read timeout during the tunnel setup is reported as a 502 response, then as
            // READ_TIMEOUT.
            req.setResponse(request.getProxyErrorResponse("Proxy read timeout"));
            try {
                request.notifyListener(EventConstants.READ_TIMEOUT);
            } catch (Exception ex) {
                logger.log(INFO, "FAILURE TO NOTIFY REQUEST LISTENER ON READ TIMEOUT ERROR :: {0} Exception {1}", new Object[]{req, ex});
            }
        }

        @Override
        public void onDisconnect(HttpRequestWrapper req, int errorcode) {
            logger.log(INFO, "PROXY LISTENER :: ON DISCONNECT {0}", new Object[]{req});
            request.setRequestListener();
            try {
                request.notifyListener(EventConstants.ON_DISCONNECT);
            } catch (Exception ex) {
                logger.log(INFO, "FAILURE TO NOTIFY REQUEST LISTENER ON DISCONNECT :: {0} Exception {1}", new Object[]{req, ex});
            }
        }

        /**
         * Refill events during the tunnel setup are only logged.
         */
        @Override
        public void onWriteRefill(HttpRequestWrapper req) {
            logger.log(INFO, "PROXY LISTENER :: ON WRITE REFILL {0}", new Object[]{req});
        }

        @Override
        public void onWSUpgrade(HttpRequestWrapper req) {
            //not implemented
        }

        @Override
        public void onPingSent(HttpRequestWrapper req) {
            //not implemented
        }

        @Override
        public void onPongReceived(HttpRequestWrapper req, byte[] data) {
            //not implemented
        }
    }
}
