package com.zenderel.android.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/** Posts requests with HttpClient and hands each answer to a Handler as "RESPONSE"... */
public class HTTPRequestHelper
{
	/**
	 * Bundle key of every message sent to the handler.
	 */
	private static final String RESPONSE = "RESPONSE";
	
	private final ResponseHandler<String> mResponseHandler;
	private final Handler mHandler;
	
	public HTTPRequestHelper(ResponseHandler<String> responseHandler, Handler handler)
	{
		this.mResponseHandler = responseHandler;
		this.mHandler = handler;
	}
	
	/** Posts the body to the url; when the post fails the handler gets the error as the response... */
	public void performPost(String url, String user, String password, Map<String, String> headers, String body)
	{
		try
		{
			// TLS through the JVM's own sockets: httpclient's SSLConnectionSocketFactory
			// can't load next to the older org.apache.http.conn.ssl classes of the platform...
			HttpClientBuilder builder = HttpClientBuilder.create()
					.setSSLSocketFactory(new TLSSocketFactory(SSLContext.getDefault().getSocketFactory()));
			// Without a user no credentials are set and the password is not used. AuthScope.ANY
			// offers them to any host or realm that asks.
			if (user != null)
			{
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
				builder.setDefaultCredentialsProvider(credentials);
			}
			
			HttpPost post = new HttpPost(url);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
					post.addHeader(header.getKey(), header.getValue());
			}
			// A null body makes StringEntity throw, and the handler then gets that as an error.
			post.setEntity(new StringEntity(body, ContentType.create("text/xml", "utf-8")));
			
			// One client per post, closed when the post ends.
			try (CloseableHttpClient client = builder.build())
			{
				// The response handler sends the message itself, so its return value is not used
				// here.
				client.execute(post, mResponseHandler);
			}
		}
		// (A connect timeout ends in a LinkageError: the platform's older
		// ConnectTimeoutException lacks the constructor httpclient calls...)
		catch (Exception | LinkageError e)
		{
			// Every failure becomes a single message starting "Error - ", and receivers can only
			// tell it from a body by that prefix.
			sendResponse(mHandler, "Error - " + e);
		}
	}
	
	/** Returns a response handler that hands the body of a successful answer, or the error, to the handler... */
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler)
	{
		return new ResponseHandler<String>()
		{
			@Override public String handleResponse(HttpResponse response) throws IOException
			{
				StatusLine status = response.getStatusLine();
				String result = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "utf-8");
				
				// Any status of 300 or above, or an answer with no body, is an error, for example
				// "Error - HTTP/1.1 404 Not Found".
				if (status.getStatusCode() >= 300 || result == null)
					sendResponse(handler, "Error - " + status);
				else
					sendResponse(handler, result);
				
				return result;
			}
		};
	}
	
	private static void sendResponse(Handler handler, String response)
	{
		// The message runs on the looper thread of the handler.
		Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(RESPONSE, response);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	/** Opens TLS connections with the default SSL context, checking the host name... */
	private static class TLSSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory
	{
		private final SSLSocketFactory mFactory;
		
		TLSSocketFactory(SSLSocketFactory factory)
		{
			this.mFactory = factory;
		}
		
		@Override public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException
		{
			// A plain TCP connection is made first, with the timeout, and TLS is layered over it.
			Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			// The host name rather than the address is passed, so the name check matches it.
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}
		
		@Override public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException
		{
			// autoClose true: closing the TLS socket also closes the plain socket under it.
			SSLSocket ssl = (SSLSocket) mFactory.createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			// With "HTTPS", the handshake checks that the certificate names the host.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			// The handshake happens now so that failures are thrown inside the connect.
			ssl.startHandshake();
			return ssl;
		}
	}
}
