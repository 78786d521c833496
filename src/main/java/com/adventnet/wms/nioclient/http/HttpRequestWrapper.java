/*
 * Holds a request's fixed details, all set in the constructor, and three settable slots: the uri,
 * the response and the HttpRequest.
 */
package com.adventnet.wms.nioclient.http;

import java.util.HashMap;

/**
 * What a listener is handed with each event: the request's host, port, type, url, headers and params,
 * its HttpResponse once one is read, and the HttpRequest itself.
 */
public class HttpRequestWrapper
{
	private String host;
	private int port;
	private String reqType;
	private boolean https;
	private String url;
	/**
	 * Not a constructor argument, so getURI returns null until setURI is called.
	 */
	private String uri;
	/**
	 * Stored by reference, not copied, so later changes the caller makes to the passed map show
	 * through getHeaders, and through getParams for params.
	 */
	private HashMap headers;
	private HashMap params;
	/**
	 * Null until setResponse is called, so a listener must check it before reading the reply.
	 */
	private HttpResponse response;
	private HttpRequest request;

	public HttpRequestWrapper(String host, int port, String reqType, boolean https, String url, HashMap headers, HashMap params)
	{
		this.host = host;
		this.port = port;
		this.reqType = reqType;
		this.https = https;
		this.url = url;
		this.headers = headers;
		this.params = params;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getRequestType()
	{
		return reqType;
	}

	public String getURL()
	{
		return url;
	}

	public void setURI(String uri)
	{
		this.uri = uri;
	}

	public String getURI()
	{
		return uri;
	}

	public HashMap getHeaders()
	{
		return headers;
	}

	public HashMap getParams()
	{
		return params;
	}

	public String getCompleteHost()
	{
		return (https ? "https://" : "http://") + host + ":" + port;
	}

	public void setResponse(HttpResponse response)
	{
		this.response = response;
	}

	public HttpResponse getResponse()
	{
		return response;
	}

	public void setRequest(HttpRequest request)
	{
		this.request = request;
	}

	public HttpRequest getRequest()
	{
		return request;
	}

	/**
	 * The request type and url joined by a space, for example "GET /x".
	 */
	public String toString()
	{
		return reqType + " " + url;
	}
}
