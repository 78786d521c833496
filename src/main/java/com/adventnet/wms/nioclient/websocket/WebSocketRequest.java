/*
 * Implements a WebSocket client on top of the nonblocking HttpRequest machinery. connect adds the
 * upgrade headers and hands the request to a SelectorPool. parseResponse accepts the 101 reply,
 * sets up permessage-deflate and flushes frames queued by write. readData then cuts each read into
 * frames with getReadFrame, keeping a payload that spans reads in wsdataBuffer and message
 * fragments in continuationBuffer, and dispatches each complete message as an ON_RESPONSE chunk.
 * All writes go through writeWSData, and the connection state and counters are guarded by the
 * inherited lock, which every public entry point takes.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.EventConstants;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLWrapper;
import com.adventnet.wms.nioclient.exception.NIOCommunicationException;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.ReadTimeOutListener;
import com.adventnet.wms.nioclient.http.SelectorPool;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.util.NIOBase64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * HTTP request whose GET is turned into a WebSocket upgrade; after the handshake the inherited
 * byteBuffer, key and channel carry WebSocket frames instead of an HTTP body.
 */
public class WebSocketRequest extends HttpRequest
{

	private static Logger logger = Logger.getLogger(WebSocketRequest.class.getName());

	/**
	 * Set once the server's 101 reply is accepted, or after a proxy CONNECT reply; until then
	 * readData parses no frames and write only queues.
	 */
	private boolean handshakedone = false;

	/**
	 * Payload of the frame being received; non-null between reads means the frame's header was
	 * parsed but its payload is still incomplete.
	 */
	private ByteBuffer wsdataBuffer = null;

	/**
	 * Bytes of a fragmented message gathered so far, grown by joinFragment and dropped once the
	 * final fragment is delivered.
	 */
	private ByteBuffer continuationBuffer = null;

	/**
	 * Header of the frame being received, kept across reads together with wsdataBuffer.
	 */
	private ReadFrame rf = null;

	private SecureRandom random = new SecureRandom();

	private final int VERSION = 13;

	private boolean isCompressionEnabled = false;

	/**
	 * RSV1 of the last text or binary frame, so continuation frames of that message are
	 * decompressed the same way.
	 */
	private boolean messageCompressed = false;

	/**
	 * Whether connect offers permessage-deflate; the three-argument constructor leaves it true, so
	 * compression is offered by default.
	 */
	private boolean tryCompression = true;

	/**
	 * Raw (no zlib header) streams created on the upgrade and reused for every message, so the
	 * compression window carries over between messages.
	 */
	private Inflater inflater;

	private Deflater deflater;

	public static final int OPCODE_CONTINUATION = 0;

	public static final int OPCODE_TEXT = 1;

	public static final int OPCODE_BINARY = 2;

	public static final int OPCODE_CLOSE = 8;

	public static final int OPCODE_PING = 9;

	public static final int OPCODE_PONG = 10;

	/**
	 * Milliseconds between automatic pings; -1 means none, and it must be set before the upgrade
	 * because only parseResponse starts the ping timer.
	 */
	private int ping_interval = -1;

	private long lastpingtime = System.currentTimeMillis();

	/**
	 * Refreshed on every write pass; doPing can skip a ping when this is recent.
	 */
	private long lastwritetime = System.currentTimeMillis();

	private boolean sendPingFrame = false;

	/**
	 * Frames from write that wait for the handshake; onHandshake drains them in FIFO order.
	 */
	private ConcurrentLinkedQueue<WriteFrame> writeQueue = new ConcurrentLinkedQueue();

	/**
	 * Counts frames built by prepareFrame, including pings, pongs and the close frame; reported as
	 * frameswritten.
	 */
	private int writeFrameCounter = 0;

	private int readFramesCounter = 0;

	/**
	 * Both sizes are passed as-is to SelectorPool.connect and stay -1 unless the setters run
	 * before connect.
	 */
	private int sendbuffersize = -1;

	private int receiveBufferSize = -1;

	private boolean notifyEmptyFrame = false;

	private String pingMessage = "-";

	/**
	 * Cumulative byte limits for the whole connection; a value of zero or less turns the check
	 * off.
	 */
	private long wsreadlimit = NioConfManager.getWSReadLimit();

	private long wswritelimit = NioConfManager.getWSWriteLimit();

	/**
	 * Largest payload a single incoming frame may declare; zero or less turns the check off.
	 */
	private int maxdataperwsread = NioConfManager.getMaxDataPerWSRead();

	public WebSocketRequest(final String url, final int port, HttpRequestEventListener listener, final boolean compression) throws Exception
	{
		super(url, port, "GET", listener);
		tryCompression = compression;
		// On SecureRandom, setSeed adds to the existing seed rather than replacing it.
		random.setSeed(System.currentTimeMillis());
	}

	public WebSocketRequest(String url, int port, HttpRequestEventListener listener) throws Exception
	{
		super(url, port, "GET", listener);
		random.setSeed(System.currentTimeMillis());
	}

	@Override
	public void connect() throws IOException
	{
		this.connect(20000);
	}

	@Override
	public void connect(long timeout) throws IOException
	{
		this.addHeader("Upgrade", "websocket");
		this.addHeader("Connection", "Upgrade");
		this.addHeader("Sec-WebSocket-Version", String.valueOf(VERSION)); 
		// Sixteen random bytes give the 24-character Base64 key the handshake uses.
		this.addHeader("Sec-WebSocket-Key", NIOBase64.encodeByte(getRandomBytes(16)), false); 
		if (tryCompression)
		{
			this.addHeader("Sec-Websocket-Extensions","permessage-deflate");
		}
		// Set before the request wrapper is built and the connection is started.
		this.isWebsocketConnection = true;
		createRequestWrapper();
		// The pool is looked up by port; a port without an initialized pool makes connect fail
		// before any socket is opened.
		SelectorPool sp = SelectorPoolFactory.getInstance(port);
		if (sp == null)
		{
			throw new IOException("Port Not Initialized");
		}
		sp.connect(connecthost, connectport, this, timeout, sendbuffersize, receiveBufferSize);
		this.statReports.put("inittime", System.currentTimeMillis());
	}

