package com.adventnet.wms.common.components.net.connection;

import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataWriter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * WCPClientNetDataWriter holds the client side data queue and the callback response queue.
 */
public class WCPClientNetDataWriter implements WCPNetDataWriter{

    private ArrayBlockingQueue<Object> dataQueue = null;
    private LinkedBlockingQueue<Object> cbResponseQueue = null;
    /**
    * Constructor for WCPClientNetDataWriter.
    */
    public WCPClientNetDataWriter(int ipQueueSize, LinkedBlockingQueue<Object> cbResponseQueue) {
        // Capacity is fixed at ipQueueSize and must be at least 1, otherwise the queue constructor
        // throws.
        dataQueue = new ArrayBlockingQueue<>(ipQueueSize);
        this.cbResponseQueue = cbResponseQueue;
    }
    
    public WCPClientNetDataWriter(ArrayBlockingQueue<Object> queue, LinkedBlockingQueue<Object> cbResponseQueue){
        this.dataQueue = queue;
        this.cbResponseQueue = cbResponseQueue;
    }
    
    /**
    * poll an object from the Queue, returns null when interrupted
    * @param time time in millis.
    * return Object
    */
    public Object poll(long time) throws InterruptedException {
        try{
            // Returns null both when the wait times out and when the thread is interrupted, so a
            // null result does not say which one happened.
            return this.dataQueue.poll(time, TimeUnit.MILLISECONDS);
        }catch(InterruptedException ex){
            return null;
        }
    }
    
    /**
    * add data object to Queue
    * @param data Data
    */
    public void add(Object data) {
        // Does not block: a full queue makes add throw IllegalStateException, and a null element
        // throws NullPointerException.
        dataQueue.add(data);
    }
    /**
    * data to check the queue size
    * return int
    */
    @Override
    public int size(){
        return dataQueue.size();
    }

    /**
    * data to check the queue is empty or not
    * return boolean
    */
    public boolean isEmpty() {
        return this.dataQueue.isEmpty();
    }
    /**
    * return the data queue
    * return Object
    */
    public Object getQueue() {
        return this.dataQueue;
    }
    
    /**
    * poll object from the CBResponse Queue
    * return Object
    */
    public Object pollCBResponse() {
        // Non-blocking; returns null when the response queue is empty.
        return cbResponseQueue.poll();
    }
    
    /**
     * get the size of CBResponse Queue
     * @return Size
     */
    public int sizeOfCBResponseQueue(){
        return cbResponseQueue.size();
    }
    
    public void updateCBResponseQueue(LinkedBlockingQueue<Object> queue){
        // Later polls read only the new queue; anything left in the old one is no longer reached
        // through this writer.
        this.cbResponseQueue = queue;
    }
}
