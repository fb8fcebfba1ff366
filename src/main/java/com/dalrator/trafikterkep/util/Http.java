/*
 * Wraps HttpURLConnection for GET and POST calls. Each call goes through open (timeouts), post
 * when there is a body, and read (status check and UTF-8 reader). The String-returning POST forms
 * drain and close that reader with readAll; the Stream forms give it to the caller.
 */
package com.dalrator.trafikterkep.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP client of HttpObjectServices. String bodies are sent as UTF-8 JSON, byte[] bodies as
 * gzip-compressed JSON. Answers are read as UTF-8; any status but 200 is an IOException.
 */
public class Http {
	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	/** The caller must close the returned reader. */
	public Reader executeHttpGetStream(String url) throws IOException {
		// A new connection uses GET by default, so no method is set.
		return read(open(url));
	}

	public String executeHttpPost(String url, String body) throws IOException {
		return readAll(executeHttpPostStream(url, body));
	}

	public String executeHttpPost(String url, byte[] gzippedBody) throws IOException {
		return readAll(executeHttpPostStream(url, gzippedBody));
	}

	public Reader executeHttpPostStream(String url, String body) throws IOException {
		return post(url, body.getBytes(StandardCharsets.UTF_8), false);
	}

	public Reader executeHttpPostStream(String url, byte[] gzippedBody) throws IOException {
		return post(url, gzippedBody, true);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static Reader post(String url, byte[] body, boolean gzipped) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// The body length is known, so it is sent with a fixed Content-Length and without being
		// buffered first.
		conn.setFixedLengthStreamingMode(body.length);
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		// The bytes must already be gzip data; this only labels them.
		if (gzipped)
			conn.setRequestProperty("Content-Encoding", "gzip");
		OutputStream os = conn.getOutputStream();
		try {
			os.write(body);
		}
		finally {
			// The body stream is closed before the response code is asked for.
			os.close();
		}
		return read(conn);
	}

	private static Reader read(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any other status, such as 201 or 204, is an error too.
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP error code: " + code);
		}
		return new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
	}

	private static String readAll(Reader reader) throws IOException {
		try {
			StringWriter sw = new StringWriter();
			char[] buf = new char[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = reader.read(buf)) > 0; )
				sw.write(buf, 0, n);
			return sw.toString();
		}
		finally {
			// Runs even when reading fails, so callers of executeHttpPost never close anything.
			reader.close();
		}
	}
}
