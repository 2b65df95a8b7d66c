/*
 * Holds one process-wide set of login settings in static fields and exchanges them for an OAuth2
 * password-grant access token. Settings come in from method arguments, from the plugin preference
 * store, or from a Base64-encoded JSON .xsy file in a project folder, and can be written back to
 * either store. loginSystem builds the token URL from the shared fields and caches either the
 * token or the raw error response. All state is static, so each read or login overwrites the
 * values every other caller sees, and the base URL must be set before loginSystem runs.
 */
package com.lorsavan;

import com.utils.HttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * 登录方法
 * 
 * 
 */
public class Login {

	/**
	 * Parent shell for the missing-.xsy dialog; no method of this class assigns it.
	 */
	private static Shell shell;

	/**
	 * Token from the last successful loginSystem; reset to empty by a tokenless response or by
	 * cleanAll.
	 */
	private static String access_token = "";
	private static String username = "";
	private static String password = "";
	private static String clientId = "";
	private static String clientSecret = "";
	/**
	 * Sent as grant_type; with the password grant the username and password travel in the request
	 * itself.
	 */
	private static String grantType = "password";
	private static String secretCode = "";
	/**
	 * Base URL of the token endpoint; readFile falls back to this same default when the stored
	 * value is empty, and the autoGetAccessToken methods replace it with the value from the .xsy
	 * file.
	 */
	private static String httpUrlTitle = "https://api.xiaoshouyi.com";
	/**
	 * Raw body of the last response that carried no token; neither a later success nor cleanAll
	 * clears it.
	 */
	private static String error = "";

