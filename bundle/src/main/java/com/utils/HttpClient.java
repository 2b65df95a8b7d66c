/*
 * Opens HttpURLConnections with the given method, a 30 s connect timeout, a 60 s read timeout and
 * the caller's headers, optionally sends a UTF-8 JSON body, and returns the response stream. open
 * and response are package-visible, so HttpFileUtil sends multipart uploads with the same setup.
 * For a status of 400 or more, the error body is returned when there is one, so callers parse
 * error replies the same way as normal ones.
 */
package com.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.sf.json.JSONObject;

/**
 * HTTP请求工具
 */
public class HttpClient {

	/**
	 * 初始化HTTPS连接
	 */
	public static void initHttps() throws Exception {
		// Null key managers, trust managers and random source make init use the defaults, and the
		// factory then serves every HttpsURLConnection created later in this JVM.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}

	/**
	 * GET请求
	 * 
	 * @return 响应内容
	 */
	public static InputStream httpRequest(String url) throws Exception {
		return httpRequest(url, null, "GET");
	}

	/**
	 * Null headers add no request properties, because open skips the map.
	 */
	public static InputStream httpRequest(String url, Map<String, String> headers) throws Exception {
		return httpRequest(url, headers, "GET");
	}

	/**
	 * 以指定方法请求
	 * 
	 * @return 响应内容，出错时为错误内容
	 */
	public static InputStream httpRequest(String url, Map<String, String> headers, String method) throws Exception {
		return response(open(url, headers, method));
	}

	/**
	 * POST提交JSON
	 */
	public static InputStream httpRequestJson(String url, Map<String, String> headers, JSONObject json) throws Exception {
		HttpURLConnection connection = open(url, headers, "POST");
		// Headers and doOutput must be set before getOutputStream, because after that call they
		// can no longer change.
		connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
		return response(connection);
	}

	static HttpURLConnection open(String url, Map<String, String> headers, String method) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	static InputStream response(HttpURLConnection connection) throws Exception {
		// If an error status has no body, getInputStream throws an IOException for that status
		// instead of returning a stream.
		if (connection.getResponseCode() >= 400 && connection.getErrorStream() != null) {
			return connection.getErrorStream();
		}
		return connection.getInputStream();
	}
}
