/*
 * A WebSocket (version 13) client over a plain or TLS socket, with optional permessage-deflate
 * compression. connect() starts a read thread that opens the socket, sends the HTTP upgrade
 * request, checks for a 101 reply, starts a write thread and queues an open event; a callback
 * thread then hands open and text-message events to the handler in queue order. Callers build
 * complete frames through write, writeBinary, hold, resume or close and put them on writeQueue,
 * which the write thread sends one at a time, sending a NOP text message when idle. conStatus and
 * closed are shared by all threads, and handleClose runs once from whichever thread ends first,
 * closing the streams and reporting the final status to the handler. setHandler must be called
 * before connect.
 */
package com.adventnet.wms.common.websocket;

import com.adventnet.wms.common.Base64;
import com.adventnet.wms.common.WMSTypes;
import com.adventnet.wms.common.exception.WMSCommunicationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WebSocketV13 extends WebSocket {

	private static final Logger logger = Logger.getLogger(WebSocketV13.class.getName());

	private URI uri = null;

	private WebSocketHandler callbackHandler;
	/**
	 * Reset and refilled by doHandshake; appendHeaderValue writes each request line into it.
	 */
	private StringBuilder headerBuffer = new StringBuilder();
	/**
	 * Built up by addCookie as "a=1; b=2" and sent as one Cookie header.
	 */
	private String cookie = null;

	private String host = null;
	private  int port = -1;
	private boolean isSSL = false;

	/**
	 * Holds one of the Status values; it is written by the caller, read and write threads without
	 * a lock.
	 */
	private int conStatus = Status.NOT_CONNECTED;
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;
	private ReadThread readThread;
	private WriteThread writeThread;
	private CallbackThread callbackThread;
	/**
	 * Frames are fully built (compressed, masked, length-encoded) before they are queued, so queue
	 * order is wire order.
	 */
	private LinkedBlockingQueue<WriteFrame> writeQueue = new LinkedBlockingQueue<WriteFrame>();
	private LinkedBlockingQueue<CallbackEvent> callbackQueue = new LinkedBlockingQueue<CallbackEvent>();
	/**
	 * Seeded from the clock; supplies the handshake key and every frame mask.
	 */
	private Random random = new Random(System.currentTimeMillis());

	private static String NEWLINE = "\r\n";
	private static int VERSION = 13;
	/**
	 * In seconds; used both as the write thread's poll timeout and as the minimum gap between idle
	 * NOP messages.
	 */
	private static long PING_INTERVAL = 15;

	/**
	 * Set only in handleClose; the loops of all three threads stop on it, and write and
	 * writeBinary refuse new messages once it is set.
	 */
	private boolean closed = false;

	/**
	 * offerCompression only decides whether the request asks for permessage-deflate;
	 * is_compression_enabled turns on only if the server's reply names it, and the inflater and
	 * deflater are created at that point and kept for the whole connection.
	 */
	private boolean offerCompression = false;
	private boolean is_compression_enabled = false;
	private Inflater inflater;
	private Deflater deflater;

	public WebSocketV13(String url, boolean offerCompression) throws WMSCommunicationException {
		try {
			this.offerCompression = offerCompression;
			uri = new URI(url);
			if (!(uri.getScheme().equals("ws") || uri.getScheme().equals("wss"))) {
				throw new WMSCommunicationException("Invalid url");
			}
			isSSL = uri.getScheme().equals("wss");
			port = uri.getPort();
			if (port == -1) {
				if(isSSL) {
					port = 443;
				} else {
					port = 80;
				}
			}

			host = uri.getHost();
			logger.info("GS --> new websocket uri="+uri);
		} catch (URISyntaxException use) {
			throw new WMSCommunicationException("Invalid Url");
		} catch (Exception e) {
			throw new WMSCommunicationException("Exception : "+e.getMessage());
		}
	}

	@Override
	public void setHandler(WebSocketHandler cbh) {
		callbackHandler = cbh;
	}

	@Override
	public void addCookie(String key, String value) {
		// Pairs are appended as given, without escaping, so a repeated key is sent twice.
		if (cookie!=null) {
			cookie = cookie + "; " +key+"="+value;
		} else {
			cookie = key+"="+value;
		}
	}

	@Override
	public void connect() throws WMSCommunicationException {
		if (conStatus != Status.NOT_CONNECTED) {
			return;
		}

		if (callbackHandler == null) {
			throw new WMSCommunicationException("WebSocket Handler not found");	
		}

		if (host == null) {
			throw new WMSCommunicationException("Invalid host "+host);
		}

		if (port < 0) {
			throw new WMSCommunicationException("Invalid port "+port);
		}

		readThread = new ReadThread();
		readThread.start();

		callbackThread = new CallbackThread();
		callbackThread.start();

	}

	public boolean isOpen() {
		return conStatus == Status.CONNECTED;
	}

	private boolean isHold() {
		return conStatus == Status.HOLD;
	}

	@Override
	public synchronized boolean write(String msg) throws WMSCommunicationException { 
		if (closed) {
			throw new WMSCommunicationException("WebSocket closed");
		}
		try {
			writeQueue.put(new WriteFrame(OPCode.TEXT, msg));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public synchronized boolean writeBinary(byte[] msg) throws WMSCommunicationException { 
		if (closed) {
			throw new WMSCommunicationException("WebSocket closed");
		}
		try {
			writeQueue.put(new WriteFrame(OPCode.BINARY, msg));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public synchronized void hold() {
		if (isOpen()) {
			try {
				conStatus = Status.HOLD;
				writeQueue.put(new WriteFrame(OPCode.TEXT, WMSTypes.HOLD));	
			} catch (Exception e) {}
		}
	}

	@Override
	public synchronized void resume() {
		if (isHold()) {
			try {
				conStatus = Status.CONNECTED;
				writeQueue.put(new WriteFrame(OPCode.TEXT, WMSTypes.RESUME));	
			} catch (Exception e) {}
		}
	}

	@Override
	public void close() {
		try {
			writeQueue.put(new WriteFrame(OPCode.CLOSE, ""));
		} catch (Exception e) {}
	}

	class ReadThread extends Thread {
		/**
		 * CONNECTED is set before the write thread starts so its idle check and callers see the
		 * connection as open; the open event is queued only after the writer is running.
		 */
		public void run() {
			try {
				doConnect();
				doHandshake();
				conStatus = Status.CONNECTED;

				writeThread = new WriteThread();
				writeThread.start();

				callbackQueue.put(new CallbackEvent(CallbackEvent.TYPE_OPEN));

				while(!closed) {
					ReadFrame rf = new ReadFrame();
					// readFully returns the first frame's payload size, 0 for close and empty
					// frames, and throws on any stream error, which ends the loop as ABORTED.
					int len = rf.readFully();

					// Checked before the size, because a close frame also returns 0.
					if (rf.isCloseFrame()) {
						conStatus = Status.CLOSED;
						break;
					}

					if (len < 0) {
						conStatus = Status.ERROR;
						break;
					} else if (len == 0) {
						continue;
					}

					// Only text messages reach the handler; binary, ping and pong payloads are
					// read and dropped.
					if (rf.isTextFrame()) {
						logger.fine("GS --> Read Frame : ["+len+"] : "+rf.getText());
						CallbackEvent cbe = new CallbackEvent(CallbackEvent.TYPE_MESSAGE);
						cbe.put("msg", rf.getText());
						callbackQueue.put(cbe);	
					}
					rf.clear();
				}
			} catch (Exception e) {
				conStatus = Status.ABORTED;
			}
			// Reached on every exit path, including a failed connect or handshake.
			handleClose();
		}
	}

	class WriteThread extends Thread {

		/**
		 * Starts at 0, so the first idle timeout always queues a NOP.
		 */
		private long lastPingTime = 0;

		public void run() {
			while(!closed) {
				try {
					WriteFrame wf = writeQueue.poll(PING_INTERVAL, TimeUnit.SECONDS);

					// idle while connected: queue a keep-alive frame at most once per interval, built under the
					// writers' lock like their frames, so that frames go out in the order the deflater saw them
					if (wf == null && !isHold()) {
						// Example: poll waits 15 s and returns null; 15000+ ms have passed since
						// lastPingTime, so write queues a NOP, which the next poll picks up at
						// once. A write rejected after closing falls to the general catch and
						// aborts.
						if (System.currentTimeMillis() - lastPingTime > PING_INTERVAL * 1000) {
							lastPingTime = System.currentTimeMillis();
							write(WMSTypes.NOP);
						}
						continue;
					} else if (wf == null) {
						continue;
					}

					writeBytes(wf.getBytes());

					// The close frame ends the writer with CLOSED after a half-second pause,
					// during which the read thread can still receive before handleClose closes the
					// socket.
					if (wf.isCloseFrame()) {
						conStatus = Status.CLOSED;
						try {
							Thread.sleep(500);
						} catch (Exception e) {}
						break;
					}
				} catch(InterruptedException e) {
				} catch(Exception e) {
					conStatus = Status.ABORTED;
					break;
				}
			}
			handleClose();
		}
	}

	private void doConnect() throws WMSCommunicationException {
		try {
			if (isSSL) {
				SSLContext sslCtx = SSLContext.getInstance("TLS");
				// Null arguments give the JSSE default key managers, trust managers and random
				// source.
				sslCtx.init(null, null, null);  
				SSLSocketFactory factory = sslCtx.getSocketFactory();
				socket = (SSLSocket)factory.createSocket(host, port);
				SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
				// Turns on host-name checking of the server certificate; the TLS handshake only
				// starts at the first read or write, after these parameters are set.
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) socket).setSSLParameters(sslParams);
			} else {
				socket = new Socket(host, port);
			}
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch(UnknownHostException uhe) {
			throw new WMSCommunicationException("Invalid Host : "+uhe);
		} catch(IOException ioe) {
			throw new WMSCommunicationException("IO Exception : "+ioe);
		} catch(SecurityException se) {
			throw new WMSCommunicationException("Secruity Exception : "+se);
		} catch(Exception e) {
			throw new WMSCommunicationException("Exception : "+e.getMessage());
		}
	}

	private void doHandshake() throws WMSCommunicationException {
		try {
			headerBuffer.setLength(0);
			String path = uri.getPath();
			if (path == null || path.isEmpty()) {
				path = "/";
			}
			if (uri.getQuery() != null) {
				path = path + "?" +uri.getRawQuery();
			}
			headerBuffer.append("GET "+path+" HTTP/1.1"+NEWLINE);
			appendHeaderValue("Host", host);
			appendHeaderValue("Upgrade", "websocket");
			appendHeaderValue("Connection", "Upgrade");
			appendHeaderValue("Sec-WebSocket-Version", ""+VERSION);
			appendHeaderValue("Sec-WebSocket-Key", Base64.encodeByte(getRandomBytes(16)));
			if(this.offerCompression){
				appendHeaderValue("sec-websocket-extensions", "permessage-deflate");
			}

			// Extra headers from the inherited headers table follow the fixed ones, then the
			// cookie.
			Enumeration<String> keys = headers.keys();

			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				appendHeaderValue(key, headers.get(key));
			}

			if (cookie != null) {
				appendHeaderValue("Cookie", cookie);
			}

			headerBuffer.append(NEWLINE);

			writeBytes(headerBuffer.toString().getBytes("UTF-8"));

			int maxLen = 1024;
			byte[] buffer = new byte[maxLen];
			int pos = 0;

			ArrayList<String> responseHeader = new ArrayList<String>();
			while(true) {
				// Reading one byte at a time stops exactly at the blank line, so no frame bytes
				// are consumed by the handshake.
				int b = readByte();

				buffer[pos] = (byte)b;
				pos++;

				if ((buffer[pos-1]=='\n') && (buffer[pos-2]=='\r')) {

					// The whole 1024-byte buffer is decoded; trim() strips the trailing zero
					// characters along with the CRLF, which is what makes the blank-line test
					// work.
					String line = new String(buffer, "UTF-8");		
					if (line.trim().equals("")) {

						if (responseHeader.size() == 0) {
							throw new WMSCommunicationException("Insuffcient response header");
						}

						try {
							// From "HTTP/1.1 101 Switching Protocols", characters 9 to 11 give
							// "101"; removing the status line leaves only header lines in the
							// list.
							int responseStatusCode = Integer.parseInt(responseHeader.remove(0).substring(9, 12));
							if (responseStatusCode != 101) {
								throw new WMSCommunicationException("Invalid status code : "+responseStatusCode);
							}	
						} catch(WMSCommunicationException statusEx) {
							throw statusEx;
						} catch(Exception e) {
							throw new WMSCommunicationException("Invalid Status message in response");
						}

						try {
							// Case-insensitive keys let "upgrade" or "Upgrade" match; a line
							// without ": " or a missing Upgrade or Connection header throws inside
							// this block and becomes "Unable to verify response header".
							TreeMap<String, String> responseHeaderMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
							for(String headerLine : responseHeader) {
								String[] keyValue = headerLine.split(": ", 2);
								responseHeaderMap.put(keyValue[0], keyValue[1]);
							}

							if (!( responseHeaderMap.get("Upgrade").toLowerCase().equals("websocket") &&
									responseHeaderMap.get("Connection").toLowerCase().equals("upgrade"))
									) {
								throw new WMSCommunicationException("Headers on upgrade not found");		
							}
							// Compression is used only when the reply's extension value starts
							// with permessage-deflate; both codecs use raw deflate data without
							// zlib headers.
							if(responseHeaderMap.get("Sec-Websocket-Extensions") != null &&responseHeaderMap.get("Sec-Websocket-Extensions").trim().startsWith("permessage-deflate")){
								is_compression_enabled = true;
								inflater = new Inflater(true);
								deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
							}
							break;
						} catch (WMSCommunicationException headerEx) {
							throw headerEx;
						} catch (Exception e) {
							throw new WMSCommunicationException("Unable to verify response header : "+e.getMessage());
						}

					} else {
						responseHeader.add(line.trim());
						buffer = new byte[maxLen];
						pos = 0;
					}
				}

				// Caps a single line at 1020 bytes, keeping pos inside the 1024-byte buffer.
				if (pos >= (maxLen - 4)) {
					throw new WMSCommunicationException("Header too long : "+new String(buffer, "UTF-8"));
				}	

				// Allows at most ten stored lines, counting the status line.
				if (responseHeader.size() > 10) {
					throw new WMSCommunicationException("Too many headers : "+responseHeader);
				}
			}
		} catch (WMSCommunicationException wce) {
			throw wce;
		} catch(IOException ioe) {
			throw new WMSCommunicationException("IOException : "+ioe.getMessage());
		} catch (Exception e) {
			throw new WMSCommunicationException("Exception doHandshake : "+e.getMessage());
		}
	}


	class CallbackThread extends Thread {
		/**
		 * take() blocks until an event arrives; handleClose interrupts it after setting closed, so
		 * the loop ends.
		 */
		public void run() {
			while(!closed) {
				try {
					CallbackEvent cbe = callbackQueue.take();
					execute(cbe);
					cbe.clear();
				} catch(Exception e) {}
			}
		}

		public void execute(CallbackEvent cbe) {
			// Handler exceptions are swallowed so one failing callback does not stop later
			// deliveries.
			try {
				if (cbe == null) {
					return;
				}

				switch(cbe.getType()) {
				case CallbackEvent.TYPE_OPEN: {
					callbackHandler.onOpen();
				}
				break;

				case CallbackEvent.TYPE_MESSAGE: {
					callbackHandler.onMessage((String)cbe.get("msg"));
				}	
				break;						
				}
			} catch (Exception e) {}
		}

		/**
		 * Called by handleClose on the closing thread so that queued messages are delivered before
		 * onClose.
		 */
		public void flush() {
			if (callbackQueue.size() > 0) {
				ArrayList<CallbackEvent> unflushed = new ArrayList<CallbackEvent>();
				callbackQueue.drainTo(unflushed);
				for(CallbackEvent cbe : unflushed) {
					execute(cbe);
				}
			}
		}
	}

	class CallbackEvent {
		public static final int TYPE_OPEN = 1;
		public static final int TYPE_MESSAGE = 2;

		private int type = -10;
		private HashMap<String, Object> details = new HashMap<String, Object>();

		public CallbackEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return this.type;
		}

		public void put(String key, Object value) {
			details.put(key, value);
		}

		public Object get(String key) {
			return details.get(key);
		}

		public void clear() {
			// After this, get() throws, so each event is used only once.
			details = null;
		}
	}

	/**
	 * Writes "Name: value" followed by CRLF.
	 */
	private void appendHeaderValue(String name, String value) {
		headerBuffer.append(name);
		headerBuffer.append(": ");
		headerBuffer.append(value);
		headerBuffer.append(NEWLINE);
	}

	/**
	 * Called by both the read and write threads; the lock and the closed guard make the body run
	 * once. closed is set first so all loops stop, callbacks are flushed, and the streams are
	 * closed (which also unblocks a pending read) before onClose gets the final status.
	 */
	private synchronized void handleClose() {		
		if (closed) {
			return;
		}
		closed = true;

		try { readThread.interrupt(); } catch (Exception e) {}
		try { callbackThread.interrupt(); } catch (Exception e) {}
		callbackThread.flush();
		try { writeThread.interrupt(); } catch (Exception e) {}
		try { in.close(); } catch (Exception e) {}
		try { out.close(); } catch (Exception e) {}
		try { socket.close(); } catch (Exception e) {}
		try { callbackHandler.onClose(conStatus); } catch(Exception e) {} finally {
			writeQueue = null;
			callbackQueue = null;
			callbackHandler = null;
			readThread = null;
			writeThread = null;
		}
	}

	class ReadFrame {
		private byte[] data;
		private int payloadSize = -1;
		private ByteArrayOutputStream baos;
		private int opcode = 0;
		private boolean finSet = true;
		private boolean isFrameCompressed = false;

		/**
		 * Server frames are not masked, so the second byte is the length itself: 1 to 125
		 * directly, 126 means a 2-byte length, 127 an 8-byte one. Example: header 0xC1 is FIN,
		 * RSV1 and text, that is, a compressed single-frame text message.
		 */
		public int readFully() throws WMSCommunicationException {			
			try {
				byte header = readByte();
				finSet = ((header >> 7) & 1) == 1;
				boolean rsv1 = (header & 0x40) != 0;
				boolean ctrl = (header & 0x08) != 0;
				// RSV1 marks a compressed message on its first frame only (RFC 7692)
				isFrameCompressed = !ctrl && rsv1;
				opcode = header & 0xF;

				// The close frame's length and payload are left unread, since the read loop stops
				// anyway.
				if(opcode == OPCode.CLOSE) {
					return 0;
				}

				byte plen = readByte();
				if(plen > 0 && plen < 126) {
					payloadSize = plen;
				} else if (plen == 126) {
					payloadSize = (int)readSize(2);
				} else if (plen == 127) {
					payloadSize = (int)readSize(8);
				}

				// A zero length leaves payloadSize at -1 and returns 0, which the read loop skips.
				if (payloadSize < 1) {
					return 0;
				}
				baos = new ByteArrayOutputStream(payloadSize);
				for(int i = 0; i < payloadSize; i++) {
					baos.write(readByte());
				}

				if (baos.size() != payloadSize) {
					throw new WMSCommunicationException("Corrupted Stream");
				}

				// the rest of a fragmented message comes in continuation frames, up to the one with FIN set
				while(!finSet) {
					// The opcode of each continuation frame is ignored; only its FIN bit and
					// length are used.
					finSet = ((readByte() >> 7) & 1) == 1;
					byte clen = readByte();
					long size = (clen == 126) ? readSize(2) : (clen == 127) ? readSize(8) : clen;
					for(long i = 0; i < size; i++) {
						baos.write(readByte());
					}
				}
				
				// The whole reassembled message is inflated at once, and only when compression was
				// negotiated.
				if(isFrameCompressed && is_compression_enabled){
					data = inflate(baos.toByteArray());
				}
				else{
					data = baos.toByteArray();
				}

				// Only the first frame's size is returned; the caller just tests it against zero.
				return payloadSize;
			} catch (WMSCommunicationException wce) {
				throw wce;
			} catch(Exception e) {
				throw new WMSCommunicationException("Exception : "+e.getMessage());
			}          
		}

		public boolean isSingleFrame() {
			return this.finSet;
		}

		public boolean isCloseFrame() {
			return (this.opcode == OPCode.CLOSE);
		}

		public boolean isTextFrame() {
			return (this.opcode == OPCode.TEXT);
		}

		public boolean isBinaryFrame() {
			return (this.opcode == OPCode.BINARY);
		}

		public String getText() throws WMSCommunicationException {
			try {			
				return new String(data, "UTF-8");
			} catch (Exception e) {
				throw new WMSCommunicationException("Unable to get text : "+e.getMessage());
			}
		}

		/**
		 * Reads big-endian: bytes 0x01 0x2C give 300; the & 0xff keeps high bytes from
		 * sign-extending.
		 */
		private long readSize(int len) throws WMSCommunicationException {
			long size = 0;
			for(int i = 0; i < len; i++) {
				size = ( size << 8 ) | (readByte() & 0xff);
			}

			return size;
		}

		public void clear() {
			// Only the read buffer is dropped; data stays available.
			baos = null;
		}
	}

	/**
	 * Each call reads a single byte from the socket stream; end of stream is turned into a "Stream
	 * Closed" exception.
	 */
	private byte readByte() throws WMSCommunicationException {  		
		try {
			byte[] data = new byte[1];
			if(in.read(data) == -1) {
				throw new WMSCommunicationException("Stream Closed");
			}
			return data[0];
		} catch(IOException ioe) {
			throw new WMSCommunicationException("IOException on read");
		} catch (WMSCommunicationException wce) {
			throw wce;
		}
	}

	/**
	 * Flushes after every call; it is used by the handshake on the read thread before the write
	 * thread exists, and afterwards only by the write thread.
	 */
	private void writeBytes(byte[] data) throws WMSCommunicationException {  		
		try {
			out.write(data);		
			out.flush();		
		} catch(IOException ioe) {
			throw new WMSCommunicationException("IOException on write");
		}
	}

	class WriteFrame {
		private byte opcode;
		private byte[] data;

		/**
		 * Both two-argument constructors mask, which covers every frame this class queues, as a
		 * client must.
		 */
		public WriteFrame(int opcode, String strData) throws WMSCommunicationException {
			this(opcode, strData, true);
		}

		public WriteFrame(int opcode, byte[] data) throws WMSCommunicationException {
			this(opcode, data, true);
		}

		public WriteFrame(int opcode, String strData, boolean mask) throws WMSCommunicationException {	
			try {			
				this.opcode = (byte) opcode;
				data = prepareFrame(strData.getBytes("UTF-8"), mask);
			} catch (WMSCommunicationException wce) {
				throw wce;
			} catch (Exception e) {
				throw new WMSCommunicationException("Unable to prepare write frame : "+e.getMessage());
			}
		}

		public WriteFrame(int opcode, byte[] data, boolean mask) throws WMSCommunicationException {	
			try {			
				this.opcode = (byte) opcode;
				this.data = prepareFrame(data.clone(), mask); // masking works on a copy, not the caller's array
			} catch (WMSCommunicationException wce) {
				throw wce;
			} catch (Exception e) {
				throw new WMSCommunicationException("Unable to prepare write frame : "+e.getMessage());
			}
		}	

		public byte[] getBytes() {
			return data;
		}

		/**
		 * First byte: FIN plus the opcode, with RSV1 added for data frames when compression is on;
		 * close and other control frames (opcode 8 and up) are never compressed.
		 */
		private byte[] prepareFrame(byte[] rawData, boolean mask) throws WMSCommunicationException {
			try {
				ByteArrayOutputStream wf = new ByteArrayOutputStream(rawData.length+10);

				// only data frames take RSV1 and the deflater (RFC 7692)
				if(is_compression_enabled && opcode < 8)
					wf.write((byte)(0xc0 | opcode));
				else
					wf.write((byte)(0x80 | opcode));

				int length = rawData.length; 
				if (is_compression_enabled && opcode < 8) {
					// An empty payload is sent uncompressed; otherwise the length is taken after
					// deflating.
					rawData = (rawData.length == 0 ) ? rawData : deflate(rawData);
					length = rawData.length;
				}
				int lf = 0;
				// Masked examples: 100 bytes gives 0xE4; 300 gives 0xFE then 0x01 0x2C; 70000
				// gives 0xFF then eight length bytes.
				if(length < 126) {
					lf = length; lf = mask ? (0x80 | lf) : lf ;
					wf.write((byte)(lf));
				} else if(length <= 65535) {
					lf = 126; lf = mask ? (0x80 | lf) : lf ;
					wf.write((byte)(lf));
					byte[] b = new byte[2];
					b[0]= (byte)(length >>> 8);
					b[1]= (byte)(length & 0xff);
					wf.write(b);
				} else if(length > 65535) {
					lf = 127; lf = mask ? (0x80 | lf) : lf ;
					wf.write((byte)(lf));
					byte[] b = new byte[8];
					b[0] =  (byte) ((long) length >>> 56);
					b[1] =  (byte) ((long) length >>> 48);
					b[2] =  (byte) ((long) length >>> 40);
					b[3] =  (byte) ((long) length >>> 32);
					b[4] =  (byte) (length >>> 24);
					b[5] =  (byte) (length >>> 16);
					b[6] =  (byte) (length >>> 8);
					b[7] =  (byte) (length);
					wf.write(b);
				}

				if (mask) {
					// Each byte i is XORed with mask[i % 4] in place, which touches only a fresh
					// array: the UTF-8 bytes, the copy or the deflated output.
					byte[] maskValue = getRandomBytes(4);
					wf.write(maskValue);
					for(int i = 0; i < rawData.length; i++) {
						rawData[i] = (byte) (rawData[i] ^ maskValue[i % 4]);
					}
				}

				wf.write(rawData);
				return wf.toByteArray();
			} catch (Exception e) {
				throw new WMSCommunicationException("Unable to prepare write frame : "+e.getMessage());
			}
		}

		public boolean isCloseFrame() {
			return (this.opcode == OPCode.CLOSE);
		}
	}

	private byte[] inflate(byte[] data) throws IOException, DataFormatException {
		// restore the empty stored block tail that permessage-deflate strips from each message
		ByteBuffer bb = ByteBuffer.allocate(data.length + 4);
		bb.put(data);
		bb.put(new byte[]{0x00, 0x00, (byte)0xff, (byte)0xff});
		data = bb.array();


		// The inflater keeps its window across messages; the loop stops once inflate returns 0,
		// meaning it needs more input or has finished.
		inflater.setInput(data);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
		byte[] buffer = new byte[1024];
		while (true) {
			int count = inflater.inflate(buffer, 0, buffer.length);
			if (count <= 0) {
				break;
			}
			outputStream.write(buffer, 0, count);
		}

		outputStream.close();
		return outputStream.toByteArray();
	}

	private byte[] deflate(byte[] data) throws IOException {
		// The shared deflater keeps its dictionary across messages, so the peer must inflate them
		// in the same order. SYNC_FLUSH ends each message on a byte boundary, and the loop drains
		// output until deflate returns 0.
		deflater.setInput(data);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
		byte[] buffer = new byte[1024];
		while (true) {
			int count = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
			if (count <= 0) {
				break;
			}
			outputStream.write(buffer, 0, count);
		}
		outputStream.close();
		byte[] output = outputStream.toByteArray();


		// drop the trailing 00 00 ff ff left by the sync flush
		ByteBuffer bb = ByteBuffer.allocate(output.length-4);
		bb.put(output,0,output.length-4); 

		output = bb.array();
		return output;
	}

	/**
	 * Used for the 16-byte handshake key and for the 4-byte frame masks.
	 */
	private byte[] getRandomBytes(int len) {
		byte[] rb = new byte[len];
		this.random.nextBytes(rb);
		return rb;
	}

	/**
	 * Opcode values from the WebSocket protocol (RFC 6455).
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
	 * Negative values are final states passed to onClose by handleClose.
	 */
	static class Status {
		public static final int HOLD = 2;
		public static final int CONNECTED = 1;
		public static final int NOT_CONNECTED = 0;
		public static final int CLOSED = -1;
		public static final int ABORTED = -2;
		public static final int ERROR = -3;
	}
}
