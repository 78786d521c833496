/*
 * Moves ready selection keys from the selector thread onto worker pools and, in the worker, drives
 * each connection through connect, SSL or TLS handshake, read and write by calling the
 * PacketAssembler attached to the key. initialize must run before process, because process uses
 * the static executors it creates; shutdown stops them and returns the tasks that never started.
 * process only screens out dead keys and queues a Processor, while Processor.run does the real
 * work holding the assembler's lock object, so tasks for the same connection do not run its
 * handlers at the same time. Failure paths close the assembler or cancel the key and close the
 * channel, and most also tell the assembler whether to retry or disconnect.
 */
package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.exception.NIOSSLCertificateException;

import java.io.IOException;
import java.net.ConnectException;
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

public class NetDataProcessor {
	
	private static Logger logger=Logger.getLogger(NetDataProcessor.class.getName());
	/**
	 * Unbounded queue, so the pool never grows past its core size (threadcount); extra tasks wait
	 * here instead.
	 */
	private static LinkedBlockingQueue queue;
	private static LinkedBlockingQueue highpriorityqueue;
	private static ThreadPoolExecutor executor;
	private static ThreadPoolExecutor highpriorityexecutor;
	/**
	 * Makes repeated initialize calls no-ops until shutdown has cleared both pools and reset this
	 * flag.
	 */
	private static boolean initialized=false;
	
	public static void initialize(int threadcount,int maxthreadcount){
		// Passing -1 for both high-priority counts means no high-priority pool is created.
		initialize(threadcount, maxthreadcount, -1, -1);
	}

	/**
	 * A -1 in either high-priority count skips that pool; threads above the core count die after
	 * 100 ms idle. Example: initialize(4, 8, 2, 2) builds a 4-thread normal pool and a 2-thread
	 * high-priority pool.
	 */
	public static void initialize(int threadcount,int maxthreadcount,int highprioritythreadcount,int maxhighprioritythreadcount){
		if(!initialized){
			queue=new LinkedBlockingQueue();
			executor=new ThreadPoolExecutor(threadcount, maxthreadcount, 100, TimeUnit.MILLISECONDS, queue );
			
			if(highprioritythreadcount!=-1 && maxhighprioritythreadcount!=-1){
				highpriorityqueue=new LinkedBlockingQueue();
				highpriorityexecutor=new ThreadPoolExecutor(highprioritythreadcount, maxhighprioritythreadcount, 100, TimeUnit.MILLISECONDS, highpriorityqueue);
			}
			initialized=true;
		}
	}

	/**
	 * Runs on the selector thread after handleKey has cleared the key's interest ops. With no
	 * usable assembler the key is cancelled and the channel closed, and no task is queued;
	 * otherwise a Processor always gets queued.
	 */
	public static void process(SelectionKey key,int readyops) throws CancelledKeyException,NIOException{
		PacketAssembler pasm=(PacketAssembler)key.attachment();
		
		if(pasm==null || !pasm.isValid()){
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
			return;
		}
		
		// The assembler is still valid here, so a task is still queued with readyops -1, letting
		// Processor close the assembler under its lock after the key and channel are torn down.
		if(!key.isValid() || !((SocketChannel)key.channel()).isOpen()){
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
			readyops=-1;
		}
		// Routes by the assembler's priority flag; the high-priority pool exists only if
		// initialize got both high-priority counts.
		if(pasm.isHighPriority()){
			highpriorityexecutor.execute(new Processor(key, readyops));
		}
		else{
			executor.execute(new Processor(key, readyops));
		}
	}
	
	/**
	 * shutdownNow interrupts running workers and returns queued tasks that never started; each
	 * pool's list is added in turn. A pool reference is dropped only when its list is empty, and
	 * initialized resets only when both are dropped. Example: if the normal pool returns 3
	 * unstarted tasks, executor stays set, initialized stays true, and the result holds that list
	 * of 3.
	 */
	public static List<List<Runnable>> shutdown(){
		List<List<Runnable>> list = new ArrayList<List<Runnable>>();
		try{			
			// Never initialized or already fully shut down: reset the flag and return an empty
			// list.
			if((executor==null) && (highpriorityexecutor==null)){
				initialized=false;
				return list;
			}
			if(executor!=null){
				List<Runnable> executorlist=executor.shutdownNow();
				list.add(executorlist);
				if(executorlist.isEmpty()){
					executor=null;
				}
			}
			if(highpriorityexecutor!=null){
				List<Runnable> highpriorityexecutorlist=highpriorityexecutor.shutdownNow();
				list.add(highpriorityexecutorlist);
				if(highpriorityexecutorlist.isEmpty()){
					highpriorityexecutor=null;
				}
			} 
			if((executor==null) && (highpriorityexecutor==null)){
				initialized=false;
			}			
		}catch(Exception e){
			logger.log(Level.INFO,"Exception in shutdown ",e);
			// On failure, null means nothing was collected; otherwise the partial list is
			// returned.
			if (list.isEmpty()){
				return null;
			}			
		}
		return list;
	}

