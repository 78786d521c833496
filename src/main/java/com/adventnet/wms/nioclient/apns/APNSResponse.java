package com.adventnet.wms.nioclient.apns;

/**
 * The error reply of the gateway to a notification: command (8), status and the notification's identifier.
 */
public class APNSResponse
{
	private int command;
	private int status;
	private int identifier;

	public APNSResponse(int command, int status, int identifier)
	{
		this.command = command;
		this.status = status;
		this.identifier = identifier;
	}

	public int getCommand()
	{
		return command;
	}

	public int getStatus()
	{
		return status;
	}

	public int getIdentifier()
	{
		return identifier;
	}
}
