/*
 * Fetches jar content over HTTP by joining a base URL with a relative path. A static block runs
 * once at class load, reads http.properties located relative to Login's package, and replaces the
 * default base with jarHttpContext only when that value is non-empty.
 */
package com.lorsavan;

import com.utils.HttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 下载jars包的方法
 * 
 * 
 */
public class DownJars {

	private static String httpUrlTitle = "https://crm.xiaoshouyi.com";

	static {
		Properties props = new Properties();
		InputStream fis = Login.class.getResourceAsStream("http.properties");
		try {
			props.load(fis);
			String httpContext = props.getProperty("jarHttpContext");
			if (httpContext != null && !httpContext.equals("")) {
				httpUrlTitle = httpContext;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取jar包的方法
	 * 
	 * @param url
	 *            路径
	 * @return inputStream
	 */
	public static InputStream getJar(String url) {
		// No separator is added, so a url of /a.jar becomes the base followed directly by /a.jar.
		String httpUrl = httpUrlTitle + url;
		InputStream inputStream = null;
		try {
			inputStream = HttpClient.httpRequest(httpUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null when the request throws, because the exception is only printed.
		return inputStream;
	}

}
