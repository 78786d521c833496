/*
 * Holds the state of one non-blocking TCP connection and moves bytes between its socket channel
 * and the subclass callbacks. The connection is plain, SSL from the start, or TLS upgraded
 * mid-stream. The selector side supplies the channel and selection key, then calls doHandshake,
 * readData and handleWrite as the key becomes ready. readData hands each received chunk to onData,
 * while writeData only queues outgoing bytes and switches the key to write interest. Encrypted
 * traffic goes through a TCPSSLWrapper built in setSocketChannel or switchTLS, and plain traffic
 * is buffered in writeBB. The I/O methods run under niolock, timings and byte counts collect in
 * statReports, and with heartbeats enabled each read or write pushes back this connection's
 * deadline in the shared TCPConnectionHeartBeatMonitor tracker.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.exception.NIOSSLCertificateException;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;
import com.adventnet.wms.nioclient.util.NIOConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.conscrypt.OpenSSLContextImpl;

/**
 * Base class to be inherited to create connections using nio tcp. 
 * 
 */
public abstract class PacketAssembler {
    
	private static Logger logger = Logger.getLogger(PacketAssembler.class.getName());

    private SocketChannel sc;

    /**
     * Stays null for plain connections until switchTLS builds it, and when present it takes
     * precedence in getInterestOps.
     */
    private TCPSSLWrapper ssl;
    private SSLContext sslCntx;
    private OpenSSLContextImpl conscryptCntx;
    private int connectionType;
    private boolean hsdone = false;
    /**
     * Counts consecutive empty reads, and readData throws once it exceeds maxZeroReadCount, which
     * with the default 100 happens on the 101st empty read in a row.
     */
    private int zeroReadCount = 0;
    private int maxZeroReadCount = 100;
    private SelectionKey key = null;
    /**
     * Compared with '>' in isConnectRetryLimitExceeded, so with the default maximum of 10 the
     * limit counts as exceeded only at the 11th retry.
     */
    private int connectretrycount = 0;
    private int connectretryMaxCount = 10;
    private NioSelector selector = null;
    private Object niolock = new Object();
    /**
     * For TLS connections, setting this routes reads and writes through the wrapper even before
     * the handshake completes.
     */
    private boolean hsstarted = false;
    private int writebuffersize = 8192;
    private int readbuffersize = 8192;
    /**
     * Upper bound for growing writeBB when one append would need more than twice its current
     * capacity.
     */
    private int maxwritebuffersize = 40960;
    private boolean highpriority = false;
    /**
     * Kept in write mode, so its position is the number of plain bytes queued and not yet sent.
     */
    private ByteBuffer writeBB = ByteBuffer.allocate(writebuffersize);
    private ArrayList<String> sslversions = new ArrayList<>();
    private ArrayList<String> ciphersuites = new ArrayList<>();
    private ArrayList<String> ignoredsslversions = new ArrayList<>();
    private ArrayList<String> ignoredciphersuites = new ArrayList<>();
    private boolean ignorecertificatevalidation = false;
    private boolean ignorechainverification = false;
    private long initConnectTime;
    private long connectexpiretime;

    /**
     * Insertion-ordered map of string keys to counts or millisecond timestamps, filled as the
     * connection progresses and read by getReports.
     */
    protected HashMap statReports = new LinkedHashMap();
    private long bytesRead;
    private long byteswritten;

    /**
     * Zero means this connection has not registered with the heartbeat tracker yet, and the
     * tracker entry's deadline is this value plus connmaxidletime.
     */
    private long lastconnhbtime=0;
    private boolean isConnectionHeartBeatEnabled=false;
    private long connmaxidletime=90*1000;
    /**
     * Refreshes that come within this many milliseconds of the last one are skipped to limit
     * tracker updates.
     */
    private long ignorehbperiod=1000;
    
    private String serverName;    
    private boolean active=false;

    /**
     * Parsed names are appended, so repeated calls accumulate, and a null argument is ignored. The
     * list is handed to the wrapper when it is built, so this must come before setSocketChannel or
     * switchTLS.
     */
    public void setSSLVersions(String versions) {
        if(versions != null) {
            sslversions.addAll(NIOCommonUtil.getList(versions));
        }
    }

