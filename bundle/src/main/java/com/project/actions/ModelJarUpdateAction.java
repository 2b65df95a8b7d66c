/*
 * Adds an Eclipse context-menu action that, once the user confirms, downloads a model.jar for the
 * selected project and puts it on that project's build path. run resolves the project, shows a
 * small "updating" shell and schedules a Job. The job calls updateJob, which calls updateJar to
 * get a download URL from a REST endpoint and write the file to lib/model.jar, then rebuilds the
 * classpath. The steps share state through static fields: run sets projectPath and currentProject
 * before scheduling, and the job reports its outcome through messageFlag and messageStr, which a
 * runnable on the display thread checks before closing the shell and showing the result.
 */
package com.project.actions;

import com.lorsavan.Login;
import com.utils.FileUtil;
import com.utils.HttpClient;

import java.io.ByteArrayOutputStream;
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
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.packageview.PackageFragmentRootContainer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.internal.Workbench;

public class ModelJarUpdateAction implements IObjectActionDelegate {
	// 父窗体
	private static Shell shell;

	// 消息提示Flag
	private static int messageFlag = 1;
	/**
	 * Read only when messageFlag is 3, where it holds an exception message, a fixed notice or the
	 * raw server response; messageFlag 2 means success.
	 */
	private static String messageStr = "";

	// 项目名称
	private static String projectName;

	// 项目路径
	private static String projectPath;

	// 项目
	private static IProject currentProject;

