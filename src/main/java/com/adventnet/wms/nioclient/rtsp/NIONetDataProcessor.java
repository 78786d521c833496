/*
 * Moves socket readiness work for RTSP agents off the selector thread and onto a shared thread
 * pool. Callers pass process a key and its ready set. process closes keys that have no agent,
 * marks dead keys with a ready set of -1, and queues a Processor task for every key that has an
 * agent. Each task holds the agent's lock object while it runs the TLS handshake, reads data or
 * reports a disconnect. initialize must run before process, and shutdown stops the pool and
 * returns the tasks that never ran.
 */
package com.adventnet.wms.nioclient.rtsp;

import com.adventnet.wms.nioclient.EventConstants;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NIONetDataProcessor
{
    private static Logger logger = Logger.getLogger(NIONetDataProcessor.class.getName());
    /**
     * Unbounded work queue reused by every pool that initialize builds. Because it has no bound,
     * tasks wait here once threadCount threads are busy, rather than the pool growing toward
     * maxThreadCount.
     */
    private static LinkedBlockingQueue queue = new LinkedBlockingQueue();     
    private static ThreadPoolExecutor executor = null;
    private static boolean initialized = false;

    public static void initialize(int threadCount, int maxThreadCount)
    {
        // Threads above the core count are retired after 100 ms idle.
        executor = new ThreadPoolExecutor(threadCount, maxThreadCount, 100L,TimeUnit.MILLISECONDS,queue); 
        initialized = true;
    }
    
    
    public static void process(SelectionKey key, int readyops)
    {
        // A key with no agent, such as one detached after a connect timeout, has its key cancelled
        // and channel closed here and is not queued.
        RTSPAgent agentObj = (RTSPAgent)key.attachment();
        if(agentObj==null)
        {
            SocketChannel ch = null;
            try {
                ch = (SocketChannel)key.channel();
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
                logger.log(Level.INFO,"Exception in key channel close for client", ex);
            }
            return;
        }
        // A dead key is still queued, with readyops -1, so the disconnect event fires on a pool
        // thread under the agent's lock.
        if(!key.isValid() || !((SocketChannel)key.channel()).isOpen()){
            key.cancel();
            readyops=-1;
        }
       executor.execute(new Processor(key,readyops));    
    }
    
     /**
      * Returns a list holding the tasks that shutdownNow removed from the queue, or an empty list
      * if no pool exists. It returns null only if shutdown threw before anything was collected.
      * initialize may be called again afterwards.
      */
     public static List<List<Runnable>> shutdown(){
        List<List<Runnable>> list = new ArrayList<List<Runnable>>(); 
         try{
            if ( executor == null ){
                initialized = false;
                return list;
            }
            if(executor!=null){
                List<Runnable> executorlist = executor.shutdownNow();
                list.add(executorlist);         
                executor = null;
                initialized = false;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in NIOnetdata processor shutdown ", e);
            if (list.isEmpty()){
                return null;
            }
            return list;
         }
        return list;
     }
    
    /**
     * One unit of work for a key. readyops is the ready set captured when the task was queued, or
     * -1 for a key already known to be dead.
     */
    static class Processor implements Runnable
    {
        private SelectionKey key = null;
        private int readyops;
        public Processor(SelectionKey key,int readyops)
        {
            this.key = key;
            this.readyops=readyops; 
        }

        public void run()
        {
            RTSPAgent agent = null;
            try{
                agent = (RTSPAgent)key.attachment();
                // Holding the agent's lock serialises this task with other tasks for the same
                // agent and with any other code that locks that object.
                synchronized(agent.getLockObject()){
                    if(readyops==-1 || !(key.isValid()) || !((SocketChannel)key.channel()).isOpen()){
                        logger.warning("Key not valid for agent "+agent);
                        NetworkEventProcessor.process(agent,EventConstants.ON_DISCONNECT);
                        return;
                    }
                    // Masks the captured set: 5, which is OP_READ 1 plus OP_WRITE 4, passes the
                    // OP_READ test.
                    if ((readyops& SelectionKey.OP_READ) == SelectionKey.OP_READ || (readyops& SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE){
                        if(agent.isSSL()){
                            if(!agent.isHSDone()){
                                try{
                                    // false means the handshake needs more I/O, so both directions
                                    // stay watched. true marks the agent done and raises
                                    // ON_CONNECT.
                                    boolean status = agent.doHandshake(key);
                                    if (status){
                                        agent.setHSDone();
                                        NetworkEventProcessor.process(agent, EventConstants.ON_CONNECT);
                                    }else{
                                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                    }
                                }catch(IOException ioex){
                                    // A handshake failure is reported as a connect error and then
                                    // rethrown, so the IOException path below also raises
                                    // ON_DISCONNECT and closes the channel.
                                    EventDispatcher.process(agent, EventConstants.CONNECT_ERROR);
                                    throw ioex;
                                }
                            }else{
                                agent.readData(key);
                                key.interestOps(SelectionKey.OP_READ);
                            }
                        }else{                    
                            // After each read the key goes back to watching OP_READ only.
                            agent.readData(key);
                            key.interestOps(SelectionKey.OP_READ);    
                        }
                    }    
                }
            }catch(CancelledKeyException cke){
                NetworkEventProcessor.process(agent, EventConstants.ON_DISCONNECT);
                SocketChannel ch = null;
                try {
                    ch =(SocketChannel) key.channel();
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
                return;
            }catch(IOException excep){
                NetworkEventProcessor.process(agent, EventConstants.ON_DISCONNECT);
                logger.log(Level.INFO, "SEVERE : NIONetDataProcessor : IOException  [ATTACHMENT] {0} [MESSAGE] {1}", new Object[]{key.attachment(), excep});
                SocketChannel ch = null;
                try {
                    ch =  (SocketChannel)key.channel();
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
                return;
            } catch(Exception e){
                logger.log( Level.INFO, "Exception in NIONetDataProcessor " , e);
                NetworkEventProcessor.process(agent,EventConstants.ON_DISCONNECT);
                if(key!=null){
                    SocketChannel ch = null;
                    try{
                        ch = (SocketChannel)key.channel();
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
                    key.attach(null);
                    return;
                }
            } 
            // Reached when the task neither returned nor failed, for example with a ready set
            // holding neither the read nor the write bit. A still-valid key left with no interest
            // is set back to OP_READ so its channel is watched again, and errors from that call
            // are ignored.
            if(key!=null && key.isValid() && key.interestOps()==0)
                    {
                        try{key.interestOps(SelectionKey.OP_READ);} catch(Exception e){}

                    }
        }
    }
}
