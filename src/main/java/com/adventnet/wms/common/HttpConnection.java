package com.adventnet.wms.common;

import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.exception.WMSException;
import com.zoho.wms.security.common.certificate.TLSTrustManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Wraps HttpURLConnection for one target URL. Each instance keeps mutable request state (url,
 * params, headers, bodies) and the status of the last request. Every call overwrites that status,
 * so getStatusCode and getStatusMessage reflect only the most recent call.
 */
public class HttpConnection {

    /*
       Logger object to log HttpConnection details
     */
    private static final Logger LOGGER = Logger.getLogger(HttpConnection.class.getName());

    //url
    protected String url;

    //Hashtable for query parameters and http headers used for requests
    protected Hashtable params = new Hashtable();
    protected Hashtable headers = new Hashtable();

    //connection time out
    protected int connectTimeOut = 3000; //3 seconds

    //read time out
    protected int readTimeOut = 20000; //20 seconds

    //http status code of response
    protected int statuscode = 0;

    //tracking-id used for request-response correlations
    private String trackingId;

    private static AtomicLong counter = new AtomicLong();

    //flag to enable or disable proxy
    private boolean noproxy = true;

    //proxy details
    private Proxy proxy = null;

    //string body used for post method
    private String postStringBody = "";

    //bytearray body used for post method on binary data
    private byte[] postByteBody = new byte[0];

    //flag to enable or disable redirect
    private boolean followRedirects = true;

    //holds the status message of the request
    private String statusMessage = null;

    //custom trust manager used for ip based https connections
    private TLSTrustManager tlsTrustManager = null;

    //ipBased HttpConnection flag
    private boolean isIpBasedHttpConnection = false;

    /**
     * Creates a HttpConnection instance to make http request
     *
     * @param url the url
     */
    public HttpConnection(String url) {
        this.url = url;
        // Proxy use stays off unless wms.noproxy is set to something other than exactly "true";
        // both "false" and "TRUE" turn it on.
        noproxy = (System.getProperty("wms.noproxy") == null || System.getProperty("wms.noproxy").equals("true")); //No I18N
    }

    /**
     * Creates a HttpConnection instance to make http request
     *
     * @param url the url
     * @param readTimeOut read timeout
     */
    public HttpConnection(String url, int readTimeOut) {
        this(url);
        this.readTimeOut = readTimeOut;
        noproxy = (System.getProperty("wms.noproxy") == null || System.getProperty("wms.noproxy").equals("true")); //No I18N
    }

    /**
     * Creates a HttpConnection instance to make http request
     *
     * @param url the url
     * @param readTimeOut read timeout
     * @param connectTimeOut connect timeout
     */
    public HttpConnection(String url, int readTimeOut, int connectTimeOut) {
        this(url, readTimeOut);
        this.connectTimeOut = connectTimeOut;
        noproxy = (System.getProperty("wms.noproxy") == null || System.getProperty("wms.noproxy").equals("true")); //No I18N
    }

    /**
     * Add Parameters for the request
     *
     * @param key the param key
     * @param value the param value, converted to a string by HttpDataWraper
     */
    public void addParameter(String key, Object value) {
        params.put(key, HttpDataWraper.getString(value));
    }


    /**
     * Add Headers for the request
     *
     * @param key the header name
     * @param value the header value
     */
    public void addHeader(String key, String value) {
        // A null value is ignored rather than removing the header, so an earlier value for the
        // same key stays.
        if (value == null) {
            return;
        }
        headers.put(key, "" + value);
    }

    /**
     * Adds a Tracking-Id header to the request
     *
     * @param ip the address of the server from where the request is being made
     */
    public void addTrackingId(String ip) {
        trackingId = ip + "_" + (counter.getAndIncrement());
        addHeader("Tracking-Id", trackingId); //No I18N
    }

