/*
 * Builds the GET, POST, DELETE and multipart requests to the server and hands them to HttpManager.
 * prepare adds the token, the If-Match version and any extra headers to every request. Most calls
 * return the decoded body as a string, while download and uploadFile work with files and streams.
 * copy is the shared byte pump that IOUtil also uses.
 */
package com.quararex.in.maiku.util;

import android.net.Uri;

import com.quararex.in.maiku.api.Inote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Calls to the notes server through HttpManager. Each request carries the user's token in the
 * query parameter auth, as the note's file links do, and a version, where given, in If-Match, so
 * the server can answer 412 to a stale one. A status other than 2xx throws
 * ApiRequestErrorException with the status as its code.
 */
public class HttpUtil {

	public static String get(String url) throws IOException {
		return getWithHeader(url, null);
	}

	public static String getWithHeader(String url, Map<String, String> headers)
			throws IOException {
		return HttpManager.executeRequest(prepare(new HttpGet(url), null, headers));
	}

	public static String post(String url, String version, JSONObject body)
			throws IOException {
		// A null body posts with no entity at all.
		return postWithHeader(url, version, body, null);
	}

	public static String postWithHeader(String url, String version,
			JSONObject body, Map<String, String> headers) throws IOException {
		HttpPost post = new HttpPost(url);
		if (body != null) {
			StringEntity entity = new StringEntity(body.toString(), "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			post.setEntity(entity);
		}
		return HttpManager.executeRequest(prepare(post, version, headers));
	}

	public static void delete(String url, String version) throws IOException {
		HttpManager.executeRequest(prepare(new HttpDelete(url), version, null));
	}

	/**
	 * A multipart/form-data post: each param as a field, then the file under fileField. Returns
	 * the answer's body.
	 */
	public static InputStream uploadFile(String url, List<NameValuePair> params,
			InputStream file, String fileField, String fileName)
			throws IOException {
		// The time in the boundary makes it differ between calls; the parts are assembled in
		// memory, so the whole file is held as bytes before sending.
		String boundary = "----MaikuBoundary" + System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each field is its own part: a boundary line, the disposition with the name, a blank
		// line, then the value.
		for (NameValuePair param : params) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
					+ param.getName() + "\"\r\n\r\n" + param.getValue() + "\r\n")
					.getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
				+ fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
				.getBytes("UTF-8"));
		try {
			copy(file, out);
		} finally {
			// The caller's stream is closed here whether the copy succeeds or not, so it must not
			// be used afterwards.
			file.close();
		}
		// The closing boundary ends with two dashes, which marks where the last part stops.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		String result = HttpManager.executeRequest(prepare(post, null, null));
		// The body is read fully as a string and then wrapped again, so the returned stream is
		// already in memory.
		return new ByteArrayInputStream(result.getBytes("UTF-8"));
	}

	/**
	 * Saves the body of a GET to file; a failed download leaves no file behind.
	 */
	static void download(String url, File file) throws IOException {
		// Makes the target's folders first, because the cache paths point into folders that may
		// not exist yet.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			// Uses execute rather than executeRequest, so the entity streams straight to the file
			// without becoming a string.
			HttpManager.execute(prepare(new HttpGet(url), null, null)).writeTo(out);
			out.close();
		} catch (IOException e) {
			// The stream is closed before the delete so the partly written file can be removed.
			out.close();
			file.delete();
			throw e;
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 only at the end of the stream; each shorter read is written as it comes.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private static HttpRequestBase prepare(HttpRequestBase request,
			String version, Map<String, String> headers) {
		String token = Inote.getUserToken();
		if (token != null) {
			// The token is appended to the existing URL: a URL with a query gets "&auth=" and one
			// without gets "?auth=", followed by the encoded token.
			String url = request.getURI().toString();
			request.setURI(URI.create(url + (url.contains("?") ? "&" : "?")
					+ "auth=" + Uri.encode(token)));
		}
		if (version != null) {
			// Set only when a caller passes a version; get and uploadFile never do.
			request.setHeader("If-Match", version);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// setHeader replaces any earlier value, so an extra header named If-Match
				// overrides the version.
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		return request;
	}
}
