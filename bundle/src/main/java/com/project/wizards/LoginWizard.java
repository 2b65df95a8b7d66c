/*
 * Eclipse wizard that lets the user enter and verify server credentials. addPages fills its single
 * login page from a Base64-encoded JSON .xsy file in the current project when that file exists, or
 * else from the values Login already holds. performFinish reads the page back, sets the server URL
 * prefix on Login and logs in through LoginSystemAction. Only when a non-empty token comes back
 * does it have Login write its files. A loading job is shown during finish and is cancelled on
 * every exit path by the finally block.
 */
package com.project.wizards;

import com.lorsavan.Loading;
import com.lorsavan.Login;
import com.lorsavan.SettingUtils;
import com.project.actions.LoginSystemAction;
import com.project.pages.LoginPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.sf.json.JSONObject;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

import sun.misc.BASE64Decoder;

/**
 * 新增登陆面板
 */
public class LoginWizard extends Wizard implements INewWizard {

	/**
	 * Shell
	 */
	private Shell shell;

	/**
	 * 登陆页面
	 */
	private LoginPage loginPage;

	/**
	 * 构造方法
	 */
	public LoginWizard() {
		// 初始化方法
		super();
		setWindowTitle("Credentials Settings");
		setNeedsProgressMonitor(true);
	}

	/**
	 * 初始化
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	private ISelection selection;

	/**
	 * 完成新建面板
	 */
	public boolean performFinish() {

		final Job job = Loading.showLoading("login");
		try {
			String userName = loginPage.getUsername();
			String passWord = loginPage.getPassword();
			String client_id = loginPage.getClientId();
			String client_secret = loginPage.getClientSecret();
			String secretCode = loginPage.getSecretCode();
			// Set before the login call so the prefix typed on the page is in effect for it.
			Login.setHttpUrlTitle(loginPage.getHttpTitle());
			String accessToken = LoginSystemAction.login(userName, passWord, client_id, client_secret, secretCode);
			// A null or empty token returns false, which keeps the wizard open, and no files are
			// written.
			if (accessToken == null || accessToken.equals("")) {
				return false;
			}
			Login.writeFile();
			Login.writeXsyFile();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, from the page getters, the login or the file writes, is shown to the
			// user and also keeps the wizard open.
			MessageDialog.openInformation(shell, "error", e.getMessage());
			return false;
		} finally {
			job.cancel();
		}
		return true;
	}

	/**
	 * 创建面板
	 */
	public void addPages() {
		try {
			// Created before any file access so the catch block can still add the page when
			// reading or parsing fails.
			loginPage = new LoginPage(null);
			// 读取.xsy文件信息并显示出来
			File file = new File(SettingUtils.getCurrentProjectPath() + "/" + ".xsy");
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				// Lines are joined with no separator, so a Base64 body wrapped over several lines
				// decodes as one block.
				String line = br.readLine();
				String jsonStr = line;
				while (line != null) {
					line = br.readLine();
					if (line != null) {
						jsonStr = jsonStr + line;
					}
				}
				br.close();
				BASE64Decoder base64Decoder = new BASE64Decoder();
				byte[] bytes = base64Decoder.decodeBuffer(jsonStr);
				jsonStr = new String(bytes);
				// Six string keys are read: userName, passWord, client_id, client_secret,
				// secretCode and httpTitle.
				JSONObject jsonObject = JSONObject.fromObject(jsonStr);
				String userName = (String) jsonObject.get("userName");
				String passWord = (String) jsonObject.get("passWord");
				String client_id = (String) jsonObject.get("client_id");
				String client_secret = (String) jsonObject.get("client_secret");
				String secretCode = (String) jsonObject.get("secretCode");
				String httpTitle = (String) jsonObject.get("httpTitle");

				// The stored prefix goes into Login as well as the page, so it is active before
				// the user presses Finish.
				Login.setHttpUrlTitle(httpTitle);
				loginPage.setClientId(client_id);
				loginPage.setClientSecret(client_secret);
				loginPage.setUsername(userName);
				loginPage.setPassword(passWord);
				loginPage.setSecretCode(secretCode);
				loginPage.setHttpTitle(httpTitle);
			} else {
				loginPage.setClientId(Login.getClientId());
				loginPage.setClientSecret(Login.getClientSecret());
				loginPage.setUsername(Login.getUsername());
				loginPage.setPassword(Login.getPassword());
				loginPage.setSecretCode(Login.getSecretCode());
				loginPage.setHttpTitle(Login.getHttpUrlTitle());
			}
			loginPage.iscanComplete();
			addPage(loginPage);
		} catch (Exception e) {
			System.out.println("设置用户信息异常");
			// 文件无法读取时仍显示页面，以便重新填写
			addPage(loginPage);
		}
	}
}