	public void setSendBufferSize(int sendbuffersize)
	{
		this.sendbuffersize = sendbuffersize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setPingInterval(int seconds)
	{
		// Converts seconds to milliseconds, e.g. 30 becomes 30000.
		ping_interval = seconds * 1000;
	}

	@Override
	public void readData(SelectionKey key) throws IOException, CancelledKeyException
	{
		synchronized (lock)
		{
			// Only the first read records readinittime.
			if (!statReports.containsKey("readinittime"))
			{
				statReports.put("readinittime", System.currentTimeMillis());
			}

			if (this.key == null)
			{
				this.key = key;
			}

			int count = -1;

			// With TLS, the decrypted bytes live in the wrapper's buffer, so byteBuffer is
			// repointed to it after each read.
			if (isSSL)
			{
				if (ssl.doHandshake(key))
				{
					count = ssl.read();
					byteBuffer = ssl.getDataBuffer();
				}
			}
			else
			{
				count = ((SocketChannel) key.channel()).read(byteBuffer);
			}

			bytesRead += count;
			statReports.put("bytesread", bytesRead);
			statReports.put("lastreadtime", System.currentTimeMillis());
			if (count > 0)
			{
				zeroReadCount = 0;
				// The limit covers all bytes read on the connection, handshake included; the
				// connection is closed before the disconnect event is sent.
				if (wsreadlimit > 0 && bytesRead > wsreadlimit)
				{
					logger.log(Level.INFO, "MAX WS ReadLimit Reached : bytes read so far : {0}, readlimit : [1], URL : {2}", new Object[]
					{
						bytesRead, wsreadlimit, url
					});
					this.close();
					EventDispatcher.process(this, EventConstants.ON_DISCONNECT, EventConstants.ERROR_CODE_READ_LIMIT_EXCEEDED);
					return;
				}
				else if (isHeaderComplete(byteBuffer) && handshakedone)
				{
					// Bytes delivered by this read; the check below relies on it only when a
					// payload carried over from the previous read.
					int pendingcount = count;

					while (true)
					{
						// No frame in progress: parse a new header from byteBuffer. A non-null
						// wsdataBuffer means the previous read cut a payload short, so its
						// remaining bytes are taken below instead.
						if (wsdataBuffer == null)
						{
							try
							{
								rf = this.getReadFrame(byteBuffer);
							}
							catch (NIOException wex)
							{
								// getReadFrame advances the position only after a full header, so
								// a cut header stays intact; with nothing left in the buffer it
								// also throws, which is how control frames and empty frames end
								// the loop.
								this.key.interestOps(SelectionKey.OP_READ);
								// keep the partial frame header for the next read (the TLS data buffer is byteBuffer itself)
								byteBuffer.compact();
								return;
							}

							// A close frame ends the connection and is reported as a response
							// error; any bytes after it are ignored.
							if (rf.isCloseFrame())
							{
								this.close();
								EventDispatcher.process(this, EventConstants.ON_RESPONSE_ERROR);
								this.statReports.put("framesread", ++readFramesCounter);
								return;
							}
							else if (rf.isPongFrame())
							{
								byte[] wsresponse;
								// Pong and ping payloads are read straight from this buffer, then
								// the loop moves to the next frame.
								if (rf.getPayloadSize() > 0)
								{
									wsresponse = new byte[rf.getPayloadSize()];
									byteBuffer.get(wsresponse);
								}
								else
								{
									wsresponse = new byte[0];
								}
								EventDispatcher.process(this, EventConstants.ON_PONG_RECEIVED, wsresponse);
								continue;
							}
							else if (rf.isPingFrame())
							{
								if (rf.getPayloadSize() > 0)
								{
									byte[] wsresponse = new byte[rf.getPayloadSize()];
									byteBuffer.get(wsresponse);
									sendPongFrame(wsresponse);
									continue;
								}
								else
								{
									sendPongFrame();
									continue;
								}
							}

							int plsize = rf.getPayloadSize();
							// Example: a limit of 1048576 and a frame declaring 2000000 bytes
							// closes the connection with the per-read limit error code.
							if (maxdataperwsread > 0 && plsize > maxdataperwsread)
							{
								logger.log(Level.INFO, "HEAVYREAD : payloadSize : {0}, maxdataperwsread : {1}", new Object[]
								{
									plsize, maxdataperwsread
								});
								this.close();
								EventDispatcher.process(this, EventConstants.ON_DISCONNECT, EventConstants.ERROR_CODE_PER_DATA_READ_LIMIT_EXCEEDED);
								return;
							}

							if (plsize < 0)
							{
								this.close();
								EventDispatcher.process(this, EventConstants.ON_RESPONSE_ERROR);
								return;
							}
							else if (plsize == 0)
							{
								// Empty frames are skipped unless setNotifyEmptyFrame(true), which
								// delivers them as an empty chunk.
								if (notifyEmptyFrame)
								{
									response.addChunk("".getBytes("UTF-8"));
									EventDispatcher.process(this, EventConstants.ON_RESPONSE);
								}
								continue;
							}

							// The buffer is sized exactly to the payload; clen is how much of it
							// this read holds.
							wsdataBuffer = ByteBuffer.allocate(plsize);
							int clen = plsize;

							if (byteBuffer.remaining() < plsize)
							{
								clen = byteBuffer.remaining();
							}
							if (clen > 0)
							{
								byte[] wsresponse = new byte[clen];
								byteBuffer.get(wsresponse);

								wsdataBuffer.put(wsresponse);

								// Only a fragment complete in this read is joined here; one split
								// across reads is joined once complete, in the carry-over branch.
								if (clen == plsize && (!rf.isLastFrame() || rf.isContinuationFrame())) // a fragment cut by the read is gathered once whole, below
								{
									joinFragment(wsresponse);
								}

								if (clen == plsize)
								{
									// Only the final frame of a data message is delivered; a
									// non-final fragment stays in continuationBuffer until its
									// last fragment arrives.
									if (rf.isValidFrame())
									{
										this.statReports.put("framesread", ++readFramesCounter);

										// For a fragmented message the whole joined message is
										// inflated and delivered, not just the last fragment.
										if (this.continuationBuffer != null)
										{
											try
											{
												wsresponse = this.continuationBuffer.array();
												if (rf.isFrameCompressed())
												{
													wsresponse = inflate(wsresponse);
												}
											}
											catch (DataFormatException dfe)
											{
												throw new IOException("Websocket Decompression Error : " + dfe.getMessage());
											}
										}
										else
										{
											try
											{
												if (rf.isFrameCompressed())
												{
													wsresponse = inflate(wsresponse);
												}
											}
											catch (DataFormatException dfe)
											{
												throw new IOException("Websocket Decompression Error : " + dfe.getMessage());
											}
										}
										response.addChunk(wsresponse);
										EventDispatcher.process(this, EventConstants.ON_RESPONSE);
									}

									boolean isValidFrame = rf.isValidFrame();
									rf = null;
									key.interestOps(SelectionKey.OP_READ);
									int chunkDatalen = wsresponse.length;
									pendingcount = pendingcount - chunkDatalen;
									wsresponse = null;
									wsdataBuffer = null;
									// A non-final fragment keeps continuationBuffer so the next
									// fragment can be appended.
									if (this.continuationBuffer != null && isValidFrame)
									{
										this.continuationBuffer = null;
									}

									// More frames in the same read are parsed by looping again;
									// otherwise the buffer is cleared below.
									if (byteBuffer.hasRemaining())
									{
										continue;
									}
								}
								else
								{
									key.interestOps(SelectionKey.OP_READ);
								}
							}
							else
							{
								key.interestOps(SelectionKey.OP_READ);
							}
						}

						if (!byteBuffer.hasRemaining())
						{
							key.interestOps(SelectionKey.OP_READ);
							clearBuffer(byteBuffer);
							return;
						}

						// The left side is how many payload bytes the carried-over frame still
						// needs. Example: 400 still needed and a read of 300 breaks out and stores
						// all 300; a read of 500 completes the frame with 400 and loops to parse
						// the next header from the other 100.
						if (((wsdataBuffer.limit() - wsdataBuffer.position()) > pendingcount))
						{
							break;
						}
						else
						{
							byte[] data = new byte[wsdataBuffer.limit() - wsdataBuffer.position()];
							byteBuffer.get(data);
							wsdataBuffer.put(data);
							int dataLen = data.length;
							byte[] wsData = new byte[wsdataBuffer.limit()];
							wsdataBuffer.flip();
							wsdataBuffer.get(wsData);
							// A fragment that arrived over several reads is joined to the ones
							// before it, and wsData becomes the whole message gathered so far.
							if (!rf.isLastFrame() || rf.isContinuationFrame())
							{
								// a fragment that came over several reads joins the ones before it
								joinFragment(wsData);
								wsData = this.continuationBuffer.array();
							}
							if (rf.isValidFrame())
							{
								this.statReports.put("framesread", ++readFramesCounter);
								if (rf.isFrameCompressed())
								{
									try
									{
										wsData = inflate(wsData);
									}
									catch (DataFormatException dfe)
									{
										throw new IOException("Websocket Decompression Error : " + dfe.getMessage());
									}
								}
								response.addChunk(wsData);
								EventDispatcher.process(this, EventConstants.ON_RESPONSE);
								this.continuationBuffer = null;
							}
							rf = null;
							wsData = null;
							wsdataBuffer = null;
							key.interestOps(SelectionKey.OP_READ);
							pendingcount = pendingcount - dataLen;
							data = null;
							continue;
						}
					}
					// The whole read belongs to the unfinished payload; rf and wsdataBuffer stay
					// set so the next read continues it.
					byte[] data = new byte[pendingcount];
					byteBuffer.get(data);
					wsdataBuffer.put(data);
					data = null;

					clearBuffer(byteBuffer);

					key.interestOps(SelectionKey.OP_READ);
					return;
				}
				else
				{
					key.interestOps(SelectionKey.OP_READ);
				}
			}
			else if (count < 0)
			{
				// A count of -1 means the peer closed its side of the stream.
				throw new IOException("Read -1");
			}
			else if (count == 0)
			{
				zeroReadCount++;
				key.interestOps(SelectionKey.OP_READ);
				// Repeated empty reads are tolerated only up to maxZeroReadCount, then the
				// connection is treated as failed.
				if (zeroReadCount > maxZeroReadCount)
				{
					throw new IOException("Key Read Count = 0 : Max Crossed");
				}
			}
		}
	}

	public ReadFrame getReadFrame(ByteBuffer bb) throws NIOException, IOException
	{
		/*
		 *  WebSocket frame layout
0                   1                   2                   3
0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
+-+-+-+-+-------+-+-------------+-------------------------------+
|F|R|R|R| opcode|M| Payload len |    Extended payload length    |
|I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
|N|V|V|V|       |S|             |   (if payload len==126/127)   |
| |1|2|3|       |K|             |                               |
+-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
|     Extended payload length continued, if payload len == 127  |
+ - - - - - - - - - - - - - - - +-------------------------------+
|                               |Masking-key, if MASK set to 1  |
+-------------------------------+-------------------------------+
| Masking-key (continued)       |          Payload Data         |
+-------------------------------- - - - - - - - - - - - - - - - +
:                     Payload Data continued ...                :
+ - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
|                     Payload Data continued ...                |
+---------------------------------------------------------------+

		 */

		int i = bb.position();
		// Stays -1 unless one of the length branches below sets it; the clamp turns that into 0.
		int payloadSize = -1;
		boolean finSet = true;
		int opcode = 0;

		if (bb.remaining() == 0)
		{
			throw new NIOException("Insufficient Data");
		}
		byte header = bb.get(i);
		i++;

		finSet = ((header >> 7) & 1) == 1; // 7th bit

		opcode = header & 15; // last 4 bits of header

		// flag for compression frame
		boolean isCompressed = false;

		// The opcode's 0x08 bit marks control frames (8 to 15), which are never treated as
		// compressed.
		boolean fin = (header & 0x80) != 0;
		boolean rsv1 = (header & 0x40) != 0;
		boolean ctrl = (header & 0x08) != 0;

		// RSV1 is set on the first frame of a compressed message; its continuation frames go with it (RFC 7692)
		if (opcode == OPCODE_TEXT || opcode == OPCODE_BINARY)
		{
			messageCompressed = rsv1;
		}
		// A continuation frame takes its compression from the first frame of its message; a text
		// or binary frame takes it from its own RSV1 bit.
		if (!ctrl && (opcode == OPCODE_CONTINUATION ? messageCompressed : rsv1))
		{
			if (!isCompressionEnabled)
			{
				throw new IOException("Websocket Invalid read frame : Compressed data on Uncompressed Stream");
			}
			isCompressed = true;
		}

		// A close frame is returned without reading its length, so the position stays on its first
		// byte.
		if (opcode == OPCODE_CLOSE)
		{
			return new ReadFrame(opcode);
		}

		// Remaining counts from the unconsumed first byte, so 2 means header byte plus length
		// byte; likewise 4 and 10 below add the 2- and 8-byte extended lengths.
		if (bb.remaining() < 2)
		{
			throw new NIOException("Insufficient Data");
		}

		byte plen = bb.get(i);
		i++;

		// plen is a signed byte, so only 0 to 127 reach these branches; a byte with the top bit
		// set is negative and ends with payloadSize 0.
		if (plen > 0 && plen < 126)
		{
			payloadSize = plen;
		}
		else if (plen == 126)
		{
			if (bb.remaining() < 4)
			{
				throw new NIOException("Insufficient Data");
			}
			// Big-endian 16-bit length, e.g. bytes 0x01 0x2C give 300.
			payloadSize = ((bb.get(i) & 0xff) << 8) | (bb.get(i + 1) & 0xff);
			i = i + 2;
		}
		else if (plen == 127)
		{
			if (bb.remaining() < 10)
			{
				throw new NIOException("Insufficient Data");
			}
			payloadSize = (((((((bb.get(i) & 0xff) << 8 | bb.get(i + 1) & 0xff) << 8 | bb.get(i + 2) & 0xff) << 8 | bb.get(i + 3) & 0xff) << 8 | bb.get(i + 4) & 0xff) << 8 | bb.get(i + 5) & 0xff) << 8 | bb.get(i + 6) & 0xff) << 8 | bb.get(i + 7) & 0xff;
			i = i + 8;
		}

		if (payloadSize < 1)
		{
			payloadSize = 0;
		}
		// The position moves past the header only here, once all of it was available.
		bb.position(i);
		return new ReadFrame(opcode, payloadSize, finSet, isCompressed, fin);
	}

	@Override
	public void parseResponse(ByteBuffer bb) throws IOException
	{
		if (!headerread)
		{
			// Flips the buffer so the header bytes counted by headerLength can be read from its
			// start.
			bb.flip();

			byte[] headerData = new byte[headerLength];
			bb.get(headerData);

			BufferedReader br = new BufferedReader(new StringReader(new String(headerData)));

			String line = br.readLine();

			// The status line is split on spaces, so the message keeps only its first word, e.g.
			// "HTTP/1.1 101 Switching Protocols" stores "Switching".
			String[] tokens = line.split(" ");
			String version = tokens[0];
			String responsecode = tokens[1];
			String responsestatusmsg = tokens[2];
			response.setResponseCode(responsecode);
			response.setResponseMessage(responsestatusmsg);
			String rawUrl = tokens[1];

			while ((line = br.readLine()) != null && !line.equals(""))
			{
				
				// Headers split on the first ": " and names are lowercased, which is why the
				// lookups below use lowercase names.
				tokens = line.split(": ",2);
				if (tokens.length == 2)
				{
					response.addHeader(tokens[0].toLowerCase(), tokens[1]);
				}
				else
				{
					logger.log(Level.INFO, "MALFORMWRONGHEADER {0}", new Object[]
					{
						line
					});
				}
			}

			// A reply to a proxy CONNECT: TLS is set up over the tunnel if needed, and returning
			// here skips setting headerread, so the next reply is parsed as headers again.
			if(isProxyConnectRequest)
			{
				requestComplete = true;
				if(isHttps())
				{
					this.isSSL = true;
					this.ssl = new SSLWrapper(sc, getHost());
				}
				EventDispatcher.process(this, EventConstants.ON_RESPONSE);
				isProxyConnectRequest = false;
				handshakedone = true;
				return;
			}
			else if (responsecode.equals("101") && response.getResponseHeader("upgrade") != null && response.getResponseHeader("upgrade").toLowerCase().equals("websocket") && response.getResponseHeader("connection") != null && response.getResponseHeader("connection").toLowerCase().contains("upgrade"))
			{
				headerData = null;
				this.statReports.put("upgradedtime", System.currentTimeMillis());
				handshakedone = true;

				if (response.getResponseHeader("sec-websocket-extensions") != null && response.getResponseHeader("sec-websocket-extensions").trim().toLowerCase().startsWith("permessage-deflate")) // /No I18N
				{
					isCompressionEnabled = true;
					// permessage-deflate uses raw deflate data, hence the nowrap flag on both
					// streams.
					inflater = new Inflater(true);
					deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
				}

				response.prepareWSResponseQueue();
				response.setResponseChunkQueueLimit(-1);

				if (ping_interval != -1)
				{
					// The ping timer starts only if setPingInterval ran before the upgrade.
					pingExpireTime = System.currentTimeMillis() + ping_interval;
					PingTimeOutListener.TRACKER.touch(pingExpireTime, this);

				}
				// The handshake read timeout no longer applies once the connection is upgraded.
				ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
				// WS_UPGRADE is dispatched before queued frames are flushed, so listeners see the
				// upgrade before any queued message goes out.
				EventDispatcher.process(this, EventConstants.WS_UPGRADE);
				try
				{
					onHandshake();
				}
				catch (Exception ex)
				{
					this.close();
					throw new IOException("Write Failure : " + ex.getMessage());
				}
			}
			else
			{
				EventDispatcher.process(this, EventConstants.CONNECT_ERROR);
				this.close();
			}
		}
		// Set after any non-proxy reply, accepted or not, so later reads are not parsed as HTTP
		// headers.
		headerread = true;
	}

	public void write(String msg) throws IOException
	{
		synchronized (lock)
		{
			if (closed)
			{
				throw new IOException("Connection isn't alive");
			}

			try
			{
				// The frame is built, masked and possibly compressed now, so a frame queued before
				// the handshake is never compressed even if compression is then agreed.
				writeQueue.add(new WriteFrame(OPCODE_TEXT, msg));
			}
			catch (NIOCommunicationException wcex)
			{
				throw new IOException("Write Failure");
			}

			// After the handshake the queue is flushed at once, in order, by the calling thread.
			if (handshakedone)
			{
				try
				{
					onHandshake();
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE, "Exception in write text data : " + writeQueue.size(), ex);
					this.close();
					throw new IOException("Connection isn't alive");
				}
			}
		}
	}

