/*
 * Decodes data read from one WCP connection into packets and routes each packet by its type. Ack
 * packets update counters and round-trip time. Metadata, notify, response and server callback
 * request packets go to the pool or WCPSessionManager and are then acknowledged with the same
 * packet id. Control packets can open a redirect or extra connection before being passed to the
 * connection itself. The two onMessage overloads, one for byte arrays and one for WByteBuffer,
 * dispatch the same way. setConnection must be called before any message arrives, since every
 * branch reads conn. Errors are counted and logged here and never thrown to the caller.
 */
package com.adventnet.wms.common.components.net.connection;

import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.WCPSessionManager;
import com.adventnet.wms.common.grid.DistributionManager;
import com.zoho.wms.util.v1.bbpool.WByteBuffer;
import com.zoho.wms.wcp.common.connection.WCPConnection;
import com.zoho.wms.wcp.common.connection.listeners.WCPNetDataReader;
import com.zoho.wms.wcp.common.exception.WCPException;
import com.zoho.wms.wcp.common.wcputil.WCPConstants;
import com.zoho.wms.wcp.common.wcputil.WCPPacket;
import com.zoho.wms.wcp.common.wcputil.WCPPacketV2;
import com.zoho.wms.wcp.common.wcputil.WCPPacketizer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPClientNetDataReader implements WCPNetDataReader {
	private static final Logger LOGGER = Logger.getLogger(WCPClientNetDataReader.class.getName());	
	/**
	 * Stays null until setConnection is called.
	 */
	private WCPConnection conn = null;
	private WCPClientConnPool connPool = null;
	/**
	 * Used only for logging, for callback request handling and in exceptions.
	 */
	private String sid = null;
	
	public WCPClientNetDataReader(WCPClientConnPool connPool, String sid){
		this.connPool = connPool;
		this.sid = sid;
	}
	
	/**
	 * Does nothing; data arrives through onMessage instead.
	 */
	public void addDataTOReadQ(Object data) {
	}
	
	public void onMessage(byte[] data) {
		try{
			WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
			// An undecodable frame is dropped with no ack, no stats and no log entry.
			if(packet == null) {
				return ;
			}
			int packetType = packet.getPacketType();
			switch (packetType) {
				case 2:
					try {
						int payLoadType = packet.getPayLoadType();
						// Status 201 makes the distribution manager refresh the cluster version
						// for this API before the ack is counted.
						if(packet.getStatusCode() == 201) {
							DistributionManager.refreshClusterVersion(connPool.getApiName());
						}
						// Only ack payload types 1 and 7 are counted. Any other type records an
						// error stat and breaks out of the switch without a reply.
						switch(payLoadType) {
							case 1:
							case 7: // Response Ack
								connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), WCPConstants.PacketType.getPacketTypeString(payLoadType), "ack_received", data.length);                                 
								// -1 means the packet carries no send timestamp. Otherwise RTT is
								// now minus that time, e.g. 1040 - 1000 = 40 ms.
								if(packet.getNetInTime() != -1) {
									connPool.getStats().addWCPClientRTT(connPool.getPoolName(), conn.getRemoteIP(), WCPConstants.PacketType.getPacketTypeString(payLoadType), (System.currentTimeMillis() - packet.getNetInTime()));
								}
								return;
							default:
							    connPool.getStats().addWCPErrorStats("WCPBIOClientConn.onMessage", connPool.getPoolName(), "INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT");
						}
					} catch(Exception e) {
						return;
					}
					break;
					
				case 3: // MetaData
				    connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "meta", "msg_received", data.length);
					// The ack below is sent only after the pool accepts the packet; if processing
					// throws, the outer catch runs and no ack is sent.
					connPool.processWCPMetaData(conn.getRemoteIP(), packet);
					//send Ack
					conn.sendAck(packet.getPacketId(), 3);
					return;
					
				case 4: // Notify
				    connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "notify", "msg_received", data.length);
					connPool.processWCPNotifyData(conn.getRemoteIP(), packet);
					//send Ack
					conn.sendAck(packet.getPacketId(), 4);
					return;
				
				case 8: // Response
				    connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "response", "msg_received", data.length);
					// The reqid header links this response to the pending request in the pool.
					String id = (String) packet.getHeaderAsTable().get("reqid");
					connPool.receiveResponse(id, packet);
					//send Ack
					conn.sendAck(packet.getPacketId(), 8);
					return;
				
				case 14: // Server Callback Request
                    connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "cb-request", "msg_received", data.length);
					// The raw payload bytes and all headers go to the session manager together
					// with this reader's sid.
					WCPSessionManager.handleWCPCBRequest(connPool.getPoolName(), connPool.getPrd(), conn.getRemoteIP(), packet.getHeaderAsTable(), sid, packet.getPayLoadData());
					conn.sendAck(packet.getPacketId(), 14);
					return;
				
				case 5: // Control Data
					// Payload 5 is a redirect: a connection to redirectip is opened first, so the
					// current connection is handed the control packet only after the new one
					// exists.
					if(packet.getPayLoadType() == 5) {
						// For an NIO client, a packet with the arbiter control header skips both
						// the redirect and processControlPacket, but it is still counted and acked
						// below.
						if(!(connPool.isNIOClient() && (packet.getHeader("x-wcp-isarb-control-packet") != null))) {
							boolean isRedirected = connPool.createConnection(packet.getHeader("redirectip"));
							LOGGER.info("ARBINFO--> REDIRECT poolName="+connPool.getPoolName()+" rediectIp="+packet.getHeader("redirectip")+" currentIp="+conn.getRemoteIP()+" sid="+sid);
							if(isRedirected) {
							    conn.processControlPacket(packet.getPayLoadType());
							} else {
								LOGGER.log(Level.INFO, "ARBINFO--> REDIRECT Failed poolName= {0} rediectIp= {1} currentIp= {2} sid= {3}", new Object [] {connPool.getPoolName(), packet.getHeader("redirectip"),conn.getRemoteIP(),sid});
							}
						}
					} else if(packet.getPayLoadType() == 6) {
						// Payload 6 adds a connection; its result is not checked, and the control
						// packet is processed either way.
						connPool.createConnection(packet.getHeader("redirectip"));
						LOGGER.info("ARBINFO--> ADDCONN poolName="+connPool.getPoolName()+" rediectIp="+packet.getHeader("redirectip")+" currentIp="+conn.getRemoteIP()+" sid="+sid);
						conn.processControlPacket(packet.getPayLoadType());
					} else if(packet.getPayLoadType() == 1) {
						LOGGER.info("ARBINFO--> Connection is paused. poolName="+connPool.getPoolName()+" rediectIp="+packet.getHeader("redirectip")+" currentIp="+conn.getRemoteIP()+" sid="+sid);						
						conn.processControlPacket(packet.getPayLoadType());
					} else {
						// Any other control payload goes straight to the connection.
						conn.processControlPacket(packet.getPayLoadType());
					}
					
					// Counted and acked only after the control handling above returns without
					// throwing.
					connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "control", "msg_received", data.length);
					conn.sendAck(packet.getPacketId(), 5);
					return;
					
				default:
					// Thrown to reach the outer catch, so an unknown type is logged and gets no
					// ack.
					throw new WCPException("Invalid PacketType = " + packetType, connPool.getPoolName(), sid);
			}
		} catch (Exception ex) {
		    // Every failure ends here and is swallowed; the caller never sees an exception.
		    connPool.getStats().addWCPErrorStats("WCPBIOCLientConn.onMessage", connPool.getPoolName(), ex.getMessage());
			LOGGER.log(Level.SEVERE, "WCPERR--> ["+connPool.getPoolName()+"]["+conn.getRemoteIP()+"]["+sid+"]", ex);
			return;
		}
	}
	
	/**
	 * Same routing as the byte-array overload, but it decodes a WCPPacketV2 and reports sizes from
	 * readableBytes instead of the array length.
	 */
	public void onMessage(WByteBuffer data) {
		try{
			WCPPacketV2 packet = new WCPPacketV2(data);
			
			int packetType = packet.getPacketType();
			if(packet == null) {
			    return ;
			}
			switch (packetType) {
				case 2:
					try {
						int payLoadType = packet.getPayLoadType();
						if(packet.getStatusCode() == 201) {
							DistributionManager.refreshClusterVersion(connPool.getApiName());
						}
						switch(payLoadType) {
							case 1:
							case 7: // Response Ack
								connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), WCPConstants.PacketType.getPacketTypeString(payLoadType), "ack_received", data.readableBytes());                                 
								if(packet.getNetInTime() != -1) {
									connPool.getStats().addWCPClientRTT(connPool.getPoolName(), conn.getRemoteIP(), WCPConstants.PacketType.getPacketTypeString(payLoadType), (System.currentTimeMillis() - packet.getNetInTime()));
								}
								return;
							default:
							    connPool.getStats().addWCPErrorStats("WCPBIOCLientConn.onMessage", connPool.getPoolName(), "INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT");
						}
					} catch(Exception e) {
						return;
					}
					break;
					
				case 3: // MetaData
				    connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "meta", "msg_received", data.readableBytes());
					connPool.processWCPMetaData(conn.getRemoteIP(), packet);
					//send Ack
					conn.sendAck(packet.getPacketId(), 3);
					return;
					
				case 4: // Notify
				    connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "notify", "msg_received", data.readableBytes());
					connPool.processWCPNotifyData(conn.getRemoteIP(), packet);
					//send Ack
					conn.sendAck(packet.getPacketId(), 4);
					return;
				
				case 8: // Response
				    connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "response", "msg_received", data.readableBytes());
					String id = (String) packet.getHeaderAsTable().get("reqid");
					connPool.receiveResponse(id, packet);
					//send Ack
					conn.sendAck(packet.getPacketId(), 8);
					return;
				
				case 14: // Server Callback Request
                    connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "cb-request", "msg_received", data.readableBytes());
					WCPSessionManager.handleWCPCBRequest(connPool.getPoolName(), connPool.getPrd(), conn.getRemoteIP(), packet.getHeaderAsTable(), sid, packet.getPayLoadData());
					conn.sendAck(packet.getPacketId(), 14);
					return;
				
				case 5: // Control Data
					if(packet.getPayLoadType() == 5) {
						if(!(connPool.isNIOClient() && (packet.getHeader("x-wcp-isarb-control-packet") != null))) {
							boolean isRedirected = connPool.createConnection(packet.getHeader("redirectip"));
							LOGGER.info("ARBINFO--> REDIRECT poolName="+connPool.getPoolName()+" rediectIp="+packet.getHeader("redirectip")+" currentIp="+conn.getRemoteIP()+" sid="+sid);
							if(isRedirected) {
							    conn.processControlPacket(packet.getPayLoadType());
							} else {
								LOGGER.log(Level.INFO, "ARBINFO--> REDIRECT Failed poolName= {0} rediectIp= {1} currentIp= {2} sid= {3}", new Object [] {connPool.getPoolName(), packet.getHeader("redirectip"),conn.getRemoteIP(),sid});
							}
						}
					} else if(packet.getPayLoadType() == 6) {
						connPool.createConnection(packet.getHeader("redirectip"));
						LOGGER.info("ARBINFO--> ADDCONN poolName="+connPool.getPoolName()+" rediectIp="+packet.getHeader("redirectip")+" currentIp="+conn.getRemoteIP()+" sid="+sid);
						conn.processControlPacket(packet.getPayLoadType());
					} else if(packet.getPayLoadType() == 1) {
						LOGGER.info("ARBINFO--> Connection is paused. poolName="+connPool.getPoolName()+" rediectIp="+packet.getHeader("redirectip")+" currentIp="+conn.getRemoteIP()+" sid="+sid);						
						conn.processControlPacket(packet.getPayLoadType());
					} else {
						conn.processControlPacket(packet.getPayLoadType());
					}
					
					connPool.getStats().addWCPClientData(connPool.getPoolName(), conn.getRemoteIP(), "control", "msg_received", data.readableBytes());
					conn.sendAck(packet.getPacketId(), 5);
					return;
					
				default:
					throw new WCPException("Invalid PacketType = " + packetType, connPool.getPoolName(), sid);
			}
		} catch (Exception ex) {
		    connPool.getStats().addWCPErrorStats("WCPBIOCLientConn.onMessage", connPool.getPoolName(), ex.getMessage());
			LOGGER.log(Level.SEVERE, "WCPERR--> ["+connPool.getPoolName()+"]["+conn.getRemoteIP()+"]["+sid+"]", ex);
			return;
		}
	}
	
	@Override
	public byte[] pollDataFromReadQueue() {
		return new byte[0];
	}
	
	/**
	 * Must be called before messages arrive, since each branch logs, counts or acks through this
	 * connection.
	 */
	public void setConnection(WCPConnection conn) {
		this.conn = conn;
	}
}