	public void run(IAction action) {

		if (MessageDialog.openConfirm(shell, "Confirm", "更新时间较长，是否继续？")) {
		} else {
			return;
		}

		// The full path is workspace-relative, so appending it to the workspace location gives a
		// folder on disk: "/home/ws" + "/demo" becomes "/home/ws/demo".
		projectName = getCurrentProject().getFullPath().toString();

		projectPath = getWorkspacePath() + projectName;

		currentProject = getCurrentProject();

		Display.getDefault();
		// Progress window opened on the UI thread before the job starts; the runnable below
		// disposes it.
		final Shell messageShell = new Shell();
		messageShell.setText("Acme");
		messageShell.setLocation(742, 528);
		messageShell.setSize(517, 149);

		Label label = new Label(messageShell, SWT.NONE);
		label.setBounds(10, 10, 100, 20);
		label.setText("更新中...");
		messageShell.open();

		// The job runs off the UI thread, so the download and classpath change do not block the
		// workbench.
		Job job = new Job("更新model.jar") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				updateJob();

				// Posted only after updateJob returns, so the flag has normally been set by then;
				// the loop leaves on 2 (done) or 3 (error), closing the shell before the dialog.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						while (true) {
							if (2 == messageFlag) {

								messageShell.setVisible(false);
								messageShell.dispose();
								MessageDialog.openInformation(shell, "info", "更新完成！");
								break;
							} else if (3 == messageFlag) {
								messageShell.setVisible(false);
								messageShell.dispose();
								MessageDialog.openInformation(shell, "error", messageStr);
								break;
							}
						}
					}
				});
				return Status.OK_STATUS;
			}
		};

		job.schedule();
	}

	/**
	 * 根据选择的项目进行更新
	 */
	public static void updateJob() {
		System.out.println("--------+++-------------");
		// 更新Jar包
		try {
			// A null result ends the update with the classpath untouched; updateJar sets the error
			// flag on most of its null paths.
			String res = ModelJarUpdateAction.updateJar(null, null);
			if (res == null) {
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			messageStr = e1.getMessage();
			messageFlag = 3;
			return;
		}
		System.out.println("--------+++-------------");

		try {
			IJavaProject javaProject = JavaCore.create(currentProject);
			IClasspathEntry[] oldClasspathEntries = javaProject.getRawClasspath();
			List<IClasspathEntry> oldList = new ArrayList<IClasspathEntry>();
			oldList.addAll(Arrays.asList(oldClasspathEntries));
			List<IClasspathEntry> newList = new ArrayList<IClasspathEntry>();

			// Drops every existing entry whose path contains "model.jar", so repeated runs leave
			// one entry instead of adding duplicates.
			for (IClasspathEntry iClasspathEntry : oldList) {
				IPath path = iClasspathEntry.getPath();
				if (!path.toString().contains("model.jar")) {
					newList.add(iClasspathEntry);
				}
			}

			// Absolute path to the downloaded jar, with no source attachment and not exported.
			IClasspathEntry libJars = JavaCore.newLibraryEntry(
					new Path(projectPath + "/lib/model.jar"), null,
					null,false);
			JavaCore.getUserLibraryNames();
			newList.add(libJars);
			javaProject.setRawClasspath(newList.toArray(new IClasspathEntry[newList.size()]), null);
			// Refresh so the workspace sees the newly written jar file.
			currentProject.refreshLocal(IProject.DEPTH_INFINITE, null);
		} catch (Exception e) {
			System.out.println(e);
			messageStr = e.getMessage();
			messageFlag = 3;
			return;
		}
		// Success is flagged only after the classpath change and refresh both complete.
		messageFlag = 2;
	}

	public static String updateJar(String from, Map<String, String> param) throws Exception {
		// Token is looked up for the project folder; a missing or empty one stops before any
		// network call.
		String access_token = Login.autoGetAccessToken(projectPath);

		if (access_token == null || access_token.equals("")) {
			messageStr = "登陆失败！";
			messageFlag = 3;
			return null;
		}
		InputStream inputStream = null;
		InputStream fileStream = null;
		OutputStream outputStream = null;
		try {

			// HTTPS setup must precede the request below.
			HttpClient.initHttps();

			Map<String, String> header = new HashMap<String, String>();
			header.put("Authorization", access_token);

			StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle() + "/rest/metadata/v2.0/scripts/packages/moudel/jar");
			System.out.println(sb.toString());
			inputStream = HttpClient.httpRequest(sb.toString(), header, "POST");
			if (inputStream == null) {
				messageStr = "请求接口异常，未返回数据！";
				messageFlag = 3;
				return null;
			}

			// Reads the whole response into memory in 4096-byte chunks before parsing it as JSON.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = inputStream.read(b)) != -1;) {
				out.write(b, 0, n);
			}

			String jsonString = out.toString();

			System.out.println(jsonString + "--------------");

			JSONObject jsonobject = JSONObject.fromObject(jsonString);

			// 验证登陆
			if ("1020008".equals(jsonobject.getString("code"))) {
				// This response code becomes an exception, which updateJob catches and shows as
				// the error message.
				throw new Exception(" please login");
			}

			// Proceeds only when code is "200" and data.records is present; the string form of
			// records is used as the download URL.
			if (jsonobject.getString("code").equals("200") && jsonobject.getJSONObject("data") != null
					&& jsonobject.getJSONObject("data").get("records") != null) {
				Object modelJarUrl = jsonobject.getJSONObject("data").get("records");

				String url = modelJarUrl.toString();
				if( url == null ){
					return null;
				}
				fileStream = HttpClient.httpRequest(url);
				if( fileStream == null ){
					messageStr = "请求接口异常，未返回数据！";
					messageFlag = 3;
					return null;
				}
				// Overwrites any earlier lib/model.jar in the project folder.
				String zipUrl = projectPath + "/lib/model.jar";
				// 写入zip文件
				FileUtil.copyFile(fileStream, zipUrl);
				return zipUrl;
			} else {
				// Any other response shows the raw JSON text to the user.
				messageStr = jsonString;
				messageFlag = 3;
				return null;
			}

		} catch (Exception e) {
			// Rethrown so updateJob records the message and sets flag 3.
			throw e;
		} finally {
			// Each stream is closed in its own try, so a failure closing one does not skip the
			// others.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Keeps the part's shell as the dialog parent.
		shell = targetPart.getSite().getShell();
	}

	// 获取当前工作空间路径
	public static String getWorkspacePath() {
		return Platform.getLocation().toString();
	}

	// 获取当前工作项目
	public static IProject getCurrentProject() {
		// Uses the first selected element: a resource gives its project, and a
		// package-fragment-root container or Java element gives its Java project's project;
		// anything else yields null.
		ISelectionService selectionService = Workbench.getInstance().getActiveWorkbenchWindow()
				.getSelectionService();
		ISelection selection = selectionService.getSelection();

		IProject project = null;
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof IResource) {
				project = ((IResource) element).getProject();
			} else if (element instanceof PackageFragmentRootContainer) {
				IJavaProject jProject = ((PackageFragmentRootContainer) element).getJavaProject();
				project = jProject.getProject();
			} else if (element instanceof IJavaElement) {
				IJavaProject jProject = ((IJavaElement) element).getJavaProject();
				project = jProject.getProject();
			}
		}

		return project;
	}
}
