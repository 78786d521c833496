/*
 * Spreads outgoing non-blocking socket connections over a fixed set of selector threads and
 * carries each connection from connect to the hand-off of read or write readiness. init creates
 * and starts one SelectorProcessor per configured count. connect opens and tunes a channel, stamps
 * the request with its connect deadline and queues it on the next processor in round-robin order.
 * Each processor thread drains its queue into its own Selector and then selects; a completed
 * connect raises ON_CONNECT, after the TLS handshake when the request is SSL. Read or write
 * readiness is passed on with the key's interest cleared, and failures fire connect-error or
 * disconnect events, cancel the key and close the channel.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.EventConstants;
import com.adventnet.wms.nioclient.NioConfManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectorPoolImpl extends SelectorPool
{
    /**
     * Index of the processor that receives the next connect, advanced and wrapped after each call;
     * with three processors, successive connects go to 0, 1, 2, 0.
     */
    private int scnt = 0;
    private int selectorcount;
    public SelectorProcessor[] selectorarr;
    private int selectorindex;
    /**
     * Select timeout in milliseconds given to every processor. It also bounds how long a queued
     * channel waits to be registered, since nothing wakes a processor out of select.
     */
    private int activeselectiontimeout = 100;
    int printlog = 0;
    
    private static Logger logger = Logger.getLogger(SelectorPoolImpl.class.getName()); 

    
    public SelectorPoolImpl(int count)
    {
        this.selectorcount = count;
    }
    
    public SelectorPoolImpl(int count, int timeout)
    {
        this.selectorcount = count; 
        this.activeselectiontimeout = timeout;
    }
    
    
    /**
     * Must run before connect or getDebugInfo, because both index selectorarr. Each processor gets
     * its own newly opened Selector and starts its thread at once, so it is already looping when
     * the first channel is queued.
     */
    public void init() throws IOException
    {
        this.selectorarr = new SelectorProcessor[this.selectorcount];
        for(int i = 0; i < selectorcount;i++){
            this.selectorarr[i] = new SelectorProcessor(Selector.open(), i, activeselectiontimeout);
            this.selectorarr[i].start();
            System.out.println("Read SelectorProcessor "+i+" Initialized And Started");
        }
        System.out.println("SelectorProcessorPool :: Read SelectorProcessors :: "+scnt+" Initialized");
        
    }

    /**
     * The shorter overloads pass -1, which the full overload reads as leaving that socket buffer
     * size unchanged.
     */
    public void connect(String host, int port, HttpRequest request, long connecttimeout) throws IOException{
        this.connect(host, port, request, connecttimeout, -1 );
    }
     
    public void connect(String host, int port, HttpRequest request, long connecttimeout,int sendbuffersize) throws IOException{
        this.connect(host, port, request, connecttimeout, sendbuffersize, -1);
    }
           
    
    /**
     * Starts a non-blocking connect and returns before the connection completes; the owning
     * processor reports the outcome later. The deadline is now plus connecttimeout, so a call at
     * time T with 5000 expires at T+5000. The tracker reads it when the key is registered. The
     * host lookup may still block the caller.
     */
    public void connect(String host, int port, HttpRequest request, long connecttimeout,int sendbuffersize, int receivebuffersize) throws IOException{
        InetAddress iadd = InetAddress.getByName(host); // before a channel is opened for it
        SocketChannel sc = SocketChannel.open();
        // Non-blocking mode must be set before the channel is registered with a Selector, which
        // rejects blocking channels.
        sc.configureBlocking(false);
        sc.connect(new InetSocketAddress(iadd, port)); 
        if(sendbuffersize != -1){
            sc.socket().setSendBufferSize(sendbuffersize);
        }
        if(receivebuffersize != -1){
            sc.socket().setReceiveBufferSize(receivebuffersize);
        }
        if(NioConfManager.isTcpNoDelayEnabled()) {
            sc.socket().setTcpNoDelay(true);
        }
        request.setSocketChannel(sc);
        request.setConnectExpireTime(System.currentTimeMillis()+connecttimeout);
        try{
            // register only queues the entry, and the processor thread does the real Selector
            // registration. If scnt does not index the array, the first processor takes the
            // channel instead.
            this.selectorarr[scnt].register(sc, request, false);
        }catch(ArrayIndexOutOfBoundsException ex){
            this.selectorarr[0].register(sc, request, false);
        }
        // With selectorcount 4 and scnt 3, the increment gives 4 and the modulo wraps it to 0.
        this.scnt++;        
        this.scnt %= this.selectorcount;
    }
    
    /**
     * Builds a CRLF-separated report with one block per processor: the thread name, optionally the
     * selector's key set, then the key count, the thread state and a blank line.
     */
    public String getDebugInfo(boolean details)
    {
        StringBuilder sbuilder = new StringBuilder();
        for (int i = 0; i < selectorcount; i++)
        {
            sbuilder.append(selectorarr[i].getName() + "\r\n");
            if (details)
            {
                sbuilder.append(selectorarr[i].getKeys() + "\r\n");
            }
            sbuilder.append(selectorarr[i].getKeySize() + "\r\n");
            Thread.State state = selectorarr[i].getThreadState();
            sbuilder.append("State - " + state.name() + "\r\n");
            sbuilder.append("\r\n");
        }
        return sbuilder.toString();
    }
           
    /**
     * One selector thread. Other threads hand it channels through register, and registration and
     * selection on its Selector happen on this thread.
     */
    class SelectorProcessor extends Thread
    {

        private boolean started =false;
        private Selector selector;
        private int index; 
        private int timeout = 100;
        /**
         * Pending registrations, each an Object[] of channel, request and Boolean tunnel flag.
         * Vector's synchronized methods let callers add entries while this thread drains them.
         */
        private Vector channelRegVector = new Vector();
    
        public SelectorProcessor(Selector selector,int index, int timeout)
        {
            super("SelectorProcessor-"+index);
            this.selector = selector;
            this.index = index;
            this.timeout = timeout;
        }

        /**
         * Only queues the channel. It is registered on the processor's next loop pass, after the
         * current select returns, which takes at most timeout ms (100 by default).
         */
        public void register(SocketChannel sc,HttpRequest request, boolean tunnel) 
        {
            Object[] channelDetArr = {sc,request,tunnel};
            channelRegVector.add(channelDetArr);            
        }

        /**
         * Moves every queued entry onto the Selector. Plain connects wait for OP_CONNECT, and
         * their deadline goes to the connect tracker. Tunnel entries watch OP_READ and OP_WRITE
         * with no connect deadline. The request is both stored on the key and attached to it,
         * because handleKey finds the request through the attachment.
         */
        private void registerSocketChannels()
        {        
            if(channelRegVector==null) return;
            while(channelRegVector.size()>0)
            {
                try
                {
                    Object[] channelDetArr = (Object[])channelRegVector.firstElement();
                    // The entry is removed before registering, so one whose registration throws is
                    // logged and dropped rather than retried on every pass.
                    channelRegVector.removeElement(channelDetArr);
                    SocketChannel channel = (SocketChannel)channelDetArr[0];
                    HttpRequest request = (HttpRequest)channelDetArr[1];
                    boolean tunnel = ((Boolean)channelDetArr[2]).booleanValue();

                    SelectionKey key;
                    if(tunnel==false)
                    {
                        key = channel.register(selector, SelectionKey.OP_CONNECT);
                        request.setSelectionKey(key);
                        ConnectTimeOutListener.TRACKER.touch(request.getConnectExpireTime(), key);        
                    }
                    else
                    {
                        key = channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        request.setSelectionKey(key);
                    }
                    key.attach(request);
                }
                catch(Exception exp)
                {
                    logger.log(Level.INFO,"Exception ",exp); 
                }
            }
        }

        public String getKeys()
        {
            return selector.keys().toString();
        }

        public String getKeySize()
        {
            return ""+selector.keys().size();
        }

        public State getThreadState()
        {
            return getState();
        }

        public int getTimeout()
        {
            return this.timeout; 
        }
    
        /**
         * Loops forever: drain pending registrations, select for up to timeout ms, then handle
         * each selected key. An exception anywhere in a pass is swallowed and the next pass
         * starts.
         */
        public void run()
        {
            this.started = true;
            int i = 0;
            while(true)
            {
                try
                {
                    registerSocketChannels(); 
                    selector.select(timeout);
                    // i cycles 0 to 24, so the 1 ms sleep runs on one pass in 25, for example
                    // passes 0, 25 and 50.
                    if(i == 0){
                        try{
                            Thread.sleep(1);
                        }catch(Exception e){
                            //Do Nothing
                        }
                    }
                    for (Iterator it = selector.selectedKeys().iterator(); it.hasNext();)
                    {
                        SelectionKey key = (SelectionKey)it.next();

                        // Removed from the selected set before handling; a key left there would
                        // still be in the set after the next select.
                        it.remove();
                        try{
                            handleKey(key);
                        }catch(IOException e){

                            // An IOException here is one rethrown by handleKey after its own
                            // cleanup. The request is also closed here, then the key is cancelled
                            // and the channel closed if it is still open.
                            try{
                                HttpRequest obj = (HttpRequest)key.attachment();
                                obj.close();
                            } catch(Exception ex){}
                            
                            SocketChannel ch = null;
                            try {
                                ch = (SocketChannel) key.channel();
                            }catch(Exception ex){
                                logger.log(Level.INFO,"Channel type cast exp", ex);
                            }
                            try {
                                key.cancel();
                            }catch(Exception ex){
                                logger.log(Level.INFO,"Exception in key cancel ", ex);
                            }
                            try {
                                if ( ch.isOpen() ){
                                    ch.close();
                                }
                            }catch(Exception ex){
                                logger.log(Level.INFO,"Exception in key channel close for client ", ex);
                            }
                        }catch(java.lang.NullPointerException e){
                        }
                        catch(RuntimeException rex){
                            System.out.println("Runtime Exception ");
                        }catch(Exception e){
                        }
                        
                    }
                    i++;
                    i %= 25;
                }
                catch (Exception e)
                {
                    continue;
                }
            }
        }

      
        /**
         * A finished plain connect raises ON_CONNECT and switches to OP_READ. A finished SSL
         * connect switches to OP_READ|OP_WRITE and runs the handshake, raising ON_CONNECT only
         * once the handshake reports done. An unfinished connect keeps waiting on OP_CONNECT.
         */
        private void handleKey(SelectionKey key) throws IOException
        {
            HttpRequest obj = (HttpRequest)key.attachment();
            try{
                if (key.isConnectable())
                {            
                    try{
                        SocketChannel sc = (SocketChannel)key.channel(); 
                        if (sc.finishConnect())
                        {
                            if(obj.isSSL()){
                                if(!obj.isHSDone()){
                                    // Registering a channel already on this selector updates the
                                    // existing key's interest set. The request is reattached so
                                    // the handshake and later stages can find it.
                                    key = sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                    key.attach(obj);
                                    boolean status = obj.doHandshake(key);
                                    if (status)
                                    {
                                        obj.setHSDone();
                                        NetworkEventProcessor.process(obj, EventConstants.ON_CONNECT);
                                    }
                                }
                            }
                            else{
                                NetworkEventProcessor.process(obj, EventConstants.ON_CONNECT);            
                                key = sc.register(selector,SelectionKey.OP_READ );
                                key.attach(obj);    
                            }
                        }
                        else
                        {
                            key.interestOps(SelectionKey.OP_CONNECT);
                        }
                    }catch(Exception ex){
                        // Any failure while completing the connect removes the key from the
                        // connect tracker, dispatches CONNECT_ERROR, closes the channel and
                        // detaches the request. The method then returns without throwing, so the
                        // run loop does no further cleanup.
                        ConnectTimeOutListener.TRACKER.remove(obj.getConnectExpireTime(), key);
                        EventDispatcher.process(obj, EventConstants.CONNECT_ERROR);
                        if ( key != null ){
                            SocketChannel ch = null;
                            try {
                                ch = (SocketChannel)key.channel();
                            }catch(Exception exp){
                                logger.log(Level.INFO,"Channel type cast exp", ex);
                            }
                            try {
                                key.cancel();
                            }catch(Exception exp){
                                logger.log(Level.INFO,"Exception in key cancel ", ex);
                            }
                            try {
                                if ( ch.isOpen() ){
                                    ch.close();
                                }
                            }catch(Exception exp){
                                logger.log(Level.INFO,"Exception in key channel close for client", ex);
                            }
                            key.attach(null);
                        }
                        return;
                    }
                }
                if (key.isReadable() || key.isWritable())
                {
                    // readyOps is captured before interest is cleared and is handed over with the
                    // key. Clearing interest stops this selector from reporting the key again
                    // while the processing stage owns it, and the channel stays unwatched until
                    // something sets the interest again.
                    int readyOps = key.readyOps();
                    if(readyOps != 0){
                    key.interestOps(0);
                    NIONetDataProcessor.process(key, readyOps);
                    }
                }
                return;
            }catch(CancelledKeyException cke){       
                // A key cancelled elsewhere raises ON_DISCONNECT and has its channel closed; this
                // path returns normally.
                NetworkEventProcessor.process(obj, EventConstants.ON_DISCONNECT);
                SocketChannel ch = null;
                try {
                    ch = (SocketChannel) key.channel();
                }catch(Exception ex){                
                    logger.log(Level.INFO,"Channel type cast exp", ex);
                }
                try {
                    key.cancel();
                }catch(Exception ex){
                    logger.log(Level.INFO,"Exception in key cancel", ex);
                }
                try {
                    if ( ch.isOpen() ){
                        ch.close();
                    }
                }catch(Exception ex){
                    logger.log(Level.INFO,"Exception in key channel close for client  ", ex);
                }
                return;
            } catch(Exception ies){
                // Any other failure raises ON_DISCONNECT, closes the channel and is rethrown, so
                // run also closes the request.
                NetworkEventProcessor.process(obj, EventConstants.ON_DISCONNECT);
                SocketChannel ch = null;
                try {
                    ch = (SocketChannel) key.channel();
                }catch(Exception ex){
                    logger.log(Level.INFO,"Channel type cast exp", ex);
                }
                try {
                    key.cancel();
                }catch(Exception ex){
                    logger.log(Level.INFO,"Exception in key cancel  ", ex);
                }
                try {
                    if ( ch.isOpen() ){
                        ch.close();
                    }
                }catch(Exception ex){
                    logger.log(Level.INFO,"Exception in key channel close for client ", ex);
                }
                String exceptionMsg = ies.getMessage();
                if(exceptionMsg != null && exceptionMsg.contains("Inbound closed")){
                    System.out.println("IOException Inbound closed "+exceptionMsg);
                }
                throw(ies);
            }
         
        }
    }
}
