/*
 * Wraps a non-blocking SocketChannel in a client-side SSLEngine so a selector-driven caller can
 * run the TLS handshake, then read decrypted data and write encrypted data. The constructor
 * filters protocols, sets client mode and SNI, and sizes the buffers from the engine's session.
 * The caller then calls doHandshake on each selector event until it returns true, and the method
 * switches the key's interest between read and write as needed. read and write throw
 * IllegalStateException until the handshake flag is set. inBB holds received encrypted bytes not
 * yet unwrapped, outBB holds encrypted bytes not yet sent and is shared by the handshake, write
 * and close.
 */
package com.adventnet.wms.nioclient;

import java.io.IOException;
import java.nio.ByteBuffer;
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
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

public class SSLWrapper
{
    private SocketChannel sc = null;
    private SelectionKey key = null;
    /**
     * Decrypted application bytes, kept in write mode; read appends to it and the caller drains
     * it.
     */
    private ByteBuffer dataBuffer = null;
    private static int dataBBSize = 4096;
    protected SSLEngine sslEngine = null;

    // application and network packet buffer sizes of the session.
    private int appSize = 0;
    private int netSize = 0;

    private ByteBuffer inBB = null;
    private ByteBuffer outBB = null;
    
    /**
     * Cap of 1048576 bytes (1 MiB) used both to stop doubling dataBuffer and to end the read loop.
     */
    private int max_size = 1048576;
    /**
     * Zero-length source for wrap calls during handshake and close, so only handshake or close
     * records are produced.
     */
    private static ByteBuffer handShakeBB = ByteBuffer.allocate(0);

    /**
     * Last handshake status from the engine, which doHandshake dispatches on; starting at
     * NEED_UNWRAP sends the first call through the read-and-unwrap branch.
     */
    private HandshakeStatus sslHSStatus = null;
    private boolean sslHSComplete;
    private boolean close = false;
    /**
     * Counts consecutive read calls that returned early because too much undrained data was
     * buffered.
     */
    private int sizecheckcounter = 0;
    /**
     * Insertion-ordered timing map holding handshakeinittime, handshakeend and handshaketime, all
     * in milliseconds.
     */
    private Map handshakeReports =  new LinkedHashMap();
    /**
     * Set once the close_notify record has been wrapped, so later close calls only flush what is
     * left.
     */
    private boolean closehsinitiated = false;

    private static Logger logger = Logger.getLogger(SSLWrapper.class.getName());




    public SSLWrapper(SocketChannel sc, String host) throws IOException
    {
       this(sc, host, null);
    }

    public SSLWrapper(SocketChannel sc, String host, String sniServerName) throws IOException
    {
       this(sc, SSLManager.getSSLEngine(host), host, sniServerName, false);
    }