	/**
	 * 获取token的方法
	 * 
	 * @param userName
	 *            用户名
	 * @param passWord
	 *            密码
	 * @param client_id
	 * @param client_secret
	 * @param secret_code
	 * @return access_token
	 * @throws Exception
	 */
	public static String loginSystem(String userName, String passWord, String client_id, String client_secret,
			String secret_code) throws Exception {
		HttpClient.initHttps();
		// Arguments are copied into the shared fields before the request, so even a failed attempt
		// is what writeFile and writeXsyFile later persist.
		Login.username = userName;
		Login.password = passWord;
		Login.clientId = client_id;
		Login.clientSecret = client_secret;
		Login.secretCode = secret_code;
		StringBuffer sb = new StringBuffer();
		// Every parameter goes in the query string of one request; the four user values are
		// URL-encoded while grantType is appended as is.
		sb.append(httpUrlTitle + "/oauth2/token.action").append("?grant_type=").append(grantType);
		sb.append("&client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
		sb.append("&client_secret=").append(URLEncoder.encode(clientSecret, "UTF-8"));
		sb.append("&username=").append(URLEncoder.encode(username, "UTF-8"));
		// The secret code is appended to the password before encoding, so password abc with code
		// 123 is sent as abc123.
		sb.append("&password=").append(URLEncoder.encode(password + secret_code, "UTF-8"));
		InputStream inputStream = HttpClient.httpRequest(sb.toString());
		// If HttpClient returns no stream, access_token is left unchanged and its previous value
		// is returned.
		if (inputStream != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// Collects the whole body in 4096-byte chunks so the JSON can be parsed in one piece.
			while ((n = inputStream.read(b)) != -1) {
				out.write(b, 0, n);
			}
			inputStream.close();
			String jsonString = out.toString();
			JSONObject jsonobject = JSONObject.fromObject(jsonString);
			// A missing or empty access_token clears the cached token and keeps the body for
			// getError.
			if (jsonobject.get("access_token") == null || jsonobject.getString("access_token").equals("")) {
				Login.access_token = "";
				error = jsonString;
			} else {
				Login.access_token = jsonobject.getString("access_token");
			}
		}
		return access_token;
	}

	/**
	 * 清空登录信息的方法
	 */
	public static void cleanAll() {
		// Clears the credentials and token but keeps httpUrlTitle, grantType and error.
		access_token = "";
		username = "";
		password = "";
		clientId = "";
		clientSecret = "";
		secretCode = "";
	}

	/**
	 * 写入id、secret、url等配置信息的方法
	 * 
	 * @throws IOException
	 */
	public static void writeFile() throws IOException {
		// Each field is stored Base64-encoded under its own key; readFile reverses this using the
		// same keys, including httpTitle for the base URL.
		IPreferenceStore ps = Activator.getDefault().getPreferenceStore();
		BASE64Encoder base64Encoder = new BASE64Encoder();
		ps.putValue("username", base64Encoder.encode(username.getBytes()));
		ps.putValue("password", base64Encoder.encode(password.getBytes()));
		ps.putValue("clientId", base64Encoder.encode(clientId.getBytes()));
		ps.putValue("clientSecret", base64Encoder.encode(clientSecret.getBytes()));
		ps.putValue("secretCode", base64Encoder.encode(secretCode.getBytes()));
		ps.putValue("httpTitle", base64Encoder.encode(httpUrlTitle.getBytes()));
	}

	/**
	 * 读取id、secret、url等配置的方法
	 * 
	 * @throws IOException
	 */
	public static void readFile() throws IOException {
		IPreferenceStore ps = Activator.getDefault().getPreferenceStore();
		BASE64Decoder base64Decoder = new BASE64Decoder();
		// Each stored value is decoded from Base64; a null stored string becomes empty.
		Login.username = ps.getString("username") != null ? new String(base64Decoder.decodeBuffer(ps.getString("username")))
				: "";
		Login.password = ps.getString("password") != null ? new String(base64Decoder.decodeBuffer(ps.getString("password")))
				: "";
		Login.clientId = ps.getString("clientId") != null ? new String(base64Decoder.decodeBuffer(ps.getString("clientId")))
				: "";
		Login.clientSecret = ps.getString("clientSecret") != null ? new String(base64Decoder.decodeBuffer(ps.getString("clientSecret"))) : "";
		Login.secretCode = ps.getString("secretCode") != null ? new String(base64Decoder.decodeBuffer(ps.getString("secretCode"))) : "";
		// The base URL gets one more check: if it decodes to an empty string, the default endpoint
		// is used instead.
		Login.httpUrlTitle =  ps.getString("httpTitle") != null && !new String(base64Decoder.decodeBuffer(ps.getString("httpTitle"))).equals("") ? new String(base64Decoder.decodeBuffer(ps.getString("httpTitle"))) : "https://api.xiaoshouyi.com";
	}

	/**
	 * 读取.xsy文件的方法
	 * 
	 * @throws IOException
	 */
	public static void readXsyFile() throws IOException {
		// The file is looked for in the folder from SettingUtils.getCurrentProjectPath; if it is
		// absent the user is told and no field changes.
		File file = new File(SettingUtils.getCurrentProjectPath() + "/" + ".xsy");
		if (!file.exists()) {
			MessageDialog.openInformation(shell, "error", ".xsy文件不存在！");
			return;
		}
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		// All lines are joined without separators because the Base64 text may be wrapped across
		// lines; an empty file leaves jsonStr null.
		line = br.readLine();
		String jsonStr = line;
		while (line != null) {
			line = br.readLine();
			if (line != null) jsonStr = jsonStr + line;
		}
		br.close();
		BASE64Decoder base64Decoder = new BASE64Decoder();
		byte[] bytes = base64Decoder.decodeBuffer(jsonStr);
		jsonStr = new String(bytes);
		JSONObject jsonObject = JSONObject.fromObject(jsonStr);
		// Keys match those written by writeXsyFile; an absent key sets its field to null, and
		// httpUrlTitle is overwritten without the fallback that readFile applies.
		username = (String) jsonObject.get("userName");
		password = (String) jsonObject.get("passWord");
		clientId = (String) jsonObject.get("client_id");
		clientSecret = (String) jsonObject.get("client_secret");
		secretCode = (String) jsonObject.get("secretCode");
		httpUrlTitle = (String) jsonObject.get("httpTitle");
	}

	/**
	 * 写入.xsy文件的方法
	 * 
	 * @throws IOException
	 */
	public static void writeXsyFile() throws IOException {
		// Uses the same path that readXsyFile and autoGetAccessToken read.
		File file = new File(SettingUtils.getCurrentProjectPath() + "/" + ".xsy");
		if (!file.exists()) {
			file.createNewFile();
		}
		FileWriter fw = new FileWriter(file);
		// The JSON is built by hand, with JSONUtils.quote escaping each value, so the key names
		// here must stay in step with the readers.
		String notEncodeStr = "{" + "\"userName\": " + JSONUtils.quote(getUsername()) + "," + "\"passWord\": "
				+ JSONUtils.quote(getPassword()) + ","
				+ "\"client_id\": " + JSONUtils.quote(getClientId()) + "," + "\"client_secret\": " + JSONUtils.quote(getClientSecret())
				+ "," + "\"httpTitle\": "+ JSONUtils.quote(getHttpUrlTitle()) +","+ "\"secretCode\": " + JSONUtils.quote(getSecretCode()) + "}";
		BASE64Encoder base64Encoder = new BASE64Encoder();
		// The whole JSON is Base64-encoded and written over any earlier content, because
		// FileWriter without append truncates the file.
		String encodeStr = base64Encoder.encode(notEncodeStr.getBytes());
		fw.write(encodeStr);
		fw.flush();
		fw.close();
	}

	/**
	 * 写入.xsy文件的方法
	 * 
	 * @throws IOException
	 */
	public static void writeXsyFile(String userName, String passWord, String client_id, String client_secret,
			String secretCode, String httpTitle, String projectName) throws IOException {
		// The folder is the workspace root location plus projectName, so this can write into any
		// project, and the values come from the arguments without touching the shared fields.
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String projectFullPath = root.getRawLocation() + "/" + projectName;

		File file = new File(projectFullPath + "/" + ".xsy");
		if (!file.exists()) {
			file.createNewFile();
		}
		FileWriter fw = new FileWriter(file);
		String notEncodeStr = "{" + "\"userName\": " + JSONUtils.quote(userName) + "," + "\"passWord\": " + JSONUtils.quote(passWord)
				+ "," + "\"client_id\": " + JSONUtils.quote(client_id) + "," + "\"client_secret\": " + JSONUtils.quote(client_secret)
				+ ","+ "\"httpTitle\": "+ JSONUtils.quote(httpTitle) +","+ "\"secretCode\": " + JSONUtils.quote(secretCode)
				+ "}";
		BASE64Encoder base64Encoder = new BASE64Encoder();
		String encodeStr = base64Encoder.encode(notEncodeStr.getBytes());
		fw.write(encodeStr);
		fw.flush();
		fw.close();
	}

	/**
	 * 自动获取access_Token的方法
	 * 
	 * @throws Exception
	 */
	public static String autoGetAccessToken() throws Exception {
		// Returns an empty string when the file is absent, the same result as a login that
		// returned no token, and shows no dialog.
		File file = new File(SettingUtils.getCurrentProjectPath() + "/" + ".xsy");
		if (!file.exists()) {
			return "";
		}
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		line = br.readLine();
		String jsonStr = line;
		while (line != null) {
			line = br.readLine();
			if (line != null) jsonStr = jsonStr + line;
		}
		br.close();

		BASE64Decoder base64Decoder = new BASE64Decoder();
		byte[] bytes = base64Decoder.decodeBuffer(jsonStr);
		jsonStr = new String(bytes);

		// Values go into locals; only the base URL is stored before loginSystem, which then stores
		// the rest, so the request goes to the host named in the file.
		JSONObject jsonObject = JSONObject.fromObject(jsonStr);
		String userName = (String) jsonObject.get("userName");
		String passWord = (String) jsonObject.get("passWord");
		String client_id = (String) jsonObject.get("client_id");
		String client_secret = (String) jsonObject.get("client_secret");
		String secretCode = (String) jsonObject.get("secretCode");
		String httpTitle = (String) jsonObject.get("httpTitle");
		setHttpUrlTitle(httpTitle);
		return loginSystem(userName, passWord, client_id, client_secret, secretCode);
	}
	
	/**
	 * 自动获取access_Token的方法
	 * 
	 * @throws Exception
	 */
	public static String autoGetAccessToken(String currentProjectPath) throws Exception {
		// Same steps as the other version, but the project folder is passed in instead of resolved
		// through SettingUtils.
		File file = new File(currentProjectPath + "/" + ".xsy");
		if (!file.exists()) {
			return "";
		}
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		line = br.readLine();
		String jsonStr = line;
		while (line != null) {
			line = br.readLine();
			if (line != null) jsonStr = jsonStr + line;
		}
		br.close();

		BASE64Decoder base64Decoder = new BASE64Decoder();
		byte[] bytes = base64Decoder.decodeBuffer(jsonStr);
		jsonStr = new String(bytes);

		JSONObject jsonObject = JSONObject.fromObject(jsonStr);
		String userName = (String) jsonObject.get("userName");
		String passWord = (String) jsonObject.get("passWord");
		String client_id = (String) jsonObject.get("client_id");
		String client_secret = (String) jsonObject.get("client_secret");
		String secretCode = (String) jsonObject.get("secretCode");
		String httpTitle = (String) jsonObject.get("httpTitle");
		setHttpUrlTitle(httpTitle);
		return loginSystem(userName, passWord, client_id, client_secret, secretCode);
	}

	public static String getAccess_token() {
		return access_token;
	}

	/**
	 * Replaces the cached token directly, without any request.
	 */
	public static void setAccess_token(String access_token) {
		Login.access_token = access_token;
	}

	public static String getUsername() {
		return username;
	}

	public static void setUsername(String username) {
		Login.username = username;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		Login.password = password;
	}

	public static String getClientId() {
		return clientId;
	}

	public static void setClientId(String clientId) {
		Login.clientId = clientId;
	}

	public static String getClientSecret() {
		return clientSecret;
	}

	public static void setClientSecret(String clientSecret) {
		Login.clientSecret = clientSecret;
	}

	public static String getGrantType() {
		return grantType;
	}

	/**
	 * Changes the grant_type that every later loginSystem call sends.
	 */
	public static void setGrantType(String grantType) {
		Login.grantType = grantType;
	}

	public static String getSecretCode() {
		return secretCode;
	}

	public static void setSecretCode(String secretCode) {
		Login.secretCode = secretCode;
	}

	public static String getHttpUrlTitle() {
		return httpUrlTitle;
	}

	/**
	 * Affects the next loginSystem request and what writeFile and writeXsyFile save.
	 */
	public static void setHttpUrlTitle(String httpUrlTitle) {
		Login.httpUrlTitle = httpUrlTitle;
	}

	public static String getError() {
		return error;
	}

	/**
	 * Overrides the stored response body that a tokenless login left behind.
	 */
	public static void setError(String error) {
		Login.error = error;
	}

}
