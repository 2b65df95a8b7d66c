/*
 * Pulls a script package from the server into the current project. run shows a loading job and
 * calls download, which gets a login token, asks the package metadata endpoint about the package
 * and, when the reply carries an uploadFile URL, saves that file as <project>/<packageName>.zip.
 * run then asks the user to confirm, unzips the archive into src/ and refreshes the workspace.
 * With no parameters, the package name comes from the first folder found two levels below
 * src/other. All the static methods show their dialogs on the shell that setActivePart stores.
 */
package com.project.actions;

import com.lorsavan.Loading;
import com.lorsavan.Login;
import com.lorsavan.SettingUtils;
import com.utils.FileUtil;
import com.utils.HttpClient;
import com.utils.ZipCompressing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class DownloadPackageAction implements IObjectActionDelegate {

	/**
	 * This field is static, so the shell from the latest setActivePart call on any instance is the
	 * one the static download and unzip methods use as the parent for their dialogs.
	 */
	private static Shell shell;
    
    /**
     * run:执行方法. <br/>
     *
     * @see org.eclipse.ui.IActionDelegate#run(IAction)
     */
    @SuppressWarnings("static-access")
	@Override
    public void run(IAction action) {
    	// The job is cancelled before each early return and after unzipping, so the loading
    	// indicator stops before the workspace refresh.
    	Job job = Loading.showLoading("downLoadXSY");
		try {
			// Null for both arguments makes download read the package name from the project
			// folders and show its own hint when no file was uploaded. A null result means no zip
			// was written, so there is nothing to unzip.
			if(download(null,null)==null){
				job.cancel();
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			job.cancel();
			MessageDialog.openInformation(shell, "error", e1.getMessage());
			return;
		}
    	// The name is read from the project folders again; it matches what download used because
    	// both went through getPackageName with no parameters.
    	String packageName = this.getPackageName();
    	// unzip asks for confirmation first. If the user declines, the downloaded zip stays in the
    	// project root and is not extracted.
    	this.unzip(packageName,SettingUtils.getCurrentProjectPath());
    	job.cancel();
    	try {
			// A refresh to infinite depth lets the workspace see the files that unzip wrote
			// straight to disk.
			SettingUtils.getCurrentProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
    }

    /**
     * selectionChanged:修改板块发生改变时执行方法. <br/>
     *
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    	
    }

    /**
     * setActivePart:set shell . <br/>
     *
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
     */
    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    	shell = targetPart.getSite().getShell();
    }
    
    
    /**
     * download:download file according to package name. <br/>
     *
     * @param from caller; null shows a hint when no file was uploaded
     * @param param holds "packageName", or null to read it from the project
     * @return file zipPath
     * @throws Exception 
     */
    public static String download(String from,Map<String, String> param) throws Exception{
    	// A null or empty token ends the call with an exception before any request is sent.
    	String access_token = Login.autoGetAccessToken();
    	if ((access_token == null || "".equals(access_token)) && (access_token == null || "".equals(access_token))) throw new Exception("登陆失败！");
    	
    	String packageName = null;
    	// Without a param map the name is derived from the project layout; null there means no
    	// folder matched the src/other/<dir>/<dir> shape.
    	if(param==null){
    		packageName=getPackageName();
    		if(packageName==null) throw new Exception(" The package name must starts with 'other'");
    	}else{
    		packageName=param.get("packageName");
    	}
    	InputStream  inputStream = null;
    	InputStream fileStream = null;
        OutputStream outputStream=null;
        try {
			HttpClient.initHttps();
			Map<String, String> header = new HashMap<String, String>();
			header.put("Authorization", access_token);
			// The package is looked up by name in the query string, on the base URL returned by
			// Login.getHttpUrlTitle.
			StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()+"/rest/metadata/v2.0/scripts/packages?packageName=");
			sb.append(packageName);
			inputStream = HttpClient.httpRequest(sb.toString(), header);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// The whole reply is buffered in memory in 4096-byte reads, and
			// ByteArrayOutputStream.toString decodes it with the platform default charset.
			for (int n; (n = inputStream.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			String jsonString = out.toString();
			JSONObject jsonobject = JSONObject.fromObject(jsonString);
			// Two server codes become exceptions with their own messages. Any other code that is
			// not 200 goes to the else branch, which shows the raw JSON.
			if("1020008".equals(jsonobject.getString("code"))) throw new Exception(" please login");
			if("290021".equals(jsonobject.getString("code"))) throw new Exception("package not found");
			// A download happens only on code 200 with a data.records object, whose uploadFile
			// value holds the file URL.
			if(jsonobject.getString("code").equals("200")&&jsonobject.getJSONObject("data")!=null&& jsonobject.getJSONObject("data").getJSONObject("records")!=null){
    			Object uploadFile = jsonobject.getJSONObject("data").getJSONObject("records").get("uploadFile");
    			// Both a Java null and a value equal to the string "null" count as no uploaded
    			// file.
    			if(uploadFile==null||"null".equals(uploadFile)){
    				// The from argument selects the reaction: "submit" returns null silently, null
    				// shows a hint, and any other value returns null with no dialog.
    				if("submit".equals(from)){
    					return null;
    				}
    				if(from==null) MessageDialog.openInformation(shell, "error", " url is null,please upload file");
    				return null;
    			}
    			String url=uploadFile.toString();
    			if(url==null||"null".equals(url)) {
	    			return null;
	    		}
				fileStream = HttpClient.httpRequest(url);
				if(fileStream==null) {
	    			return null;
	    		}
				// The zip goes to the project root under the package name. For example, package
				// other.x.y becomes <project>/other.x.y.zip, the same path that unzip reads.
				String zipUrl = SettingUtils.getCurrentProjectPath()+"/"+packageName+".zip";
				FileUtil.copyFile(fileStream, zipUrl);
				return zipUrl;
			}else{
			    MessageDialog.openInformation(shell, "error", jsonString);
			}
			
		} catch (Exception e) {
			// Exceptions are rethrown unchanged, and the finally block still closes whichever
			// response streams were opened.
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
        // This line is reached after the non-200 dialog, so callers get null both for a server
        // error and for a reply with nothing to download.
        return null;
  
    }
    
    
    /**
     * unzip:unzip file. <br/>
     */
    public static void unzip(String packageName,String projectPath){
    	// Only on OK is the zip read from the current project root and extracted into
    	// projectPath/src/. The zip path ignores projectPath; run passes the current project path
    	// for both.
    	if(MessageDialog.openConfirm(shell, "download", "Are you sure to discard all your local changes and pull this project from server?")){
    		try {
        		ZipCompressing.unZipFiles(new File(SettingUtils.getCurrentProjectPath()+"/"+packageName+".zip"), projectPath+"/src/");
    		} catch (IOException e) {
    			e.printStackTrace();
    			MessageDialog.openInformation(shell, "error", e.getMessage());
    		}
    	}
    }
    
    /**
     * getPackageName:get package name by project. <br/>
     *
     * @return packageName
     */
    private static String getPackageName(){
    	// Only the first entry listed at each level is checked, and both must be directories.
    	// File.listFiles gives no set order, so with several folders the one picked can vary.
    	String projectPath = SettingUtils.getCurrentProjectPath();
        File file= new File(projectPath+"/src/other");
        File packageFile=null;
        if(file.exists()&&file.isDirectory()){
        	File[] files=file.listFiles();
        	if(files.length>0&&files[0].isDirectory()){
        		File[] childFiles = files[0].listFiles();
        		if(childFiles.length>0&&childFiles[0].isDirectory()){
        			packageFile=childFiles[0];
        		}
        	}
        }
        if(packageFile==null){
        	return null;
        }
        // The path relative to src/ becomes a dotted name. For example, <project>/src/other/x/y
        // gives other/x/y, and replacing separators gives other.x.y, so a name found here always
        // starts with other.
        String packageName=packageFile.getAbsolutePath().substring((projectPath+"/src/").length());
        packageName=packageName.replace(File.separator, ".");
        return packageName;
    }


}
