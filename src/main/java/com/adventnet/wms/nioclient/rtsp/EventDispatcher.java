/*
 * Runs RTSPAgent listener notifications asynchronously on one fixed-size thread pool shared
 * through static state. process wraps an agent and event code in an AgentEventDispatcher task, and
 * a worker later calls notifyListener on that agent with the code and an instance id. The pool is
 * built lazily with two threads on first use, unless initialize ran earlier with another count.
 * shutdown stops the pool and clears the flag, so the next process call builds a new pool over the
 * same static queue.
 */
package com.adventnet.wms.nioclient.rtsp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventDispatcher
{
    private static Logger logger = Logger.getLogger(EventDispatcher.class.getName());    
private static LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private static ThreadPoolExecutor executor;
    private static boolean initialized = false;
    
    /**
     * Only the first call since startup or since the last shutdown creates a pool; later thread
     * counts are ignored.
     */
    public static synchronized void initialize(int threadCount){
        if(initialized)
        {
        
        }
        else{
            executor = new ThreadPoolExecutor(threadCount, threadCount,100L,TimeUnit.MILLISECONDS,queue);
            initialized = true;
        }
    }
    
    public static void process(RTSPAgent agent, int eventcode)
    {
        if(!initialized){
            initialize(2);
        }
        executor.execute(new AgentEventDispatcher(agent, eventcode));
    }
    
    public static void process(RTSPAgent agent, int eventcode, int instanceId)
    {
        if(!initialized){
            initialize(2);
        }
        executor.execute(new AgentEventDispatcher(agent, eventcode, instanceId));
    }

    public static List<Runnable> shutdown(){
        List<Runnable> list = new ArrayList<Runnable>();
        try{
            if(executor == null){
                initialized = false;
                return list;
            }
            // shutdownNow interrupts the running workers and drains the queued tasks that never
            // started into the returned list.
            list = executor.shutdownNow();
            executor = null;
            initialized = false;
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in eventdispatcher shutdown ", e);
            return null;
        }
        
        return list;
    }
    
    static class AgentEventDispatcher implements Runnable
    {
        private RTSPAgent agent;
        private int eventcode;
        /**
         * Stays -1 when the two-argument constructor is used.
         */
        private int instanceId = -1;
         
        public AgentEventDispatcher(RTSPAgent agent, int eventcode){
            this.agent = agent;
            this.eventcode = eventcode;
        }
        
        public AgentEventDispatcher(RTSPAgent agent, int eventcode, int instanceId){
            this.agent = agent;
            this.eventcode = eventcode;
            this.instanceId = instanceId;
        }

        public void run(){
            try{
                this.agent.notifyListener(eventcode, instanceId);
            }
            catch(Exception ex){
        	// The failure is logged here rather than thrown out of the worker.
        	logger.log( Level.INFO, "Exception in EventDispatcher : " , ex);
    	    }
        }
    }
}
