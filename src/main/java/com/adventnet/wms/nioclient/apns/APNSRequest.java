/*
 * Builds binary push-notification frames, writes them over one non-blocking, SSL-wrapped socket,
 * and reads back a six-byte error reply. connect hands the request to the selector pool for its
 * port, which calls setSocketChannel; the pool then calls doHandshake until setHSDone, and after
 * that calls readData whenever the key is ready. Writes that raise IllegalStateException are
 * parked in failedNotifications and resent once setHSDone runs. An error reply is parsed into
 * response, identifier and status, dispatched as ON_NOTIFY_FAILURE, and the connection is then
 * closed. Read failures dispatch ON_DISCONNECT, and notifyListener turns dispatched events into
 * listener calls.
 */
package com.adventnet.wms.nioclient.apns;

import com.adventnet.wms.nioclient.EventConstants;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.SSLWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class APNSRequest 
{
	protected boolean hsdone = false;
	/**
	 * The constructor sets this true, so reads, writes and close go through the SSL wrapper rather
	 * than the raw channel.
	 */
	protected boolean isSSL = false;
	protected ByteBuffer byteBuffer = null;

	protected String host = null;
	protected int port = -1;
	protected String provider = null;
	protected String setup = null;

	protected int zeroReadCount = 0;
	protected int maxZeroReadCount = 25;

	protected APNSResponse response = null;
	protected APNSListener  listener = null;

	protected SSLWrapper ssl = null;
	protected SocketChannel sc = null;

	/**
	 * Size of the read buffer allocated in connect: 3072 bytes.
	 */
	protected final int MAX_SIZE = 1024*3;
	/**
	 * Capacity of each batch buffer in the list overloads of sendNotification (1,048,576 bytes);
	 * frames are packed into it until the next one no longer fits.
	 */
	protected final int MAX_WRITE_SIZE = 1024 * 1024;
	/**
	 * Limits apply to the whole formatted frame, not to the payload alone: 256 bytes below IOS_8
	 * and 2048 from IOS_8 upward, as chosen by payload.getOSVersion().
	 */
	protected final int max_payload_size_default = 256;
	protected final int max_payload_size_default_v_8 = 2048;
	protected int pendingcount = -1;

	/**
	 * Command, status and identifier of the last error reply read by readData; notifyListener
	 * passes identifier and status on to the listener.
	 */
	private int identifier = -1;
	private int status     = -1;
	private int command    = -1;

	/**
	 * Recorded by the first doHandshake or readData call and used by close to close the channel
	 * and cancel the key.
	 */
	protected SelectionKey key = null;

	protected boolean closed = false;

	/**
	 * Hashtables holding token, identifier (as a String) and payload for writes that raised
	 * IllegalStateException; pushFailedNotifications resends them after the handshake.
	 */
	private ArrayList failedNotifications = new ArrayList();

	public APNSRequest(String host,int port,String provider, String setup) 
	{
		this.host = host;
		this.port = port;
		this.provider = provider;
		this.setup = setup;
		this.isSSL = true;
	}

	public void setListener(APNSListener listener) 
	{
		this.listener = listener;
	}

	public void connect() throws IOException
	{
		// The pool for this port must have been set up with APNSSelectorPoolFactory.init;
		// otherwise getInstance returns null and this line throws NullPointerException.
		APNSSelectorPoolFactory.getInstance(this.port).connect(this.host,this.port,this);
		byteBuffer= ByteBuffer.allocate(MAX_SIZE);
	}

	public void setSocketChannel(SocketChannel sc) 
	{
		try
		{
			this.sc = sc;
			if(isSSL)
			{
				// The SSL engine is looked up by host, provider and setup joined with underscores;
				// any failure is only printed, which leaves ssl null.
				String contxtkey = host+"_"+provider+"_"+setup;
				ssl = new SSLWrapper(sc,SSLManager.getSSLEngine(contxtkey),host,null,false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	

	public void setHSDone(){
		hsdone = true;
		// Resends whatever was queued while writes raised IllegalStateException, now that the
		// handshake has finished.
		pushFailedNotifications();
	}

	public boolean isHSDone(){
		return hsdone;
	}

	public boolean isSSL() {
		return this.isSSL;
	}

	public boolean doHandshake(SelectionKey key) throws IOException
	{
		if(this.key == null) {
			this.key = key;
		}

		return ssl.doHandshake(key);
	}

	public void readData(SelectionKey key) throws IOException,CancelledKeyException
	{
		try
		{
			if(this.key == null) {
				this.key = key;
			}

			int count = -1;		
			if(isSSL){
				if(ssl.doHandshake(key)){
					count = ssl.read();
					// The SSL wrapper's decrypted data buffer replaces the local one, so the
					// parsing below reads from it.
					byteBuffer = ssl.getDataBuffer();
				}
			}else{
				count = ((SocketChannel) key.channel()).read(byteBuffer);
			}

			if(count > 0) 
			{
				// error response: command (1 byte), status (1 byte), identifier (4 bytes)
				if(count >= 6) 
				{
					// flip switches the buffer from filling to reading so get starts at the first
					// byte received; reads are big-endian, so for example bytes 01 02 00 00 00 2A
					// give command 1, status 2 and identifier 42.
					byteBuffer.flip();

					command = byteBuffer.get();
					status = byteBuffer.get();
					identifier = byteBuffer.getInt();

					response = new APNSResponse(command,status,identifier);

					APNSEventDispatcher.process(this,EventConstants.ON_NOTIFY_FAILURE);
					// The connection is closed after any error reply, so further sends on this
					// request need a new connect.
					close();
				}
				else {
					// Fewer than six bytes so far: keep OP_READ set and wait for more.
					this.key.interestOps(SelectionKey.OP_READ);
				}
			} 
			else if(count < 0) 
			{
				// End of stream becomes an IOException, so the catch below reports ON_DISCONNECT
				// and the selector thread closes the key.
				throw new IOException("Read -1");
			}
			else if(count == 0) 
			{
				key.interestOps(SelectionKey.OP_READ);
			}
		}
		catch(IOException ex)
		{
			APNSEventDispatcher.process(this,EventConstants.ON_DISCONNECT);
			throw ex;
		}
		catch(Exception exp)
		{
			// Any other failure is also reported as a disconnect and rethrown as an IOException
			// that carries only the original message.
			APNSEventDispatcher.process(this,EventConstants.ON_DISCONNECT);
			throw new IOException(exp.getMessage());
		}
	}

	/**
	 * Formats one notification and writes it at once. A frame over the size limit throws
	 * IOException, and nothing is written or queued. If the write raises IllegalStateException,
	 * the notification is queued for resending after the handshake; an IOException from the write
	 * reaches the caller.
	 */
	public void sendNotification( String devicetoken, int identifier, APNSPayload payload) throws Exception{
		byte[] formatteddata = getFormattedData(devicetoken, identifier, payload);

		int max_payload_size = max_payload_size_default;
		if(payload.getOSVersion() >= APNSDeviceTypes.IOS_8)
		{
			max_payload_size = max_payload_size_default_v_8;
		}
		
		// With a 32-byte token the frame is 61 bytes plus the payload, so the payload may be at
		// most 195 bytes below IOS_8 and at most 1987 bytes from IOS_8 on.
		if(formatteddata.length > max_payload_size){
			throw new IOException("Payload size exceeded the limit");
		}

		// The buffer is sized exactly to the frame and left in fill mode; doWrite flips it.
		ByteBuffer writeBB = ByteBuffer.allocate(formatteddata.length);
		writeBB.put(formatteddata);
		try{
			doWrite(writeBB);
		}catch(IllegalStateException ex){
			Hashtable ht = new Hashtable();
			ht.put("token", devicetoken );
			ht.put("identifier", ""+identifier);
			ht.put("payload", payload);
			failedNotifications.add(ht);
		}
	}

	/**
	 * Sends a batch of Hashtables holding token, identifier (as a String) and payload, packing
	 * their frames into buffers of up to MAX_WRITE_SIZE and writing each buffer when the next
	 * frame would not fit. Returns the entries that were too large or whose buffer write raised
	 * IOException. Entries whose write raised IllegalStateException go to failedNotifications
	 * instead. templist tracks the entries in the current buffer so a failed write can be charged
	 * to them.
	 */
	public ArrayList sendNotification(ArrayList payloadlist) throws Exception{
		ArrayList failedlist = new ArrayList();
		ArrayList templist = new ArrayList();
		ByteBuffer writeBB = ByteBuffer.allocate( MAX_WRITE_SIZE );
		Iterator itr = payloadlist.iterator();
		while( itr.hasNext() ){
			Hashtable payloadht = (Hashtable)itr.next();
			String devicetoken = (String)payloadht.get("token");
			// An identifier that is not a decimal String makes parseInt throw
			// NumberFormatException, which ends the whole batch.
			int identifier = Integer.parseInt((String)payloadht.get("identifier"));
			APNSPayload payload = (APNSPayload)payloadht.get("payload");
			byte[] formatteddata = getFormattedData(devicetoken, identifier, payload);
			
			int max_payload_size = max_payload_size_default;
			if(payload.getOSVersion() >= APNSDeviceTypes.IOS_8)
			{
				max_payload_size = max_payload_size_default_v_8;
			}
			
			if(formatteddata.length > max_payload_size){
				failedlist.add(payloadht);
			}else if (writeBB.limit() - writeBB.position() >= formatteddata.length) {
				templist.add(payloadht);
				writeBB.put(formatteddata);
			}	
			else	{
				try{
					doWrite(writeBB);
				}catch(IOException ex){
					failedlist.addAll(templist);
					templist = new ArrayList();
				}catch(IllegalStateException ex){
					failedNotifications.addAll(templist);
					templist = new ArrayList();
				}
				// what was flushed is done with; the next buffer starts with this notification
				templist = new ArrayList();
				templist.add(payloadht);
				// Only a notification that is last in the list gets a buffer sized exactly to its
				// frame; any other starts a fresh full-size buffer so the frames after it can
				// join.
				if(itr.hasNext()){
					writeBB = ByteBuffer.allocate( MAX_WRITE_SIZE );
					writeBB.put(formatteddata);
				}else{
					writeBB = ByteBuffer.allocate(formatteddata.length);
					writeBB.put(formatteddata);
				}
			}
		}
		// Flushes whatever is still packed; an empty input list leaves position 0, so nothing is
		// written.
		if(writeBB.position() > 0){
			try{
				doWrite(writeBB);
			}catch(IllegalStateException ex){
				failedNotifications.addAll(templist);
			}catch(IOException ex){
				failedlist.addAll(templist);
			}
		}
		return failedlist;
	}

	/**
	 * Uses the same batching as the list overload, but sends one payload to many tokens, reading
	 * identifierList by the same index as deviceTokenList. Oversized frames are added to the
	 * returned list as the token String, while entries from a write that raised IOException are
	 * added as Hashtables, so the list can hold both types.
	 */
	public ArrayList sendNotification(ArrayList deviceTokenList, ArrayList identifierList, APNSPayload payload) throws Exception 
	{
		ArrayList failedlist = new ArrayList();
		ArrayList templist = new ArrayList();
		ByteBuffer writeBB = ByteBuffer.allocate( MAX_WRITE_SIZE );
		for(int i=0; i<deviceTokenList.size(); i++) 
		{
			String devicetoken = (String)deviceTokenList.get(i);
			// identifierList must be at least as long as deviceTokenList and hold decimal Strings;
			// otherwise get or parseInt throws and the batch stops.
			int identifier = Integer.parseInt((String)identifierList.get(i));
			byte[] formatteddata = getFormattedData(devicetoken, identifier, payload);
			int max_payload_size = max_payload_size_default;
			if(payload.getOSVersion() >= APNSDeviceTypes.IOS_8)
			{
				max_payload_size = max_payload_size_default_v_8;
			}
			
			if(formatteddata.length > max_payload_size){
				failedlist.add(devicetoken);
			}else if (writeBB.limit() - writeBB.position() >= formatteddata.length) {
				Hashtable ht = new Hashtable();
				ht.put("token", devicetoken);
				ht.put("identifier", ""+identifier);
				ht.put("payload", payload);
				templist.add(ht);
				writeBB.put(formatteddata);
			}	
			else	{
				try{
					doWrite(writeBB);
				}catch(IOException ex){
					failedlist.addAll(templist);
					templist = new ArrayList();
				}catch(IllegalStateException ex){
					failedNotifications.addAll(templist);
					templist = new ArrayList();
				}
				// what was flushed is done with; the next buffer starts with this notification
				Hashtable ht = new Hashtable();
				ht.put("token", devicetoken);
				ht.put("identifier", ""+identifier);
				ht.put("payload", payload);
				templist = new ArrayList();
				templist.add(ht);
				if(i+1 < deviceTokenList.size() ){
					writeBB = ByteBuffer.allocate( MAX_WRITE_SIZE );
					writeBB.put(formatteddata);
				}else if( i+1 == deviceTokenList.size() ){
					writeBB = ByteBuffer.allocate(formatteddata.length);
					writeBB.put(formatteddata);
				}
			}	
		}
		if(writeBB.position() > 0){
			try{
				doWrite(writeBB);
			}catch(IllegalStateException ex){
				failedNotifications.addAll(templist);
			}catch(IOException ex){
				failedlist.addAll(templist);
			}
		}
		return failedlist;
	}

	/**
	 * Expects a buffer still being filled: flip sets the limit to the bytes put so far and moves
	 * the position back to zero before the write.
	 */
	private void doWrite(ByteBuffer writeBB) throws IOException {
		writeBB.flip();
		if(isSSL)
		{
			ssl.write(writeBB);
		}
		else
		{
			sc.write(writeBB);
		}
	}

	/**
	 * Resends each queued entry through the single-notification sendNotification and removes it
	 * only when that call returns without throwing; failures are printed and the entry stays
	 * queued.
	 */
	private void pushFailedNotifications(){
		Iterator itr = failedNotifications.iterator();
		while(itr.hasNext()){
			Hashtable ht = (Hashtable)itr.next();
			String devicetoken = (String)ht.get("token");
			int identifier = Integer.parseInt((String)ht.get("identifier"));
			APNSPayload payload = (APNSPayload)ht.get("payload");
			try{
				sendNotification(devicetoken,identifier,payload);
				itr.remove();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds one frame: a leading byte 2, then a four-byte big-endian frame length, then items.
	 * Each item is an id byte, a two-byte big-endian length and the data, in this order: token
	 * (1), payload (2), identifier (3), expiry (4) and priority (5).
	 */
	private byte[] getFormattedData( String devicetoken, int identifier, APNSPayload payload ) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(2);

		ByteArrayOutputStream framebaos = new ByteArrayOutputStream();

		// iPhone token - Get a hexa decimal string, convert it into byte[]
		framebaos.write(1);
		// The token must be an even number of hex digits, two per byte; for example "0A1F" becomes
		// bytes 0x0A 0x1F with length bytes 00 02. An odd length throws
		// StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
		devicetoken = devicetoken.toUpperCase();
		int tokenlength = devicetoken.length();
		byte[] tokenbytes = new byte[tokenlength/2];
		int j =0;
		for(int i=0;i<tokenlength;i+=2)
		{
			tokenbytes[j++]= (byte) Integer.parseInt(devicetoken.substring(i,i+2),16);
		}
		int tokenbyteslength = tokenbytes.length;
		byte[] tokenlengtharr = new byte[] { (byte) ((tokenbyteslength >> 8) & 0xFF), (byte) (tokenbyteslength & 0xFF)};
		framebaos.write(tokenlengtharr);
		framebaos.write(tokenbytes);

		// write payload, get payload bytes
		framebaos.write(2);
		// Only the low 16 bits of the payload length are written into its two-byte length field.
		byte[] payloadbytes = payload.getBytes();

		int pllength = payloadbytes.length;
		byte[] pllengtharr = new byte[] { (byte) ((pllength >> 8) & 0xFF), (byte) (pllength & 0xFF)};
		framebaos.write(pllengtharr);
		framebaos.write(payloadbytes);

		//write message identifier
		framebaos.write(3);
		// The identifier is written as four big-endian bytes; for example 300 gives 00 00 01 2C.
		byte[] identifierarr = new byte[] { (byte) ((identifier >> 24) & 0xFF), (byte) ((identifier >> 16) & 0xFF) ,(byte) ((identifier >> 8) & 0xFF), (byte) ((identifier) & 0xFF)};
		int idlen = identifierarr.length;
		byte[] identifierarrlength = new byte[] { (byte) ((idlen >> 8) & 0xFF), (byte) (idlen & 0xFF)};
		framebaos.write(identifierarrlength);
		framebaos.write(identifierarr);

		//expiry time in seconds
		framebaos.write(4);
		int expiry = payload.getExpiry();
		// A negative expiry is clamped to zero. The expiry time is the current time plus expiry
		// seconds, in whole seconds: for example, 5,000 ms and an expiry of 60 give (5000 + 60000)
		// / 1000 = 65. Only the low 32 bits of that value are written.
		expiry = expiry < 0 ? 0 : expiry;
		long time = System.currentTimeMillis();
		long expiretime = (time+(expiry*1000))/1000;
		byte[] expiretimearr = new byte[] { (byte) ((expiretime >> 24) & 0xFF), (byte) ((expiretime >> 16) & 0xFF) ,(byte) ((expiretime >> 8) & 0xFF), (byte) ((expiretime) & 0xFF)};
		int expiretimelen = expiretimearr.length;
		byte[] expiretimearrlength = new byte[] { (byte) ((expiretimelen >> 8) & 0xFF), (byte) (expiretimelen & 0xFF)};
		framebaos.write(expiretimearrlength);
		framebaos.write(expiretimearr);

		//add priority
		int prioritylength = 1;
		byte[] priorityarrlen = new byte[] { (byte) ((prioritylength >> 8) & 0xFF), (byte) (prioritylength & 0xFF)};
		// The priority item has length 1, and its single data byte is the value 10 written next.
		framebaos.write(5);
		framebaos.write(priorityarrlen);
		
		framebaos.write(10);

		//write frame length - 4 bytes
		byte[] framearray = framebaos.toByteArray();

		// The frame length counts only the items, not the leading byte or the length field itself.
		int framelength = framearray.length;
		byte[] framearrlength = new byte[] { (byte) ((framelength >> 24) & 0xFF), (byte) ((framelength >> 16) & 0xFF) ,(byte) ((framelength >> 8) & 0xFF), (byte) ((framelength) & 0xFF)};
		baos.write(framearrlength);
		baos.write(framearray);

		return baos.toByteArray();
	}

	/**
	 * Closes the SSL wrapper (or the raw channel when not SSL), then the key's channel, then
	 * cancels the key, ignoring every failure; this includes a null key before any read or
	 * handshake. closed is set in all cases.
	 */
	public void close() 
	{
		try
		{
			if(isSSL)
			{
				ssl.close();
			}
			else
			{
				sc.close();
			}
		}
		catch(Exception e)
		{
		}
		try
		{
			key.channel().close();
		}
		catch(Exception e)
		{
		}

		try
		{
			key.cancel();
		}
		catch(Exception e){ }

		closed = true;
	}

	public boolean isClosed(){
		return closed;
	}

	/**
	 * Turns dispatched events into listener calls. A failure passes the identifier and status of
	 * the last error reply, with -1 as the third argument, and other event codes are ignored. A
	 * null listener makes this throw NullPointerException.
	 */
	public void notifyListener(int event) throws Exception 
	{
		switch(event)
		{
		case EventConstants.ON_NOTIFY_FAILURE: 
			listener.onNotificationFailure(identifier,status,-1);
			break;
		case EventConstants.ON_DISCONNECT: 
			listener.onDisconnect();
			break;
		case EventConstants.CONNECT_ERROR:
			listener.onConnectError();
			break;
		}        	
	}	
}
