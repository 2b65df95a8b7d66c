/*
 * Eclipse wizard that creates a new project tied to the remote script service. Its single
 * FirstWizardPage collects credentials, the server URL prefix, a project name and a package.
 * performFinish logs in, creates the project, writes the .xsy credentials file, downloads
 * model.jar into lib and adds it to the classpath. If the server already has the package, it then
 * unzips that package's sources into src. getPackage and downloadMoudelJar both read the token and
 * URL prefix from Login, so they rely on the login step in performFinish having run first.
 */
package com.project.wizards;

import com.lorsavan.Loading;
import com.lorsavan.Login;
import com.project.NewProject;
import com.project.actions.DownloadPackageAction;
import com.project.actions.LoginSystemAction;
import com.project.pages.FirstWizardPage;
import com.utils.FileUtil;
import com.utils.HttpClient;
import com.utils.ZipCompressing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * 新建XSY项目面板
 */
public class XSYNewWizard extends Wizard implements INewWizard {

	/**
	 * Shell
	 */
	private Shell shell;

	/**
	 * 第一个向导面板
	 */
	private FirstWizardPage newItemWizardPage;

	/**
	 * 构造方法
	 */
	public XSYNewWizard() {
		// 初始化方法
		super();
		setWindowTitle("New XSY Project");
		setNeedsProgressMonitor(true);
	}

	/**
	 * 初始化
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	/**
	 * 创建面板
	 */
	public void addPages() {
		newItemWizardPage = new FirstWizardPage("java");
		this.addPage(newItemWizardPage);
	}