    public SSLWrapper(SocketChannel sc,SSLEngine sslEng, String host, String sniServerName, boolean connectionReuse) throws IOException
    {
        this.sc = sc;
        this.sc.configureBlocking(false);
        this.sslEngine = sslEng;
        try{
             String[] s = this.sslEngine.getEnabledProtocols();
             List<String> protocolSupportedList = new ArrayList<String>(Arrays.asList(s));
             // For hosts flagged by SSLManager, protocols on its ignore list are removed from the
             // enabled set; any failure is logged and the engine is kept unchanged.
             if(host != null && SSLManager.ignoreSSLVersion(host)) {
                 protocolSupportedList.removeAll(SSLManager.getSSLVersionIgnoreList());
                 sslEngine.setEnabledProtocols(protocolSupportedList.toArray(new String[0]));
             }
            }catch(Exception ex){
             logger.log(Level.INFO,"Exception in SSLWrapper ",ex);
            }
        // When connectionReuse is true the supplied engine's mode is left as it is.
        if(!connectionReuse) {
             this.sslEngine.setUseClientMode(true);
        }
        // An explicit SNI name takes precedence over the host name.
        if(sniServerName != null) {
            setSni(sslEngine,sniServerName);
        }
        else {
            setSni(sslEngine,host);
        }
        this.sslHSStatus = HandshakeStatus.NEED_UNWRAP;
        this.sslHSComplete = false;

        // initialize the net and application byte buffers.
        this.netSize = this.sslEngine.getSession().getPacketBufferSize();
        // inBB and outBB are sized to the session's packet buffer size, enough for one TLS record.
        inBB = ByteBuffer.allocate(netSize);
        outBB = ByteBuffer.allocate(netSize);
        // outBB starts empty in read mode (limit 0), so hasRemaining is false and nothing is
        // flushed before the first wrap.
        outBB.position(0);
        outBB.limit(0);
        this.appSize = this.sslEngine.getSession().getApplicationBufferSize();
        this.dataBuffer = ByteBuffer.allocate(this.appSize);
    }
    private void setSni(SSLEngine sslEngine, String sniServerName){
        try{
            if(sniServerName == null || sniServerName.isEmpty() ){
                return;
            }
            String regex = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,63}$";
            if(!sniServerName.matches(regex)){
                logger.log(Level.SEVERE, "Invalid DomainName : {0}. Proceeding without setting sni name.",new Object[]{sniServerName});
                return;
            }
            SSLParameters params = sslEngine.getSSLParameters();
            List<SNIServerName> list = new ArrayList<SNIServerName>();
            SNIHostName serverName = new SNIHostName(sniServerName);
            list.add(serverName);
            params.setServerNames(list);
            sslEngine.setSSLParameters(params);
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception in setServerName : ",ex);
        }
    }

    public void setSelectionKey(SelectionKey key)
    {
        this.key = key;
    }

    public SSLEngine getSSLEngine()
    {
        return this.sslEngine;
    }


    // Doubles the data buffer when less than one application buffer of space is left.
    private void resizeDataBB()
    {
        // Example: appSize 16709, capacity 16709, position 1000 gives remaining 15709 < 16709, so
        // capacity becomes 33418 with position still 1000. Only the capacity before doubling is
        // compared, so the last doubling can pass max_size.
        if (this.dataBuffer.remaining() < this.appSize && this.dataBuffer.capacity() > 0 && this.dataBuffer.capacity() < max_size)
        {
            ByteBuffer bb = ByteBuffer.allocate(this.dataBuffer.capacity() * 2);
            // Flip so put copies exactly the bytes written so far.
            this.dataBuffer.flip();
            bb.put(this.dataBuffer);
            this.dataBuffer = bb;
        }
    }

    public void clearDataBuffer()
    {
        this.dataBuffer.clear();
    }


    /**
     * Expects the caller to have flipped dataBuffer and read part of it; the unread bytes move to
     * the front and the buffer is back in write mode. Example: limit 100, 60 read, leaves position
     * 40.
     */
    public void resizeDataBuffer()
    {
        byte[] b = new byte[this.dataBuffer.remaining()];
        dataBuffer.get(b);
        dataBuffer.clear();
        dataBuffer.put(b);
    }

    /**
     * One non-blocking write that may be partial; true only when bb was fully sent. bb must be in
     * read mode.
     */
    private boolean flush(ByteBuffer bb) throws IOException
    {
        sc.write(bb);
        return !bb.hasRemaining();
    }

    public Map handshakeReports(){
        return this.handshakeReports;
    }

    public void setSSLHSComplete(boolean status)
    {
        this.sslHSComplete = status;
    }

    /**
     * Advances the handshake by one step per call and returns true once it is complete. A key
     * given here is kept for close if none was set.
     */
    public boolean doHandshake(SelectionKey sk) throws IOException
    {
        if(this.key == null)
        {
            this.key = sk;
        }

        // Recorded on the first call only, so handshaketime spans every call.
        if(!handshakeReports.containsKey("handshakeinittime")){
            handshakeReports.put("handshakeinittime", System.currentTimeMillis());
        }

        if(sslHSComplete)
        {
            return this.sslHSComplete;
        }

        // Pending handshake bytes must be sent before anything else; a partial write returns false
        // and leaves the write interest in place.
        if(this.outBB.hasRemaining())
        {
            if(!flush(outBB))
            {
                return false;
            }
            switch (sslHSStatus)
            {
                // FINISHED falls through so the key also returns to read interest; other statuses
                // such as NEED_WRAP leave interest alone and wrap on the next call.
                case FINISHED:
                    sslHSComplete = true;
                case NEED_UNWRAP:
                    if(sk != null)
                    {
                        sk.interestOps(SelectionKey.OP_READ);
                    }
                break;
                default:
                break;
            }
            return this.sslHSComplete;
        }
        switch (sslHSStatus)
        {
            case NEED_UNWRAP:
                // End of stream mid-handshake: buffered bytes are still given to the engine,
                // inbound is closed and the call fails.
                if (sc.read(this.inBB) == -1)
                {
                    this.inBB.flip();
                    sslEngine.unwrap(inBB, dataBuffer);
                    sslEngine.closeInbound();
                    throw new IOException("SSL Handshake : Read -1");
                }
                LOOP:while (sslHSStatus == HandshakeStatus.NEED_UNWRAP)
                {
                    this.inBB.flip();
                    SSLEngineResult result = sslEngine.unwrap(this.inBB, this.dataBuffer);
                    // compact keeps an unconsumed partial record at the front of inBB for the next
                    // read.
                    this.inBB.compact();
                    sslHSStatus = result.getHandshakeStatus();
                    switch (result.getStatus())
                    {
                        case OK:
                            switch (this.sslHSStatus)
                            {
                                case FINISHED:
                                    this.sslHSComplete = true;
                                    break LOOP;
                                case NOT_HANDSHAKING:
                                    throw new IOException("SSL - Invalid handshake");
                                case NEED_TASK:
                                    // Delegated tasks run synchronously on the calling thread, and
                                    // the status is refreshed from the engine.
                                    sslHSStatus = doTasks();
                                break;
                                case NEED_WRAP:
                                default:
                                break;
                            }
                        break;
                        // An incomplete record; wait for more data from the channel.
                        case BUFFER_UNDERFLOW:
                            if(sk != null)
                            {
                                sk.interestOps(SelectionKey.OP_READ);
                            }
                        break LOOP;
                        // CLOSED closes inbound and falls through to the exception.
                        case CLOSED:
                            this.sslEngine.closeInbound();
                        case BUFFER_OVERFLOW:
                        default:
                            throw new IOException("SSL - Invalid handshake " + result.getStatus() );
                    }
                }
                // Falls through into the wrap case when the unwrap loop ended wanting to send;
                // otherwise this call stops here.
                if(sslHSStatus != HandshakeStatus.NEED_WRAP)
                {
                    break;
                }
            case NEED_WRAP:
                // outBB is empty here, since pending bytes made the method return earlier.
                this.outBB.clear();
                SSLEngineResult result = sslEngine.wrap(handShakeBB, this.outBB);
                this.outBB.flip();
                sslHSStatus = result.getHandshakeStatus();
                switch (result.getStatus())
                {
                    case OK:
                        if (sslHSStatus == HandshakeStatus.NEED_TASK)
                        {
                            sslHSStatus = doTasks();
                        }
                        // The wrapped record is only sent by the flush on the next call, triggered
                        // by write readiness.
                        if(sk != null)
                        {
                            sk.interestOps(SelectionKey.OP_WRITE);
                        }
                    break;
                    case BUFFER_OVERFLOW:
                    case BUFFER_UNDERFLOW:
                    case CLOSED:
                    default:
                        throw new IOException("SSL Invalid handshake " + result.getStatus());
                }
            break;
            case FINISHED:
                this.sslHSComplete = true;
            break;
            case NEED_TASK:
            case NOT_HANDSHAKING:
            default:
                // Entering with NEED_TASK or NOT_HANDSHAKING is reported as an unchecked
                // exception.
                throw new RuntimeException("SSL Invlaid hand shake state" + sslHSStatus);
        }
        if(this.sslHSComplete) {
           handshakeReports.put("handshakeend", System.currentTimeMillis());
           // Values are parsed through toString because the map is untyped; init 1000 and end 1350
           // give 350.
           handshakeReports.put("handshaketime", Long.parseLong(handshakeReports.get("handshakeend").toString()) - Long.parseLong(handshakeReports.get("handshakeinittime").toString()));
        }

        return this.sslHSComplete;
    }


    /**
     * Runs every pending delegated task on this thread and returns the engine's resulting status.
     */
    private HandshakeStatus doTasks()
    {
        Runnable runnable;
        while ( (runnable = sslEngine.getDelegatedTask()) != null)
        {
            runnable.run();
        }

        return sslEngine.getHandshakeStatus();
    }

    /**
     * Unwraps as much as is available into dataBuffer and returns the bytes added by this call, or
     * -1 at end of stream with no encrypted bytes left.
     */
    public int read() throws IOException
    {
        if(!this.sslHSComplete)
        {
            throw (new IllegalStateException());
        }
        int currentpos = 0;
        int pos = this.dataBuffer.position();
        // Over 25600 undrained bytes: returns the current position without reading; the 26th such
        // call in a row throws, and a call below the limit resets the count.
        if(pos > 25*1024)
        {
            sizecheckcounter++;
            if(sizecheckcounter > 25)
            {
                throw new IOException("Looping");
            }
            return pos;
        }
        sizecheckcounter = 0;
        // End of stream is reported only when inBB is empty; otherwise the buffered bytes are
        // still unwrapped.
        if(sc.read(this.inBB) == -1 && this.inBB.position() == 0)
        {
            sslEngine.closeInbound();
            return -1;
        }
        currentpos = this.dataBuffer.position();
        SSLEngineResult result;
        do
        {
            // Ensures room for another application buffer before each unwrap.
            resizeDataBB();
            this.inBB.flip();
            result = sslEngine.unwrap(this.inBB, this.dataBuffer);
            this.inBB.compact();
            currentpos = this.dataBuffer.position();

            switch (result.getStatus())
            {
                 case OK:
                 case BUFFER_UNDERFLOW:
                     if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK)
                     {
                         doTasks();
                     }
                 break;
                 // CLOSED closes inbound and falls through; as with overflow, it fails only when
                 // this call produced no data.
                 case CLOSED:
                     sslEngine.closeInbound();
                     default:
                     if(this.dataBuffer.position() - pos <= 0)
                     {
                         throw new IOException("SSL sslEngine error read " + result.getStatus());
                     }
           }
        }
        while((result.bytesProduced() != 0) && (currentpos < max_size) && (this.inBB.position() != 0) && (result.getStatus() != Status.BUFFER_UNDERFLOW));
        // Example: position 200 on entry and 1700 now returns 1500.
        return this.dataBuffer.position() - pos;
    }

    /**
     * Live buffer in write mode; the caller flips it to read and then calls resizeDataBuffer or
     * clearDataBuffer.
     */
    public ByteBuffer getDataBuffer()
    {
        return this.dataBuffer;
    }

    /**
     * Returns the plaintext bytes consumed, possibly 0; synchronized with close so their use of
     * outBB does not interleave.
     */
    public synchronized int write(ByteBuffer src) throws IOException
    {
        if(!this.sslHSComplete)
        {
            throw new IllegalStateException("SSL Invalid Handshake state Write");
        }
        return completeWrite(src);
    }

    private int completeWrite(ByteBuffer src) throws IOException
    {
        int retValue = 0;
        // Wraps only when outBB is empty or a flush empties it; otherwise 0 is returned and src is
        // untouched, so the caller must retry. Each call wraps at most one record.
        if(!this.outBB.hasRemaining() || flush(this.outBB))
        {
            this.outBB.clear();
            SSLEngineResult result = sslEngine.wrap(src, this.outBB);
            retValue = result.bytesConsumed();
            this.outBB.flip();
            switch (result.getStatus())
            {
                case OK:
                   if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK)
                   {
                       doTasks();
                   }
                   // One immediate send attempt; any leftover stays in outBB for the next write or
                   // close.
                   if(this.outBB.hasRemaining())
                   {
                       flush(this.outBB);
                   }
                break;
                case BUFFER_OVERFLOW:
                case BUFFER_UNDERFLOW:
                case CLOSED:
                default:
                   throw new IOException("SSL slEngine error write " + result.getStatus());
            }
        }
        return retValue;
    }

    // Returns true once the outbound side is done and the close message has been fully written;
    // returns false while close data is still pending, after registering for write and read.
    public synchronized boolean close() throws IOException
    {
        if(!closehsinitiated) {
            SSLEngineResult result = null;
            // Inbound is closed only if it is already done; outbound is always closed so wrap
            // produces close_notify.
            if(this.sslEngine.isInboundDone()) {
                this.sslEngine.closeInbound();
            }
            sslEngine.closeOutbound();
            outBB.clear();
            result = sslEngine.wrap(handShakeBB, outBB);
            // After closeOutbound the wrap must report CLOSED; anything else is treated as an
            // error.
            if (result.getStatus() != Status.CLOSED) {
                throw new SSLException("SSL Invalid close state");
            }
            outBB.flip();
            closehsinitiated = true;
            flush(outBB);
        }
        else {
            if(this.outBB.hasRemaining()) {
                flush(outBB);
            }
        }
        if(outBB.hasRemaining()) {
            // Needs a key from setSelectionKey or doHandshake; interest is raised so the caller
            // calls close again when writable.
            key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
        }
        return sslEngine.isOutboundDone() && !outBB.hasRemaining();
    }
}
