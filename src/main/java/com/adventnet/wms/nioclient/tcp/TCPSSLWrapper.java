/*
 * Wraps a non-blocking SocketChannel with a client-mode SSLEngine so a selector loop can run the
 * TLS handshake, queue and send encrypted application data, read and decrypt incoming data, and
 * close the session. The constructor sets protocols, cipher suites and SNI and sizes the buffers
 * from the engine's session. doHandshake is then called again and again, steered by the interest
 * ops it sets, until it returns true; read and writeData throw IllegalStateException before that.
 * writeData only queues plaintext in writeBB, and handleWrite encrypts and sends it. outBB holds
 * encrypted bytes for the handshake, write and close paths, so leftover bytes are always sent
 * before new ones are produced.
 */
package com.adventnet.wms.nioclient.tcp;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * Wrapper class for the SocketChannel to support SSL connections.
 */
public class TCPSSLWrapper {

	private SocketChannel sc; // socket channel
	/**
	 * Stored by the first handleWrite call; getInterestOps and close use this field, so they rely
	 * on handleWrite having run.
	 */
	private SelectionKey key;
	/**
	 * Decrypted bytes collect here from position 0 until the caller clears them; it starts at the
	 * application buffer size and resizeDataBB may double it up to max_size.
	 */
	private ByteBuffer dataBuffer;
	private static int dataBBSize = 4096; // default data bytebuffer size

	private SSLEngine sslEngine = null; // for SSL connction
	private int appSize; // application buffer size
	private int netSize; // network buffer size
	/**
	 * Raw bytes from the channel, kept in write mode between calls; each unwrap flips it first and
	 * compacts it after, so a partial TLS record stays for the next read.
	 */
	private ByteBuffer inBB; // Inbound byte buffer
	/**
	 * Encrypted bytes waiting to be sent, kept in read mode; the constructor sets its limit to 0
	 * so hasRemaining is false until something is wrapped.
	 */
	private ByteBuffer outBB; // Outbound byte buffer
	private int max_size = 1024 * 1024; // maximum data buffer in memory

	/**
	 * Zero-length source for wrap calls during the handshake and close, where the engine produces
	 * only protocol messages and consumes no application data.
	 */
	private static ByteBuffer handShakeBB = ByteBuffer.allocate(0);

	private int writebuffersize = 8192;
	private int maxwritebuffersize = 40960;

	/**
	 * Plaintext queued by writeData, in write mode; a position above 0 means data is waiting for
	 * handleWrite.
	 */
	private ByteBuffer writeBB = ByteBuffer.allocate(writebuffersize);

	private SSLEngineResult.HandshakeStatus sslHSStatus; // SSL handshake
	// status
	private boolean sslHSComplete; // SSL hand shake complete
	private boolean close = false;
	private static Logger logger = Logger.getLogger(TCPSSLWrapper.class.getName());

	private long byteswritten;
	private long lastwrittentime;

	/**
	 * Holds handshake timing in milliseconds under the keys handshakeinittime, handshakeend and
	 * handshaketime.
	 */
	private Map handshakeReports = new LinkedHashMap<>();

	/**
	 * Set once close_notify has been wrapped, so later close calls only flush what is left in
	 * outBB.
	 */
	private boolean closehsinitiated = false;

	public TCPSSLWrapper(SocketChannel sc, SSLEngine sslEng, String sniServerName) throws IOException {
		this(sc, sslEng, null, null, null, null, sniServerName);
	}

	public TCPSSLWrapper(SocketChannel sc, SSLEngine sslEng, ArrayList<String> sslversion,
			ArrayList<String> ciphersuites,String sniServerName) throws IOException {
		this(sc, sslEng, sslversion, ciphersuites, null, null, sniServerName);
	}