    /**
     * set proxy instance for the connection
     *
     * @param proxy
     */
    public void setProxy(Proxy proxy) {
        // With a null proxy, openConnection falls back to the JDK's default proxy selection
        // instead of bypassing proxies.
        noproxy = false;
        this.proxy = proxy;
    }

    /**
     * Enables HTTP Redirects for this request
     */
    public void setFollowRedirects() {
        setFollowRedirects(true);
    }

    /**
     * Enables/Disables Redirects of this request
     *
     * @param followRedirects flag to enable or disable redirects
     */
    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * Performs a http get request
     *
     * @return WmsResponse instance holding http status code and http response body
     * @throws WMSException
     */
    public WmsResponse getRequest()
            throws WMSException {
        // statuscode is read after doGet, so it holds the final response after any redirect retry.
        Object response = doGet();
        return new WmsResponse(statuscode, response);
    }

    /**
     * Performs an http get request
     *
     * @return Object http response body
     * @throws WMSException
     */
    public Object doGet()
            throws WMSException {
        return doGet(null, null);
    }

    /**
     * Performs an http get request with the given params and headers
     *
     * @param params the query parameters
     * @param headers the request headers
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doGet(Hashtable params, Hashtable headers)
            throws WMSException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection uc = null;
        boolean requestCompleted = false;
        try {
            if (params != null) {
                // Tables passed in replace the instance tables, so they persist for later calls
                // and for a redirect retry. Null keeps the current tables.
                this.params = params;
            }
            if (headers != null) {
                this.headers = headers;
            }
            String paramstring = getParamString();
            if (!CommonUtil.isEmpty(paramstring)) {
                uc = openConnection(url + "?" + paramstring); //No I18N
            } else {
                uc = openConnection(url);
            }
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            // getResponseCode sends the request, so headers must be applied before it. The later
            // connect call does nothing once connected.
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            if (checkForRequestRedirection(uc)) {
                // The retry opens a new connection to the updated url, using the stored params and
                // headers. This connection keeps requestCompleted false, so the finally block
                // still disconnects it on this return path.
                return doGet();
            }
            uc.connect();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8")); //No I18N
            String line = null;
            // readLine drops line terminators and lines are joined with nothing between them, so a
            // body "a\nb" becomes "ab".
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            requestCompleted = true;
        } catch (WMSException we) {
            LOGGER.log(Level.WARNING, "WMSException in doGet", we); //No I18N
            throw we;
        } catch (IOException ie) {
            // HttpURLConnection throws from getInputStream for error statuses such as 404 or 500.
            // So statuscode and statusMessage are already filled, and the server's error body is
            // copied into the exception. A null uc means the URL could not even be opened.
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            // Other failures end here with the cause dropped, for example a URL whose connection
            // is not HTTP and fails the cast in openConnection.
            throw new WMSException("Communication Error : doGet : {0}", getRestrainedURL(url));
        } finally {
            // On success only the stream is closed and the connection is not disconnected, which
            // lets the JDK keep the socket for reuse. Disconnect happens only when closing fails
            // or the request did not finish.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    disconnect(uc);
                }
            }
            if (!requestCompleted) {
                disconnect(uc);
            }
        }
        // When HttpDataWraper.getObject gives null the raw text is returned, so callers receive
        // either the parsed object or a String.
        Object data = HttpDataWraper.getObject(response.toString());
        return data != null ? data : response.toString();
    }

    /**
     * Performs an http post request
     *
     * @return WmsResponse instance holding http status code and the response
     * @throws WMSException
     */
    public WmsResponse postRequest()
            throws WMSException {
        Object response = doPost();
        return new WmsResponse(statuscode, response);
    }

    /**
     * performs an http post request
     *
     * @return Object http response body
     * @throws WMSException
     */
    public Object doPost()
            throws WMSException {
        return doPost((Hashtable) null, null);
    }

