/*
 * Reads the server's feedback stream of failed-device records over a plain or SSL socket and
 * collects them into a response for an APNSFeedbackListener. connect creates the response and
 * registers the request with the selector pool, and readData parses the bytes as they arrive. Each
 * record is a 4-byte big-endian timestamp, a 2-byte big-endian token length and that many token
 * bytes. A record split across reads is kept in the buffer and in failedDevice. Collected devices
 * go out through APNSEventDispatcher on a read error or on close.
 */
package com.adventnet.wms.nioclient.apns;

import com.adventnet.wms.nioclient.EventConstants;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.SSLWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class APNSFeedbackRequest extends APNSRequest{
	
	/**
	 * Created fresh in connect, and readData, close and the error paths all read it, so connect
	 * must run first.
	 */
	protected APNSFeedbackResponse response = null;
	protected APNSFeedbackListener listener = null;
	/**
	 * Record still being parsed. It stays non-null across reads when a record is split, and its
	 * stage says which field comes next.
	 */
	private APNSDevice failedDevice = null;
	protected long readexpiretime = -1;
	private long timestamp=-1;
	
	public APNSFeedbackRequest(String host,int port,String provider,String setup){
		super(host,port,provider,setup);
	}
	
	/*
	 * Set the listener to deliver the response for this request and event notifications.
	 */
	public void setListener(APNSFeedbackListener listener){
		this.listener = listener;
	}
	
	public void connect() throws IOException{
		response = new APNSFeedbackResponse();
		APNSSelectorPoolFactory.getInstance(port).connect(host,port,this);
		byteBuffer = ByteBuffer.allocate(MAX_SIZE);
	}

	public void setSocketChannel(SocketChannel sc) {
		try{
			this.sc = sc;
			if(isSSL){
				// The SSL engine is looked up by host, provider and setup joined with underscores;
				// on failure the stack trace is printed and ssl stays unset.
				String contxtkey = host+"_"+provider+"_"+setup;
				ssl = new SSLWrapper(sc,SSLManager.getSSLEngine(contxtkey),host,null,false);
			}
		} catch(Exception e){e.printStackTrace();}
	}

	public void setHSDone() {
		hsdone = true;
	}

	public boolean isHSDone() {
		return hsdone;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public boolean doHandshake(SelectionKey key) throws IOException {
		if(this.key ==null){
			this.key = key;
		}
		return ssl.doHandshake(key);
	}

	public void readData(SelectionKey key) throws IOException,CancelledKeyException {
		try{
			if(this.key ==null){
				this.key = key;
			}
			int count = -1;
			if(isSSL){
				if(ssl.doHandshake(key)){
					count = ssl.read();
					byteBuffer = ssl.getDataBuffer();
				}
			} else{
				count = ((SocketChannel)key.channel()).read(byteBuffer);
			}
			if(count >0){
				// pendingcount counts the unparsed bytes, including any left over from an earlier
				// read, and each read helper subtracts what it consumes.
				pendingcount = byteBuffer.position();
				byteBuffer.flip();
				while(true){
				if(failedDevice == null){
					failedDevice = new APNSDevice();
				}
				// each stage falls through to the next once its field has been read
				switch(failedDevice.getStage()){
					// With a 32-byte token a record is 4+2+32 = 38 bytes, so if 40 bytes arrive,
					// one device is added and the last 2 bytes are carried over.
					case APNSDevice.INIT: 
						long time = readTimestamp(byteBuffer);
						if(time == -1){
							// There are too few bytes for this field, so the unread bytes are
							// compacted and the next read appends after them.
							copyPending(byteBuffer);
							break;
						}
						failedDevice.setTimestamp(time);
					case APNSDevice.TIMESTAMP_READ: 
							int tokenlength = readTokenLength(byteBuffer);
						if(tokenlength == -1){
							copyPending(byteBuffer);
							break;
						}
						failedDevice.setTokenLength(tokenlength);
					case APNSDevice.TOKEN_LENGTH_READ: 
							String token = readDeviceToken(byteBuffer,failedDevice.getTokenLength());
						if(token == null){
							copyPending(byteBuffer);
							break;
						}
						failedDevice.setToken(token);
					case APNSDevice.COMPLETED: 
						response.addDevice(failedDevice);
						failedDevice = null;
						copyPending(byteBuffer);
				}
				// The loop stops on an incomplete record or when no bytes remain; otherwise the
				// compacted leftover is flipped and parsed as the next record.
				if(failedDevice != null || pendingcount == 0){
					break;
				}
				byteBuffer.flip();
				}
				this.key.interestOps(SelectionKey.OP_READ);
			} else if(count <0){
				throw new IOException("Read -1");
			} else if(count ==0){
				// Each empty read counts toward maxZeroReadCount, and once that is passed the
				// connection is failed.
				zeroReadCount++;
                key.interestOps(SelectionKey.OP_READ);
                if(zeroReadCount > maxZeroReadCount){
                	throw new IOException("Key Read Count = 0 : Max Crossed");
                }
			}
		} catch(IOException ex){
			// Devices parsed before the failure still reach the listener before the exception
			// propagates.
			if(response.getFailedDevices().size()>0){
				APNSEventDispatcher.process(this,EventConstants.ON_RESPONSE);
			}
			throw ex;
		} catch(Exception ex){
			if(response.getFailedDevices().size()>0){
				APNSEventDispatcher.process(this,EventConstants.ON_RESPONSE);
			}
			throw new IOException(ex.getMessage());
		}
	}
	/**
	 * Moves unread bytes to index 0 and leaves position after them, so the buffer is ready for
	 * writing; with nothing unread it is just cleared.
	 */
	private void copyPending(ByteBuffer bb){
		int rem = bb.remaining();
		if(rem ==0){
			bb.clear();
			return;
		}
		byte[] remdata = new byte[rem];
		bb.get(remdata);
		bb.clear();
		bb.put(remdata);
		remdata =null;
	}
	protected void clearBuffer(ByteBuffer bb) {
		if(isSSL){
			ssl.clearDataBuffer();
		}
		bb.clear();
	}

	private long readTimestamp(ByteBuffer bb){
		// Records always start at index 0 because the buffer is compacted after each record or
		// partial field.
		bb.position(0);
		if(pendingcount <4){
			return -1;
		}
		long ts = (((bb.get(0) &0xFF)<<24) | ((bb.get(1) & 0xFF)<<16) | ((bb.get(2) & 0xFF)<<8) | (bb.get(3) & 0xFF));
		pendingcount = pendingcount - 4;
		bb.position(bb.position()+4);
		return ts;
	}
	private int readTokenLength(ByteBuffer bb){
		if(pendingcount <2){
			return -1;
		}
		int pos = bb.position();
		int tokenlength = ( ((bb.get(pos) &0xFF)<<8) | (bb.get(pos+1) & 0xFF));
		pendingcount = pendingcount - 2;
		bb.position(bb.position()+2);
		return tokenlength;
	}
	private String readDeviceToken(ByteBuffer bb,int tokenlength){
		if(pendingcount <tokenlength){
			return null;
		}
		StringBuilder token = new StringBuilder();
		int end = bb.position()+tokenlength;
		for(int i = bb.position();i<end;i++){
			int cint = bb.get(i) & 0xFF;
			// Pads values below 0x10 so each byte gives two hex characters; for example, 0x0A
			// becomes 0a.
			if(cint < 0x10){
				token.append('0');
			}
			token.append( Integer.toString(cint,16));
		}
		pendingcount = pendingcount - tokenlength;
		bb.position(bb.position()+tokenlength);
		return token.toString();
	}
	public void close(){
		// Each step swallows its own exception, so the later steps still run and closed is set.
		try{if(response.getFailedDevices().size()>0){
				APNSEventDispatcher.process(this,EventConstants.ON_RESPONSE);
			}
		} catch(Exception e){}
		
		try{
			if(isSSL){
				ssl.close();
			} else{
				sc.close();
			}
		} catch(Exception e){}
		try{
			key.channel().close();
		} catch(Exception e){}
		try{
			key.cancel();
		} catch(Exception e){}
		closed = true;
	}
	public boolean isClosed() {
		return closed;
	}
	/*
	 * This is the method called by Worker Thread for delivering the response to listener.
	 */
	public void notifyListener(int event) throws Exception{
		// Event codes other than these four are ignored.
		switch(event){
			case EventConstants.CONNECT_ERROR:	listener.onConnectError();		break;
			case EventConstants.ON_DISCONNECT:	listener.onDisconnect();		break;
			case EventConstants.READ_TIMEOUT:	listener.onReadTimeout();		break;
			case EventConstants.ON_RESPONSE:	listener.onResponse(response);	break;
			
		}
	}
}
