/*
 * Sends the stored content as a query parameter of a POST request with an empty body, and keeps
 * the reply body decoded as UTF-8. The constructor fixes the content, requestOverview performs the
 * exchange and fills the response, and getResponse then returns it. Before any successful request,
 * getResponse returns the empty string. Each attempt opens a fresh connection through
 * openConnection and reads the body through readStream.
 */
package com.evrovan.speech.offlineutility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class OverviewFetcher
{

	private String content = "";
	/**
	 * Stays empty until a request gets HTTP 200; a failed attempt leaves the earlier value in
	 * place.
	 */
	private String response = "";

	public String getResponse()
	{
		return this.response;
	}
	
	private String readStream(InputStream is, String decode) throws IOException
	{
		StringBuilder sb = new StringBuilder();

		InputStreamReader isr = new InputStreamReader(is, decode);
		char[] buf = new char[256];
		int len = 0;
		while ((len = isr.read(buf)) != -1)
		{
			// Appends only len chars, so a short final read adds no stale characters from the
			// buffer.
			sb.append(buf, 0, len);
		}
		isr.close();

		return sb.toString();
	}
	
	private HttpURLConnection openConnection(URL url) throws IOException {
	    HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
	    httpCon.setDoOutput(true);
	    httpCon.setDoInput(true);
	    httpCon.setRequestMethod("POST");
	    httpCon.setConnectTimeout(10000);
	    httpCon.setReadTimeout(10000);
	    httpCon.setUseCaches(false);
	    httpCon.setInstanceFollowRedirects(false);
	    httpCon.addRequestProperty("Accept-Charset", "UTF-8");
	    httpCon.addRequestProperty("Accept-Encoding", "identity");
	    httpCon.connect();
	    return httpCon;
	}

	public OverviewFetcher(String content)
	{
		this.content = content;
	}

	// Makes up to two attempts; returns 0 on success or a negative error code.
	public int requestOverview()
	{
		for (int i = 0; i <= 1; i++)
		{
			try
			{
				String urlString = "http://op.speech.evrovan.com/index.cgi?cmd=ov&content=" + this.content;
				URL url = new URL(urlString);
				HttpURLConnection httpconn = this.openConnection(url);
				// The body is left empty because the stream is only flushed and closed, so all
				// data travels in the URL.
				DataOutputStream dout = new DataOutputStream(httpconn.getOutputStream());

				dout.flush();
				dout.close();
				
				int responseCode = httpconn.getResponseCode();
				// Any other status neither returns nor throws, so the loop tries once more and
				// then falls through to -6.
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					InputStream in = httpconn.getInputStream();
					response = this.readStream(in, "UTF-8");
					in.close();
					httpconn.disconnect();
					return 0;
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				if (i < 1)
					continue;
				return -1;
			}
			catch (SocketTimeoutException e)
			{
				e.printStackTrace();
				if (i < 1)
					continue;
				return -2;
			}
			catch (ProtocolException e)
			{
				e.printStackTrace();
				if (i < 1)
					continue;
				return -3;
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				if (i < 1)
					continue;
				return -4;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				if (i < 1)
					continue;
				return -5;
			}
		}

		return -6;
	}
}
