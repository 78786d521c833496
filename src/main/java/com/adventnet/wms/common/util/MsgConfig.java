package com.adventnet.wms.common.util;

public class MsgConfig
{
	private long msgConfig = 0;

	//When the lowest bit is set transcripts are written.
	//When the second bit is set the packet is dispatched.
	final private long writeTranscript = 1;//pos = 0
	final private long dispatch = 2;//pos = 1
	
	public MsgConfig(long msgConfig)
	{
		this.msgConfig = msgConfig;
	}
	
	public MsgConfig(boolean transcriptWriteFlag,boolean dispatchFlag)
	{
		if(transcriptWriteFlag)
		{
			setTranscriptWriteFlag();
		}
		if(dispatchFlag)
		{
			setDispatchFlag();
		}
	}
	
	public long getMsgConfig()
	{
		return this.msgConfig;
	}
	
	public void setTranscriptWriteFlag()
	{
		msgConfig = msgConfig | writeTranscript;
	}
	
	public void setDispatchFlag()
	{
		msgConfig = msgConfig | dispatch;
	}

	/**
	 * Returns true only if the write transcript flag is turned on.
	 */
	public boolean isTransWriteEnabled()
	{
		return (msgConfig&writeTranscript)==0?false:true;
	}
	/**
	 * Returns true only if the dispatch flag is turned on.
	 */
	public boolean isDispatchEnabled()
	{
		return (msgConfig&dispatch)==0?false:true;
	}
	
	public String toString()
	{
		return String.valueOf(msgConfig);
	}
}
