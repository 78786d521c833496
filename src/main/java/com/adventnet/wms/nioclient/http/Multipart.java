package com.adventnet.wms.nioclient.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A multipart body: the parts of a multipart reply that HttpRequest reads, or of a request body it sends.
 */
public class Multipart
{
	private static String NEWLINE = "\r\n";

	private String contentType;
	private String boundary;
	private String charset;
	private ArrayList<Part> parts = new ArrayList<Part>();
	private String preamble = "";
	private String epilogue = "";
	private byte[] data = new byte[0];

	public Multipart(String contentType, String boundary, String charset)
	{
		this.contentType = contentType;
		this.boundary = boundary;
		this.charset = charset;
	}

	public void addPart(Part part)
	{
		parts.add(part);
	}

	public ArrayList<Part> getParts()
	{
		return parts;
	}

	public void setPreambleContent(String preamble)
	{
		this.preamble = preamble;
	}

	public String getPreambleContent()
	{
		return preamble;
	}

	public void setEpilogueContent(String epilogue)
	{
		this.epilogue = epilogue;
	}

	public String getEpilogueContent()
	{
		return epilogue;
	}

	/**
	 * Builds the body from the parts, each after its boundary line, closed by the final boundary.
	 *
	 * @param withPreambleAndEpilogue whether the preamble and epilogue are written around the parts
	 */
	public void processMultipart(boolean withPreambleAndEpilogue) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		if(withPreambleAndEpilogue && !preamble.isEmpty())
		{
			sb.append(preamble).append(NEWLINE);
		}
		for(Part part : parts)
		{
			sb.append("--").append(boundary).append(NEWLINE).append(part.toText()).append(NEWLINE);
		}
		sb.append("--").append(boundary).append("--").append(NEWLINE);
		if(withPreambleAndEpilogue && !epilogue.isEmpty())
		{
			sb.append(epilogue);
		}
		data = sb.toString().getBytes(charset);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getContentLength()
	{
		return data.length;
	}

	public String getContentType()
	{
		return contentType.contains("boundary=") ? contentType : contentType + "; boundary=" + boundary;
	}
}
