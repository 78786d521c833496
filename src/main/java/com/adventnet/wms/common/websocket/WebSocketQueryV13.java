/*
 * Runs a blocking request/response client over the WebSocket version 13 protocol, where each
 * command is one masked text frame and its answer is the run of frames read back until a frame of
 * the result-key length arrives. The constructor turns a ws or wss URL into host, port and TLS
 * choice. connect opens the socket, sends the HTTP upgrade and checks the 101 reply, then
 * registers with WSQueryConnectionMonitor, which can call doPing. Commands and pings share one
 * socket's streams and are serialized on wslock. Failures during a command or ping go through
 * doReconnect, which closes and connects again.
 */
package com.adventnet.wms.common.websocket;

import com.adventnet.wms.common.Base64;
import com.adventnet.wms.common.WMSTypes;
import com.adventnet.wms.common.exception.WMSCommunicationException;
import com.adventnet.wms.common.exception.WSRetryFailureException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class WebSocketQueryV13 extends WebSocket {

	
	private static final Logger logger = Logger.getLogger(WebSocketQueryV13.class.getName());
	
	/**
	 * Kept so that doHandshake can rebuild the request path and query on every reconnect.
	 */
	private URI uri = null;
	/**
	 * Reused for each handshake and cleared at its start, so a reconnect never resends old header
	 * lines.
	 */
	private StringBuilder headerBuffer = new StringBuilder();
	/**
	 * Holds all pairs from addCookie, joined into the single Cookie header of the handshake.
	 */
	private String cookie = null;
	/**
	 * Serializes processCommand and doPing, so a ping frame and its reply never interleave with a
	 * command's frames on the same streams.
	 */
	private Object wslock = new Object();
	private String host = null;
	private int port = -1;
	private boolean isSSL = false;
	/**
	 * connect only proceeds from NOT_CONNECTED, so doReconnect must reset this before calling it.
	 */
	private int conStatus = Status.NOT_CONNECTED;
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;
	/**
	 * Supplies both the 16-byte handshake key and the 4-byte mask of every outgoing frame.
	 */
	private Random random = new SecureRandom();
	private static String NEWLINE = "\r\n";
	private static int VERSION = 13;
	/**
	 * Set by close and cleared by connect; processCommand checks it before sending and reconnects
	 * instead.
	 */
	private boolean closed = false;
	/**
	 * In seconds; doPing multiplies it by 1000 to compare with elapsed milliseconds.
	 */
	private static long pinginterval = 60L;
	/**
	 * Updated after each ping and after each payload read, so any incoming data also postpones the
	 * next ping.
	 */
	private long lastPingTime = System.currentTimeMillis();
	
	/**
	 * Caps both the chunk size of binary reads and the starting buffer size for text payloads, so
	 * a large declared length does not allocate everything at once.
	 */
	private static final int PERREADMAXLEN  = 8192;
	
	public WebSocketQueryV13(String url) throws WMSCommunicationException{
	    try{
	        uri = new URI(url);
	        if(!uri.getScheme().equals("ws") && !uri.getScheme().equals("wss")){
	            throw new WMSCommunicationException("Invalid url");
	        }
	        isSSL = uri.getScheme().equals("wss");
	        port = uri.getPort();
	        if(port == -1){
                if(isSSL){
                    port = 443;
                }
                else{
                    port = 80;
                }
            }
	        
	        host = uri.getHost();
	        
	        if(!WSQueryConnectionMonitor.startMonitor()){
	            logger.info("GS --> Initializing WS Query connection monitoring");
            }
	        logger.info("GS --> new websocket uri="+uri);
	    }
	    catch(URISyntaxException use){
	        throw new WMSCommunicationException("Invalid Url");
	    }
	    catch(Exception e){
	        throw new WMSCommunicationException("Exception : "+e.getMessage());
	    }
	}

	public void setHandler(WebSocketHandler handler){
	    
	}
	
	/**
	 * Pairs are appended in call order with no check for duplicates: addCookie("a","1") then
	 * addCookie("b","2") gives "a=1; b=2", and a repeated key appears twice.
	 */
	public void addCookie(String key , String value){
	    if(cookie != null){
	        cookie = cookie+"; "+key+"="+value;
	    }
	    else{
	        cookie = key+"="+value;
	    }
	    
	}
	

	/**
	 * Does nothing unless the status is NOT_CONNECTED, so calling it on an open or closed instance
	 * has no effect. The status becomes CONNECTED and the instance is registered with the monitor
	 * only after both the socket and the handshake succeed; a failure in either leaves the status
	 * unchanged.
	 */
	public void connect() throws WMSCommunicationException{
	    if(conStatus != Status.NOT_CONNECTED){
	        return ;
	    }
	    
	    if(host == null){
	        throw new WMSCommunicationException("Invalid host "+host);
	    }
	    
	    if(port < 0){
            throw new WMSCommunicationException("Invalid port "+port);
        }
	    
	    doConnect();
	    doHandshake();
	    conStatus = Status.CONNECTED;
	    WSQueryConnectionMonitor.registerWSConnectionForMonitor(this);
	    closed = false;
	}
	
	public boolean isOpen(){
	    return conStatus == Status.CONNECTED;
	}
	
	/**
	 * Outgoing text can only be sent through processCommand on this connection.
	 */
	public boolean write(String msg) throws WMSCommunicationException{
	    throw new WMSCommunicationException("Unsupported Operation for this connection") ;
	}
	
	public boolean writeBinary(byte[] msg) throws WMSCommunicationException{
	    throw new WMSCommunicationException("Unsupported Operation for this connection") ;
	}
	
	/**
	 * Skipped while a command holds inprogress or the interval has not yet passed. Otherwise it
	 * sends a NOP text frame and reads one frame back as the liveness check.
	 */
	public void doPing(){
	    try{
    	    if(!inprogress && (System.currentTimeMillis()-lastPingTime > pinginterval*1000L)){
    	        synchronized (wslock) {
    	            WriteFrame wf = new WriteFrame(OPCode.TEXT, WMSTypes.NOP);
    	            writeBytes(wf.getBytes());
    	            ReadFrame rf = new ReadFrame();
    	            int len = rf.readFully();
    	            // A close frame makes readFully return 0, which is the signal to reconnect.
    	            if(len == 0 && rf.isCloseFrame()){
    	                doReconnect();
    	            }
                    lastPingTime = System.currentTimeMillis();
                }
    	    }
	    }
	    catch(WMSCommunicationException e){
	        logger.warning(" Exception in doPing "+e.getMessage());
	        conStatus = Status.ABORTED;
	        try{
	            doReconnect();
	        }
	        catch(Exception e1){}
	    }
	    catch(Exception ex){
	        logger.warning(" General Exception in doPing "+ex.getMessage());
	    }
	}
	
	/**
	 * Discards bytes left on the stream before a new command is sent. The 25 ms timeout makes the
	 * blocking read end with a timeout IOException once the stream is idle. The timeout is then
	 * set back to 0 so later frame reads block again.
	 */
	private void cleanupSocket(){
	    try {
	        socket.setSoTimeout(25);
            byte[] b = new byte[1] ;
            int c = -1;
            while((c = in.read(b)) != -1){
                c = -1;
            }
        } catch (IOException e) {}
	    try {
            socket.setSoTimeout(0);
        } catch (Exception e) {}
	}
	
	/**
	 * inprogress is set before taking wslock so that doPing stops starting new pings while the
	 * command waits for the lock and runs.
	 */
	public synchronized ArrayList processCommand(String msg) throws WMSCommunicationException, WSRetryFailureException{
		inprogress = true;
		synchronized (wslock) {
		    cleanupSocket();
		    ArrayList responseList = new ArrayList();
		    int max = 0;
	        try{
    		    // A closed connection is reopened but the call still fails, so the caller has to
    		    // resend the command.
    		    if(closed){
    			doReconnect();
    			throw new WMSCommunicationException("WebSocket closed");
    		    }
    		    boolean completed = false;
    		    try{
    			WriteFrame wf = new WriteFrame(OPCode.TEXT, msg);
    			writeBytes(wf.getBytes());
    		    }
    		    catch(Exception e){
    			doReconnect();
    			throw new WMSCommunicationException(e.getMessage());
    		    }
    		    // Reads at most 500 frames. completed is never set, so the loop ends only by
    		    // return, by throw, or by reaching 500.
    		    while(!completed && max < 500){
    			ReadFrame rf = new ReadFrame();
    			int len = rf.readFully();
    			// A frame whose payload length equals WMSTypes.WS_REQ_RESULT_KEY_LEN ends the
    			// command. Its text is added only if it is a text frame, and the list gathered so
    			// far is returned.
    			if(len == WMSTypes.WS_REQ_RESULT_KEY_LEN){
    			    inprogress = false;
    			    if (rf.isTextFrame()) {
    				String response = rf.getText();
    				responseList.add(response);
    			    }
    			    return responseList;
    			}
    			else if(rf.isCloseFrame()){
    				doReconnect();
    				throw new WMSCommunicationException("Closed");
    			}
    			else if(len > 0 && (rf.isTextFrame() || rf.isBinaryFrame())){
    				String response = rf.getText();
    				responseList.add(response);
    			}
    			max++;
    		    }
    		    // Reached only after 500 frames without a result-key frame, so this test always
    		    // holds here and the command fails after a reconnect.
    		    if(max >= 100){
    			doReconnect();
    			throw new WMSCommunicationException("Command Failed");
    		    }
        }
		catch(Exception ex){
		    doReconnect();
		    throw new WMSCommunicationException(ex.getMessage());
		}
	}
	inprogress = false;
	return null;
    }
	
	/**
	 * Makes one attempt: close, reset the status so that connect does not return early, then
	 * connect. A failure is reported as WSRetryFailureException.
	 */
	private void doReconnect() throws WSRetryFailureException{
	    try {
            close();
            conStatus = Status.NOT_CONNECTED;
            connect();
        } catch (WMSCommunicationException ex) {
            throw new WSRetryFailureException("Retry attempt failed");
        }
	}
	
	public void hold(){
	    
	}
	
	public void resume(){
	    
	}
	
	/**
	 * Each step has its own catch, so closing works on a half-open or never-opened connection. A
	 * masked empty CLOSE frame is sent first. The instance is always taken off monitoring and
	 * marked closed.
	 */
	public void close(){
	    try{ writeBytes(new WriteFrame(OPCode.CLOSE, "").getBytes()); }catch(Exception e){}
	    try{ socket.close(); }catch(Exception e){}
	    try{ in.close(); }catch(Exception e){}
	    try{ out.close(); }catch(Exception e){}
	    WSQueryConnectionMonitor.removeWSConnectionMonitoring(this);
	    closed = true;
	    conStatus = Status.CLOSED;
	}
	
	
	/**
	 * For wss, init(null, null, null) uses the default JSSE key and trust managers. The "HTTPS"
	 * endpoint identification algorithm makes the TLS handshake check the server certificate
	 * against the host name.
	 */
	private void doConnect() throws WMSCommunicationException{
	    try{
		if(isSSL){
		    SSLContext sslCtx = SSLContext.getInstance("TLS");
		    sslCtx.init(null, null, null);
		    socket = sslCtx.getSocketFactory().createSocket(host, port);
		    SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
		    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		    ((SSLSocket) socket).setSSLParameters(sslParams);
		}
		else{
		    socket =  new Socket(host, port);
		}
		// -1 leaves the system's default send buffer size in place.
		if(sendbuffersize != -1){
		    socket.setSendBufferSize(sendbuffersize);
		}
		in = socket.getInputStream();
		out = socket.getOutputStream();
	    }
	    catch(UnknownHostException uhe){
		throw new WMSCommunicationException("Invalid Host : "+uhe);
	    }
	    catch(IOException ioe){
		throw new WMSCommunicationException("IO Exception : "+ioe);
	    }
	    catch(SecurityException se){
		throw new WMSCommunicationException("Secruity Exception : "+se);
	    }
	    catch(Exception e){
		throw new WMSCommunicationException("Exception : "+e.getMessage());
	    }
	}
	
	
	private void doHandshake()  throws WMSCommunicationException{
	    try{
	        headerBuffer.setLength(0);
	        String path = uri.getPath();
	        if(path == null || path.isEmpty()){
	            path = "/";
	        }
	        else if(uri.getQuery() != null){
	            path = path + "?" + uri.getRawQuery();
	        }
	        headerBuffer.append("GET "+ path +" HTTP/1.1"+NEWLINE);
	        appendHeaderValue("Host", host);
	        appendHeaderValue("Upgrade", "websocket");
	        appendHeaderValue("Connection", "Upgrade");
	        appendHeaderValue("Sec-WebSocket-Version", ""+VERSION);
	        appendHeaderValue("Sec-WebSocket-Key", Base64.encodeByte(getRandomBytes(16)));
	        // Extra headers from the inherited headers table follow the standard upgrade headers;
	        // the cookie comes last.
	        Enumeration en = headers.keys();
	        while(en.hasMoreElements()){
	            String key = (String)en.nextElement();
	            appendHeaderValue(key, headers.get(key));
	        }
	        if(cookie != null){
	            appendHeaderValue("Cookie", cookie);
	        }
	        headerBuffer.append(NEWLINE);
	        writeBytes(headerBuffer.toString().getBytes("UTF-8"));
	        
	        int maxLen = 1024;
	        byte[] buffer = new byte[maxLen];
	        int pos = 0;
	        ArrayList<String> responseHeader = new ArrayList<String>();
	        // Reads the reply one byte at a time into a fresh 1024-byte buffer for each line, and
	        // ends a line at CR LF. The line is decoded from the whole buffer, and trim also
	        // strips the zero bytes left after the line. The loop stops at the empty line that
	        // ends the headers. A line of 1020 or more bytes, or more than 10 lines, is rejected.
	        while(true){
	        	int b = readByte();
	            buffer[pos++] = (byte)b;
	            if(buffer[pos-1] == '\n' && buffer[pos-2] == '\r'){
	                String line = new String(buffer,"UTF-8");
	                if(line.trim().equals("")){
	            	break;
	            }
	            else{
	            	responseHeader.add(line.trim());
	            	buffer = new byte[maxLen];
	            	pos = 0;
	            }
	            }
	            if(pos >= (maxLen - 4)){
	        	throw new WMSCommunicationException("Header too long : "+new String(buffer, "UTF-8"));
	            }
	            if(responseHeader.size() > 10){
	        	throw new WMSCommunicationException("Too many headers : "+responseHeader);
	            }
	        }
	        if(responseHeader.size() == 0){
	            throw new WMSCommunicationException("Insuffcient response header");
	        }
	        try{
	            // Takes characters 9 to 11 of the status line, so "HTTP/1.1 101 Switching
	            // Protocols" gives 101. Any other code, or a line too short to parse, fails the
	            // handshake.
	            int responseStatusCode = Integer.parseInt(responseHeader.remove(0).substring(9,12));
	            if(responseStatusCode != 101){
	                throw new WMSCommunicationException("Invalid status code : "+responseStatusCode);
	            }
	        }
	        catch(WMSCommunicationException statusError){
	            throw statusError;
	        }
	        catch(Exception statusException){
	            throw new WMSCommunicationException("Invalid Status message in response");
	        }
	        try{
	            // Header names are matched case-insensitively, and each line is split at its first
	            // ": ". The Upgrade value is compared ignoring case, but the Connection value must
	            // be exactly "Upgrade". A missing header or a line without ": " ends up as "Unable
	            // to verify response header".
	            TreeMap<String, String> responseHeaderMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	            for(String headerLine: responseHeader){
	        	String[] keyValue = headerLine.split(": ", 2);
	        	responseHeaderMap.put(keyValue[0], keyValue[1]);
	            }
	            if(!(responseHeaderMap.get("Upgrade").toLowerCase().equals("websocket") && responseHeaderMap.get("Connection").equals("Upgrade"))){
	        	throw new WMSCommunicationException("Headers on upgrade not found");
	            }
	            inprogress = false;
	        }
	        catch(WMSCommunicationException headerError){
	            throw headerError;
	        }
	        catch(Exception headerException){
	            throw new WMSCommunicationException("Unable to verify response header : "+headerException.getMessage());
	        }
	    }
	    catch(WMSCommunicationException wce){
	        throw wce;
	    }
	    catch(IOException ioe){
	        throw new WMSCommunicationException("IOException : "+ioe.getMessage());
	    }
	    catch(Exception e){
	        throw new WMSCommunicationException("Exception doHandshake : "+e.getMessage());
	    }
	}
	
	private void appendHeaderValue(String name , String value){
	    headerBuffer.append(name);
	    headerBuffer.append(": ");
	    headerBuffer.append(value);
	    headerBuffer.append(NEWLINE);
	}
	
	/**
	 * Holds one incoming message. Its opcode and FIN bit come from the header byte, and its
	 * payload is buffered in baos for getText.
	 */
	class ReadFrame {
		private int payloadSize = -1;
		private ByteArrayOutputStream baos;
		private int opcode = 0; 
		private boolean finSet = true;
		
		/**
		 * Returns the payload length, or 0 for a close frame or an empty frame. For example,
		 * header bytes 0x81 0x05 mean FIN set, opcode TEXT and a 5-byte payload that follows.
		 */
		public int readFully() throws WMSCommunicationException{
			try{
				byte header = readByte();
				finSet = ((header>>7) & 1)==1;
				opcode = header & 0x0f;
				// A close frame returns before its length byte and payload are read; cleanupSocket
				// drains any leftover bytes before the next command.
				if (opcode == OPCode.CLOSE) {
				    return 0;
				}
				byte plen = readByte();
				// A length byte with bit 7 set is negative as a Java byte and matches no branch.
				// That leaves payloadSize at -1, so the frame counts as empty, the same as a zero
				// length.
				if(plen > 0 && plen < 126){
					payloadSize = plen;
				}
				else if(plen == 126){
					payloadSize = (int)readSize(2);
				}
				else if(plen == 127){
					payloadSize = readPayloadSize(8);
				}
				if(payloadSize < 1){
				    return 0;
				}
				if(opcode == OPCode.BINARY){
					payloadSize = handleBinaryResponse(payloadSize);	
				}
				else{
				    // The text payload is read byte by byte. The starting capacity is capped at
				    // PERREADMAXLEN, and the buffer grows as needed.
				    baos = new ByteArrayOutputStream(Math.min(payloadSize, PERREADMAXLEN));
					for(int i = 0; i < payloadSize; i++){
						baos.write(readByte());
					}
					lastPingTime = System.currentTimeMillis();
					if(baos.size() != payloadSize){
						throw new WMSCommunicationException("Corrupted Stream");
					}
				}
			}
			catch (WMSCommunicationException wce) {
				throw wce;
			} 
			catch (Exception e) {
				throw new WMSCommunicationException("Exception : "+e.getMessage());
			}
			return payloadSize;
		}
		
		/**
		 * Treats a binary reply as a chain of BINARY frames ended by a 1-byte frame holding '\n'.
		 * It returns the total length of the data frames, leaving out the terminator; frames of 10
		 * and 20 bytes followed by "\n" return 30. The overflow check runs before each addition,
		 * and any opcode other than BINARY or CLOSE in the chain is rejected.
		 */
		private int handleBinaryResponse(int payloadSize) throws WMSCommunicationException{
			int totalpayloadSize = payloadSize;
			baos = new ByteArrayOutputStream();
			readByte(baos, payloadSize);
			lastPingTime = System.currentTimeMillis();
			boolean proceed = true;
			while(proceed){
				byte header = readByte();
				finSet = ((header>>7) & 1)==1;
				opcode = header & 0x0f;
				if (opcode == OPCode.CLOSE) {
					return 0;
				}
				if(opcode != OPCode.BINARY){
					throw new WMSCommunicationException("IMPROPER RESPONSE FORMAT");
				}
				byte plen = readByte();
				payloadSize = -1;
				if(plen > 0 && plen < 126){
					payloadSize = plen;
				}
				else if(plen == 126){
					payloadSize = (int)readSize(2);
				}
				else if(plen == 127){
					payloadSize = readPayloadSize(8);
				}
				// An empty frame ends the chain with 0 only if the data so far is a single byte;
				// otherwise it is an error.
				if(payloadSize < 1){
				    if(totalpayloadSize > 1){
				    	throw new WMSCommunicationException("EMPTY RESPONSE IN BETWEEN READ");
				    }
					return 0;
				}
				else if(payloadSize == 1){
					byte tmp = readByte();
					if(tmp == '\n'){
						return totalpayloadSize;
					}
					else{
						throw new WMSCommunicationException("IMPROPER END RESPONSE");
					}
					
				}
				else{
					if(totalpayloadSize > Integer.MAX_VALUE - payloadSize){
						throw new WMSCommunicationException("Invalid payload length");
					}
					totalpayloadSize = totalpayloadSize + payloadSize;
					readByte(baos, payloadSize);
					lastPingTime = System.currentTimeMillis();
					if(baos.size() != totalpayloadSize){
						throw new WMSCommunicationException("Corrupted Stream");
					}
				}
			}
			return 0;
		}
		
		public boolean isSingleFrame(){
			return finSet;
		}
		public boolean isCloseFrame(){
			return opcode == OPCode.CLOSE;
		}
		public boolean isTextFrame(){
			return opcode == OPCode.TEXT;
		}
		public boolean isBinaryFrame(){
			return opcode == OPCode.BINARY;
		}
		public String getText() throws WMSCommunicationException{
			try {
				return baos.toString("UTF-8");
			} catch (Exception e) {
				throw new WMSCommunicationException("Unable to get text : "+e.getMessage());
			}
		}

		/**
		 * Big-endian: the bytes 0x01 0x2C give 300.
		 */
		private long readSize(int len) throws WMSCommunicationException {
			long size = 0L;
	        for (int i = 0; i < len; i++) {
	            size = (size << 8) | (readByte() & 0xFF);
	        }
	        return size;
		}

		/**
		 * An 8-byte length with its top bit set reads as negative, and any length above
		 * Integer.MAX_VALUE is rejected, so the cast to int is exact.
		 */
		private int readPayloadSize(int len) throws WMSCommunicationException {
			long size = readSize(len);
			if(size < 0 || size > Integer.MAX_VALUE){
				throw new WMSCommunicationException("Invalid payload length : "+size);
			}
			return (int)size;
		}
		
		public void clear(){
		    baos = null;
		}
	}
	
	/**
	 * End of stream becomes a WMSCommunicationException, so callers never see -1 as a byte.
	 */
	private byte readByte() throws WMSCommunicationException{
		try{
			byte[] data = new byte[1];
			if(in.read(data) == -1){
				throw new WMSCommunicationException("Stream Closed");
			}
			return data[0];
		}
		catch(IOException ioe){
			throw new WMSCommunicationException("IOException on read");
		}
		catch(WMSCommunicationException wce){
			throw wce;
		}
	}
	
	/**
	 * Reads in chunks of at most PERREADMAXLEN and subtracts whatever each read returned. A
	 * 20000-byte payload needs at least three reads (8192, 8192, 3616), and short reads simply add
	 * more rounds.
	 */
	private void readByte(ByteArrayOutputStream baos, int payloadSize) throws WMSCommunicationException{
		try{
			byte[] data ;
			int readbytes;
			while(payloadSize > 0){
			    data = new byte[ PERREADMAXLEN > payloadSize ? payloadSize : PERREADMAXLEN];
				readbytes = in.read(data);
				if(readbytes == -1){
					throw new WMSCommunicationException("Stream Close");
				}
				baos.write(data, 0, readbytes);
				payloadSize = payloadSize - readbytes;
			}
		}
		catch(IOException ioe){
			throw new WMSCommunicationException("IOException on read");
		}
	}
	
	/**
	 * Flushes after every write so that each frame or handshake goes out at once.
	 */
	private void writeBytes(byte[] data) throws WMSCommunicationException{
		try {
			out.write(data);
			out.flush();
		} catch (IOException ioe) {
			throw new WMSCommunicationException("IOException on write");
		}
	}
	
	/**
	 * The whole wire frame is built once in the constructor; getBytes returns that array.
	 */
	class WriteFrame {
		private byte opcode;
		private byte[] data;

		/**
		 * Masks by default, because RFC 6455 requires client-to-server frames to be masked.
		 */
		public WriteFrame(int opcode, String data) throws WMSCommunicationException{
			this(opcode, data, true);
		}
		public WriteFrame(int opcode, String data, boolean mask) throws WMSCommunicationException{
			try{
				this.opcode = (byte)opcode;
				this.data = prepareFrame(data.getBytes("UTF-8"), mask);
			}
			catch(WMSCommunicationException wce){
				throw wce;
			}
			catch(Exception e){
				throw new WMSCommunicationException("Unable to prepare write frame : "+e.getMessage());
			}
		}
		
		public byte[] getBytes(){
			return data;
		}
		
		/**
		 * The first byte always has FIN set, so each message goes out as a single frame. The
		 * length uses 7 bits, 126 plus 2 bytes, or 127 plus 8 bytes. For example, a masked
		 * 300-byte payload starts 0x81, 0xFE, 0x01, 0x2C for a text frame.
		 */
		private byte[] prepareFrame(byte[] rawData,boolean mask)  throws WMSCommunicationException{
	        try{
	        	ByteArrayOutputStream wf = new ByteArrayOutputStream(rawData.length+10);
	            wf.write((byte)(0x80 | opcode));
	            int lf = 0;
	            int length = rawData.length;
	            if(length < 126){
	                lf = length;
	                lf = (mask) ? (0x80 | lf) : lf;
	                wf.write((byte)(lf)); 
	            }
	            else if(length <= 0xFFFF ){
	                lf = 126 ;
	                lf = (mask) ? (0x80 | lf) : lf;
	                wf.write((byte)lf);
	                byte[] b = new byte[2];
	        		b[0] = (byte)(length >>> 8);
	        		b[1] = (byte)(length & 0xff);
	        		wf.write(b);
	            }
	            else if (length > 0xFFFF) {
	            	long len = length;
	            	lf = 127;
	                lf = (mask) ? (0x80 | lf) : lf;
	                wf.write((byte)lf);
	                byte[] b = new byte[8];
	                b[0] = (byte)(len>>>56);
	                b[1] = (byte)(len>>>48);
	                b[2] = (byte)(len>>>40);
	                b[3] = (byte)(len>>>32);
	                b[4] = (byte)(len>>>24);
	                b[5] = (byte)(len>>>16);
	                b[6] = (byte)(len>>>8);
	                b[7] = (byte)(len & 0xFF);
	                wf.write(b);
	            }
	            
	            // The random 4-byte key is written before the payload, and byte i is XORed with
	            // key byte i % 4. The masking changes rawData in place; that array is the fresh
	            // one from getBytes in the constructor.
	            if(mask){
	                byte[] maskValue = getRandomBytes(4);
	                wf.write(maskValue);
	                int i = 0;
	                int j = 0;
	                while(i < rawData.length){
	                    rawData[i] = (byte) (rawData[i] ^ maskValue[j]);
	                    i++;
	                    j = i%4;
	                }
	            } 
	            
	            wf.write(rawData);
	            return wf.toByteArray();
			}
	        catch(Exception e){
                throw new WMSCommunicationException("Unable to prepare write frame : "+e.getMessage());
	        }
		}
		
		public boolean isCloseFrame(){
			return opcode == OPCode.CLOSE;
		}
		
	}
	
	private byte[] getRandomBytes(int len){
	    byte[] rb = new byte[len];
	    random.nextBytes(rb);
	    return rb;
	}
	
	
	/**
	 * Frame opcode values as defined by RFC 6455.
	 */
	static class OPCode {
		public static final int CONTINUATION = 0;
		public static final int TEXT = 1;
		public static final int BINARY = 2;
		public static final int CLOSE = 8;
		public static final int PING = 9;
		public static final int PONG = 10;
	}
	
	/**
	 * Values for conStatus; isOpen treats only CONNECTED as open.
	 */
	static class Status {
	    public static final int CONNECTED = 1;
	    public static final int NOT_CONNECTED = 0;
	    public static final int CLOSED = -1;
	    public static final int ABORTED = -2;
	    public static final int ERROR = -3;
	}

	
}
