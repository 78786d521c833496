/*
 * Runs a fixed set of selector threads that drive APNSRequest connections. connect opens a
 * non-blocking channel, gives it to the request and hands it round-robin to one SelectorProcessor.
 * That processor queues the channel and registers it for OP_CONNECT on its own thread before its
 * next select. handleKey then finishes the connect, runs the SSL handshake until it completes and
 * raises ON_CONNECT, and after that passes readiness to APNSRequest.readData. Failures close the
 * request, its channel and its key.
 */
package com.adventnet.wms.nioclient.apns;

import com.adventnet.wms.nioclient.EventConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;

public class APNSSelectorPoolImpl extends APNSSelectorPool
{
	/**
	 * Round-robin index of the next selector to receive a channel; with three selectors,
	 * successive connects go to 0, 1, 2, 0.
	 */
	private int scnt = 0;
	private int selectorcount;
	public  SelectorProcessor[] selectorarr; 
	private int selectorindex;
	private int activeselectiontimeout = 1;

	int printlog = 0;

	public APNSSelectorPoolImpl(int count)
	{
		selectorcount = count;
	}

	/**
	 * Must run before connect; each selector gets its own started thread.
	 */
	public void init() throws IOException
	{
		selectorarr = new SelectorProcessor[selectorcount];
		for(int i = 0; i < selectorcount; i++)
		{
			selectorarr[i] = new SelectorProcessor(Selector.open(),i);
			selectorarr[i].start();
			System.out.println("Read SelectorProcessor "+i+" Initialized And Started");
		}
		System.out.println("SelectorProcessorPool :: Read SelectorProcessors :: "+scnt+" Initialized");
	}

	public void connect(String host, int port,APNSRequest request) throws IOException
	{
		SocketChannel sc = SocketChannel.open();
		sc.configureBlocking(false);
		InetAddress iadd = InetAddress.getByName(host);
		// The channel is non-blocking, so connect usually returns before the connection is made;
		// finishConnect in handleKey completes it.
		sc.connect(new InetSocketAddress(iadd,port));

		request.setSocketChannel(sc);
		// register only queues the channel, and scnt wraps back to 0 after the last selector.
		selectorarr[scnt].register(sc, request);
		scnt++;
		scnt %= selectorcount;
	}

	public String getDebugInfo(boolean details)
	{
		StringBuilder sbuilder = new StringBuilder();
		for(int i = 0; i < selectorcount; i++)
		{
			sbuilder.append(selectorarr[i].getName()+"\r\n");
			if(details)
			{
				sbuilder.append(selectorarr[i].getKeys()+"\r\n");		
			}
			sbuilder.append(selectorarr[i].getKeySize()+"\r\n");		
			Thread.State state = selectorarr[i].getThreadState();
			sbuilder.append("State - "+state.name()+"\r\n");		

			sbuilder.append("\r\n");		
		}
		return sbuilder.toString();
	}

	class SelectorProcessor extends Thread
	{
		private boolean started = false;
		private Selector selector;
		private int index;
		private int timeout = 100;

		/**
		 * Pending (channel, request) pairs; the Vector's synchronized methods let connect add from
		 * another thread while the selector thread drains it.
		 */
		private Vector channelRegVector = new Vector();

		public SelectorProcessor(Selector selector,int index)
		{
			super("SelectorProcessor-"+index);
			this.selector = selector;
			this.index = index;
		}

		public void register(SocketChannel sc,APNSRequest request)
		{
			Object[] channelDetArr = {sc,request};
			channelRegVector.add(channelDetArr);
		}

