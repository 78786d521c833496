package com.adventnet.wms.nioclient.http;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The reply to an HttpRequest: status, headers (looked up without regard to case), and the body, either whole
 * or as chunks queued as they are read (chunked, async, stream and websocket replies).
 */
public class HttpResponse
{
	private static Logger logger = Logger.getLogger(HttpResponse.class.getName());

	private int responseCode = -1;
	private String responseMessage = "";
	private Hashtable<String, String> headers = new Hashtable<String, String>();
	private byte[] body = null;
	private ConcurrentLinkedQueue<byte[]> chunks = new ConcurrentLinkedQueue<byte[]>();
	private int chunkQueueLimit = 25;
	private boolean asyncMode = false;
	private boolean streamMode = false;
	private boolean wsResponse = false;
	private Multipart multipart = null;

	public void setResponseCode(String code)
	{
		responseCode = Integer.parseInt(code.trim());
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseMessage(String message)
	{
		responseMessage = message;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void addHeader(String name, String value)
	{
		headers.put(name.toLowerCase(), value);
	}

	public String getResponseHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public boolean isChunked()
	{
		return "chunked".equalsIgnoreCase(getResponseHeader("transfer-encoding"));
	}

	public boolean isKeepAliveEnabled()
	{
		return !"close".equalsIgnoreCase(getResponseHeader("connection"));
	}

	public boolean isMultipart()
	{
		String type = getResponseHeader("content-type");
		return type != null && type.toLowerCase().startsWith("multipart/");
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public byte[] getBody()
	{
		return body;
	}

	public boolean isBodyEmpty()
	{
		return body == null || body.length == 0;
	}

	/**
	 * Queues a chunk of the reply; past the queue limit (-1 for none) the oldest chunk is dropped.
	 */
	public void addChunk(byte[] chunk)
	{
		if(chunkQueueLimit > 0 && chunks.size() >= chunkQueueLimit)
		{
			chunks.poll();
			logger.log(Level.INFO, "Response chunk queue limit {0} reached, oldest chunk dropped", new Object[] {chunkQueueLimit});
		}
		chunks.add(chunk);
	}

	/**
	 * @return the oldest queued chunk, or null when none is queued
	 */
	public byte[] getChunk()
	{
		return chunks.poll();
	}

	public boolean isChunkAvailable()
	{
		return !chunks.isEmpty();
	}

	public void setResponseChunkQueueLimit(int limit)
	{
		chunkQueueLimit = limit;
	}

	public void setAsyncMode()
	{
		asyncMode = true;
	}

	public void setStreamMode()
	{
		streamMode = true;
	}

	/**
	 * Makes the chunk queue the queue of websocket frames read.
	 */
	public void prepareWSResponseQueue()
	{
		wsResponse = true;
		chunks = new ConcurrentLinkedQueue<byte[]>();
	}

	public void setMultipartData(Multipart multipart)
	{
		this.multipart = multipart;
	}

	public Multipart getMultipartData()
	{
		return multipart;
	}
}
