/*
 * Sends HTTP GET and POST requests in two ways. doGet and doPost block on an HttpURLConnection and
 * return the body text. doGetQuic and doPostQuic hand the request to the bailingquic client, whose
 * byte chunks arrive at dataParser. dataParser rebuilds the body in static parse state and calls
 * the QuicHttpCallback once the counted body bytes reach the Content-Length. Because that state is
 * static and reset at each start, only one QUIC request can be parsed at a time.
 */
package com.taldato.bailingvideo.engine.binstack.http;

import bailingquic.HttpClient;
import bailingquic.IHttpCallback;

import com.taldato.bailingvideo.engine.binstack.util.BlinkUtils;
import com.taldato.bailingvideo.engine.binstack.util.FinLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class BlinkHttpClient {
	private String result = "";

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static BlinkHttpClient instance;
	private String TAG = "BlinkHttpClient";

	private static final String CONTENT_LENGTH = "content-length";
	/**
	 * Parse state for the QUIC response in progress: the body so far, the declared length, whether
	 * the header chunk was seen, and the body bytes counted.
	 */
	private static StringBuffer data = null;
	private static long content_length = 0;
	private static boolean headerInfo = false;
	private static long sum = 0;

	/**
	 * Latest QUIC client, which disconnect() closes.
	 */
	private HttpClient mHttpClient = null;

	private BlinkHttpClient() {
	}

	/**
	 * Lazily creates the shared instance and also clears the parse state on every call.
	 */
	public synchronized static BlinkHttpClient getInstance() {
		if (instance == null) {
			instance = new BlinkHttpClient();
		}
		content_length = 0;
		sum = 0;
		data = new StringBuffer();
		headerInfo = false;
		return instance;
	}

	public String doGet(String url) {
		return doRequest(GET, url, "");
	}

	public String doPost(String url, String body) {
		return doRequest(POST, url, body);
	}

	public void doGetQuic(String url, final QuicHttpCallback callback) {
		doRequestQuic(GET, url, "", callback);
	}

	public void doPostQuic(String url,String body, final QuicHttpCallback callback) {
		doRequestQuic(POST, url, body, callback);
	}

	private void doRequestQuic(String method, String url, final String body,
			final QuicHttpCallback callback) {
		HttpClient mHttpClient = null;
		// Each request parses its response from a clean state.
		content_length = 0;
		sum = 0;
		data = new StringBuffer();
		headerInfo = false;
		try {
			mHttpClient = new HttpClient();
			// Stored in the field so disconnect() can close this request later.
			this.mHttpClient = mHttpClient;
			if (method.equals(GET)) {
				mHttpClient.get(url, new IHttpCallback() {

					@Override
					public void onResponseReceived(byte[] data, Exception e) {

						dataParser(data, e, callback);
					}

				});
			} else if (method.equals(POST)) {
				mHttpClient.post(body, url, new IHttpCallback() {

					@Override
					public void onResponseReceived(byte[] data, Exception e) {
						dataParser(data, e, callback);
					}

				});
			}
		} catch (Exception e) {
			// A failure while starting the request is reported with an empty result.
			callback.onResponseReceived("", e);
			e.printStackTrace();
			disconnect();
		}
	}

	private void disconnect() {
		if (null != mHttpClient) {
			try {
				mHttpClient.disconnect();
				FinLog.i(TAG, "-------disconnect-------");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the body lines joined without separators; on any exception it returns what was read
	 * before the failure, or "" when no connection could be opened.
	 */
	private String doRequest(String method, String url, String body) {
		FinLog.i(TAG, "Do request: " + method + " : " + url);
		HttpURLConnection conn = null;
		String result = "";
		try {
			conn = getUrlConnection(url);
			if (conn == null)
				return "";
			conn.setRequestMethod(method);
			if (method.equals(POST)) {
				conn.setDoOutput(true);
			}
			conn.setDoInput(true);
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.connect();
			if (method.equals(POST)) {
				PrintWriter out = new PrintWriter(conn.getOutputStream());
				out.write(body);
				out.flush();
				out.close();
			}
			InputStreamReader in = new InputStreamReader(conn.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(in);
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				// readLine strips line terminators, so the line breaks of the body are lost here.
				result += line;
			}
			in.close();
			FinLog.i(TAG, "result: " + result);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	private HttpURLConnection getUrlConnection(String url) {
		URL urlNet = null;
		try {
			urlNet = new URL(url);
			// The prefix test is case-sensitive.
			if (url.startsWith("https")) {
				HttpsURLConnection conn = (HttpsURLConnection) urlNet
						.openConnection();
				return conn;
			} else {
				HttpURLConnection conn = (HttpURLConnection) urlNet
						.openConnection();
				return conn;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Example chunk "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello": it contains the header,
	 * so sum = 5 bytes after the blank line. The header line yields content_length 5 and "hello"
	 * is appended, so 5 == 5 ends the request. Later chunks without the header only add to sum and
	 * data.
	 */
	public void dataParser(byte[] bufs, Exception e,
			final QuicHttpCallback callback) {
		try {
			// No data with an error is a failed request: its error is handed on.
			if (null == bufs) {
				if (null != e) {
					disconnect();
					callback.onResponseReceived("", e);
				}
				return;
			}
			String str = BlinkUtils.byteArrayToStr(bufs);
			// Header names are matched in any letter case.
			String lower = str.toLowerCase(Locale.ROOT);
			if (lower.indexOf(CONTENT_LENGTH) != -1) {
				// Counts only the bytes after the blank line that ends the headers.
				sum = str.substring(str.indexOf("\r\n\r\n") + 4, str.length())
						.getBytes().length;
			} else {
				sum += str.getBytes().length;
			}

			String[] lines = str.split("\n");
			if (lower.indexOf(CONTENT_LENGTH) != -1) {
				headerInfo = true;
				StringBuffer lineBuffer = new StringBuffer();
				for (int i = 0, len = lines.length; i < len; i++) {
					String txt = lines[i];
					if (txt.equals("\r")) {
						if (i + 1 < len) {
							for (int j = i + 1; j < len; j++) {
								lineBuffer.append(lines[j]);
							}
							// The body lines are appended without "\n", while sum still counted
							// those bytes.
							data.append(lineBuffer.toString());
						}
						break;
					}
					if (txt.toLowerCase(Locale.ROOT).indexOf(CONTENT_LENGTH) != -1) {
						// Skipping the name plus one character drops the colon, so
						// "Content-Length: 5\r" trims to "5".
						String val = txt.substring(CONTENT_LENGTH.length() + 1)
								.trim();
						content_length = Long.valueOf(val);
					}
				}
			} else {
				StringBuffer lineBuffer = new StringBuffer();
				for (int i = 0, len = lines.length; i < len; i++) {
					lineBuffer.append(lines[i]);
				}
				data.append(lineBuffer.toString());
			}
			// Done either when no header chunk was seen and no length is known, or when the
			// counted bytes equal the declared length.
			if ((!headerInfo && content_length == 0)
					|| (content_length == sum) ) {
				// Closed before the callback: disconnect() closes the latest request, which
				// may be one the app starts once it has this result.
				disconnect();
				callback.onResponseReceived(data.toString(), e);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			disconnect();
			// Parse errors, such as a length that is not a number, end the request with an empty
			// result.
			callback.onResponseReceived("", e1);
		}
	}
}
