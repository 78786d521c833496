/*
 * Keeps one shared tracker that closes connections whose heartbeat deadline has passed. Each
 * PacketAssembler registers and moves its deadline through this instance. An entry expires once
 * the current time reaches the assembler's deadline, and counts as stale when its stored time no
 * longer equals that deadline. Expired assemblers are closed one at a time, and the total is
 * logged to the message tracker.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.VariableTimeOutListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPConnectionHeartBeatMonitor extends VariableTimeOutListener{

	private static final Logger LOGGER = Logger.getLogger(TCPConnectionHeartBeatMonitor.class.getName());
	private static final Logger MTLOGGER = Logger.getLogger("messagetracker");
	public static final TCPConnectionHeartBeatMonitor TRACKER = new TCPConnectionHeartBeatMonitor();
	/**
	 * Still 0 when the singleton is built, so the real interval comes only from
	 * setConnectionTrackerInterval.
	 */
	private static long connectiontrackerinterval=0;

    private TCPConnectionHeartBeatMonitor() {
        super("ConnectionHeartBeatMonitor",connectiontrackerinterval);
    }

    @Override
    public boolean isExpired(Object obj) {
    	return ( (System.currentTimeMillis() ) >= ( ((PacketAssembler)obj).getMaxAllowedHeartBeatTime() ) );
    }

    @Override
    public boolean isInvalidEntry(Object obj, long time) {
        return ((PacketAssembler)obj).isInvalidHeartBeatTimeoutEntry(time);
    }

    public void setConnectionTrackerInterval(long time) {
        connectiontrackerinterval=time;
        setInterval(time);
    }

    @Override
    public void handleExpired(ArrayList list) {
    	LOGGER.log(Level.INFO, "Expired request list : "+list.size());
		long readexpired = 0;
        for(Iterator it=list.iterator();it.hasNext();) {
            PacketAssembler assembler = (PacketAssembler)it.next();
            try {
            	// A failing close is logged and the loop goes on to the remaining assemblers.
            	assembler.close();
            }
            catch(Exception e) {
            	LOGGER.log(Level.WARNING, "Exception during close " + e.getMessage());
            }
	    	// Counted even when close failed, so the logged total includes failed closes.
	    	++readexpired;
        }
        if ( readexpired >0 ) {
        	MTLOGGER.log(Level.INFO,"Failed Heart Beat "+readexpired);
        }
    }
}