    public void setCipherSuites(String suites) {
        if(suites != null) {
            ciphersuites.addAll(NIOCommonUtil.getList(suites));
        }
    }

    public void setIgnoredSSLVersions(String versions) {
        if(versions != null) {
            ignoredsslversions.addAll(NIOCommonUtil.getList(versions));
        }
    }

    public void setIgnoredCipherSuites(String suites) {
        if(suites != null) {
            ignoredciphersuites.addAll(NIOCommonUtil.getList(suites));
        }
    }

    public void ignoreCertificateValidation() {
        this.ignorecertificatevalidation = true;
    }

    public void ignoreChainVerification() {
        this.ignorechainverification = true;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public void setSelector(NioSelector selector) {
        this.selector = selector;
    }

    /**
     * Which context kind is accepted depends on the global TCPSSLManager.isConscryptEnabled flag,
     * and passing the other kind throws IOException.
     */
    public void setSSLContext(SSLContext sslCntx) throws IOException{
        if (TCPSSLManager.isConscryptEnabled()) {
            throw new IOException("Attempt to set Conscrypt context for default SSL case"); // No i18N
        } else {
            this.sslCntx = sslCntx;
        }
    }

    public void setConscryptContext(OpenSSLContextImpl conscrypt) throws IOException{
        if (!TCPSSLManager.isConscryptEnabled()) {
            throw new IOException("Attemp to set default SSLContext for conscrypt case"); // No i18N
        } else {
            this.conscryptCntx = conscrypt;
        }
    }

    public void setHighPriority() {
        this.highpriority = true;
    }

    /**
     * Stamps the connect start time and, for SSL connections, builds the wrapper at once from
     * whichever context matches the Conscrypt flag. The connection type, context, SSL lists,
     * server name and buffer sizes must already be set. Any failure while building is swallowed
     * and leaves ssl unset.
     */
    public void setSocketChannel(SocketChannel sc) {
        this.sc = sc;
        this.initConnectTime = System.currentTimeMillis();

        try {
            if(isSSL()){
                if (!TCPSSLManager.isConscryptEnabled()) {
                    this.ssl = new TCPSSLWrapper(sc, TCPSSLManager.getSSLEngine(this.sslCntx), sslversions, ciphersuites, ignoredsslversions, ignoredciphersuites, serverName);
                } else {
                    this.ssl = new TCPSSLWrapper(sc, TCPSSLManager.getSSLEngine(this.conscryptCntx), sslversions, ciphersuites, ignoredsslversions, ignoredciphersuites, serverName);
                }
                this.ssl.setWriteBufferSize(writebuffersize, maxwritebuffersize);
            }
        }
        catch(Exception e) {
            // No Exception
        }
        statReports.put("inittime", System.currentTimeMillis());
    }

    /**
     * Upgrades an already connected channel to TLS in place by building a new wrapper over the
     * same channel. Setting hsstarted makes later reads and writes go through the wrapper, and
     * asking for both read and write readiness lets the selector drive the handshake in both
     * directions.
     */
    public void switchTLS() {
        try {
            if (!TCPSSLManager.isConscryptEnabled()) {
                this.ssl = new TCPSSLWrapper(sc, TCPSSLManager.getSSLEngine(this.sslCntx), sslversions, ciphersuites, ignoredsslversions, ignoredciphersuites, serverName);
            } else {
                this.ssl = new TCPSSLWrapper(sc, TCPSSLManager.getSSLEngine(this.conscryptCntx), sslversions, ciphersuites, ignoredsslversions, ignoredciphersuites, serverName);
            }
            this.ssl.setWriteBufferSize(writebuffersize, maxwritebuffersize);
            hsstarted = true;
            synchronized (this.niolock) { // after a read in progress has set its interest ops
                setInterestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            }
        }
        catch(Exception e) {
            // No Exception
        }
    }

    /**
     * setSSLContext throws when Conscrypt is enabled, and then the upgrade is not attempted.
     */
    public void switchTLS(SSLContext sslcontxt) throws Exception {
        setSSLContext(sslcontxt);
        switchTLS();
    }

    public void switchTLS(OpenSSLContextImpl sslcontxt) throws Exception {
        setConscryptContext(sslcontxt);
        switchTLS();
    }

    public void setSelectionKey(SelectionKey key) {
        this.key = key;
    }

    /**
     * Changes the stored key directly, so setSelectionKey must have been called first.
     */
    public void setInterestOps(int ops) {
        this.key.interestOps(ops);
    }

    public void setWriteModeForKey() {
        selector.setWriteModeForKey(sc);
    }

    public SocketChannel getSocketChannel() {
        return this.sc;
    }

    /**
     * Returns null on any failure, for example once the channel is closed.
     */
    public String getLocalAddress() {
        try {
            return this.sc.getLocalAddress().toString();
        }
        catch(Exception ex) {
            return null;
        }
    }

    public String getRemoteAddress() {
        try {
            return this.sc.getRemoteAddress().toString();
        }
        catch(Exception ex) {
            return null;
        }
    }

    public boolean isOpen() {
        if(this.sc != null) {
            return this.sc.isOpen();
        }
        return false;
    }

    /**
     * Clears per-connection state so the object can be reused for another channel. Connection
     * type, contexts, SSL lists, buffer sizes and heartbeat settings are kept. The byte counters
     * are set to -1 rather than 0.
     */
    public void reset() {
       this.sc = null;
       this.ssl = null;
       this.hsdone = false;
       this.zeroReadCount = 0 ;
       this.key = null;
       this.connectretrycount = 0;
       this.hsstarted = false;
       if(this.writeBB != null) {
           this.writeBB.clear();
       }
       else {
           this.writeBB = ByteBuffer.allocate(writebuffersize);
       }
       this.bytesRead = -1;
       this.byteswritten = -1;
    }

    public Object getLockObject() {
        return this.niolock;
    }

    public boolean isSSL() {
        return (connectionType == NIOConstants.NIOTCP_CONNECTION_SSL);
    }

    public boolean isTLS() {
        return (connectionType == NIOConstants.NIOTCP_CONNECTION_TLS);
    }

    public boolean isPlain() {
        return (connectionType == NIOConstants.NIOTCP_CONNECTION_PLAIN);
    }    

    public void setConnectExpireTime(long time) {
        this.connectexpiretime = time;
    }

    public long getConnectExpireTime() {
        return this.connectexpiretime;
    }

    /**
     * With no expiry time set, the field is 0 and this is always true.
     */
    public boolean isConnectExpired() {
        return (System.currentTimeMillis() >= this.connectexpiretime);
    }

    /**
     * Returns true when the given time differs from the stored deadline, so a holder of an older
     * deadline can tell that it has been replaced.
     */
    public boolean isInvalidConnectExpireTime(long time) {
        return (time != this.connectexpiretime);
    }

    public void setHSDone() {
        this.hsdone = true;
    }

    public boolean isHSDone() {
        return this.hsdone;
    }

    public boolean isHSStarted() {
        return this.hsstarted;
    }

    /**
     * Returns the wrapper's interest set when a wrapper exists, otherwise the key's, and -1 when
     * either call fails.
     */
    public int getInterestOps() {
        try {
            if(this.ssl != null) {
                return this.ssl.getInterestOps();
            }
            return this.key.interestOps();
        }
        catch(Exception ex) {
            return -1;
        }
    }

    /**
     * Only affects buffers allocated later: the current writeBB keeps its capacity, and a wrapper
     * picks up the sizes only when it is built.
     */
    public void setWriteBufferSize(int size, int maxsize) {
        this.writebuffersize = size;
        this.maxwritebuffersize = maxsize;
    }

    public void setReadBufferSize(int size) {
        this.readbuffersize = size;
    }

    /**
     * Walks the cause chain of e, leaving out e itself, and stops at a null cause or at one
     * already collected so a cyclic chain cannot loop forever. For example, an IOException caused
     * by an SSLException that is caused by a certificate exception yields those two causes in
     * order.
     */
    public List<Throwable> getThrowableList(Exception e) {
        List<Throwable> tList = new ArrayList<Throwable>();
        try {
            Throwable cause = e.getCause();
            while (cause != null && !tList.contains(cause)) {
                tList.add(cause);
                cause = cause.getCause();
            }
        }catch (Exception e1){
        }
        return tList;
    }

    public boolean doHandshake() throws Exception {
        return doHandshake(key);
    }

    /**
     * Plain connections succeed at once without touching the wrapper. For SSL, a finished
     * handshake copies the wrapper's handshake reports into statReports, which TLS upgrades skip.
     * On an IOException, each NIOSSLCertificateException in the cause chain is reported through
     * onSSLExceptions and the connection is closed, and the method then returns false instead of
     * throwing. Other IOExceptions propagate.
     */
    public boolean doHandshake(SelectionKey key) throws Exception {
        if(connectionType == NIOConstants.NIOTCP_CONNECTION_PLAIN) {
           return true;
        }
        hsstarted = true;
        synchronized (this.niolock) {
            try {
                hsdone = this.ssl.doHandshake(key);
                if(isSSL() && hsdone) {
                    Iterator iter = this.ssl.getHandshakeReports().entrySet().iterator();
                    while(iter.hasNext()) {
                        Map.Entry pair = (Map.Entry)iter.next();
                        statReports.put(pair.getKey(), pair.getValue());
                    }
                }
                return hsdone;
            } catch (IOException e) {
                List<Throwable> throwables = getThrowableList(e);
                boolean certificateError = false;
                for (int traceCount=0; traceCount<throwables.size();traceCount++){
                    try{
                        Throwable t = throwables.get(traceCount);
                        if(t instanceof NIOSSLCertificateException){
                            certificateError = true;
                            NIOSSLCertificateException excep = (NIOSSLCertificateException) t;
                            onSSLExceptions(excep.getErrorCode(), excep.getErrorMsg());
                            this.close();
                        }
                    }
                    catch(Exception e1){/*No Exception*/}
                }
                if(!certificateError) {
                    throw e; // the caller closes the connection and tells the assembler
                }
            }
            return false;
        }
    }

    /**
     * Performs one read from the channel and passes any bytes to onData while still holding
     * niolock. End of stream, or too many empty reads, throws NIOException so the caller can drop
     * the connection.
     */
    public void readData(SelectionKey key) throws Exception {
        synchronized (this.niolock) {

            // Only the first read records this time.
            if (!statReports.containsKey("readinittime")) {
                statReports.put("readinittime", System.currentTimeMillis());
            }
            ByteBuffer byteBuffer = null;
            int count = -1;
            // Encrypted data is read only after the wrapper reports the handshake complete, and
            // the wrapper's data buffer is then flipped so it can be read.
            if (isSSL() || (isTLS() && (hsstarted || hsdone))) {
                if (this.ssl.doHandshake(key)) {
                    hsdone = true;
                    count = this.ssl.read();
                    if (count > 0) {
                        byteBuffer = this.ssl.getDataBuffer();
                        byteBuffer.flip();
                    }
                }
            } else {
                // Each plain read allocates a fresh buffer of readbuffersize, and the channel
                // returns -1 at end of stream.
                byteBuffer = ByteBuffer.allocate(readbuffersize);
                count = ((SocketChannel) key.channel()).read(byteBuffer);
                byteBuffer.flip();
            }

            bytesRead += count;
            statReports.put("bytesread", bytesRead);
            statReports.put("lastreadtime", System.currentTimeMillis());
            if (count > 0) {
                zeroReadCount = 0;
                updateConnectionHeartBeat();
                // Copies exactly count bytes into a new array, so onData never sees the reusable
                // buffer's spare capacity.
                byte[] arr = new byte[count];
                byteBuffer.get(arr, 0, arr.length);
                this.onData(arr);
                byteBuffer.clear();
            } else if (count < 0) {
                throw new NIOException("Key Read Count < 0");
            } else if (count == 0) {
                zeroReadCount++;
                if (zeroReadCount > maxZeroReadCount) {
                    throw new NIOException("Key Read Count = 0 : Max Crossed");
                }
            }
            // Flushes queued output here as well, so pending writes make progress even when only
            // read readiness was reported.
            if (isWritePending()) {
                handleWrite(key);
            }
            // Read interest is added back because the plain path of handleWrite replaces the
            // interest set with write-only or read-only.
            key.interestOps(key.interestOps() | SelectionKey.OP_READ);
        }
    }

    public void setMaxZeroReadCount(int newMaxZeroCount) {
        this.maxZeroReadCount = newMaxZeroCount;
    }

    /**
     * For TLS this checks only hsstarted, whereas the read and write paths also accept hsdone.
     */
    private boolean isWritePending() {
        if(isSSL() || (isTLS() && hsstarted)) {
            return this.ssl.isWritePending();
        }
        return (writeBB.position() > 0);
    }

    public void writeData(ByteBuffer bb) throws Exception {
        writeData(new ByteBuffer[]{bb});
    }

    /**
     * Only queues data, and the socket write happens later in handleWrite. The key's interest is
     * set to write alone, which drops read interest until handleWrite or readData restores it.
     * Plain sizing compares each source buffer's capacity, while put copies that buffer's
     * remaining bytes.
     */
    public void writeData(ByteBuffer[] buffers) throws Exception {

        synchronized(this.niolock) {
            if (!statReports.containsKey("writeinittime")) {
                statReports.put("writeinittime", System.currentTimeMillis());
            }
            try {
                if (isSSL() || (isTLS() && (hsstarted || hsdone))) {
                    this.ssl.writeData(buffers);
                    this.key.interestOps(SelectionKey.OP_WRITE);
                } else {
                    for (int i = 0; i < buffers.length; i++) {
                        ByteBuffer src = buffers[i];
                        // With nothing queued and a source no larger than the maximum, writeBB is
                        // replaced by a buffer sized exactly to the source. For example, a
                        // 500-byte source gives a 500-byte writeBB that is full after the put.
                        if (writeBB.position() == 0 && src.capacity() <= maxwritebuffersize) {
                            ByteBuffer bb = ByteBuffer.allocate(src.capacity());
                            writeBB.flip();
                            bb.put(writeBB);
                            writeBB = bb;
                            writeBB.put(src);
                            this.key.interestOps(SelectionKey.OP_WRITE);
                            continue;
                        }
                        // Appends in place when free space is strictly larger than the source. For
                        // example, capacity 8192, position 1000 and a 2000-byte source leave 7192
                        // bytes free, which is more than 2000.
                        if (writeBB.capacity() - writeBB.position() > src.capacity()) {
                            writeBB.put(src);
                        } else if (src.capacity() + writeBB.position() < writebuffersize) {

                            ByteBuffer bb = ByteBuffer.allocate(writebuffersize);
                            writeBB.flip();
                            bb.put(writeBB);
                            writeBB = bb;
                            writeBB.put(src);
                        } else if (src.capacity() + writeBB.position() > writeBB.capacity() * 2) {

                            if (src.capacity() + writeBB.position() >= maxwritebuffersize) {
                                // Sources already appended in this call stay queued when this
                                // throws.
                                throw new IOException("Exceeded max allowed size " + (src.capacity() + writeBB.position()) + " Allowed " + maxwritebuffersize); // No I18N
                            }
                            int en_size = src.capacity() + writeBB.position();

                            ByteBuffer bb = ByteBuffer.allocate(en_size);
                            writeBB.flip();
                            bb.put(writeBB);
                            writeBB = bb;
                            writeBB.put(src);
                        } else {
                            ByteBuffer bb = ByteBuffer.allocate(writeBB.capacity() * 2);
                            writeBB.flip();
                            bb.put(writeBB);
                            writeBB = bb;
                            writeBB.put(src);
                        }
                        this.key.interestOps(SelectionKey.OP_WRITE);
                    }
                }
            }
            catch(Exception e) {
                throw e;
            }
        }
    }


    /**
     * Called when the key is writable, and adopts the given key if none is stored. Encrypted
     * output goes to the wrapper. Plain output flips writeBB to read mode, writes until the
     * channel accepts nothing, then compacts it back to write mode with unsent bytes at the front.
     */
    public void handleWrite(SelectionKey key) throws IOException, CancelledKeyException {
        if (this.key == null) {
            this.key = key;
        }
        synchronized (this.niolock) {
        try{
            if (isSSL() || (isTLS() && (hsdone || hsstarted))) {
                this.ssl.handleWrite(key);
                updateConnectionHeartBeat();
             } else {
                writeBB.flip();
                SocketChannel sk = (SocketChannel) key.channel();
                boolean proceed = true;
                // The loop ends only on a write of zero or less, which includes the extra call
                // after writeBB is drained, and it pauses 1 ms between successful writes.
                while (proceed) {
                    int written = sk.write(writeBB);
                    updateConnectionHeartBeat();
                    byteswritten += written;
                statReports.put("lastwrittentime", System.currentTimeMillis());
                if (written <= 0) {
                    proceed = false;
                }
                else {
                    try {
                        Thread.sleep(1);
                    }
                    catch(Exception ex) {
                        logger.log(Level.INFO, "{0} Exception in sleep during write {1}", new Object[]{this, ex}); // No I18N
                     }
                }
                }
                writeBB.compact();
                // Keeps write interest while bytes remain, otherwise returns to read only. This
                // changes the stored key, not the parameter.
                if (writeBB.position() > 0) {
                this.key.interestOps(SelectionKey.OP_WRITE);
              }
                else {
                    this.key.interestOps(SelectionKey.OP_READ);
              }
            }
        }
        catch(CancelledKeyException cex) {
               throw cex;
        }
        catch(IOException ex) {
               throw ex;
           }
        }
    }

    /**
     * The first call registers this connection with deadline now plus connmaxidletime. Later calls
     * within ignorehbperiod of the last refresh do nothing and do not advance lastconnhbtime, so
     * the deadline can trail real activity by up to that period. Otherwise the entry moves from
     * the old deadline to the new one. For example, with 90000 idle and 1000 ignore: a refresh at
     * 10000 sets 100000, a call at 10500 is skipped, and a call at 12000 moves the entry to
     * 102000.
     */
    private void updateConnectionHeartBeat() {
    	if ( !isConnectionHeartBeatEnabled ) {
    		return;
    	}

        boolean update = lastconnhbtime>0;

        if ( update ) {

		if( ( System.currentTimeMillis() - lastconnhbtime ) < getIgnoreHBPeriod()  ) {
        		return;
    		}

        	long prevvalue = (lastconnhbtime+connmaxidletime);

	        lastconnhbtime = System.currentTimeMillis();

       		TCPConnectionHeartBeatMonitor.TRACKER.update(prevvalue, lastconnhbtime+connmaxidletime, this);
        }
        else {
        	lastconnhbtime = System.currentTimeMillis();
        	TCPConnectionHeartBeatMonitor.TRACKER.touch(lastconnhbtime+connmaxidletime, this);
        }
    }

    /**
     * Removes the entry using the current deadline, the same key that touch or update registered.
     */
    private void removeFromConnectionHeartBeatTracker() {
	if ( !isConnectionHeartBeatEnabled ) {
                        return;
		}
        TCPConnectionHeartBeatMonitor.TRACKER.remove(lastconnhbtime+connmaxidletime, this);
    }


    protected void incrementConnectRetry() {
        this.connectretrycount++;
    }

    public void setConnectRetryMaxCount(int maxcount) {
        this.connectretryMaxCount = maxcount;
    }

    public int getConnectRetryCount() {
        return this.connectretrycount;
    }

    public long getInitConnectTime() {
        return this.initConnectTime;
    }

    protected boolean isConnectRetryLimitExceeded() {
        return (this.connectretrycount > this.connectretryMaxCount);
    }

    protected boolean isHighPriority() {
        return this.highpriority;
    }

    /**
     * Uses a 30-second tracker interval and a 1-second ignore period. Registration happens on the
     * next read or write, not here.
     */
    public void setConnectionHeartBeatMonitor(long time) {
    	isConnectionHeartBeatEnabled = true;
    	setConnectionHeartBeatMonitor(time, 30*1000, 1*1000);
    }

    /**
     * The interval is set on the shared tracker, so it applies to every connection, and the last
     * caller's value wins.
     */
    public void setConnectionHeartBeatMonitor(long time, long interval, long ignorehb) {
        isConnectionHeartBeatEnabled = true;
        connmaxidletime = time;
        ignorehbperiod = ignorehb;
        TCPConnectionHeartBeatMonitor.TRACKER.setConnectionTrackerInterval(interval);
    }

    public long getIgnoreHBPeriod() {
        return ignorehbperiod;
    }

    /**
     * Tracker entries are keyed by deadline, so after update moves an entry, the old key no longer
     * matches and is reported invalid.
     */
    public boolean isInvalidHeartBeatTimeoutEntry(long time) {
        return ( (lastconnhbtime+connmaxidletime) !=  time );
    }

    public long getMaxAllowedHeartBeatTime() {
        return (lastconnhbtime+connmaxidletime);
    }
    
    void setConnectionStatus(boolean status){
    	this.active = status;
    }

    /**
     * Marks the connection inactive, closes the wrapper, cancels the key and closes the channel
     * taken from the key rather than from sc. Each step swallows its own exceptions so later steps
     * still run. It then records closetime and calls onClose.
     */
    public void close() {
	active = false;
	try {
            if(this.ssl != null) {
                this.ssl.close();
            }
        }
        catch(Exception e) {
            // No Exception
        }
        SocketChannel ch = null;
        if(this.key != null) {
            try {
                ch = (SocketChannel)this.key.channel();
            }
            catch(Exception ex) {
                // No Exception
            }
            try {
                this.key.cancel();
            }
            catch(Exception e) {
                // No Exception
            }
        }
        try {
            if(ch.isOpen()) {
                ch.close();
            }
        }
        catch(Exception e) {
            // No Exception
        }
        // Any later plain writeData fails until reset allocates a new buffer.
        this.writeBB = null;

    	statReports.put("closetime", System.currentTimeMillis());
    	onClose();
    }

    /**
     * For SSL, the wrapper's byte count is added into byteswritten and its last write time
     * replaces the local one. In human-readable form, counts and durations are copied as they are
     * and every other value is parsed as milliseconds into a Date. Otherwise the live statReports
     * map itself is returned.
     */
    public HashMap getReports(boolean humanReadable){
        if (isSSL()){
            byteswritten = byteswritten + ssl.byteswritten();
            statReports.put("lastwrittentime", ssl.getLastWrittenTime());
        }
        statReports.put("byteswritten",byteswritten);
        HashMap humanReadableStats = new LinkedHashMap();
        if (humanReadable){
            Iterator it = statReports.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry pair = (Map.Entry)it.next();
                if( (pair.getKey()==("bytesread")) || (pair.getKey() == "byteswritten") || (pair.getKey() == "readtime") || (pair.getKey() == "writetime") || (pair.getKey() == "handshaketime") ){
                    humanReadableStats.put(pair.getKey(),pair.getValue());
                }
                else{
                    humanReadableStats.put(pair.getKey(),new Date(Long.parseLong(pair.getValue().toString())));
                }
            }
            return humanReadableStats;
        }
        return statReports;
    }

