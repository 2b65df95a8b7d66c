/*
 * Collects file parts and headers in insertion order, then send posts them as one
 * multipart/form-data request through HttpClient.open and returns the whole reply as bytes,
 * including an error body. Each file is read fully into memory and written as its own part under
 * its map name, with its file name and an octet-stream type.
 */
package com.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * multipart/form-data 文件上传
 */
public class HttpFileUtil {

	private String url;
	private Map<String, File> files = new LinkedHashMap<String, File>();
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpFileUtil(String url) {
		this.url = url;
	}

	public void addFileParameter(String name, File file) {
		files.put(name, file);
	}

	public void addHeaderParameter(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * 发送请求
	 * 
	 * @return 响应内容
	 */
	public byte[] send() throws Exception {
		String boundary = "----" + System.currentTimeMillis();
		HttpURLConnection connection = HttpClient.open(url, headers, "POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		for (Map.Entry<String, File> file : files.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
					+ file.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(Files.readAllBytes(file.getValue().toPath()));
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter is the boundary followed by --. With no files, this line is the
		// entire body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		InputStream in = HttpClient.response(connection);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// transferTo needs Java 9 or later.
		in.transferTo(result);
		in.close();
		return result.toByteArray();
	}
}