	/**
	 * 完成新建面板
	 */
	public boolean performFinish() {
		final Job job = Loading.showLoading("create project");
		try {
			String userName = newItemWizardPage.getUsername();
			String passWord = newItemWizardPage.getPassword();
			String client_id = newItemWizardPage.getClientId();
			String client_secret = newItemWizardPage.getClientSecret();
			String secretCode = newItemWizardPage.getSecretCode();
			// Set before the login call; a null or empty token cancels finishing before any
			// project is created.
			Login.setHttpUrlTitle(newItemWizardPage.getHttpTitle());
			String accessToken = LoginSystemAction.login(userName, passWord, client_id, client_secret, secretCode);
			if (accessToken == null || accessToken.equals("")) {
				return false;
			}
			// 1新建Project项目
			new NewProject().newProject(newItemWizardPage.getName(), newItemWizardPage.getProjectPackage());
			// 2加密用户信息并写入到当前项目下
			Login.writeXsyFile(userName, passWord, client_id, client_secret, secretCode,
					newItemWizardPage.getHttpTitle(), newItemWizardPage.getName());
			// 3 下载model.jar包，并加入到依赖路径下
			try {
				// A failure here is only reported, so the project and .xsy file stay and the
				// package step still runs.
				downloadMoudelJar(null, null);
			} catch (Exception e1) {
				System.out.println(e1);
				MessageDialog.openInformation(shell, "error", e1.getMessage());
			}

			// 4从包管理中下载指定包名的所有源代码并替换项目下的源代码
			boolean getPackage = getPackage(newItemWizardPage.getProjectPackage());
			// The source download runs only when getPackage finds a record id for this package;
			// otherwise the project is left as created.
			if (getPackage) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("packageName", newItemWizardPage.getProjectPackage());
				param.put("projectName", newItemWizardPage.getName());
				String zipUrl = DownloadPackageAction.download("newProject", param);
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IProject project = root.getProject(newItemWizardPage.getName());
				// Built from the workspace root's file-system location; with root /ws and project
				// demo this gives /ws/demo, and sources unzip into /ws/demo/src/.
				String projectFullPath = (root.getRawLocation() + "/" + newItemWizardPage.getName());
				// 包已建立但尚未上传时没有可下载的zip
				if (zipUrl != null) ZipCompressing.unZipFiles(new File(zipUrl), projectFullPath + "/src/");

				try {
					// Refresh so Eclipse sees files written outside its resource API; a refresh
					// failure is printed and does not fail the wizard.
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openInformation(shell, "error", e.getMessage());
			return false;
		} finally {
			job.cancel();
		}
		return true;
	}

	/**
	 * 判断包是否存在
	 */
	private boolean getPackage(String packageName) {
		// Returns true only for code 200 with a data.records object that carries an id. Every
		// other response, including code 290021, which is only logged, returns false, and so does
		// any exception.
		String access_token = Login.getAccess_token();
		InputStream inputStream = null;
		try {
			HttpClient.initHttps();
			Map<String, String> header = new HashMap<String, String>();
			header.put("Authorization", access_token);
			// The raw package name is appended as the query value, e.g. packageName=com.demo.
			StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle() + "/rest/metadata/v2.0/scripts/packages?packageName=");
			sb.append(packageName);
			inputStream = HttpClient.httpRequest(sb.toString(), header);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads the whole body into memory in 4 KB chunks; toString then decodes it with the
			// platform default charset.
			for (int n; (n = inputStream.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			String jsonString = out.toString();
			JSONObject jsonobject = JSONObject.fromObject(jsonString);
			if ((jsonobject.getString("code")).equals("290021")) {
				System.out.println("package don't exist!");
			}
			if ((jsonobject.getString("code")).equals("200")) {
				if ((jsonobject.getJSONObject("data")) != null) {
					Object id = jsonobject.getJSONObject("data").getJSONObject("records").get("id");
					if (id == null) {
						return false;
					} else {
						return true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the code is not 200 or data is null.
		return false;
	}

	/**
	 * 下载model.jar包
	 */
	public void downloadMoudelJar(String from, Map<String, String> param) throws Exception {
		// Without a non-empty token it shows a message and returns without throwing, so
		// performFinish carries on.
		String access_token = Login.getAccess_token();
		if ((access_token == null) || (access_token.equals(""))) {
			MessageDialog.openInformation(shell, "error", "账户密码错误,无法生成model.jar");
			return;
		}
		if (access_token != null && !access_token.equals("")) {
			InputStream inputStream = null;
			InputStream fileStream = null;
			OutputStream outputStream = null;
			try {
				HttpClient.initHttps();
				Map<String, String> header = new HashMap<String, String>();
				header.put("Authorization", access_token);
				StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle() + "/rest/metadata/v2.0/scripts/packages/moudel/jar/url");
				inputStream = HttpClient.httpRequest(sb.toString(), header, "GET");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = inputStream.read(b)) != -1;) {
					out.write(b, 0, n);
				}
				String jsonString = out.toString();
				System.out.println(jsonString + "--------------");
				JSONObject jsonobject = JSONObject.fromObject(jsonString);
				// This code becomes an exception, which reaches the inner catch in performFinish
				// and is shown there.
				if ("1020008".equals(jsonobject.getString("code"))) {
					throw new Exception(" please login");
				}
				if (jsonobject.getString("code").equals("200")) {
					if (jsonobject.getJSONObject("data") != null && jsonobject.getJSONObject("data").get("records") != null) {
						// Here data.records holds the jar URL itself as a plain value, not an
						// object, and toString turns it into the string.
						Object modelJarUrl = jsonobject.getJSONObject("data").get("records");
						String url = modelJarUrl.toString();
						if (url == null) {
							return;
						}
						fileStream = HttpClient.httpRequest(url);
						// A null stream ends the method quietly: no jar, no classpath change and
						// no message.
						if (fileStream == null) {
							return;
						}
						IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
						IProject project = root.getProject(newItemWizardPage.getName());
						String projectFullPath = (root.getRawLocation() + "/" + newItemWizardPage.getName());
						// With root /ws and project demo the jar is written to
						// /ws/demo/lib/model.jar.
						String zipUrl = projectFullPath + "/lib/model.jar";
						FileUtil.copyFile(fileStream, zipUrl);
						// Refresh before touching the classpath so the workspace knows about the
						// new jar.
						project.refreshLocal(IResource.DEPTH_INFINITE, null);
						// update projet class path

						IJavaProject javaProject = JavaCore.create(project);
						// The existing raw entries are kept and one library entry is appended,
						// with an absolute path, no source attachment and not exported.
						IClasspathEntry[] oldClasspathEntries = javaProject.getRawClasspath();
						List<IClasspathEntry> list = new ArrayList<IClasspathEntry>();
						list.addAll(Arrays.asList(oldClasspathEntries));
						IClasspathEntry libJars = JavaCore.newLibraryEntry(new Path(projectFullPath + "/lib/model.jar"), null, null, false);
						list.add(libJars);
						javaProject.setRawClasspath(list.toArray(new IClasspathEntry[list.size()]), null);
						javaProject.getReferencedClasspathEntries();
					} else {
						// Unexpected responses are shown raw as the message text and the method
						// returns normally.
						MessageDialog.openInformation(shell, "error", jsonString);
					}
				} else {
					MessageDialog.openInformation(shell, "error", jsonString);
				}

			} catch (Exception e) {
				// Rethrown unchanged so the caller decides how to report it; the finally block
				// still closes the streams first.
				throw e;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}
}