    /**
     * Returns a snapshot in a new table, so later state changes do not show up in it.
     */
    public Hashtable getConnectionDebugInfo(){
        Hashtable debuginfo = new Hashtable();
        debuginfo.put("connection_type",this.connectionType);
        debuginfo.put("connection_is_active",this.active);
        debuginfo.put("handshake_status",this.hsdone);
        debuginfo.put("last_conn_hb_time", this.lastconnhbtime);
        return debuginfo;
    }

    /**
     * Override this function if you have to process the connection after successful connect.
     */
    public abstract void onConnect();

    /**
     * Override this function if you have to be notified on a connect failure.
     */
    public abstract void onConnectFailure(long retrytime);

    /**
     * Override this function if you have to process the data on disconnect.
     */
    public abstract void onDisconnect(int type);

    /**
     * Override this function if you have perform any operations after ssl handshake successful.
     */
    public abstract void onHandshake();

    /**
     * Override this function to process the data.
     */
    public abstract void onData(byte[] data);

    /**
     * Override this function if you have to perform any cleanup here when the connection closed locally.
     */
    public abstract void onClose();

    /**
     * Override this function to return flag based on connection validation. default true.
     */
    public boolean isValid() {
        return true;
    }
    
    /**
     * Override this function to get SSL Exceptions .
     */
    public void onSSLExceptions(int code, String msg){
    }

    /**
     * Only the first value takes effect. It is passed to the wrapper when it is built, so it must
     * be set before setSocketChannel or switchTLS.
     */
    public void setServerName(String sniServerName) {
        if(serverName ==null){
            this.serverName = sniServerName;
    }
    }

    public String getServerName() {
        return this.serverName;
    }

}
