package com.adventnet.wms.nioclient.http;

import java.util.LinkedHashMap;

/**
 * One part of a multipart body: its headers and its content, read from the text between two boundaries
 * ("name: value" lines, an empty line, then the content).
 */
public class Part
{
	private static String NEWLINE = "\r\n";

	private LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
	private String content = "";
	/**
	 * @param rawPart the text between two boundaries
	 * @param charset the charset the text was decoded with
	 */
	public Part(String rawPart, String charset)
	{
		if(rawPart.startsWith(NEWLINE))
		{
			rawPart = rawPart.substring(NEWLINE.length());
		}
		int headerEnd = rawPart.indexOf(NEWLINE + NEWLINE);
		String headerText = headerEnd < 0 ? "" : rawPart.substring(0, headerEnd);
		content = headerEnd < 0 ? rawPart : rawPart.substring(headerEnd + 4);
		if(content.endsWith(NEWLINE))
		{
			content = content.substring(0, content.length() - NEWLINE.length());
		}
		for(String line : headerText.split(NEWLINE))
		{
			String[] tokens = line.split(":", 2);
			if(tokens.length == 2)
			{
				headers.put(tokens[0].trim().toLowerCase(), tokens[1].trim());
			}
		}
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public String getContent()
	{
		return content;
	}

	String toText()
	{
		StringBuilder sb = new StringBuilder();
		for(String name : headers.keySet())
		{
			sb.append(name).append(": ").append(headers.get(name)).append(NEWLINE);
		}
		return sb.append(NEWLINE).append(content).toString();
	}
}