	public void write(byte[] msg) throws IOException
	{
		synchronized (lock)
		{
			if (closed)
			{
				throw new IOException("Connection isn't alive");
			}

			try
			{
				writeQueue.add(new WriteFrame(OPCODE_BINARY, msg));
			}
			catch (NIOCommunicationException wcex)
			{
				throw new IOException("Write Failure");
			}

			if (handshakedone)
			{
				try
				{
					onHandshake();
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE, "Exception in write binary data : " + writeQueue.size(), ex);
					this.close();
					throw new IOException("Connection isn't alive");
				}
			}
		}
	}

	private void onHandshake() throws Exception
	{
		synchronized (lock)
		{
			WriteFrame frame = null;
			while (true)
			{
				// Each frame leaves the queue before it is written, so after an exception the
				// failed frame is gone while later ones stay queued.
				frame = writeQueue.poll();
				if (frame == null)
				{
					break;
				}
				writeWSData(frame);
			}
		}
	}

	@Override
	public void close()
	{
		synchronized (lock)
		{
			// Makes close idempotent; close also runs from inside readData and the write paths,
			// whose lock the monitor lets it re-enter.
			if (closed)
			{
				logger.log(Level.FINE, "Connection already closed.");
				return;
			}

			try
			{
				// Ending the streams frees their native zlib memory.
				if (inflater != null)
				{
					inflater.end();
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				if (deflater != null)
				{
					deflater.end();
				}
			}
			catch (Exception e)
			{
			}

			// Cleared before the close frame is built so prepareFrame does not deflate it with the
			// deflater just ended.
			isCompressionEnabled = false;
			try
			{
				// closed is still false here, so writeWSData lets the close frame out; failures
				// are ignored because the connection is being closed anyway.
				writeWSData(new WriteFrame(OPCODE_CLOSE, ""));
			}
			catch (Exception e)
			{

			}
			PingTimeOutListener.TRACKER.remove(pingExpireTime, this);
			try
			{
				ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
			}
			catch (Exception e)
			{

			}

			try
			{
				if (isSSL)
				{
					ssl.close();
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO, "Exception in ssl close : ", ex);
			}

			SocketChannel ch = null;
			try
			{
				// If no read ever set key, this and the steps below throw and are logged, and
				// closing still completes.
				ch = (SocketChannel) key.channel();
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO, "Exception in getting key channel : ", ex);
			}

			try
			{
				key.cancel();
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO, "Exception in key cancel : ", ex);
			}

			try
			{
				if (ch.isOpen())
				{
					ch.close();
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO, "Exception in key channel close for client : ", ex);
			}
			// Set last so the close frame above could still be written.
			closed = true;
			this.statReports.put("closetime", System.currentTimeMillis());
		}
	}

	public void setNotifyEmptyFrame(boolean status)
	{
		notifyEmptyFrame = status;
	}

	/**
	 * true sends real ping control frames from doPing; false sends pingMessage as a text frame.
	 */
	public void invokePingFrame(boolean sendPingFrame)
	{
		this.sendPingFrame = sendPingFrame;
	}

	public void setPingMessage(String pingMessage)
	{
		this.pingMessage = pingMessage;
	}

	@Override
	public void doPing()
	{
		synchronized (lock)
		{
			try
			{
				lastpingtime = System.currentTimeMillis();
				long oldTime = pingExpireTime;
				// The next expiry is rescheduled before deciding whether to send, so the schedule
				// continues even when this ping is skipped.
				pingExpireTime = lastpingtime + ping_interval;
				PingTimeOutListener.TRACKER.update(oldTime, pingExpireTime, this);

				if (NioConfManager.isDiscardPingInActiveConnection())
				{
					// Example: with an interval of 30000 and a write 10000 ms ago, the ping is
					// skipped because the connection was recently active.
					if ((System.currentTimeMillis() - lastwritetime) < ping_interval)
					{
						return;
					}
				}

				try
				{
					if (sendPingFrame)
					{
						// Pings bypass writeQueue and are written at once.
						directWrite(OPCODE_PING, pingMessage);
					}
					else
					{
						directWrite(OPCODE_TEXT, pingMessage);
					}
					EventDispatcher.process(this, EventConstants.ON_PING_SENT);
				}
				catch (Exception ex)
				{
					logger.log(Level.SEVERE, "Exception in write ping data : " + this, ex);
					this.close();
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, "Exception in doPing : " + this, ex);
			}
		}
	}

	public void doCustomPing(String pingData) throws Exception
	{
		synchronized (lock)
		{
			// Custom pings are allowed only while automatic pings are off; a null payload falls
			// back to pingMessage.
			if (ping_interval != -1)
			{
				throw new Exception("Disable setPingInterval to send custom ping.");
			}

			if (pingData == null)
			{
				directWrite(OPCODE_PING, pingMessage);
			}
			else
			{
				directWrite(OPCODE_PING, pingData);
			}

			EventDispatcher.process(this, EventConstants.ON_PING_SENT);
		}
	}

	/**
	 * Builds and writes one frame at once, bypassing writeQueue; writeWSData takes the lock
	 * itself.
	 */
	private void directWrite(int opCode, String msg) throws Exception
	{
		if (closed)
		{
			throw new IOException("Connection isn't alive");
		}
		this.writeWSData(new WriteFrame(opCode, msg));
	}

	private void directWrite(int opCode, byte[] msg) throws Exception
	{
		if (closed)
		{
			throw new IOException("Connection isn't alive");
		}
		this.writeWSData(new WriteFrame(opCode, msg));
	}

	private void sendPongFrame() throws IOException
	{
		sendPongFrame(null);
	}

	private void sendPongFrame(byte[] msg) throws IOException
	{
		synchronized (lock)
		{
			if (closed)
			{
				throw new IOException("Connection isn't alive");
			}
			try
			{
				// Echoes the ping's payload, or sends an empty pong if the ping had none.
				if (msg != null)
				{
					directWrite(OPCODE_PONG, msg);
				}
				else
				{
					directWrite(OPCODE_PONG, new byte[] {});
				}
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO, "Exception in write pong data : " + this, ex);
				// The IOException propagates out of readData after the connection is closed.
				this.close();
				throw new IOException("Connection isn't alive");
			}
		}
	}

	public void writeWSData(WriteFrame frame) throws Exception
	{
		synchronized (lock)
		{
			if (frame == null)
			{
				return;
			}
			if (closed)
			{
				throw new IOException("Connection isn't alive");
			}

			// Writes until the frame's bytes are all gone; the lock is held throughout, so frames
			// never interleave on the wire.
			ByteBuffer writeBB = ByteBuffer.wrap(frame.getBytes());
			int count = 0;
			while (writeBB.hasRemaining())
			{
				int wcount = 0;
				// bytesWritten only grows after a whole frame is sent, so the frame crossing the
				// limit goes out fully and the next one closes the connection, e.g. a limit of
				// 1000 with 1200 already written.
				if (wswritelimit > 0 && bytesWritten > wswritelimit)
				{
					logger.log(Level.INFO, "MAX WS WriteLimit Reached : bytes written so far : {0}, writelimit : [1], URL : {2}", new Object[]
					{
						bytesWritten, wswritelimit, url
					});
					this.close();
					EventDispatcher.process(this, EventConstants.ON_DISCONNECT, EventConstants.ERROR_CODE_WRITE_LIMIT_EXCEEDED);
					return;
				}
				if (isSSL)
				{
					wcount = ssl.write(writeBB);
					count = count + wcount;
				}
				else
				{
					wcount = sc.write(writeBB);
					count = count + wcount;
				}
				// A nonblocking write of 0 means the socket buffer is full; sleeping 1 ms before
				// retrying avoids a tight spin.
				if (wcount == 0)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (Exception e)
					{

					}
				}
				lastwritetime = System.currentTimeMillis();
			}

			bytesWritten += count;
			this.statReports.put("byteswritten", bytesWritten);
			this.statReports.put("frameswritten", writeFrameCounter);
			this.statReports.put("lastwrittentime", System.currentTimeMillis());
		}
	}

	public long getLastPingTime()
	{
		return lastpingtime;
	}

	public boolean isInactive()
	{
		// Inactive after five intervals without a ping, e.g. 150000 ms for an interval of 30000.
		return (System.currentTimeMillis() - lastpingtime) > (ping_interval * 5);
	}

	@Override
	public boolean isClosed()
	{
		return closed;
	}

	public void setWSReadLimit(long readlimit)
	{
		wsreadlimit = readlimit;
	}

	public long getWSReadLimit()
	{
		return wsreadlimit;
	}

	public void setWSWriteLimit(long writelimit)
	{
		wswritelimit = writelimit;
	}

	public long getWSWriteLimit()
	{
		return wswritelimit;
	}

	public void setMaxDataPerWSRead(int limit)
	{
		maxdataperwsread = limit;
	}

	@Override
	public HashMap getReports(boolean humanReadable)
	{
		HashMap humanReadableStats = new LinkedHashMap();
		// Counters and handshaketime are copied as they are; every other entry is taken as epoch
		// milliseconds and turned into a Date.
		if (humanReadable)
		{
			Iterator it = statReports.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry pair = (Map.Entry) it.next();
				if (pair.getKey() == "handshaketime" || pair.getKey() == "bytesread" || pair.getKey() == "byteswritten" || pair.getKey() == "frameswritten" || pair.getKey() == "framesread")
				{
					humanReadableStats.put(pair.getKey(), pair.getValue());
				}
				else
				{
					humanReadableStats.put(pair.getKey(), (new Date(Long.parseLong(pair.getValue().toString()))));
				}
			}
			return humanReadableStats;
		}
		else
		{
			// Returns the live statistics map itself.
			return statReports;
		}
	}

	/**
	 * Header of one incoming frame as parsed by getReadFrame; close frames use the one-argument
	 * constructor and keep payloadSize -1.
	 */
	class ReadFrame
	{

		private int payloadSize = -1;

		private int opcode = 0;

		private boolean finSet = true;

		private boolean isCompressed = false;

		private boolean fin = false;

		public ReadFrame(int opcode)
		{
			this.opcode = opcode;
		}

		public ReadFrame(int opcode, int payloadSize, boolean finSet, boolean isCompressed, boolean fin)
		{
			this.payloadSize = payloadSize;
			this.opcode = opcode;
			this.finSet = finSet;
			this.isCompressed = isCompressed;
			this.fin = fin;
		}

		public int getPayloadSize()
		{
			return payloadSize;
		}

		/**
		 * True for an unfragmented message or the last fragment of one; false for non-final
		 * fragments and for control frames.
		 */
		public boolean isValidFrame()
		{
			return (fin && (opcode == OPCODE_TEXT || opcode == OPCODE_BINARY || opcode == OPCODE_CONTINUATION));
		}

		public boolean isCloseFrame()
		{
			return opcode == OPCODE_CLOSE;
		}

		public boolean isContinuationFrame()
		{
			return opcode == OPCODE_CONTINUATION;
		}

		public boolean isFrameCompressed()
		{
			return isCompressed;
		}

		public boolean isLastFrame()
		{
			return fin;
		}

		public boolean isPongFrame()
		{
			return opcode == OPCODE_PONG;
		}

		public boolean isPingFrame()
		{
			return opcode == OPCODE_PING;
		}
	}

	/**
	 * A fully encoded outgoing frame, built once at construction so it can wait in writeQueue and
	 * be written unchanged.
	 */
	class WriteFrame
	{

		private byte opcode;

		private byte[] data;

		/**
		 * Frames are masked by default, as client-to-server frames must be.
		 */
		public WriteFrame(int opcode, String strData) throws NIOCommunicationException, IOException
		{
			this(opcode, strData, true);
		}

		public WriteFrame(int opcode, byte[] byteData) throws NIOCommunicationException, IOException
		{
			this(opcode, byteData, true);
		}

		public WriteFrame(int opcode, String strData, boolean mask) throws NIOCommunicationException, IOException
		{
			try
			{
				// opcode is set before prepareFrame runs, which reads it through isPingFrame and
				// isPongFrame.
				this.opcode = (byte) opcode;
				// Text is sent as its UTF-8 bytes.
				data = prepareFrame(strData.getBytes("UTF-8"), mask);
			}
			catch (NIOCommunicationException wce)
			{
				throw wce;
			}
			catch (Exception e)
			{
				throw new NIOCommunicationException("Unable to prepare write frame [TEXT] : " + e.getMessage());
			}
		}

		public WriteFrame(int opcode, byte[] byteData, boolean mask) throws NIOCommunicationException, IOException
		{
			try
			{
				this.opcode = (byte) opcode;
				data = prepareFrame(byteData.clone(), mask); // masking works on a copy, not the caller's array
			}
			catch (NIOCommunicationException wce)
			{
				throw wce;
			}
			catch (Exception e)
			{
				throw new NIOCommunicationException("Unable to prepare write frame [BINARY] : " + e.getMessage());
			}
		}

		public byte[] getBytes()
		{
			return data;
		}

		private byte[] prepareFrame(byte[] rawData, boolean mask) throws NIOCommunicationException, IOException
		{
			// Counts every frame built, even if it is never written.
			writeFrameCounter++;
			try
			{
				ByteArrayOutputStream wf = new ByteArrayOutputStream(rawData.length + 10);
				// Once compression is agreed, data and close frames are deflated; pings and pongs
				// never are. The first byte is 0xC0 plus opcode (FIN and RSV1), e.g. 0xC1 for
				// compressed text, or 0x80 plus opcode, e.g. 0x81 for plain text.
				if (isCompressionEnabled && !isPingFrame() && !isPongFrame())
				{
					try
					{
						// Final Frame + Compressed + opcode
						wf.write((byte) (0xc0 | opcode));
						rawData = deflate(rawData);
					}
					catch (Exception ex)
					{
						logger.log(Level.INFO, " Exception ", ex);
						throw new IOException("Websocket Compression Error : " + ex.getMessage());
					}
				}
				else
				{
					// Final Frame + opcode
					wf.write((byte) (0x80 | opcode));
				}

				// The length written is that of the deflated payload when compression applies.
				int length = rawData.length;
				int lf = 0;

				// Example: 5 bytes masked gives second byte 0x85; 300 bytes gives 0xFE then 0x01
				// 0x2C; over 65535 uses 127 and an 8-byte big-endian length.
				if (length < 126)
				{
					lf = length; // 2nd Byte
					lf = (mask ? 0x80 | lf : lf);
					wf.write((byte) lf);
				}
				else if (length <= 65535)
				{
					lf = 126; // 2nd Byte

					lf = (mask ? 0x80 | lf : lf);
					wf.write((byte) lf); // 2nd Byte

					byte[] b = new byte[2]; // Extended Payload Length

					b[0] = (byte) (length >>> 8);
					b[1] = (byte) (length & 0xFF);
					wf.write(b);
				}
				else if (length > 65535) // 64-bit extended length
				{
					lf = 127; // 2nd Byte

					lf = (mask ? 0x80 | lf : lf);
					wf.write((byte) lf); // 2nd Byte

					byte[] b = new byte[8]; // Extended Payload Length
					long blength = length;

					b[0] = (byte) (blength >>> 56);
					b[1] = (byte) (blength >>> 48);
					b[2] = (byte) (blength >>> 40);
					b[3] = (byte) (blength >>> 32);
					b[4] = (byte) (blength >>> 24);
					b[5] = (byte) (blength >>> 16);
					b[6] = (byte) (blength >>> 8);
					b[7] = (byte) (blength & 0xFF);

					wf.write(b);
				}

				if (mask)
				{
					// A fresh four-byte key per frame; payload byte i is XORed with key byte i
					// modulo 4, e.g. byte 5 uses key byte 1.
					byte[] maskValue = getRandomBytes(4);
					wf.write(maskValue); // Masking Key

					for (int i = 0; i < rawData.length; i++)
					{
						rawData[i] = (byte) (rawData[i] ^ maskValue[i % 4]);
					}
				}

				wf.write(rawData);
				return wf.toByteArray();
			}
			catch (Exception e)
			{
				throw new NIOCommunicationException("Unable to prepare write frame : " + e.getMessage());
			}
		}

		public boolean isCloseFrame()
		{
			return opcode == OPCODE_CLOSE;
		}

		public boolean isPingFrame()
		{
			return opcode == OPCODE_PING;
		}

		public boolean isPongFrame()
		{
			return opcode == OPCODE_PONG;
		}
	}

	// Appends a fragment of a message to the fragments before it
	private void joinFragment(byte[] fragment)
	{
		// The new buffer is sized exactly to the bytes so far plus the fragment, so array() later
		// returns the message with no slack. Example: fragments of 3 and 5 bytes give an 8-byte
		// buffer at position 8.
		ByteBuffer newBB = ByteBuffer.allocate((this.continuationBuffer == null ? 0 : this.continuationBuffer.position()) + fragment.length);
		if (this.continuationBuffer != null)
		{
			// The old buffer's position is its filled length; flipping it lets put copy just those
			// bytes.
			this.continuationBuffer.flip();
			newBB.put(this.continuationBuffer);
		}
		this.continuationBuffer = newBB;
		this.continuationBuffer.put(fragment);
	}

	private byte[] getRandomBytes(int len)
	{
		byte[] rb = new byte[len];
		random.nextBytes(rb);
		return rb;
	}

	// Inflates a raw deflate message after restoring the stripped sync-flush trailer
	private byte[] inflate(byte[] data) throws IOException, DataFormatException
	{
		// permessage-deflate senders strip the 00 00 FF FF sync-flush trailer, so it is appended
		// back before inflating.
		ByteBuffer bb = ByteBuffer.allocate(data.length + 4);
		bb.put(data);
		bb.put(new byte[]
		{
			0x00, 0x00, (byte) 0xFF, (byte) 0xFF
		});
		data = bb.array();

		inflater.setInput(data);
		ByteArrayOutputStream outputStream =
			new ByteArrayOutputStream(data.length);

		byte[] buffer = new byte[1024];
		while (true)
		{
			// inflate returns 0 once all input is used, which ends the loop; the shared inflater
			// keeps its window for the next message.
			int count = inflater.inflate(buffer, 0, buffer.length);
			if (count <= 0)
			{
				break;
			}
			outputStream.write(buffer, 0, count);
		}
		outputStream.close();
		return outputStream.toByteArray();
	}

	private byte[] deflate(byte[] data) throws IOException
	{
		deflater.setInput(data);

		ByteArrayOutputStream outputStream =
			new ByteArrayOutputStream(data.length);

		byte[] buffer = new byte[1024];
		while (true)
		{
			// SYNC_FLUSH makes the output end on a byte boundary with the 00 00 FF FF marker; the
			// loop runs until the deflater has nothing more to give.
			int count = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
			if (count <= 0)
			{
				break;
			}

			outputStream.write(buffer, 0, count);
		}

		outputStream.close();

		byte[] output = outputStream.toByteArray();

		// Drop the trailing sync-flush marker
		ByteBuffer bb = ByteBuffer.allocate(output.length - 4);
		// The last four bytes are that marker, e.g. 20 bytes of output become 16 sent bytes; the
		// receiver puts it back before inflating.
		bb.put(output, 0, output.length - 4);
		return bb.array();
	}
}
