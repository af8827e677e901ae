/*
 * Posts a URL-encoded UTF-8 form and returns the whole response body as a string, throwing
 * IOException for any status other than 200; the finally block disconnects in every case.
 */
package com.lanvetec.util.httputil;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpUtil {
	private static final String CHARSET = "UTF-8";

	/**
	 * 以UTF-8表单POST参数，返回响应正文；失败时抛出异常。
	 */
	public static String doPost(String url, List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair param : params) {
			// Pairs are joined with '&', so [type=getMsgNum, handSet=139] becomes
			// "type=getMsgNum&handSet=139"; URLEncoder turns a space into '+'.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getName(), CHARSET)).append('=')
					.append(URLEncoder.encode(param.getValue(), CHARSET));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + CHARSET);
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes(CHARSET));
			out.close();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				body.write(buffer, 0, read);
			}
			in.close();
			// The body is decoded only after all bytes are collected, so a multibyte UTF-8
			// character split across two 1024-byte reads stays whole.
			return body.toString(CHARSET);
		} finally {
			connection.disconnect();
		}
	}
}