	/**
	 * 
	 * @param sc -
	 *            Socket Channel for which supports SSL
	 * @param sslEng-
	 *            SSLEngine
	 * @param sslversion-
	 *            user required TLS version.
	 * @param ciphersuites-
	 *            user required cipher suites
	 * @param ignoresslversions-
	 *            ssl versions which we don't will to run this implementation.
	 * @param ignoreciphersuites-
	 *            cipher suite names which we don't will to run this
	 *            implementation.
	 * @throws IOException
	 */
	public TCPSSLWrapper(SocketChannel sc, SSLEngine sslEng, ArrayList<String> sslversion, ArrayList<String> ciphersuites,
			ArrayList<String> ignoresslversions, ArrayList<String> ignoreciphersuites, String sniServerName) throws IOException {
		this.sc = sc;
		// Non-blocking mode is needed because reads and writes here may transfer zero bytes, and
		// the code relies on selector interest ops to resume.
		this.sc.configureBlocking(false);
		sslEngine = sslEng;
		try {
			String[] enabledProtocols = sslEngine.getEnabledProtocols();
			String[] supportedCipherSuites = sslEngine.getSupportedCipherSuites();
			// Protocols start from the engine's enabled list, but cipher suites start from its
			// supported list, so an ignore list trims all supported suites, not only the enabled
			// ones.
			List<String> protocolSupportedList = new ArrayList<String>(Arrays.asList(enabledProtocols));
			List<String> cipherSuiteSupportedList = new ArrayList<String>(Arrays.asList(supportedCipherSuites));
			// An explicit list takes precedence over the ignore list, for cipher suites and for
			// protocols alike.
			if (ciphersuites != null && ciphersuites.size() > 0) {
				sslEngine.setEnabledCipherSuites(ciphersuites.toArray(new String[0]));
			} else if (ignoreciphersuites != null && ignoreciphersuites.size() > 0) {
				List<String> ciphersuitelist = removeSelectiveCPSuiteList(cipherSuiteSupportedList, ignoreciphersuites);
				sslEngine.setEnabledCipherSuites(ciphersuitelist.toArray(new String[0]));
			}

			if (sslversion != null && sslversion.size() > 0) {
				sslEngine.setEnabledProtocols(sslversion.toArray(new String[0]));
			} else if (ignoresslversions != null && ignoresslversions.size() > 0) {
				protocolSupportedList.removeAll(ignoresslversions);
				sslEngine.setEnabledProtocols(protocolSupportedList.toArray(new String[0]));
			}
		} catch (Exception ex) {
			// Any failure here is logged at INFO and the remaining setup continues, so some
			// settings may keep the engine's defaults.
			logger.log(Level.INFO, "Exception ", ex);
		}

		sslEngine.setUseClientMode(true);
		setSni(sslEngine, sniServerName);
		// The first doHandshake call therefore begins with a read and unwrap attempt; the status
		// the engine returns then steers every later step.
		sslHSStatus = SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
		sslHSComplete = false;
		// outBB and inBB must hold one full TLS packet, and dataBuffer one full decrypted record,
		// or wrap and unwrap report overflow.
		netSize = sslEngine.getSession().getPacketBufferSize();
		inBB = ByteBuffer.allocate(netSize);
		outBB = ByteBuffer.allocate(netSize);
		outBB.position(0);
		outBB.limit(0);
		appSize = sslEngine.getSession().getApplicationBufferSize();
		dataBuffer = ByteBuffer.allocate(appSize);

	}

