/*
 * Fetches a model jar from the server and puts it on the current project's classpath. run shows a
 * loading job and calls updateJar, which uses the login token to ask the metadata service for the
 * jar's URL and downloads the file to lib/model.jar. run then rebuilds the raw classpath with one
 * entry for that jar and refreshes the project. updateJar reports most problems in its own dialogs
 * and returns null, which run treats as a quiet stop; run shows any exception thrown. The static
 * shell from setActivePart is the parent of all dialogs.
 */
package com.project.actions;

import com.lorsavan.Loading;
import com.lorsavan.Login;
import com.lorsavan.SettingUtils;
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

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ModelJarDownloadAction implements IObjectActionDelegate {
	
	private static Shell shell;

	 /**
     * run:Download Model.jar. <br/>
     *
     * @see org.eclipse.ui.IActionDelegate#run(IAction)
     */
    @SuppressWarnings("static-access")
	@Override
    public void run(IAction action) {
    	// The job is cancelled on each exit from run; at the end, only after the user dismisses
    	// the completion dialog.
    	Job job = Loading.showLoading("downloadModel");
    	String path;
		try {
			// Null for both arguments. A null path means nothing was downloaded, and updateJar has
			// already shown any message it has.
			path = this.updateJar(null,null);
			if(path==null){
				job.cancel();
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			job.cancel();
			MessageDialog.openInformation(shell, "error", e1.getMessage());
			return;
		}

		try {
			IJavaProject javaProject = JavaCore.create(SettingUtils.getCurrentProject());
			IClasspathEntry[] oldClasspathEntries =	javaProject.getRawClasspath();
			List<IClasspathEntry> oldList = new ArrayList<IClasspathEntry>();
			oldList.addAll(Arrays.asList(oldClasspathEntries));
			List<IClasspathEntry> newList = new ArrayList<IClasspathEntry>();
			// Every entry whose path contains model.jar is dropped before one new entry for
			// lib/model.jar is added, so repeated runs don't add duplicate entries.
			for(IClasspathEntry iClasspathEntry:oldList){ 
				IPath ipath=iClasspathEntry.getPath();
				if(!(ipath.toString()).contains("model.jar")){
					newList.add(iClasspathEntry);
				}
			}
			// The entry uses the absolute file-system path, has no source attachment and is not
			// exported.
			IClasspathEntry libJars = JavaCore.newLibraryEntry(
					new Path(SettingUtils.getCurrentProjectPath()+"/lib/model.jar"),null, null, false);
			JavaCore.getUserLibraryNames();
			newList.add(libJars);
			javaProject.setRawClasspath(newList.toArray(new IClasspathEntry[newList.size()]),null);
			// A refresh lets the workspace see the jar written straight to disk.
			SettingUtils.getCurrentProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Exception e) {
			System.out.println(e);
			job.cancel();
			MessageDialog.openInformation(shell, "error", e.getMessage());
			return;
		}
		
		MessageDialog.openInformation(shell, "info", "下载完成！");
		job.cancel();
    }

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	/**
	 * setActivePart:get shell. <br/>
	 *
	 * @param action
	 * @param targetPart
	 */
	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		shell = targetPart.getSite().getShell();
	}
	
	 /**
     * updateJar:Update Model.jar. <br/>
     *
     * @return path
     */
    public static String updateJar(String from,Map<String, String> param) throws Exception {
    	String access_token = Login.autoGetAccessToken();
		// Unlike the package download, a missing or empty token is reported in a dialog and null
		// is returned, with no exception thrown.
		if ((access_token == null || "".equals(access_token)) && (access_token == null || "".equals(access_token))) {
			MessageDialog.openInformation(shell, "error", "登陆失败！");
			return null;
		}
		
		InputStream  inputStream = null;
	    InputStream fileStream = null;
	    OutputStream outputStream=null;
	    try {
		    HttpClient.initHttps();
			Map<String, String> header = new HashMap<String, String>();
			header.put("Authorization", access_token);
			// This endpoint is called with an explicit GET and no query string; the token header
			// is the only per-user input.
			StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()+"/rest/metadata/v2.0/scripts/packages/moudel/jar/url");
			inputStream = HttpClient.httpRequest(sb.toString(), header,"GET");
			// A null stream is reported here, before the read loop would fail on it.
			if(inputStream==null) {
				MessageDialog.openInformation(shell, "error", "请求接口异常，未返回数据！");
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// The reply is buffered in 4096-byte reads and decoded with the platform default
			// charset.
			for (int n; (n = inputStream.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			String jsonString = out.toString();
			System.out.println(jsonString+"--------------");
			JSONObject jsonobject = JSONObject.fromObject(jsonString);
			// This code becomes an exception with a login hint. Other codes that are not 200 go to
			// the else branch and show the raw JSON.
			if("1020008".equals(jsonobject.getString("code"))) throw new Exception(" please login");
			// Here records is read as a plain value, the jar URL itself, not as an object. A blank
			// value is reported as a failure to get the jar address.
			if(jsonobject.getString("code").equals("200")&&jsonobject.getJSONObject("data")!=null&& jsonobject.getJSONObject("data").get("records")!=null){
				if(jsonobject.getString("code").equals("200")&&StringUtils.isBlank(jsonobject.getJSONObject("data").getString("records"))){
					MessageDialog.openInformation(shell, "error", "获取model.jar地址失败!");
					return null;
				}
				Object modelJarUrl=jsonobject.getJSONObject("data").get("records");
    			
	    		String url=modelJarUrl.toString();
	    		if(url==null) {
	    			return null;
	    		}
	    		
				fileStream = HttpClient.httpRequest(url);
				if(fileStream==null) {
	    			return null;
	    		}
				// The file is always written to lib/model.jar, the same path that run puts on the
				// classpath.
				String zipUrl = SettingUtils.getCurrentProjectPath()+"/lib/model.jar";
				FileUtil.downloadFile(fileStream, zipUrl);
				return zipUrl;
			}else{
			    MessageDialog.openInformation(shell, "error", jsonString);
			}
		} catch (Exception e) {
			// Exceptions are rethrown unchanged, and the finally block closes whichever response
			// streams were opened.
			throw e;
		}finally {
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
        // This line is reached after the non-200 dialog, so run stops quietly on a null result.
        return null;
    }

}