    /**
     * Performs an http post request and buffers response in array list
     *
     * @return Object http response body
     * @throws WMSException
     */
    public Object doPostAndBufferResponse(String responseDelimiter)
            throws WMSException {
        StringBuilder response = new StringBuilder();
        ArrayList bufferedResponseList = new ArrayList();
        BufferedReader reader = null;
        HttpURLConnection uc = null;
        boolean requestCompleted = false;
        try {
            // Params go in the form body, not the URL, and no redirect check is made in this
            // variant.
            uc = openConnection(url);
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            // Set after setHeaders, so it replaces any Content-Type the caller supplied.
            // getParamString output is pure ASCII from URLEncoder, so the writer's default charset
            // does not change the bytes.
            uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); //No I18N
            OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
            writer.write(getParamString());
            writer.flush();
            writer.close();
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8")); //No I18N
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A line equal to the delimiter closes the current chunk, which is parsed and
                // stored even if it parses to null. If parsing throws, the delimiter line itself
                // is kept in the text and the chunk continues.
                if (line.equals(responseDelimiter)) {
                    try {
                        Object dat = HttpDataWraper.getObject(response.toString());
                        bufferedResponseList.add(dat);
                        response = new StringBuilder();
                        continue;
                    } catch (Exception xc) {
                        LOGGER.log(Level.WARNING, "Exception in doPostAndBufferResponse", xc); //No I18N
                    }
                }
                response.append(line);
            }
            requestCompleted = true;
        } catch (WMSException we) {
            throw we;
        } catch (IOException ie) {
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    disconnect(uc);
                }
            }
            if (!requestCompleted) {
                disconnect(uc);
            }
        }
        // Once at least one chunk is stored, text after the last delimiter is discarded. With no
        // delimiter in the body this behaves like doPost.
        if (bufferedResponseList.size() > 0) {
            return bufferedResponseList;
        }
        Object data = HttpDataWraper.getObject(response.toString());
        return data != null ? data : response.toString();
    }

    /**
     * Performs an http post request with given parameter and headers
     *
     * @param params the query parameters
     * @param headers the request headers
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doPost(Hashtable params, Hashtable headers)
            throws WMSException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection uc = null;
        boolean requestCompleted = false;
        try {
            if (params != null) {
                this.params = params;
            }
            if (headers != null) {
                this.headers = headers;
            }
            uc = openConnection(url);
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            // Set after setHeaders, so it replaces any Content-Type the caller supplied.
            uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); //No I18N
            OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
            writer.write(getParamString());
            writer.flush();
            writer.close();
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            if (checkForRequestRedirection(uc)) {
                // doPost() reuses the stored params and headers against the new url, so the same
                // form body is sent again.
                return doPost();
            }
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8")); //No I18N
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            requestCompleted = true;
        } catch (WMSException we) {
            throw we;
        } catch (IOException ie) {
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    disconnect(uc);
                }
            }
            if (!requestCompleted) {
                disconnect(uc);
            }
        }
        Object data = HttpDataWraper.getObject(response.toString());
        return data != null ? data : response.toString();
    }

    /**
     * Same as the four-argument variant with the default content type.
     */
    public Object doPost(Hashtable params, Hashtable headers, String body) throws WMSException {
        return doPost(params, headers, body, null);
    }

    /**
     * Performs an http post request with the given params, headers and body
     *
     * @param params the url parameters
     * @param headers the request headers
     * @param body the request body
     * @param contentType the Content-Type of the Request Body
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doPost(Hashtable params, Hashtable headers, String body, String contentType)
            throws WMSException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection uc = null;
        boolean requestCompleted = false;
        try {
            if (params != null) {
                this.params = params;
            }
            if (headers != null) {
                this.headers = headers;
            }
            // In this variant params go into the query string and body is the payload.
            String paramstring = getParamString();
            if (!CommonUtil.isEmpty(paramstring)) {
                uc = openConnection(url + "?" + paramstring); //No I18N
            } else {
                uc = openConnection(url);
            }
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            if (!CommonUtil.isEmpty(body)) {
                if (!CommonUtil.isEmpty(contentType)) {
                    uc.setRequestProperty("Content-Type", contentType); //No I18N
                } else {
                    uc.setRequestProperty("Content-Type", "text/html; charset=utf-8"); //No I18N
                }
                // The length counts UTF-8 bytes to match the writer's encoding: "é" is one char
                // but two bytes.
                uc.setRequestProperty("Content-Length", "" + body.getBytes("UTF-8").length);//No I18N
                OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream(), "UTF-8"); //No I18N
                writer.write(body);
                writer.flush();
                writer.close();
            } else {
                // An empty body still sends the request, with Content-Length 0 and nothing
                // written.
                uc.setRequestProperty("Content-Type", "text/html; charset=utf-8");//No I18N
                uc.setRequestProperty("Content-Length", "0");//No I18N
                OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
                writer.close();
            }
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8")); //No I18N
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            requestCompleted = true;
        } catch (IOException ie) {
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    disconnect(uc);
                }
            }
            if (!requestCompleted) {
                disconnect(uc);
            }
        }
        Object data = HttpDataWraper.getObject(response.toString());
        return data != null ? data : response.toString();
    }

    /**
     * Performs an http delete request
     *
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doDelete()
            throws WMSException {
        return doDelete((Hashtable) null, null);
    }

    /**
     * Performs an http delete request with the given query parameters and headers
     *
     * @param params the query parameters
     * @param headers the request headers
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doDelete(Hashtable params, Hashtable headers)
            throws WMSException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection uc = null;
        boolean requestCompleted = false;
        try {
            if (params != null) {
                this.params = params;
            }
            if (headers != null) {
                this.headers = headers;
            }
            String paramstring = getParamString();
            if (!CommonUtil.isEmpty(paramstring)) {
                uc = openConnection(url + "?" + paramstring); //No I18N
            } else {
                uc = openConnection(url);
            }
            // Output is not enabled, so DELETE carries no body and parameters travel only in the
            // query string.
            uc.setRequestMethod("DELETE"); //No I18N
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setUseCaches(false);
            setHeaders(uc);
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8")); //No I18N
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            requestCompleted = true;
        } catch (IOException ie) {
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : doDelete : " + getRestrainedURL(url) + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : doDelete : {0}", getRestrainedURL(url));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    disconnect(uc);
                }
            }
            if (!requestCompleted) {
                disconnect(uc);
            }
        }
        Object data = HttpDataWraper.getObject(response.toString());
        return data != null ? data : response.toString();
    }

    /**
     * Performs an http put request
     *
     * @param body the request body
     * @param headers the request headers
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doPut(String body, Hashtable headers)
            throws WMSException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection uc = null;
        boolean requestCompleted = false;
        try {
            if (headers != null) {
                this.headers = headers;
            }
            // doPut takes no params argument, but parameters added earlier still go into the query
            // string.
            String paramstring = getParamString();
            if (!CommonUtil.isEmpty(paramstring)) {
                uc = openConnection(url + "?" + paramstring); //No I18N
            } else {
                uc = openConnection(url);
            }
            // No Content-Type is set here; only the caller's headers describe the body.
            uc.setRequestMethod("PUT"); //No I18N
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
            writer.write(body);
            writer.flush();
            writer.close();
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8")); //No I18N
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            requestCompleted = true;
        } catch (IOException ie) {
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : doPut : " + getRestrainedURL(url) + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : doPut : {0}", getRestrainedURL(url));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    disconnect(uc);
                }
            }
            if (!requestCompleted) {
                disconnect(uc);
            }
        }
        Object data = HttpDataWraper.getObject(response.toString());
        return data != null ? data : response.toString();
    }

    /**
     * Sets the request body from a string
     *
     * @param body a string containing the request body
     */
    private void setPostBody(String body) {
        postStringBody = body;
    }

    /**
     * Sets the request body from a byte array
     *
     * @param body a byte array containing the request body
     */
    private void setPostBody(byte[] body) {
        postByteBody = body;
    }

    /**
     * Performs an http post request with the given request body and headers
     *
     * @param body the request body
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doPost(String body, Hashtable headers)
            throws WMSException {
        // The body stays in the field and is reused by later doPost(Hashtable) calls on this
        // instance.
        setPostBody(body);
        return doPost(headers);
    }

    /**
     * Performs an http post request with the given request body and headers
     *
     * @param body the request body
     * @param headers the request headers
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doPost(byte[] body, Hashtable headers)
            throws WMSException {
        setPostBody(body);
        return doPost(headers);
    }

    /**
     * Return request headers
     *
     * @return Hastable request headers
     */
    public Hashtable getHeaders() {
        return this.headers;
    }

    /**
     * Performs an http post request using the already set request body and headers
     *
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doPost(Hashtable headers)
            throws WMSException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection uc = null;
        boolean requestCompleted = false;
        // Both bodies live in fields. Once both have been set on an instance, every later
        // doPost(Hashtable) fails here unless one of them is set back to empty.
        if (!postStringBody.equals("") && postByteBody.length > 0) { //No I18N
            throw new WMSException("PostBody set multiple times"); //No I18N
        }
        try {
            if (headers != null) {
                this.headers = headers;
            }
            // Stored params are not sent by this variant.
            uc = openConnection(url);
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            // Unlike the form-posting variants, a caller-supplied Content-Type is kept. The key
            // must match "Content-Type" exactly.
            if (!this.headers.containsKey("Content-Type")) { //No I18N
                uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); //No I18N
            }
            // A byte body takes precedence over the string body, and the string body is written as
            // UTF-8.
            if (postByteBody.length > 0) {
                OutputStream writer = uc.getOutputStream();
                writer.write(postByteBody);
                writer.flush();
                writer.close();
            } else {
                OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream(), "UTF-8"); //No I18N
                if (!postStringBody.equals("")) {
                    writer.write(postStringBody); //No I18N
                } else {
                    writer.write("");
                }
                writer.flush();
                writer.close();
            }
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8")); //No I18N
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            requestCompleted = true;
        } catch (IOException ie) {
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    disconnect(uc);
                }
            }
            if (!requestCompleted) {
                disconnect(uc);
            }
        }
        Object data = HttpDataWraper.getObject(response.toString());
        return data != null ? data : response.toString();
    }

    /**
     * Performs an http post request with the already set parameters and headers and the given request body
     *
     * @param body the request body as a string
     * @return Object the http response body
     * @throws WMSException
     */
    public Object doPost(String body)
            throws WMSException {
        // Uses the stored headers; stored params are not sent.
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection uc = null;
        boolean requestCompleted = false;
        try {
            uc = openConnection(url);
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            if (!headers.containsKey("Content-Type")) {//No I18N
                uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); //No I18N
            }
            OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream(), "UTF-8"); //No I18N
            writer.write(body);
            writer.flush();
            writer.close();
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8")); //No I18N
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            requestCompleted = true;
        } catch (IOException ie) {
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : doPost : {0}", getRestrainedURL(url));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                    disconnect(uc);
                }
            }
            if (!requestCompleted) {
                disconnect(uc);
            }
        }
        Object data = HttpDataWraper.getObject(response.toString());
        return data != null ? data : response.toString();
    }

    /**
     * Gets the http response stream object
     *
     * @return InputStream response stream
     * @throws WMSException
     */
    public InputStream getStream()
            throws WMSException {
        HttpURLConnection uc = null;
        try {
            String paramstring = getParamString();
            if (!CommonUtil.isEmpty(paramstring)) {
                uc = openConnection(url + "?" + paramstring); //No I18N
            } else {
                uc = openConnection(url);
            }
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            statuscode = uc.getResponseCode();
            statusMessage = uc.getResponseMessage();
            // These three statuses become a WMSException whose message is just the code, e.g.
            // "404". Other error statuses fail at getInputStream and become
            // WMSCommunicationException.
            if (statuscode == 404 || statuscode == 409 || statuscode == 503) {
                throw new WMSException(statuscode + "");
            }
            uc.connect();
            // The connection is not disconnected here; the caller owns the returned stream and
            // must close it.
            return uc.getInputStream();
        } catch (WMSException we) {
            LOGGER.log(Level.WARNING, "WMSException in getStream", we); //No I18N
            throw we;
        } catch (IOException ie) {
            if (uc != null) {
                throw new WMSCommunicationException(statuscode, getErrorStream(uc), "Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie) + " - " + statusMessage);
            } else {
                throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
            }
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : getStream : " + getRestrainedURL(url) + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : getStream : {0}", getRestrainedURL(url));
        }
    }

    /**
     * Provides the HttpUrlConnection currentlly managed object
     *
     * @return
     * @throws WMSException
     */
    public URLConnection getConnection()
            throws WMSException {
        return getConnection(false);
    }

    /**
     * Provides the HttpUrlConnection currentlly managed object
     *
     * @param includeparams flag indicatiing if the parameters should be included in the url
     * @return
     * @throws WMSException
     */
    public URLConnection getConnection(boolean includeparams)
            throws WMSException {
        URLConnection uc = null;
        try {
            String paramstring = getParamString();
            // Params are appended to the URL only when includeparams is true.
            if (includeparams && !CommonUtil.isEmpty(paramstring)) {
                uc = openConnection(url + "?" + paramstring); //No I18N
            } else {
                uc = openConnection(url);
            }
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            // connect is called before returning, so connection failures surface here rather than
            // at the caller's first read or write.
            uc.connect();
            return uc;
        } catch (IOException ie) {
            throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : getOutputStream : " + url + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : getStream : {0}", getRestrainedURL(url));
        }
    }

    /**
     * Applies the headers map to the given URLConnection
     *
     * @param uc the HttpURLConnection on which the headers should be added
     */
    protected void setHeaders(URLConnection uc) {
        // Keys and values must be Strings; anything else fails the cast and ends in the caller's
        // generic communication error. The Hashtable gives no fixed header order.
        Enumeration e = headers.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = (String) headers.get(key);
            uc.setRequestProperty(key, value);
        }
    }

    /**
     * Provides the parameters as a query string
     *
     * @return
     * @throws WMSException
     */
    protected String getParamString()
            throws WMSException {
        StringBuffer pstr = new StringBuffer();
        if (params == null) {
            return "";
        }
        Enumeration e = params.keys();
        String key = null;
        String value = null;
        try {
            // The first pair is written without a separator and later ones after "&". For example
            // {a=1, b="x y"} gives "a=1&b=x+y", in no fixed order, and an empty table gives "".
            if (e.hasMoreElements()) {
                key = (String) e.nextElement();
                value = (String) params.get(key);
                pstr.append(URLEncoder.encode(key, "UTF-8")); //No I18N
                pstr.append("="); //No I18N
                pstr.append(URLEncoder.encode(value, "UTF-8")); //No I18N
            }
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                value = (String) params.get(key);
                pstr.append("&"); //No I18N
                pstr.append(URLEncoder.encode(key, "UTF-8")); //No I18N
                pstr.append("="); //No I18N
                pstr.append(URLEncoder.encode(value, "UTF-8")); //No I18N
            }
        } catch (Exception exp) {
            // A non-String key or value fails the cast and is reported here.
            throw new WMSException("Invalid param / value [" + key + "]=" + value);
        }
        return pstr.toString();
    }

    /**
     * Returns the http status code received by the last request made
     *
     * @return
     */
    public int getStatusCode() {
        return statuscode;
    }

    /**
     * Returns the tracking-id used in the last request
     *
     * @return
     */
    public String getTrackingId() {
        return trackingId;
    }

    /**
     * Opens a http url connection with the given url
     *
     * @param url
     * @return
     * @throws Exception
     */
    protected HttpURLConnection openConnection(String url)
            throws Exception {
        HttpURLConnection uc = null;
        // Three modes: bypass any proxy, let the JDK choose from its system settings, or use the
        // given proxy.
        if (noproxy) {
            uc = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        } else if (proxy == null) {
            uc = (HttpURLConnection) new URL(url).openConnection();
        } else {
            uc = (HttpURLConnection) new URL(url).openConnection(proxy);
        }

        // The custom trust manager is applied only when all three hold: an https URL, the IP-based
        // flag, and a trust manager set. A new TLS context is built for each connection with no
        // key managers, so no client certificate is offered.
        if (uc instanceof HttpsURLConnection && getIpBasedHttpConnection() && getTLSTrustManager() != null) {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, getTLSTrustManager().getTrustManagers(), new SecureRandom());
            ((HttpsURLConnection) uc).setSSLSocketFactory(sc.getSocketFactory());
        }

        return uc;
    }

    /**
     * Returns the url for error display purpose
     *
     * @param url
     * @return
     */
    protected String getRestrainedURL(String url) {
        return eraseURI(url);
    }

    /**
     * Erases the query string of the URL for error display purpose
     */
    private String eraseURI(String url) {
        try {
            return url.replaceAll("[?][-a-zA-Z0-9+&@#?/%=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Copies the error body into memory so the exception keeps it after the connection is
     * disconnected, with lines joined without separators. With no error body or a read failure an
     * empty stream is returned.
     */
    private InputStream getErrorStream(HttpURLConnection uc) {
        try {
            StringBuilder error_response = new StringBuilder();
            InputStream stream = uc.getErrorStream();
            BufferedReader err_reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line = null;
            while ((line = err_reader.readLine()) != null) {
                error_response.append(line);
            }
            return new ByteArrayInputStream(error_response.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    /*
    Disconnect the given HttpURLConnection
     */
    private void disconnect(HttpURLConnection uc) {
        // Null when openConnection failed before the connection was assigned.
        if (uc != null) {
            uc.disconnect();
        }
    }

    /**
     * Get the exception string according to the format
     *
     * @param ex
     * @return String
     */
    protected String getExceptionCause(Exception ex) {
        // Uses the exception's toString with any query removed, so a URL inside the message loses
        // its parameters.
        return eraseURI("" + ex); //No I18N
    }

    /**
     * This Method will return the connection object for Http Streaming
     *
     * @param includeparams
     * @return
     * @throws WMSException
     */
    public HttpURLConnection getStreamingConnection(boolean includeparams, long contentLength)
            throws WMSException, HttpRetryException {
        HttpURLConnection uc = null;
        try {
            String paramstring = getParamString();
            if (includeparams && !CommonUtil.isEmpty(paramstring)) {
                uc = openConnection(url + "?" + paramstring); //No I18N
            } else {
                uc = openConnection(url);
            }
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            // Fixed-length mode must be set before connect, and the caller must then write exactly
            // contentLength bytes.
            uc.setFixedLengthStreamingMode(contentLength);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            uc.connect();
            return uc;
        } catch (HttpRetryException hr) {
            LOGGER.log(Level.WARNING, "Http Retry Exception: ", hr); //No I18N
            throw new WMSException("HTTP Retry Exception - " + hr);
        } catch (IOException ie) {
            throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : getOutputStream : " + url + " : " + getExceptionCause(exp)); //No I18N
            throw new WMSException("Communication Error : getStream : {0}", getRestrainedURL(url));
        }
    }

    /**
     * This Method will return the connection object for Chunked Http Streaming
     *
     * @param includeparams
     * @return
     * @throws WMSException
     */
    public HttpURLConnection getChunkedStreamingConnection(boolean includeparams)
            throws WMSException {
        HttpURLConnection uc = null;
        try {
            String paramstring = getParamString();
            if (includeparams && !CommonUtil.isEmpty(paramstring)) {
                uc = openConnection(url + "?" + paramstring);
            } else {
                uc = openConnection(url);
            }
            uc.setReadTimeout(readTimeOut);
            uc.setConnectTimeout(connectTimeOut);
            // The body is sent in chunks of 10000 bytes; like fixed-length mode, this must be set
            // before connect.
            uc.setChunkedStreamingMode(10000);
            uc.setDoInput(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            setHeaders(uc);
            uc.connect();
            return uc;
        } catch (HttpRetryException hr) {
            LOGGER.log(Level.WARNING, "Http Retry Exception: ", hr);
            throw new WMSException("HTTP Retry Exception - " + hr);
        } catch (IOException ie) {
            throw new WMSCommunicationException("Server not reachable - " + getRestrainedURL(url) + " - " + getExceptionCause(ie));
        } catch (Exception exp) {
            LOGGER.fine("Communication Error : getOutputStream : " + url + " : " + getExceptionCause(exp));
            throw new WMSException("Communication Error : getStream : {0}", getRestrainedURL(url));
        }
    }

    private boolean checkForRequestRedirection(HttpURLConnection uc) {
        // Only 301, 307 and 308 are handled here, and only when the Location scheme differs from
        // the current one, such as http to https. HttpURLConnection does not follow a scheme
        // change itself, and it handles redirects within one scheme. A 302 never takes this path.
        if (statuscode != 200 && followRedirects && ((statuscode == HttpURLConnection.HTTP_MOVED_PERM) || (statuscode == 307) || (statuscode == 308)) && !isSameProtocol(uc)) {
            if (uc.getRequestMethod().equals("GET")) {
                // The Location value is used as the whole target. For GET the stored query
                // parameters are dropped, so the retried request does not append them again and
                // getParamString then gives "". For POST the parameters stay and are sent again as
                // the form body.
                params = null;
            }
            String targetLocation = uc.getHeaderField("Location"); //No I18N
            LOGGER.log(Level.INFO, "WMS Request Redirection -> STATUS: {0}, REDIRECTION: {1} -> {2}", new Object[]{statuscode, getRestrainedURL(url), getRestrainedURL(targetLocation)}); //No I18N
            // The url field is replaced, so the retry and every later request on this instance go
            // to the redirect target.
            url = targetLocation;
            return true;
        }
        return false;
    }

    private boolean isSameProtocol(HttpURLConnection uc) {
        try {
            // A missing Location header makes split throw. The catch then falls through to true,
            // so a redirect without a usable Location counts as same-protocol and is not retried
            // here.
            String targetLocation = uc.getHeaderField("Location"); //No I18N
            String targetProtocol = targetLocation.split(":")[0]; //No I18N
            LOGGER.log(Level.INFO, "WMS Request Redirection -> REDIRECTION: {0} -> {1}", new Object[]{uc.getURL().getProtocol(), targetProtocol}); //No I18N
            if (!targetProtocol.equals(uc.getURL().getProtocol())) {
                return false;
            }
        } catch (Exception exc) {
            LOGGER.log(Level.SEVERE, "Error while Request Redirection : ", exc); //No I18N
        }
        return true;
    }

    /**
     * Returns the status string of the response
     *
     * @return
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Only stores the trust manager; openConnection applies it when the IP-based flag is also set
     * and the URL is https.
     */
    public void setSSLSocketFactory(TLSTrustManager customTrustManager) {
        this.tlsTrustManager = customTrustManager;
    }

    private TLSTrustManager getTLSTrustManager() {
        return this.tlsTrustManager;
    }

    public void setIpBasedHttpConnection(boolean ipBasedHttpConnection) {
        this.isIpBasedHttpConnection = ipBasedHttpConnection;
    }
    private boolean getIpBasedHttpConnection() {
        return this.isIpBasedHttpConnection;
    }

}
