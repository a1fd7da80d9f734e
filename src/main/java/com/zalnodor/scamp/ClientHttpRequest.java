package com.zalnodor.scamp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends a multipart/form-data POST and returns the response stream. One request runs at a time;
 * abort() cuts the one in progress.
 */
public class ClientHttpRequest {
	private static final String BOUNDARY = "----HiWayBoundary" + Long.toString(System.currentTimeMillis(), 36);

	private static volatile HttpURLConnection connection;

	public static InputStream post(URL url, Map<String, String> parameters) throws IOException {
		Object[] pairs = new Object[parameters.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			pairs[i++] = e.getKey();
			pairs[i++] = e.getValue();
		}
		return post(url, pairs);
	}

	public static InputStream post(URL url, Object[] parameters) throws IOException {
		return post(url, parameters, null);
	}

	/**
	 * parameters holds name/value pairs. When file is given, it is sent as the file of the
	 * "uploadedfile" pair, whose value is the file name.
	 */
	public static InputStream post(URL url, Object[] parameters, InputStream file) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		connection = c;
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream os = c.getOutputStream();
		for (int i = 0; i < parameters.length; i += 2) {
			boolean isFile = file != null && "uploadedfile".equals(parameters[i]);
			write(os, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + parameters[i] + "\""
					+ (isFile ? "; filename=\"" + parameters[i + 1] + "\"\r\nContent-Type: application/octet-stream" : "")
					+ "\r\n\r\n");
			if (isFile) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = file.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
				file.close();
			} else {
				write(os, String.valueOf(parameters[i + 1]));
			}
			write(os, "\r\n");
		}
		write(os, "--" + BOUNDARY + "--\r\n");
		os.close();
		return c.getInputStream();
	}

	private static void write(OutputStream os, String s) throws IOException {
		os.write(s.getBytes("UTF-8"));
	}

	/**
	 * Disconnects the request in progress; its caller gets an IOException.
	 */
	public static void abort() {
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}
}