		/**
		 * Runs on the selector thread just before select, because SelectableChannel.register can
		 * block while another thread is inside select on the same selector. The attached request
		 * is what handleKey reads back from the key. A failed registration is printed, and that
		 * channel is dropped.
		 */
		private void registerSocketChannels()
		{
			if(channelRegVector == null)
			{
				return;
			}

			while(channelRegVector.size()>0)
			{
				try
				{
					Object[] channelDetArr = (Object[]) channelRegVector.firstElement();
					channelRegVector.removeElement(channelDetArr);

					SocketChannel channel = (SocketChannel) channelDetArr[0];
					APNSRequest request = (APNSRequest)channelDetArr[1];					

					SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
					key.attach(request);
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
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

		public Thread.State getThreadState()
		{
			return getState();
		}

		public int getTimeout()
		{
			return timeout;
		}

		public void run()
		{
			started = true;
			int i = 0;
			while (true)
			{
				try
				{
					registerSocketChannels();
					// Waits at most 100 ms, which also bounds how long a newly queued channel
					// waits to be registered.
					selector.select(timeout);
					// i cycles from 0 to 24, so this 1 ms pause happens once every 25 passes.
					if(i == 0)
					{
						try
						{
							Thread.sleep(1);
						}
						catch(Exception e)
						{}
					}				

					Iterator it = selector.selectedKeys().iterator();
					while (it.hasNext())
					{
						SelectionKey key = (SelectionKey)it.next();
						// Removing the key from the selected set before handling it keeps it from
						// being handled again on the next pass.
						it.remove();
						try
						{
							handleKey(key);
						}
						catch(IOException e)
						{
							//closing the request

							try
							{
								// An IOException from handleKey closes the request, its channel
								// and the key again; any failure here is ignored or printed.
								APNSRequest obj = (APNSRequest)key.attachment();
								obj.close();
							}
							catch(Exception e1)
							{}

							try
							{
								key.channel().close();
							}
							catch(Exception ex)
							{
								System.out.println("Exception while closing socket channel "+e.getMessage());
							}
							key.cancel();
						} 

						catch(NullPointerException e){
							e.printStackTrace();
						}

						catch(RuntimeException rex){
							System.out.println("Runtime Exception ");
							rex.printStackTrace();
						}

						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}					
					i++;
					i %= 25;
				}
				catch (Exception e)
				{
					// Any failure outside key handling is printed, and the loop keeps running.
					e.printStackTrace();
				}
			}
		}

		private void handleKey(SelectionKey key) throws IOException 
		{			
			// The request attached at registration holds all state for this connection.
			APNSRequest obj = (APNSRequest)key.attachment();
			try
			{
				if (key.isConnectable())
				{
					try
					{
						SocketChannel sc = (SocketChannel)key.channel();
						// false means the connection is still pending, so OP_CONNECT stays set and
						// the key comes back on a later select.
						if (sc.finishConnect())
						{
							if(obj.isSSL())
							{
								if(!obj.isHSDone()){

									// Registering an already registered channel with the same
									// selector updates the existing key's interest set; read and
									// write readiness then drive the rest of the handshake.
									key = sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
									key.attach(obj);
									boolean status = obj.doHandshake(key);
									if (status) 
									{
										// setHSDone also resends the notifications queued while
										// the handshake ran.
										obj.setHSDone();
										APNSNetworkEventProcessor.process(obj,EventConstants.ON_CONNECT);
									}
								}
							}
							else
							{
								APNSNetworkEventProcessor.process(obj,EventConstants.ON_CONNECT);
								key = sc.register(selector, SelectionKey.OP_READ);
								key.attach(obj);
							}
						}
						else
						{
							key.interestOps(SelectionKey.OP_CONNECT);
						}				
					}
					catch(IOException ex){						
						// The connect error is dispatched here. The rethrown exception then
						// reaches the outer catch, which also reports ON_DISCONNECT and closes the
						// key.
						APNSEventDispatcher.process(obj,EventConstants.CONNECT_ERROR);					
						throw ex;
					}
				}

				if(key.isReadable() || key.isWritable())
				{
					if(obj.isSSL())
					{
						if(!obj.isHSDone()){
							try {
							boolean status = obj.doHandshake(key);
							if (status)
							{
								obj.setHSDone();
								APNSNetworkEventProcessor.process(obj,EventConstants.ON_CONNECT);
							}
						} catch (IOException ex) {
							APNSEventDispatcher.process(obj,EventConstants.CONNECT_ERROR);
							throw ex;
						}
					}else{
							obj.readData(key);
						}
					}
					else
					{
						obj.readData(key);
						key.interestOps(SelectionKey.OP_READ);
					}
				}
			}
			catch(CancelledKeyException cke)
			{
				// A key cancelled elsewhere ends the connection quietly, with no event dispatched.
				try
				{
					obj.close();
				}
				catch(Exception e)
				{}

				try
				{
					key.channel().close();
				}
				catch(Exception ex)
				{
					System.out.println("Exception during channel close "+ex.getMessage());
				}

				key.cancel();
			}
			catch(IOException ies)
			{
				// Reports the disconnect, closes everything and rethrows, so run repeats the
				// close.
				APNSNetworkEventProcessor.process(obj,EventConstants.ON_DISCONNECT);
				try
				{
					Thread.sleep(1);
					obj.close();
				}
				catch(Exception e)
				{}
				
				try
				{
					key.channel().close();
				}
				catch(Exception ex)
				{
					System.out.println("Exception during channel close "+ex.getMessage());
				}

				key.cancel();

				String exceptionMsg = ies.getMessage();
				// Failures whose message contains "Inbound closed" are logged by message only; the
				// others print their stack trace.
				if(exceptionMsg != null && exceptionMsg.contains("Inbound closed")){
					System.out.println("IOException Inbound closed "+exceptionMsg);
				}
				else{
					ies.printStackTrace();
				}
				throw ies;
			}		
		}		
	}
}
