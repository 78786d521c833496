/*
 * Drives one non-blocking RTSP connection over a SocketChannel, optionally through an SSLWrapper,
 * acting both as a client that sends requests and as a peer that answers requests. sendRequest
 * numbers each outgoing request with a CSeq counter and records an RTSPInstanceWrapper in instMap
 * under that number. readData collects incoming bytes, isHeaderComplete finds the blank line
 * ending the headers, and parseRequest or parseResponse fill an RTSPRequest or RTSPResponse,
 * holding a partial body in bodyBuffer across reads. Finished messages go to
 * EventDispatcher.process with an event constant and CSeq, and notifyListener maps an event and id
 * to a listener callback. Sending, reading and closing all synchronize on lock, and read timeouts
 * are registered with ReadTimeOutListener.TRACKER under readexpiretime.
 */
package com.adventnet.wms.nioclient.rtsp;

import com.adventnet.wms.nioclient.EventConstants;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.SSLWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTSPAgent
{
	private static Logger logger = Logger.getLogger(RTSPAgent.class.getName());
	/**
	 * Set only by setHSDone and read only by isHSDone.
	 */
	private boolean hsdone = false;
	
	protected boolean isSSL = false;
	/**
	 * Receive buffer for plain reads. With SSL it is replaced on every read by the wrapper's data
	 * buffer, and setReadBufferSize swaps in a new one.
	 */
	protected ByteBuffer byteBuffer = ByteBuffer.allocate(3072);
	protected ByteBuffer writeBB = null;
	protected String host = null;
	protected int port = -1;
	private String reqType = null;
	/**
	 * Counts consecutive reads that returned zero bytes. readData resets it on data and throws
	 * once it exceeds maxZeroReadCount, so with 25 the 26th empty read in a row fails.
	 */
	protected int zeroReadCount = 0;
	protected int maxZeroReadCount = 25;
	protected static final int MAX_SIZE = 3072;
	private static String NEWLINE = "\r\n";
	protected RTSPResponse response =  new RTSPResponse();
	protected boolean headerread = false;
	protected boolean isProxyConnectRequest =  false;
	/**
	 * Byte length of the header block including its closing CRLFCRLF, set by isHeaderComplete and
	 * used to slice the header from the buffer.
	 */
	protected int headerLength = 0;
	/**
	 * Sized to content-length when a body is only partly present, then filled by later reads until
	 * full.
	 */
	private ByteBuffer bodyBuffer = null;
	protected SSLWrapper ssl = null;
	protected SocketChannel sc = null;
	private ByteArrayOutputStream headerbaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream bodybaos = null;
	/**
	 * Wrapper with instance id -1, used by notifyListener for connection-level events that carry
	 * no CSeq.
	 */
	protected RTSPInstanceWrapper connInstWrapper = null;
	protected boolean rtsps = false;
	/**
	 * Set once a complete message has been handed to EventDispatcher; readData then resets the
	 * parsing state on its next pass.
	 */
	protected boolean readyToDispatch = false;
	private boolean headerComplete = false;
	private StringBuffer paramBuffer = new StringBuffer();
	private HashMap headerMap = new HashMap();
	private HashMap paramMap = new HashMap();
	protected RTSPEventListener listener = null;
	protected int readtimeout = 30000;
	/**
	 * Absolute expiry time in milliseconds; it is also the key under which this agent sits in the
	 * read-timeout tracker, so update and remove must pass the current value.
	 */
	protected long readexpiretime = -1;
	protected boolean closed = false;
	protected boolean timeoutstate = true;
	protected SelectionKey key = null;
	private boolean bufferingConnection = true;
	private boolean closeConnection = false;
	/**
	 * Bytes from the latest read not yet consumed; the parse methods subtract the header and body
	 * bytes they take.
	 */
	private int pendingnlcut =  0;
	protected int pendingcount = 0;
	private ByteBuffer delimitedBuffer = null;
	private ByteArrayOutputStream delimbaos = new ByteArrayOutputStream();
	/**
	 * Makes only the first send add a tracker entry; later reads move that entry with update
	 * instead of adding another.
	 */
	protected boolean tmentryadded = false;
	protected Object lock = new Object();
	private boolean writeCompleted = false;
	private long initConnectTime;
	protected long bytesRead = 0, bytesWritten = 0;
	private long connectexpiretime;
	protected boolean isWebsocketConnection = false;
	protected boolean streamwrite = false;
	/**
	 * Insertion-ordered timing and count stats such as inittime, writeinittime, closetime, plus
	 * the SSL handshake reports.
	 */
	protected HashMap statReports = new LinkedHashMap();
	/**
	 * Keyed by CSeq as a decimal string; holds wrappers for requests this agent sent and for
	 * received requests awaiting a response.
	 */
	protected HashMap<String,RTSPInstanceWrapper> instMap = new HashMap<String, RTSPInstanceWrapper>();
	private boolean redirect = false;
	private boolean streammode = false;
	private RTSPRequest serverRequest = new RTSPRequest();
				private Object streamlock = new Object();
	/**
	 * Starts at -1 so the first sendRequest pre-increments it and uses CSeq 0.
	 */
	private int currentreqid = -1;
	private long totalReadTime;
       	private long readInitTime;
	private long lastWriteTime;
	private long totalWriteTime;

	
	public RTSPAgent(String host, int port) throws Exception
	{
		this.host = host;
		this.port = port;
	}

	public void setListener(RTSPEventListener listener)
	{
		this.listener = listener;
	}

	/**
	 * matches needs the whole string to match, so "PLAY" passes while "PLAYX" or "play" does not.
	 */
	private boolean isValidRequestType(String reqType) {
		if (reqType != null && reqType.matches("OPTIONS|DESCRIBE|PLAY|PAUSE|TEARDOWN|GET_PARAMETER|SET_PARAMETER|REDIRECT")) {
			return true;
		}
		return false;
	}
	
	public void setReadBufferSize(int size)
	{
		this.byteBuffer = ByteBuffer.allocate(size);
	}

	/**
	 * Clears only the per-message parse state and gives fresh message objects; bodyBuffer and
	 * instMap are left as they are.
	 */
	public void resetForNewRead() throws Exception
	{
		this.headerLength = 0;
		this.headerComplete = false;
		this.headerread = false;
		this.readyToDispatch = false;
		this.response = new RTSPResponse();
		this.serverRequest = new RTSPRequest();
	}
	
	public void setReadTimeout(int timeout)
	{
		this.readtimeout = timeout;
	}
	
	public int getReadTimeout()
	{
		return this.readtimeout;
	}
	
	public void setTimeOutState(boolean state)
	{
		this.timeoutstate = state;
	}

	public String getHost()
	{
		return host.replaceAll("rtsp://|rtsps://","").replaceAll(":.*","").replaceAll("/.*","");
	}

	private int getPort()
	{
		return port;
	}
	
	private String getDestURL(String url) throws IOException
	{
		try  {
			if (isSSL()) 
				url = "rtsps:/" + url;
			else 
				url = "rtsp:/" + url;
		} 
		catch(Exception ex) {
			throw new IOException("Unsupported URL during client request : " + url);
		}
		return url;
	}
	
	private String getURI(String url) throws IOException
	{
		try {
		 	if (isSSL()) 
			 	url = url.split("rtsps:/")[1];
		 	else 
				url = url.split("rtsp:/")[1];
		}
		catch(Exception ex) {
			throw new IOException("Unsupported URL during server request : " + url);
		}
		return url;
	}
	
	
	/**
	 * Records the connect start time and, for SSL, builds the wrapper for the bare host name.
	 * Failures are only logged, which leaves ssl null.
	 */
	public void setSocketChannel(SocketChannel sc)
	{
		try {
			this.sc = sc;
			this.initConnectTime = System.currentTimeMillis();
			if (isSSL)
				ssl = new SSLWrapper(sc, getHost());
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception in setSocketChannel : ",e);
		}
	}

	 public void setHSDone()
	{
		hsdone = true;
	}

	public boolean isHSDone()
	{
		return (hsdone);
	}

	public boolean isSSL()
	{
		return isSSL;	
	}
	
	public void connect() throws IOException
	{
	 	connect(20000);
	}

	public void connect(long timeout) throws IOException
	{
		// The connection-level wrapper must exist before the selector pool can report connect
		// events for it.
		createInstanceWrapper();
		SelectorPoolFactory.getInstance(this.port).connect(getHost(), this.port, this, timeout);
		statReports.put("inittime", System.currentTimeMillis());
	}

	public void createInstanceWrapper()
	{
		connInstWrapper = new RTSPInstanceWrapper(host, ""+port, -1);
	}

	protected boolean isRTSPs()
	{
		return isRTSPs(host);
	}

	protected boolean isRTSPs(String url)
	{
		 if(!host.startsWith("rtsps://") && !host.startsWith("wss://")) {
			return false;
		}
		 rtsps = true;
		 return rtsps;
	}

	public void sendResponse(int instanceId, RTSPResponse rtspResponse) throws IOException
	{
		synchronized(lock) {
			long initWriteTime = System.currentTimeMillis();
			// The reply carries the request's instance id as CSeq so the peer can match it to its
			// request.
			rtspResponse.addHeader("CSeq",""+instanceId);
			// getOutputDataSize must cover the status line, headers, blank line and body, or
			// ByteBuffer.put throws BufferOverflowException.
			ByteBuffer writeBB = ByteBuffer.allocate(rtspResponse.getOutputDataSize());
			String fline = null;
				fline = "RTSP/2.0 " + rtspResponse.getStatusCode() + " " + rtspResponse.getStatusMessage() + NEWLINE;
			writeBB.put(fline.getBytes("UTF-8"));
			writeBB.put(rtspResponse.getHeaderInfo());
			writeBB.put(NEWLINE.getBytes());
			if (rtspResponse.getBody() != null) 
			{
				writeBB.put(rtspResponse.getBody());
			}
			long written = writeData(writeBB);
			// The wrapper was stored by parseRequest under this id; if none is there, setResponse
			// throws NullPointerException. The entry is removed once the reply is written.
			RTSPInstanceWrapper instWrapper = instMap.get(""+instanceId);
			instWrapper.setResponse(rtspResponse);
			// The first write arms the read timeout so a silent peer is detected.
			if (timeoutstate && !tmentryadded) {
					readexpiretime = System.currentTimeMillis() + readtimeout;
					ReadTimeOutListener.TRACKER.touch(readexpiretime, this);
					tmentryadded = true;
			}
			bytesWritten += written;
			lastWriteTime = System.currentTimeMillis();
			this.totalWriteTime +=   lastWriteTime - initWriteTime;

			instMap.remove(""+instanceId);
		}

	}

	public int sendRequest(RTSPRequest rtspRequest) throws IOException {
			
		synchronized(lock) {

			long initWriteTime = System.currentTimeMillis();
			if (!statReports.containsKey("writeinittime"))
					statReports.put("writeinittime", System.currentTimeMillis());
			// The counter is incremented under lock, so concurrent senders get distinct CSeq
			// values: the first call sends 0, the next 1.
			rtspRequest.addHeader("CSeq","" + (++currentreqid));
			RTSPInstanceWrapper instanceWrapper = new RTSPInstanceWrapper(host, ""+port, currentreqid);
			String fline = null;
		
			fline = rtspRequest.getType() + " " + getDestURL(rtspRequest.getURI()) + " " + "RTSP/2.0" + NEWLINE;
		
			ByteBuffer writeBB = ByteBuffer.allocate(rtspRequest.getInputDataSize());
			writeBB.put(fline.getBytes("UTF-8"));
			writeBB.put(rtspRequest.getHeaderInfo());
			writeBB.put(NEWLINE.getBytes());
			if (rtspRequest.getBody() != null) 
			{
				writeBB.put(rtspRequest.getBody());
			}
			long written = writeData(writeBB);
			instanceWrapper.setRequest(rtspRequest);
			// Stored under the CSeq so parseResponse can find the request when the matching
			// response arrives.
			instMap.put(""+currentreqid, instanceWrapper);
			if (timeoutstate && !tmentryadded) {
					this.readexpiretime = System.currentTimeMillis() + readtimeout;
					ReadTimeOutListener.TRACKER.touch(readexpiretime, this);
					tmentryadded = true;
			}
			bytesWritten += written;
			lastWriteTime = System.currentTimeMillis();
			totalWriteTime +=  lastWriteTime - initWriteTime;

			// ON_SUBMIT is dispatched only after the bytes are written and the wrapper is
			// registered, and the returned id lets the caller match the later response.
			EventDispatcher.process(this, EventConstants.ON_SUBMIT, currentreqid);
			return currentreqid;
		}
	}

	/**
	 * Flips the buffer the caller filled, then writes until nothing remains, sleeping 1 ms between
	 * attempts. On SSL it writes only while doHandshake reports the handshake finished, and it
	 * returns the count from the last write call.
	 */
	private long writeData(ByteBuffer writeBB) throws IOException
	{
		long written = 0l;
		if (isSSL)
		{
			 writeBB.flip();
			 while(writeBB.hasRemaining()) {
				 if (ssl.doHandshake(key)) {
                     written = ssl.write(writeBB);
				 }
				 try{Thread.sleep(1);}catch(Exception e){}
			}
		}
		else
		{	
			writeBB.flip();
			while(writeBB.hasRemaining()) {
				written = this.sc.write(writeBB);
				try{Thread.sleep(1);}catch(Exception e){}
			}
		}
		return written;

	}

	public long getReadExpireTime() {
				return this.readexpiretime;
	}

	/**
	 * Always reports the tracker entry as valid.
	 */
	public boolean isInvalidReadTimeoutEntry(long time)
	{
		return false;
	}

	public boolean isConnectionOpen()
	{
	 	try {
			return sc.isOpen();
	 	}
	 	catch(Exception ex) {
			 return false;
	 	}
	}

	/**
	 * Keeps the first key it sees and calls the wrapper's handshake, so ssl must already exist.
	 * For SSL it copies the handshake reports into statReports.
	 */
	public boolean doHandshake(SelectionKey key) throws IOException
	{
		if (this.key == null)
			this.key = key;

		boolean status =  ssl.doHandshake(key);
		if (isSSL) {
				Iterator iter = ssl.handshakeReports().entrySet().iterator();
				while(iter.hasNext()) {
							Map.Entry pair = (Map.Entry) iter.next();
							statReports.put(pair.getKey(), pair.getValue());
					}
		}
		return status;
	}
	
	public void readData(SelectionKey key) throws Exception {
		
        synchronized(lock) {
			// Once close has run, late selector events are ignored.
			if (isClosed())
				return;

			readInitTime = System.currentTimeMillis();

			if (this.key == null)
				this.key = key;

			int count = -1;
			if (isSSL) {
	       		// Until the SSL handshake completes there is no application data to read.
	       		if (!ssl.doHandshake(key))
                    return;
                count = ssl.read();
                byteBuffer = ssl.getDataBuffer();
			}else {
				count = ((SocketChannel)key.channel()).read(byteBuffer);
			}

			// Bytes of a proxy CONNECT exchange are left out of the byte count.
			if (!isProxyConnectRequest) bytesRead += count;

			if (count > 0) {    
				zeroReadCount = 0;
				pendingcount = count;

				if (isHeaderComplete(byteBuffer))
				{
					// Each read that completes or continues a message pushes the read deadline
					// forward, moving the tracker entry from the old key to the new one.
					if(this.timeoutstate && !closed) {
						long oldTime = this.readexpiretime;
                        readexpiretime = System.currentTimeMillis() + this.readtimeout;
						ReadTimeOutListener.TRACKER.update(oldTime, readexpiretime, this);
					}

					// The previous message was fully dispatched, so the buffer and parse state are
					// reset for the next one.
					if (readyToDispatch) {
						key.interestOps(SelectionKey.OP_READ);
						clearBuffer(byteBuffer);
						resetForNewRead();
						return;
					}

					// After the flip in isHeaderComplete, nothing past the parsed header and body
					// is left in the buffer.
					if(!byteBuffer.hasRemaining()) {
						key.interestOps(SelectionKey.OP_READ);
						clearBuffer(byteBuffer);
						return;
					}

					if (bodyBuffer != null)
					{
						// The body is complete only when the bytes left in this read exactly fill
						// the rest of bodyBuffer; then the whole body is copied out and
						// dispatched.
						if((bodyBuffer.limit() - bodyBuffer.position()) == byteBuffer.remaining())
						{
							byte[] data = new byte[bodyBuffer.limit() - bodyBuffer.position()];
							byteBuffer.get(data);
							bodyBuffer.put(data);
							byte[] clientData = new byte[bodyBuffer.limit()];
							bodyBuffer.flip();
							bodyBuffer.get(clientData);
							
							// A CSeq on the response object means parseResponse ran for this
							// message; otherwise the message was a request.
							if (response.getHeader("CSeq") != null) // a response was parsed, else a request
							{
								response.setBody(clientData);
								EventDispatcher.process(this, EventConstants.ON_RESPONSE, response.getCSeq());
								data = null;
								clientData = null;
								
								readyToDispatch = true;
								bodyBuffer = null;
								resetForNewRead();
								// Leftover bytes belong to the next message, so they are moved to
								// the front of the buffer and reading continues.
								if (byteBuffer.remaining() > 0) {
									resizeBuffer(byteBuffer);
									key.interestOps(key.interestOps() | SelectionKey.OP_READ);
									return;
								}
							}
							
							else if (serverRequest != null) {
								// A received request with a body is dispatched as ON_REQUEST under
								// its own CSeq.
								serverRequest.setBody(clientData);
								EventDispatcher.process(this, EventConstants.ON_REQUEST, serverRequest.getCSeq());
								readyToDispatch = true;
								bodyBuffer = null;
							}
								
							else
							{
								throw new IOException("Neither request nor response " + new String(clientData));
							}
						}
						else
						{
							// Not enough bytes yet to complete the body, so this read's
							// pendingcount bytes are appended and more are awaited.
							byte[] data = new byte[pendingcount];
							byteBuffer.get(data);
							bodyBuffer.put(data);
							data = null;
							
							key.interestOps(SelectionKey.OP_READ);
						}
					} 
					clearBuffer(byteBuffer);
				} 
				
				else if (closeConnection)
				{
					// isHeaderComplete set closeConnection and a 403 status when the data began
					// with neither "RTSP" nor a known method. ON_RESPONSE is dispatched without an
					// id and the connection is closed.
					clearBuffer(byteBuffer);
					EventDispatcher.process(this, EventConstants.ON_RESPONSE);
					totalReadTime +=   System.currentTimeMillis() - readInitTime;
					close();
				}
				
				else {
					// The header is still incomplete; the buffer is not cleared, so the next read
					// appends after the bytes already held.
					key.interestOps(SelectionKey.OP_READ);
				}
			} 
			else if (count < 0) {
				// A negative count means the peer closed its end of the stream.
				totalReadTime +=   System.currentTimeMillis() - readInitTime;
				throw new IOException("Read -1"); 
			} else if (count == 0) {
				zeroReadCount ++;
				key.interestOps(SelectionKey.OP_READ);
				if(zeroReadCount > maxZeroReadCount) {
					totalReadTime +=   System.currentTimeMillis() - readInitTime;
					throw new IOException("Key Read Count = 0 : Max Crossed");
				}
			}
        }
		// Early returns inside the lock skip this, so totalReadTime covers only reads that run to
		// the end.
		totalReadTime +=   System.currentTimeMillis() - readInitTime;
	}

	/**
	 * The SSL data buffer is cleared too, because byteBuffer may be that same buffer.
	 */
	protected void clearBuffer(ByteBuffer bb)
	{
		if (isSSL)
			ssl.clearDataBuffer();
		bb.clear();
	}

	/**
	 * Compacts the buffer: unread bytes move to index 0 and the buffer is left in write mode just
	 * after them. Example: with 30 unread bytes, they land at 0..29 and the position is 30, so the
	 * next message starts at index 0, where the checks look.
	 */
	protected void resizeBuffer(ByteBuffer bb)
	{
		if (isSSL)
			ssl.resizeDataBuffer();

		byte[] b = new byte[bb.remaining()];
		bb.get(b);
		bb.clear();
		bb.put(b);
	}

	protected boolean isHeaderComplete(ByteBuffer bb) throws Exception
	{
			// Headers were already parsed on an earlier read, so the buffer is just flipped to
			// expose the newly read body bytes.
			if (headerComplete && headerread)
			{
				bb.flip();
				return true;
			}
			
			// The start is checked only until the header is found, because the first bytes stay
			// the same while body data follows.
			if( !(headerComplete) && !isProperRTSPResponseOrRequest(bb) )
			{
				closeConnection = true;
				response.setStatusCode("403");
				return headerComplete;
			}
			
			// Scans the buffer, still in write mode, from index 0 to position-4 for CRLFCRLF. For
			// "RTSP/2.0 200 OK\r\nCSeq: 0\r\n\r\n" the sequence starts at 24, so headerLength is
			// 28. Every call rescans from 0 until it is found.
			for (int i = 0; i <= bb.position()-4 && !headerComplete; i++)
			{
				if((char)bb.get(i) == '\r' && (char)bb.get(i+1) == '\n' && (char)bb.get(i+2) == '\r' && (char)bb.get(i+3) == '\n')
				{
					headerComplete = true;
					headerLength = i+4;
				}
			}
			
			if(headerComplete)
			{
				if(isRequest(bb))
					parseRequest(bb);
				else
					parseResponse(bb);
			}
			
			return headerComplete;
	} 

	/**
	 * Valid when the first four bytes spell "RTSP", as a response status line does, or when the
	 * first token is a known method. Exceptions from either check are logged and count as no
	 * match.
	 */
	protected boolean isProperRTSPResponseOrRequest(ByteBuffer tempbb)
	{
			boolean valid = false;
			try {
				if(tempbb.get(0) == 'R' && tempbb.get(1) == 'T' && tempbb.get(2) == 'S' && tempbb.get(3) == 'P')
					valid = true;
			}
			catch(Exception e) {
				logger.log(Level.INFO,"Exception - RESPONSE CHECK isProperRTSPResponseOrRequest : ",e);
			}
			
			try {
				if (isRequest(tempbb)) 
					valid = true;
			}
			catch(Exception e) {
				logger.log(Level.INFO,"Exception - REQUEST CHECK isProperRTSPResponseOrRequest : ",e);
			}
			return valid;
	}

	private boolean isRequest(ByteBuffer bb) {
		// Decodes the whole backing array with the platform charset, including bytes past the
		// current data, and tests only the text before the first space.
		String request = new String(bb.array());
		String requestType = request.split(" ")[0];
		if (isValidRequestType(requestType)) {
			return true;
		}
		return false;
	}
	
	public void parseRequest(ByteBuffer bb) throws IOException
	{
			int instanceId = -1;
			if (!headerread) 
			{
				bb.flip();
				byte[] headerData = new byte[headerLength];
				bb.get(headerData);
				pendingcount -= headerData.length;
				BufferedReader br = new BufferedReader(new StringReader(new String(headerData)));
				String line = br.readLine();
				// The request line must split into exactly method, URI and version. More tokens
				// throw IOException, and fewer make tokens[1] or tokens[2] throw
				// ArrayIndexOutOfBoundsException.
				String[] tokens = line.split(" ");
				String reqType = tokens[0];
				String reqURL = tokens[1];
				String version = tokens[2];
				
				if(tokens.length > 3){
					throw new IOException("Request -> Invalid RTSP status line in response " + line);
				}
				serverRequest.setType(reqType);
				serverRequest.setURI(getURI(reqURL));
				serverRequest.setVersion(version);	
				while ((line = br.readLine()) != null && !(line.equals(""))){
					// Splits each header at the first ": " only, so values may contain that
					// sequence. Names are lowercased and lines without it are logged and skipped.
					tokens = line.split(": ", 2);
					if (tokens.length == 2) {
						serverRequest.parseHeader(tokens[0].toLowerCase(), tokens[1]);
					} else {
						logger.log(Level.INFO, "MALFORMWRONGHEADER {0}", new Object[]{line});
					}
				}
				headerData = null;
			}

			headerread = true;
			
			if(serverRequest.getHeader("CSeq") == null) {
				throw new IOException("Improper RTSPRequest : " + serverRequest);
			}
			
			// The received request is registered under the peer's CSeq so that sendResponse with
			// the same id finds it; a non-numeric CSeq throws NumberFormatException.
			instanceId = Integer.parseInt(serverRequest.getHeader("CSeq"));
			RTSPInstanceWrapper instWrapper = new RTSPInstanceWrapper(host, ""+port, instanceId);
			instWrapper.setRequest(serverRequest);
			this.instMap.put(""+instanceId, instWrapper);
			
			// Four cases: length 0 dispatches at once; an empty buffer allocates bodyBuffer and
			// waits; a full body is copied and dispatched; a partial body is copied into a new
			// bodyBuffer. Example: with length 100 and 40 bytes present, bodyBuffer gets 40, and
			// readData completes it when the other 60 arrive.
			if(serverRequest.getHeader("content-length") != null){
				String contentLength = serverRequest.getHeader("content-length");
				int length = Integer.parseInt(contentLength.trim());
				if (length == 0){
					readyToDispatch = true;
					totalReadTime +=   System.currentTimeMillis() - readInitTime;
					EventDispatcher.process(this, EventConstants.ON_REQUEST, instanceId);
					return;
				}
				else if(bb.remaining() == 0)
				{
					this.bodyBuffer = ByteBuffer.allocate(length);
					return;
				}
				else if(length > 0)
				{
					if(bb.remaining() >= length)
					{
						byte[] data = new byte[length];
						bb.get(data);
						pendingcount -= data.length;
						serverRequest.setBody(data);
						data = null;
						readyToDispatch = true;
						totalReadTime +=   System.currentTimeMillis() - readInitTime;
						EventDispatcher.process(this, EventConstants.ON_REQUEST, instanceId);
					}                            
					else if (bb.remaining()>0 && bb.remaining()<length)
					{
						byte[] data = new byte[bb.remaining()];
						bb.get(data);
						pendingcount -= data.length;
						this.bodyBuffer = ByteBuffer.allocate(length);
						bodyBuffer.put(data);
					}		
				}
			}
			else {
				// Without content-length the message is taken to have no body.
				readyToDispatch = true;
				EventDispatcher.process(this, EventConstants.ON_REQUEST, instanceId);
			}
	}

	public void parseResponse(ByteBuffer bb) throws IOException
	{	
			int instanceId = -1;
			if (!headerread) 
			{
				bb.flip();
				byte[] headerData = new byte[headerLength];
				bb.get(headerData);
				pendingcount -= headerData.length;
				BufferedReader br = new BufferedReader(new StringReader(new String(headerData)));
				String line = br.readLine();
				// The message is everything after the version, code and two spaces, so "RTSP/2.0
				// 404 Not Found" keeps "Not Found". split drops trailing empties, so "RTSP/2.0 200
				// " has two tokens and passes with an empty message, while "RTSP/2.0 200" throws.
				String[] tokens = line.split(" ");
				String version = tokens[0];
				String responsecode = tokens[1];
				String responsestatusmsg = "";	

				if(tokens.length >= 3) {
					responsestatusmsg = line.substring(version.length()+responsecode.length()+2, line.length());
				}
				else if (!Character.isSpace(line.charAt(line.length()-1))){	/*line does not end with whitespace, invalid*/
					throw new IOException("Invalid RTSP status line in response " + line);
				}	

				response.setStatusCode(responsecode);
				response.setStatusMessage(responsestatusmsg);
				String rawUrl = tokens[1];
	
				while ((line = br.readLine()) != null && !(line.equals("")))
				{
						tokens = line.split(": ",2);
						if (tokens.length == 2) {
							response.parseHeader(tokens[0].toLowerCase(),tokens[1]);
						}
						else {  
							logger.log(Level.INFO,"MALFORMWRONGHEADER {0}",new Object[]{line});
						}
				}
				headerData = null;
			}

			headerread = true;

			response.getStatusCode();
			if(response.getHeader("CSeq") == null) {
				throw new IOException("Improper RTSP response : " + response);
			}
			
			// A response must match an outstanding request in instMap by CSeq, or it is rejected
			// with IOException.
			instanceId = Integer.parseInt(response.getHeader("CSeq"));
			RTSPInstanceWrapper instWrapper = this.instMap.get(""+instanceId);
			if(instWrapper == null) {
				throw new IOException("Request not made for instance : " + response.getHeader("CSeq"));
			}

			instWrapper.setResponse(response);

	 		// Same body cases as parseRequest, dispatched as ON_RESPONSE.
	 		if (response.getHeader("content-length") != null) {
				String respLength = response.getHeader("content-length");
				int length = Integer.parseInt(respLength.trim());

				if (length == 0) {
					readyToDispatch = true;
					totalReadTime +=   System.currentTimeMillis() - readInitTime;
					EventDispatcher.process(this, EventConstants.ON_RESPONSE, instanceId);
					return;
				}  
				else if (bb.remaining() == 0) {  
					bodyBuffer = ByteBuffer.allocate(length);
					return;
				} else if (length > 0) {
					if (bb.remaining() >= length) {
						byte[] data = new byte[length];
						bb.get(data);
						pendingcount -= data.length;
						response.setBody(data);
						data = null;
						readyToDispatch = true;
						totalReadTime +=   System.currentTimeMillis() - readInitTime;
						EventDispatcher.process(this, EventConstants.ON_RESPONSE, instanceId);
					} else if(bb.remaining()>0 && bb.remaining()<length) {
						byte[] data = new byte[bb.remaining()];
						bb.get(data);
						pendingcount -= data.length;
						bodyBuffer = ByteBuffer.allocate(length);
						bodyBuffer.put(data);
					}
				}
			} else {
				readyToDispatch = true;
				EventDispatcher.process(this, EventConstants.ON_RESPONSE, instanceId);
			}
	}

	
	
	public boolean isValidDomain(String domain)
	{
 			// Checks the domain set kept statically by SSLManager, which every agent shares.
 			return (SSLManager.getExternalDomains()).contains(domain);
	}

	public void updateValidDomain(String domain)
	{
		 
		SSLManager.updateExternalDomains(domain);
	}

	public boolean isPortInitiated(int port) {
    	return (SelectorPoolFactory.getInstance(port) != null);
	}

	public void initializeSelectorpool(int port)
	{
		try {
			// Failures are logged only, so a later getInstance for this port may still find no
			// pool.
			SelectorPoolFactory.init(port, 2);
		}
		catch(Exception ex) {
			logger.log(Level.INFO, "Exception - init selectorpool : ", ex);
		}
	}

	/**
	 * The SSL wrapper gets the key as well, since its handshake and writes use it.
	 */
	public void setSelectionKey(SelectionKey key)
	{
		this.key = key;

		if(isSSL())
			ssl.setSelectionKey(key);
	}

	public SelectionKey getSelectionKey()
	{
		return this.key;
	}

	public long getInitConnectTime()
	{
		return this.initConnectTime;
	}

	public void setConnectExpireTime(long time)
	{
		this.connectexpiretime = time;
	}
	
	public long getConnectExpireTime()
	{
		return this.connectexpiretime;
	}

	public boolean isConnectExpired() 
	{
		if (System.currentTimeMillis() >= this.connectexpiretime) {return true;}
		return false;
	}

	/**
	 * True when the tracker's time no longer matches the current deadline, which marks a stale
	 * tracker entry.
	 */
	public boolean isInvalidConnectExpireTime(long time) 
	{
		if (time != this.connectexpiretime) return true;
		return false;
	}
	
	/**
	 * Probes the socket with a read. The plain path uses a zero-capacity buffer so no data is
	 * consumed. Only -1, meaning the peer closed, or an exception counts as dead.
	 */
	private boolean isConnectionAlive()
	{
		try {
			
			int count = -1;

			if (isSSL)
				count = ssl.read();
			 
			else {
				ByteBuffer bf = ByteBuffer.allocate(0);
				count = sc.read(bf);
			}

			if (count != -1) {
				return true;
            }
			return false;
		}
		catch(Exception e) {
			return false;
		}
	}

	private boolean isCloseable()
	{
		 /* Closeable only if connection is closed or it's not reachable.*/
	 	try {
			if (!(isConnectionOpen()) || !(isConnectionAlive()))
				  return true;
			return false;
		}
		catch(Exception e) {
			return true;
		}
	}



	/**
	 * Each step has its own try, so one failure does not stop the rest. With a null key, ch stays
	 * null and the resulting exceptions are caught and logged. Setting closed makes later readData
	 * calls return at once.
	 */
	public void close()
	{
		synchronized(lock)
		{
			try {
				ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
			}
			catch(Exception e) {
			}
			
			try {
				if(isSSL)
					ssl.close();
			}
			catch(Exception ex) {
				logger.log(Level.INFO, "Exception in ssl close : ",ex);
			}

			SocketChannel ch = null;
			try {
				ch = (SocketChannel)key.channel();
			}catch(Exception ex) {
				logger.log(Level.INFO, "Exception in key channel : ",ex);
			}
			
			try {
				key.cancel();
			}
			catch(Exception ex) {
			logger.log(Level.INFO, "Exception in key cancel : ",ex);
			}
			
			try {
				if (ch.isOpen()) {ch.close();}
			}
			catch(Exception ex) {
				logger.log(Level.INFO, "Exception in key channel close : ",ex);
			}
			closed = true;

			statReports.put("closetime", System.currentTimeMillis()); 
		}
	}

	public boolean isClosed()
	{
		return this.closed;
	}

	public Object getLockObject()
	{
		return this.lock;
	}

	public void notifyListener(int event) throws Exception
	{	
		notifyListener(event, -1);
	}

	public void notifyListener(int event, int instanceId) throws Exception
	{
		RTSPInstanceWrapper instanceWrapper = null;
		// -1 selects the connection-level wrapper; any other id must still be in instMap.
		if (instanceId == -1)
			instanceWrapper = connInstWrapper;
		else {
			instanceWrapper = instMap.get(""+instanceId);
			if (instanceWrapper == null) {
				throw new IOException("Instance not requested : " + instanceId);
			}
		}

		switch(event)
		{
			case EventConstants.ON_CONNECT:
					listener.onConnect(instanceWrapper);
					break;

			case EventConstants.ON_REQUEST:
					try {
						listener.onRequest(instanceWrapper);
						return;
					}catch(Exception ex) {
						logger.log(Level.INFO,"Exception in notifyListener : ", ex);
					}
					// a failed request callback falls through to the response handling

			case EventConstants.ON_RESPONSE: 
					// A status of 400 or more goes to onResponseError and leaves the entry in
					// instMap. For example, 404 calls onResponseError, while 200 calls onResponse
					// and then removes the entry.
					int code = instanceWrapper.getResponse().getStatusCode();
					
					if (code >= 400) { 
						listener.onResponseError(instanceWrapper); 
						return;
					}

					try {	
						listener.onResponse(instanceWrapper); 
					}
					catch(Exception ex) {
						logger.log(Level.INFO,"Exception in notifyListener : ", ex);
					}
					instMap.remove(""+instanceId);
					break;

			// If the error callback throws, the instance is dropped and reported as a disconnect,
			// and its connect-timeout entry is removed.
			case EventConstants.ON_RESPONSE_ERROR: 
					try {
						listener.onResponseError(instanceWrapper); 
						return;
					}
					catch(Exception e) {
							instMap.remove(""+instanceId);
							listener.onDisconnect(instanceWrapper); 
							ConnectTimeOutListener.TRACKER.remove(connectexpiretime, this.key);
							return;
					}

			case EventConstants.ON_SUBMIT:
					// The connect-timeout entry is removed, keyed by connectexpiretime and the
					// selection key, before the listener is told.
					ConnectTimeOutListener.TRACKER.remove(connectexpiretime, this.key);
					if(!redirect) listener.onSubmit(instanceWrapper); 
					break;

			case EventConstants.ON_DISCONNECT:
					 listener.onDisconnect(instanceWrapper); 
					 ConnectTimeOutListener.TRACKER.remove(this.connectexpiretime, this.key);
					 break;

			case EventConstants.CONNECT_ERROR:
					ConnectTimeOutListener.TRACKER.remove(this.connectexpiretime, this.key);
					listener.onConnectError(instanceWrapper); 
					break;

			case EventConstants.ON_SUBMIT_ERROR:
					ConnectTimeOutListener.TRACKER.remove(this.connectexpiretime, this.key);
					listener.onSubmitError(instanceWrapper); 
					break;

			case EventConstants.READ_TIMEOUT:
					listener.onReadTimeout(instanceWrapper); break;
			default:
					throw new IOException("Invalid event called : "+event); 
		}
	}

	public void setInterestOps(int op)
	{
		this.key.interestOps(op);
	}

	/**
	 * With humanReadable, every entry except the byte counts and durations is converted from epoch
	 * milliseconds to a Date in a new map. Otherwise the statReports field itself is returned.
	 */
	public HashMap getReports(boolean humanReadable){
		HashMap humanReadableStats = new LinkedHashMap();
		if(humanReadable){
			Iterator it = statReports.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
		    		if(pair.getKey() == "bytesread" || pair.getKey() == "byteswritten" || pair.getKey() == "readtime" || pair.getKey() == "writetime" || pair.getKey() == "handshaketime"){
					humanReadableStats.put(pair.getKey(), pair.getValue());	
				}
				else
					humanReadableStats.put(pair.getKey(), new Date(Long.parseLong(pair.getValue().toString())));
			}
			return humanReadableStats;
		}
		return statReports;
	}
}
