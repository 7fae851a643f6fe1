/*
 * Owns the single static HTTP client that every request goes through, configured in
 * createHttpClient and replaced whole by recreateHttpManager. setUserAgent stores the agent so
 * that a recreated client gets it again. execute is the one gate: it checks connectivity first,
 * then turns any non-2xx status into an exception after draining the body. Callers therefore only
 * ever receive entities from successful answers.
 */
package com.quararex.in.maiku.util;

import com.quararex.in.maiku.api.Inote;
import com.quararex.in.maiku.exception.ApiRequestErrorException;
import com.quararex.in.maiku.exception.NotConnectException;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * The one HTTP client of the app, shared by HttpUtil and the screens. It goes through the JVM's
 * proxy setting (http.proxyHost, http.proxyPort) and follows no redirect, so a Wi-Fi login page
 * comes back as the error "302".
 */
public class HttpManager {
	/**
	 * Replaced whole by recreateHttpManager; execute reads it without locking and uses whichever
	 * client is current at that moment.
	 */
	private static DefaultHttpClient httpClient = createHttpClient();
	/**
	 * Remembered so that a new client gets the same agent.
	 */
	private static String userAgent;

	public static synchronized void setUserAgent(String agent) {
		userAgent = agent;
		HttpProtocolParams.setUserAgent(httpClient.getParams(), agent);
	}

	/**
	 * After a login: a new client, so nothing of the last session's connections is reused.
	 */
	public static synchronized void recreateHttpManager() {
		// Shutting down the old manager closes its pooled connections before the new client takes
		// over.
		httpClient.getConnectionManager().shutdown();
		httpClient = createHttpClient();
		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
		}
	}

	/**
	 * The body of a 2xx answer. Without a network it throws "no connected"; any other status
	 * throws ApiRequestErrorException whose code is the status, e.g. "404".
	 */
	public static String executeRequest(HttpUriRequest request) throws IOException {
		HttpEntity entity = execute(request);
		// A 2xx answer with no body gives null, not an empty string.
		return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
	}

	static HttpEntity execute(HttpUriRequest request) throws IOException {
		// Checked before any connection attempt, so offline calls fail at once with
		// NotConnectException.
		if (!Inote.isConnected()) {
			throw new NotConnectException("no connected");
		}
		HttpResponse response = httpClient.execute(request);
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			// Draining the error body releases the pooled connection before the throw.
			EntityUtils.consume(response.getEntity());
			throw new ApiRequestErrorException(String.valueOf(status));
		}
		return response.getEntity();
	}

	private static DefaultHttpClient createHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient(
				new ThreadSafeClientConnManager());
		HttpClientParams.setRedirecting(client.getParams(), false);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client
				.getConnectionManager().getSchemeRegistry(), ProxySelector
				.getDefault()));
		return client;
	}
}
