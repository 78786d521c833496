/*
 * The single instance, TRACKER, tracks SelectionKeys whose attachment is a PacketAssembler. Each
 * hook casts that attachment and hands the expiry test to the assembler. handleExpired then fails
 * each connect still unconnected and releases its key.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.VariableTimeOutListener;

import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the selection keys of pending connects; a connect still pending at its expiry is failed:
 * the PacketAssembler hears onConnectFailure and the key and channel are closed.
 */
public class ConnectTimeOutListener extends VariableTimeOutListener {

	private static Logger logger = Logger.getLogger(ConnectTimeOutListener.class.getName());

	public static final ConnectTimeOutListener TRACKER = new ConnectTimeOutListener();

	private ConnectTimeOutListener() {
		super("TCPConnectTimeOutListener", 1000);
	}

	public boolean isExpired(Object obj) {
		// Any failure here, such as a null attachment after handleExpired has cleared it, reports
		// the entry as expired.
		try {
			return ((PacketAssembler)((SelectionKey)obj).attachment()).isConnectExpired();
		}
		catch(Exception e) {
			return true;
		}
	}

	public boolean isInvalidEntry(Object obj, long expiretime) {
		// As in isExpired, a cast or null failure makes the entry count as invalid.
		try {
			return ((PacketAssembler)((SelectionKey)obj).attachment()).isInvalidConnectExpireTime(expiretime);
		}
		catch(Exception e) {
			return true;
		}
	}

	public void handleExpired(ArrayList list) {
		for(Object obj : list) {
			SelectionKey key = (SelectionKey)obj;
			try {
				PacketAssembler pasm = (PacketAssembler)key.attachment();
				// A key whose channel connected in the meantime is skipped and left as it is.
				if(pasm.getSocketChannel().isConnected()) {
					continue;
				}
				// Passes the time the connect has taken: a start at 1000 ms and a check at 6000 ms
				// give 5000.
				pasm.onConnectFailure(System.currentTimeMillis() - pasm.getInitConnectTime());
				key.cancel();
				key.channel().close();
				// Detaching after the close means a later isExpired or isInvalidEntry on this key
				// hits the catch and returns true.
				key.attach(null);
			}
			catch(Exception ex) {
				// A failure on one key is logged and the loop goes on to the next key.
				logger.log(Level.INFO, "TCP CONNECT TIMEOUT LISTENER ERROR : ", ex);
			}
		}
	}
}