	private void setSni( SSLEngine sslEngine, String sniServerName ) {
		try {
			if( sniServerName == null || sniServerName.isEmpty() ) {
				return;
			}
			//validating the sni server name to set sni parameters.
			String regex = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63}$";
			// The pattern accepts dotted names whose labels are 1 to 63 letters, digits or
			// hyphens, do not start or end with a hyphen, and end in an alphabetic label of 2 to
			// 63 letters; single-label names such as localhost and dotted IPv4 addresses fail, and
			// the handshake goes on without SNI.
			if( sniServerName.matches( regex ) ) {
				SSLParameters params = sslEngine.getSSLParameters();
				List<SNIServerName> list = new ArrayList<SNIServerName>();
				SNIHostName serverName = new SNIHostName( sniServerName );
				list.add( serverName );
				params.setServerNames( list );
				sslEngine.setSSLParameters( params );
			} else {
				logger.log( Level.INFO, "Invalid DomainName : {0}. Proceeding without setting sni name.",
						new Object[]{sniServerName} );
			}
		} catch ( Exception ex ) {
			logger.log( Level.INFO, "Exception in setServerName : ", ex );
		}
	}

	/**
	 * Set the write byte buffer size
	 * 
	 * @param size
	 *            default write buffer size
	 * @param maxsize
	 *            maximum allowed write buffer size
	 */

	protected void setWriteBufferSize(int size, int maxsize) {
		// Only later allocations in writeData use these values; the current writeBB keeps its
		// capacity.
		writebuffersize = size;
		maxwritebuffersize = maxsize;
	}

	protected int getInterestOps() {
		return key.interestOps();
	}

	private String getHost() {
		try {
			Socket socket = sc.socket();
			return socket.getInetAddress().getHostName();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Matches by substring and edits the list it is given: an ignore entry of RC4 removes every
	 * supported suite whose name contains RC4. A suite matched by several entries is added to
	 * removeList more than once, which removeAll handles.
	 */
	private List removeSelectiveCPSuiteList(List<String> cipherSuiteSupportedList,
			ArrayList ignoreciphersuites) {
		ArrayList removeList = new ArrayList();
		for (String cpsuite : cipherSuiteSupportedList) {
			for (int cpCnt = 0; cpCnt < ignoreciphersuites.size(); cpCnt++) {
				String ignorecpSuiteName = (String) ignoreciphersuites.get(cpCnt);
				if (cpsuite.contains(ignorecpSuiteName)) {
					removeList.add(cpsuite);
				}
			}
		}
		if (removeList.size() > 0) {
			cipherSuiteSupportedList.removeAll(removeList);
		}
		return cipherSuiteSupportedList;
	}

	/**
	 * Resize the data byte buffer if there is no space for reading the data
	 */
	private void resizeDataBB() {
		// unwrap needs a full application buffer of free space. For example, with capacity C and
		// fewer than appSize bytes left, a buffer of 2C is allocated and the existing bytes are
		// copied to its start. Growth stops once the capacity reaches max_size.
		if (dataBuffer.remaining() < appSize && dataBuffer.capacity() > 0 && dataBuffer.capacity() < max_size) {
			ByteBuffer bb = ByteBuffer.allocate(dataBuffer.capacity() * 2);
			dataBuffer.flip();
			bb.put(dataBuffer);
			dataBuffer = bb;
		}
	}

	/**
	 * Clears the data buffer
	 */
	public void clearDataBuffer() {
		dataBuffer.clear();
	}

	/**
	 * Writes the byte buffer data to the socket channel
	 * 
	 * @param bb
	 *            byte buffer
	 * @return whether all data was written or not
	 * @throws IOException
	 */
	private boolean flush(ByteBuffer bb) throws IOException {
		// A single non-blocking write; it returns true only when the buffer is fully drained, and
		// a write of zero bytes leaves it unchanged.
		int cnt = sc.write(bb);
		byteswritten += cnt;
		return (!bb.hasRemaining());
	}

	/**
	 * Writes the outbound buffer data into the socket channel
	 * 
	 * @return number of bytes written
	 * @throws IOException
	 */
	private int flushData() throws IOException {
		int count = sc.write(outBB);
		byteswritten += count;
		// Only this path updates lastwrittentime; handshake and close flushes through flush() do
		// not.
		this.lastwrittentime = System.currentTimeMillis();
		return count;

	}

	public long getLastWrittenTime() {
		return lastwrittentime;
	}

	public Map getHandshakeReports() {
		return handshakeReports;
	}

	public boolean doHandshake(SelectionKey sk) throws IOException {
		// Recorded only on the first call, so the measured time covers every call the handshake
		// needs.
		if (!handshakeReports.containsKey("handshakeinittime")) {
			handshakeReports.put("handshakeinittime", System.currentTimeMillis());
		}
		if (sslHSComplete) {
			return sslHSComplete;
		}
		// Bytes from an earlier wrap must reach the peer before the engine moves on; a partial
		// write waits for OP_WRITE and a later call.
		if (outBB.hasRemaining()) {
			if (!flush(outBB)) {
				sk.interestOps(SelectionKey.OP_WRITE);
				return false;
			} else {
				// Once drained, the stored status picks the next interest. FINISHED marks
				// completion and falls into NEED_UNWRAP to request reads; the method returns
				// without advancing the engine.
				switch (sslHSStatus) {
				case FINISHED:
					sslHSComplete = true;
				case NEED_UNWRAP:
					if (sk != null) {
						sk.interestOps(SelectionKey.OP_READ);
					}
					break;
				case NEED_WRAP:
					if (sk != null) {
						sk.interestOps(SelectionKey.OP_WRITE);
					}
					break;
				}
			}
			return sslHSComplete;
		}

		// Each call makes one pass, ended by the break at the bottom; only NEED_UNWRAP can fall
		// into the NEED_WRAP case within the same pass.
		handshake: while (true) {
			switch (sslHSStatus) {
			case FINISHED:
				sslHSComplete = true;
				break handshake;

			case NEED_UNWRAP:
				// At end of stream the engine gets the remaining bytes, its inbound side is
				// closed, and the handshake fails.
				if (sc.read(inBB) == -1) {
					inBB.flip();
					sslEngine.unwrap(inBB, dataBuffer);
					sslEngine.closeInbound();
					throw new IOException("SSL Handshake : Read -1");
				}
				unwrapLoop: 
				while (sslHSStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
					inBB.flip();
					SSLEngineResult result = sslEngine.unwrap(inBB, dataBuffer);
					inBB.compact();
					sslHSStatus = result.getHandshakeStatus();
					switch (result.getStatus()) {
					case OK:
						switch (sslHSStatus) {
						case FINISHED:
							sslHSComplete = true;
							break unwrapLoop;
						case NOT_HANDSHAKING:
							throw new IOException("SSL - Invalid handshake");
						case NEED_WRAP:
							break unwrapLoop;
						// Delegated tasks run inline, and the loop continues if the engine still
						// needs to unwrap.
						case NEED_TASK:
							sslHSStatus = doTasks();
							break;
						}
						break;
					// An incomplete TLS record is waiting in inBB; the next read event supplies
					// more bytes.
					case BUFFER_UNDERFLOW:
						if (sk != null) {
							sk.interestOps(SelectionKey.OP_READ);
						}
						break unwrapLoop;
					// CLOSED closes the inbound side and falls into default, which throws.
					case CLOSED:
						sslEngine.closeInbound();
					default:
						throw new IOException("SSL - Invalid handshake " + result.getStatus());
					}
				}
				if (sslHSStatus != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
					break handshake;
				}
				// the engine wants to send next, continue with the wrap

			case NEED_WRAP:
				// Wraps one handshake message and flips outBB. The bytes are not sent here;
				// OP_WRITE brings a later call whose flush branch above sends them.
				outBB.clear();
				SSLEngineResult result = sslEngine.wrap(handShakeBB, outBB);
				outBB.flip();
				sslHSStatus = result.getHandshakeStatus();
				switch (result.getStatus()) {
				case OK:
					if (sslHSStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
						sslHSStatus = doTasks();
					}
					if (sk != null) {
						sk.interestOps(SelectionKey.OP_WRITE);
					}
					break;
				default:
					throw new IOException("SSL Invalid handshake " + result.getStatus());
				}
				break;
			// Any other stored status at entry, such as NOT_HANDSHAKING, ends in a
			// RuntimeException.
			default:
				throw new RuntimeException("SSL Invlaid hand shake state" + sslHSStatus);
			}
			break;
		}

		if (sslHSComplete) {
			handshakeReports.put("handshakeend", System.currentTimeMillis());
			// Elapsed milliseconds; for example, an init time of 1000 and an end time of 1250
			// store 250.
			handshakeReports.put("handshaketime",
					Long.parseLong(handshakeReports.get("handshakeend").toString())
							- Long.parseLong(handshakeReports.get("handshakeinittime").toString()));
		}
		return sslHSComplete;
	}

	private SSLEngineResult.HandshakeStatus doTasks() {
		Runnable runnable;
		// Runs every pending delegated task on the calling thread, then reports the engine's
		// status after them.
		while ((runnable = sslEngine.getDelegatedTask()) != null) {
			runnable.run();
		}
		return sslEngine.getHandshakeStatus();
	}

	/**
	 * Reads and decrypts data from the channel into the data buffer
	 * 
	 * @return number of bytes available in the data buffer, or -1 at end of
	 *         stream
	 */
	public int read() throws IOException {
		if (!sslHSComplete) {
			throw new IllegalStateException();
		}

		// Data not yet taken out is returned as is, with no new read, so the caller must
		// clearDataBuffer to receive more.
		int pos = dataBuffer.position();
		if (pos > 0) {
			return pos;
		}

		if (sc.read(inBB) == -1) {
			sslEngine.closeInbound();
			return -1;
		}

		int currentpos = dataBuffer.position();
		SSLEngineResult result;
		// Keeps unwrapping records from inBB. In a do-while, continue jumps straight to the loop
		// condition, skipping the bytesProduced check.
		do {
			resizeDataBB();

			inBB.flip();
			result = sslEngine.unwrap(inBB, dataBuffer);
			inBB.compact();
			currentpos = dataBuffer.position();
			switch (result.getStatus()) {
			case OK:
			case BUFFER_UNDERFLOW:
				if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
					doTasks();
					break;
				}
				continue;
			// CLOSED falls into default, which throws only when nothing was decrypted in this
			// call; otherwise the bytes already produced are returned.
			case CLOSED:
				sslEngine.closeInbound();
			default:
				if (dataBuffer.position() - pos <= 0) {
					throw new IOException("SSL sslEngine error read " + result.getStatus());
				}
			}
			// Stops once an unwrap yields no plaintext, for example after a record that carries
			// only protocol data.
			if (result.bytesProduced() == 0) {
				break;
			}
		} while (currentpos < max_size && inBB.position() != 0
				&& result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW);
		// pos is 0 here because of the early return above, so this equals the number of decrypted
		// bytes now in dataBuffer.
		return (dataBuffer.position() - pos);
	}

	/**
	 * @return the byte buffer attached
	 */
	public ByteBuffer getDataBuffer() {
		return dataBuffer;
	}

	public boolean isWritePending() {
		// Counts only plaintext waiting in writeBB, not encrypted bytes still in outBB.
		if (writeBB.position() > 0) {
			return true;
		} else {
			return false;
		}

	}

	public void writeData(ByteBuffer bb[]) throws IOException, CancelledKeyException {
		for (int i = 0; i < bb.length; i++) {
			ByteBuffer src = bb[i];
			// Checked for each buffer, so earlier buffers in the array may already be queued when
			// this throws.
			if (!sslHSComplete) {
				throw new IllegalStateException("SSL Invalid Handshake state Write");
			}

			// Each source is copied from its position to its limit, but sizes are judged by its
			// capacity. An empty writeBB is replaced by a buffer of exactly that capacity.
			// Otherwise the source is appended if it fits, or writeBB grows to writebuffersize, to
			// the exact total, or to double. For example, capacity 8192, position 6000 and a
			// 4000-byte source give a new 10000-byte buffer.
			if (writeBB.position() == 0 && src.capacity() <= maxwritebuffersize) {
				ByteBuffer buffer = ByteBuffer.allocate(src.capacity());
				writeBB.flip();
				buffer.put(writeBB);
				writeBB = buffer;
				writeBB.put(src);
			} else if ((writeBB.capacity() - writeBB.position()) > src.capacity()) {
				writeBB.put(src);
			} else if ((src.capacity() + writeBB.position()) < writebuffersize) {
				ByteBuffer buffer = ByteBuffer.allocate(writebuffersize);
				writeBB.flip();
				buffer.put(writeBB);
				writeBB = buffer;
				writeBB.put(src);
			} else if ((src.capacity() + writeBB.position()) > (writeBB.capacity() * 2)) {
				if ((src.capacity() + writeBB.position()) >= maxwritebuffersize) {
					throw new IOException("Exceeded max allowed size " + (src.capacity() + writeBB.position()) + " Allowed "
							+ maxwritebuffersize);
				}
				int en_size = src.capacity() + writeBB.position();
				ByteBuffer buffer = ByteBuffer.allocate(en_size);
				writeBB.flip();
				buffer.put(writeBB);
				writeBB = buffer;
				writeBB.put(src);
			} else if ((src.capacity() + writeBB.position()) < (writeBB.capacity() * 2)) {
				int en_size = src.capacity() + writeBB.position();
				ByteBuffer buffer = ByteBuffer.allocate(en_size);
				writeBB.flip();
				buffer.put(writeBB);
				writeBB = buffer;
				writeBB.put(src);
			} else {
				ByteBuffer buffer = ByteBuffer.allocate(writeBB.capacity() * 2);
				writeBB.flip();
				buffer.put(writeBB);
				writeBB = buffer;
				writeBB.put(src);
			}
		}
	}

	public void handleWrite(SelectionKey key) throws IOException, CancelledKeyException {
		SSLEngineResult result = null;

		if (this.key == null) {
			// Kept from the first call for close and getInterestOps.
			this.key = key;
		}

		boolean write = true;
		while (write) {
			// Encrypted bytes left from a previous wrap go out first; if the socket cannot take
			// them all, wait for OP_WRITE.
			if (outBB.hasRemaining()) {
				if (!flush(outBB)) {
					if (key != null) {
						key.interestOps(SelectionKey.OP_WRITE);
					}
					return;
				}
			}
			if (writeBB.position() > 0) {
				writeBB.flip();
				outBB.clear();
				// Wraps at most one record of queued plaintext; compact keeps the rest in writeBB
				// for the next pass of the loop.
				result = sslEngine.wrap(writeBB, outBB);
				if (result != null) {
					switch (result.getStatus()) {
					case OK:
						writeBB.compact();
						boolean proceed = true;
						outBB.flip();
						// Writes until outBB drains or a write returns 0; any remainder is retried
						// by the flush at the top of the next pass.
						while (outBB.hasRemaining() && proceed) {
							if (flushData() <= 0) {
								proceed = false;
							}
						}
						if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
							doTasks();
						}
						break;
					case BUFFER_UNDERFLOW:
						write = false;
						break;
					case BUFFER_OVERFLOW:
						write = false;
						break;
					default:
						throw new IOException("SSL sslEngine error write " + result.getStatus());
					}
				}
			} else {
				write = false;
			}
		}
		// Keep asking for writes while plaintext remains queued; otherwise go back to reading.
		if (writeBB.position() > 0) {
			key.interestOps(SelectionKey.OP_WRITE);
		} else {
			key.interestOps(SelectionKey.OP_READ);
		}
	}

	/**
	 * 
	 * @return total number of bytes written to the channel
	 */
	public long byteswritten() {
		return byteswritten;
	}

	/**
	 * Closes the SSL connection
	 * 
	 * @throws IOException
	 */
	public boolean close() throws IOException {

		if (!(closehsinitiated)) {
			SSLEngineResult result = null;
			// Returns at once if the outbound side was already finished before any close_notify
			// was built here.
			if (sslEngine.isOutboundDone()) {
				return true;
			}
			sslEngine.closeOutbound();
			outBB.clear();

			// After closeOutbound the wrap must yield the close_notify message and report CLOSED;
			// any other status is treated as an error.
			result = sslEngine.wrap(handShakeBB, outBB);
			if (result.getStatus() != SSLEngineResult.Status.CLOSED) {
				throw new SSLException("SSL Invalid close state");
			}
			outBB.flip();
			closehsinitiated = true;
			flush(outBB);
		} else if (outBB.hasRemaining()) {
			flush(outBB);
		}
		if (outBB.hasRemaining()) {
			// Uses the key saved by handleWrite; the caller must call close again when the channel
			// becomes writable.
			this.key.interestOps((SelectionKey.OP_WRITE | SelectionKey.OP_READ));
			return false;
		} else {
			// True only when the engine's outbound side is done and every close_notify byte has
			// been written.
			return sslEngine.isOutboundDone() && !outBB.hasRemaining();
		}
	}

}
