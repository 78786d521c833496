/*
 * Runs one selector thread that owns the Selector and hands ready keys to NetDataProcessor. Other
 * threads only queue work: connect queues a new channel with its assembler, and setWriteModeForKey
 * queues a channel that needs write interest. Each loop round first applies both queues, so
 * registration and interest changes happen on this thread, then selects and dispatches each ready
 * key after clearing its interest ops. Dispatch failures send DISCONNECT to the assembler and
 * cancel the key and close the channel.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.exception.NIOSSLCertificateException;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioSelector extends Thread{
	
	private static Logger logger=Logger.getLogger(NioSelector.class.getName());
	/**
	 * Pending {SocketChannel, PacketAssembler} pairs awaiting registration on the selector thread.
	 */
	private Vector channelRegVector = new Vector();
	/**
	 * Channels waiting to have OP_WRITE added to their read interest.
	 */
	private Vector writeModeKeysVector=new Vector();
	private  Selector selector;
	/**
	 * Maximum milliseconds per select, which bounds how long queued registrations wait.
	 */
	private int selecttimeout;

	public NioSelector(int selecttimeout) throws Exception {
		this.selecttimeout=selecttimeout;
		selector=Selector.open();
	}

	/**
	 * The host is resolved before the channel opens, so an unknown host throws without leaving a
	 * socket open. A send buffer size of -1 keeps the default. Expire time is now plus
	 * connecttimeout (10000 + 5000 gives 15000), and the channel is only queued, not registered
	 * here.
	 */
	public void connect(String host,int port,PacketAssembler pasm,int sendbuffersize,long connecttimeout) throws Exception{
		InetAddress iadd=InetAddress.getByName(host); // before a channel is opened for it
		SocketChannel sc=SocketChannel.open();				
		if (sendbuffersize!=-1){
			sc.socket().setSendBufferSize(sendbuffersize);
		}		
		sc.configureBlocking(false);
		sc.connect(new InetSocketAddress(iadd,port));
		pasm.setServerName(host);
		pasm.setSocketChannel(sc);
		pasm.setConnectExpireTime(System.currentTimeMillis()+connecttimeout);
		register(sc,pasm);
	}
	
	private void register(SocketChannel sc,PacketAssembler pasm){
		Object channelIdArr[] ={sc,pasm};
		channelRegVector.add(channelIdArr);
	}
		
	/**
	 * Takes entries from the head. A connected non-SSL channel is registered for OP_READ and
	 * reported connected; a connected SSL channel without a finished handshake gets
	 * OP_READ|OP_WRITE and starts the handshake. A pending one gets OP_CONNECT, a retry count and
	 * a timeout entry at its expire time.
	 */
	private void registerSocketChannels(){
			if (channelRegVector==null){
				return;
			}
			for (int i=0;i<channelRegVector.size();i++) {
				Object channelSesIdArr[] =(Object[])channelRegVector.firstElement();
				channelRegVector.removeElement(channelSesIdArr);
				if (channelSesIdArr==null || channelSesIdArr.length != 2){
					continue;
				}				
				SocketChannel sc =(SocketChannel)channelSesIdArr[0];
				PacketAssembler pasm=(PacketAssembler)channelSesIdArr[1];
				SelectionKey key=null;
				try{
					if(pasm !=null ){
						if(sc.isConnected() && sc.finishConnect()){															
							if(pasm.isSSL()){
								if(!pasm.isHSDone()){
									key=sc.register(selector,SelectionKey.OP_READ|SelectionKey.OP_WRITE);
									key.attach(pasm);
									pasm.setSelectionKey(key);
									pasm.doHandshake(key);
								}
							}
							else{
								key=sc.register(selector,SelectionKey.OP_READ);
								key.attach(pasm);
								pasm.setSelectionKey(key);
								pasm.setConnectionStatus(true);
								pasm.onConnect();
							}
						}
						else{
							key=sc.register(selector,SelectionKey.OP_CONNECT);
							key.attach(pasm);
							pasm.setSelectionKey(key);
							pasm.incrementConnectRetry();
							ConnectTimeOutListener.TRACKER.touch(pasm.getConnectExpireTime(),key);
						}
					}
				}catch(ConnectException ce){
					logger.log(Level.INFO,"Exception ",ce);
					// Refused connect: close the channel and ask the assembler to retry.
					if(ce.getMessage() != null && ce.getMessage().contains("Connection refused")){
						try{
							sc.close();
							if(pasm!=null) { //to avoid disconnect(-2) call, when pasm null
								processRetry(pasm); 
							}
						}catch(Exception cee){
							logger.log(Level.INFO,"Exception ",cee);
						}
					}
					
				}catch(NIOSSLCertificateException excep){
					if(key!=null){
					SocketChannel ch=null;
					try{
						ch=(SocketChannel)key.channel();
					}catch(Exception ex){
						logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL TYPECAST ",ex);
					}
					try{
						key.cancel();
					}catch(Exception ex){
						logger.log(Level.INFO,"EXCEPTION IN KEY CANCEL ",ex);
					}
					try{
						if(ch.isOpen()){
							ch.close();
						}
					}catch(Exception ex){
						logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL CLOSE ",ex);
					}
					key.attach(null);
					return;
					}
				}
				catch(Exception e){
					logger.log(Level.INFO,"Exception ",e);
				}
			}
	}
	
	/**
	 * Safe to call from any thread since it only records the channel; the selector thread applies
	 * it on its next round.
	 */
	public void setWriteModeForKey(SocketChannel sc){
		writeModeKeysVector.add(sc);	
	}
	/**
	 * Each channel is removed after its attempt even if keyFor found no key, so a failed request
	 * is not retried.
	 */
	private void registerWriteMode(){
		try{
			if (writeModeKeysVector==null || writeModeKeysVector.size()==0)
				return;
			Enumeration en=writeModeKeysVector.elements();
			while(en.hasMoreElements()){
				SocketChannel sc=(SocketChannel)en.nextElement();
				SelectionKey key;
				try{
					key=sc.keyFor(selector);
					key.interestOps(SelectionKey.OP_READ|SelectionKey.OP_WRITE);
				}catch(Exception ex){
					logger.log(Level.INFO,"Exception ",ex);
				}
				try{
					writeModeKeysVector.remove(sc);
				}catch(Exception exp){
					logger.log(Level.INFO,"Exception ",exp);
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception ",e);
		}
	}
	public void run() {
		// counts select calls so the loop yields briefly every 250 rounds
		int count = 1;
		// Never exits; per-round exceptions are logged and the loop continues.
		while(true) {
			registerSocketChannels();
			registerWriteMode();
			try {

				selector.select(selecttimeout);
				count++;

				// count starts at 1 and resets to 0, so the first pause comes after 249 selects
				// and later ones every 250.
				if(count % 250 == 0){
					try{
						Thread.sleep(1);
						count = 0;
					}catch(Exception ex){}
				}

				Set keys = selector.selectedKeys();
				Iterator it = keys.iterator();

				while (it.hasNext()) {
						SelectionKey key=(SelectionKey)it.next();
						// Removed from the selected set so the key is reported again only when it
						// becomes ready again.
						it.remove();
						try{
							handleKey(key);
						}
						catch(Exception e){
							if(key != null){
							SocketChannel sc=null;
							try{
								sc=(SocketChannel)key.channel();
							}catch(Exception ex){
								logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL TYPECAST ",ex);
							}
							try{
								key.cancel();
							}catch(Exception ex){
								logger.log(Level.INFO,"EXCEPTION IN KEY CANCEL ",ex);
							}
							try{
								if(sc.isOpen()){
									sc.close();
								}
							}catch(Exception ex){
								logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL CLOSE ",ex);
							}
							key.attach(null);
					}
				}

				}
			}catch (Exception e) {
				logger.log(Level.INFO,"Exception ",e);
			}
		}
	}
	/**
	 * Interest ops are cleared before dispatch so the selector does not report the key again while
	 * a worker handles it; Processor restores them. A readyops of 0 is skipped.
	 */
	private void handleKey(SelectionKey key){
		try{
			int readyops=key.readyOps();
			if(readyops==0){
				return;
			}
			key.interestOps(0);
			NetDataProcessor.process(key,readyops);
		}catch (Exception e) {
				logger.log(Level.INFO,"Exception ",e);
				if(key!=null){
					// Any dispatch failure, such as an exception from process, disconnects the
					// assembler before teardown.
					processDisconnect((PacketAssembler) key.attachment());
					SocketChannel sc=null;
					try{
						sc=(SocketChannel)key.channel();
					}catch(Exception ex){
						logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL TYPECAST ",ex);
					}
					try{
						key.cancel();
					}catch(Exception ex){
						logger.log(Level.INFO,"EXCEPTION IN KEY CANCEL ",ex);
					}
					try{
						if(sc.isOpen()){
							sc.close();
						}
					}catch(Exception ex){
						logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL CLOSE ",ex);
					}
					key.attach(null);

				}
			}
	}
	
	private void processDisconnect(PacketAssembler pasm) {
		try{
			pasm.onDisconnect(NioTCPConstants.DISCONNECT);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception ",e);
		}
	}
	
	/**
	 * Like processDisconnect but asks the assembler to retry; callback failures are only logged.
	 */
	private void processRetry(PacketAssembler pasm) {
		try{
			pasm.onDisconnect(NioTCPConstants.RETRY);
		}catch(Exception e){
			logger.log(Level.INFO,"Exception ",e);
		}
	}
}