	/**
	 * One task per dispatched key, carrying the ready-ops snapshot taken by the selector (or -1
	 * for a dead key).
	 */
	static class Processor implements Runnable{
		
		private SelectionKey key=null;
		private int readyops;
		
		public Processor(SelectionKey key, int readyops){
			this.key=key;
			this.readyops=readyops;
		}
		public void run(){
			PacketAssembler pasm=(PacketAssembler)key.attachment();
			// Checked again because another task or the selector thread may have detached or
			// invalidated the assembler between queueing and running.
			if(pasm==null || !pasm.isValid()){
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
				return;
			}
			synchronized(pasm.getLockObject()){
				try{
					// -1 comes from process, where key and channel are already gone, so only the
					// assembler is closed here.
					if(readyops==-1 || !key.isValid() || !((SocketChannel)key.channel()).isOpen()){
						close(pasm);
						return;
					}
					// Read is checked before write and connect, so one task handles one op;
					// readyops 5 (OP_READ 1 | OP_WRITE 4) handles only the read.
					if((readyops & SelectionKey.OP_READ)==SelectionKey.OP_READ){ //read
						// Plain read path: not SSL, and no TLS upgrade handshake in progress.
						if(!pasm.isSSL() && !(pasm.isTLS() && pasm.isHSStarted())){
							pasm.readData(key);
							key.interestOps(key.interestOps() | SelectionKey.OP_READ); // keeps what readData set (switchTLS from onData)
						}
						else{
							if(!pasm.isHSDone()){
								// true means the handshake finished. If doHandshake leaves
								// interest ops at 0, the check after the try re-arms OP_READ.
								boolean status=pasm.doHandshake(key);
								if(status){
									pasm.setHSDone();
									key.interestOps(SelectionKey.OP_READ);
									pasm.setConnectionStatus(true);
									pasm.onHandshake();
									pasm.readData(key);
								}					
							}else{
								pasm.readData(key);
								key.interestOps(key.interestOps() | SelectionKey.OP_READ);
							}
						}
					}else if((readyops & SelectionKey.OP_WRITE)==SelectionKey.OP_WRITE){ //write
						// Write readiness during a handshake, SSL from the start or a TLS upgrade
						// in progress, feeds doHandshake; otherwise the key goes to handleWrite.
						if((pasm.isSSL() && !pasm.isHSDone()) || (pasm.isTLS() && pasm.isHSStarted() && !pasm.isHSDone())){
							boolean hsstaus=pasm.doHandshake(key);
							if(hsstaus){
								pasm.setHSDone();
								key.interestOps(SelectionKey.OP_READ);
								pasm.setConnectionStatus(true);
								pasm.onHandshake();
								pasm.readData(key);
							}
						}
						else{
							pasm.handleWrite(key);
						}
					}else if((readyops & SelectionKey.OP_CONNECT)==SelectionKey.OP_CONNECT){ //connect
						try{
							// false means the connect is still pending. Past the retry limit the
							// key leaves the timeout tracker, onConnectFailure gets the elapsed ms
							// (started at 1000, now 4000 gives 3000) and the key is torn down;
							// otherwise OP_CONNECT is re-armed and another retry is counted.
							boolean finishconnect=pasm.getSocketChannel().finishConnect();
							if(!finishconnect){
								if(pasm.isConnectRetryLimitExceeded()){
									ConnectTimeOutListener.TRACKER.remove(pasm.getConnectExpireTime(),key);
									pasm.onConnectFailure(System.currentTimeMillis()-pasm.getInitConnectTime());
									if(key!=null){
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
									return;
								}
								key.interestOps(SelectionKey.OP_CONNECT);
								pasm.incrementConnectRetry();
								return;
							}
							else{
								// Connected, so the timeout listener must no longer expire this
								// key.
								ConnectTimeOutListener.TRACKER.remove(pasm.getConnectExpireTime(),key);
							}
						}catch(Exception ex){
							// finishConnect threw: untrack, close, report the failure and tear
							// down; the inner catch swallows errors from the callback or teardown.
							ConnectTimeOutListener.TRACKER.remove(pasm.getConnectExpireTime(),key);
							close(pasm);
							try{
								pasm.onConnectFailure(System.currentTimeMillis()-pasm.getInitConnectTime());
								SocketChannel sc=null;
								try{
									sc=(SocketChannel)key.channel();
								}catch(Exception e){
									logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL TYPECAST ",e);
								}
								try{
									key.cancel();
								}catch(Exception e){
									logger.log(Level.INFO,"EXCEPTION IN KEY CANCEL ",e);
								}
								try{
									if(sc.isOpen()){
										sc.close();
									}
								}catch(Exception e){
									logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL CLOSE ",e);
								}
								key.attach(null);
							}catch (Exception e) {
							}
							return;
						}

						// Only SSL starts a handshake at connect time; TLS connections take the
						// plain branch and upgrade later.
						if(pasm.isSSL()){
							if(!pasm.isHSDone()){
								boolean status=pasm.doHandshake(key);
								if(status){
									pasm.setHSDone();
									key.interestOps(SelectionKey.OP_READ);
									pasm.setConnectionStatus(true);
									pasm.onHandshake();
								}
							}
							else{
								key.interestOps(SelectionKey.OP_READ);
								pasm.setConnectionStatus(true);
								pasm.onConnect();
							}
						}
						else{
							key.interestOps(SelectionKey.OP_READ);
							pasm.setConnectionStatus(true);
							pasm.onConnect();
						}
					}
				}catch(ConnectException ce){
					logger.log(Level.FINE,"[NIOCLIENT][NET DATA PROCESSOR EXCEPTION]",ce);
					close(pasm);
					if((ce.getMessage() != null) && (ce.getMessage().contains("Connection refused"))){
						try{
							if(key!=null){
								pasm.onDisconnect(NioTCPConstants.RETRY);
							}
						}catch(Exception ex){
							logger.log(Level.INFO,"Exception ",ex);
						}
						return;
					}
				}catch(NIOSSLCertificateException excep){
					logger.log(Level.FINE,"[NIOCLIENT][NET DATA PROCESSOR EXCEPTION]",excep);
					close(pasm);
					if(key!=null){
					SocketChannel sc=null;
					try{
						sc=(SocketChannel)key.channel();
					}catch(Exception e){
						logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL TYPECAST ",e);
					}
					try{
						key.cancel();
					}catch(Exception e){
						logger.log(Level.INFO,"EXCEPTION IN KEY CANCEL ",e);
					}
					try{
						if(sc.isOpen()){
							sc.close();
						}
					}catch(Exception e){
						logger.log(Level.INFO,"EXCEPTION IN SOCKET CHANNEL CLOSE ",e);
					}
					key.attach(null);
					return;
					}
				}catch(IOException ce){
					logger.log(Level.FINE,"[NIOCLIENT][NET DATA PROCESSOR EXCEPTION]",ce);
					close(pasm);
					if((ce.getMessage() != null) && (ce.getMessage().contains("Connection timed out"))){
						try{
							if(key!=null){
								pasm.onDisconnect(NioTCPConstants.RETRY);
							}
						}catch(Exception ex){
							logger.log(Level.INFO,"Exception ",ex);
						}
						return;
					}
					pasm.onDisconnect(NioTCPConstants.DISCONNECT);
					if(key!=null){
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
					return;
				}catch(Exception e){
					logger.log(Level.FINE,"[NIOCLIENT][NET DATA PROCESSOR EXCEPTION]",e);
					pasm.setConnectionStatus(false);
					pasm.onDisconnect(NioTCPConstants.DISCONNECT);
					if(key!=null){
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
					return;
				}
				// handleKey cleared the interest ops before queueing; if nothing in this run set
				// new ones, the key would never be selected again, so OP_READ is restored.
				if(key!=null && key.isValid() && (key.interestOps()==0)){
					try{
						key.interestOps(SelectionKey.OP_READ);
					}catch(Exception e){
					}

				}
				return;
			} // synch
		}

		/**
		 * Logs and swallows, so a failing close does not abort the cleanup that follows.
		 */
		private void close(PacketAssembler pasm){
			try {
				pasm.close();				
			} catch (Exception ex) {
				logger.log(Level.INFO,"Exception tcp close ",ex);
			}
		}
	}
}
