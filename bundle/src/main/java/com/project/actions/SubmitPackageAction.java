/*
 * Uploads the local script package under src/other to the metadata REST server as an Eclipse
 * object action. run gets an access token, derives the package name from the first folder nesting
 * under src/other, and checks the server with getPackage, calling savePackage to create the
 * package if the user agrees. It then compares the server's downloaded zip with the local files
 * through zipCompare and asks for confirmation when they differ. After that it uninstalls the
 * server package, zips and uploads the local sources, and installs the package again. Every dialog
 * uses the shell stored by setActivePart, and the finally block in run reinstalls the package
 * whenever it was uninstalled but the upload did not finish with success.
 */
package com.project.actions;

import com.lorsavan.Loading;
import com.lorsavan.Login;
import com.lorsavan.SettingUtils;
import com.utils.HttpClient;
import com.utils.HttpFileUtil;
import com.utils.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import net.sf.json.JSONObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class SubmitPackageAction implements IObjectActionDelegate {

	/**
	 * Parent for every dialog this action opens; it is assigned only in setActivePart.
	 */
	private Shell shell;

	public SubmitPackageAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// The shell comes from the site of the part the action was invoked on.
		shell = targetPart.getSite().getShell();
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		//start loading
		Job job =Loading.showLoading("submitXSY");
		// Stays null until uninstallPackage has returned, so the early returns before that point
		// leave the finally block with nothing to reinstall.
		String uninstalledPackage = null;
		try{
			String currentProjectPath = SettingUtils.getCurrentProjectPath();
			// This overload is given the project path, while the server helpers below call the
			// no-argument overload for their own token.
			String access_token=Login.autoGetAccessToken(currentProjectPath);
			// A null or empty token stops the action before any request reaches the server.
			if((access_token==null||access_token.equals(""))&&(access_token==null||access_token.equals(""))){
				MessageDialog.openInformation(
						shell,
						"error",
						"登陆失败！");
				return;
			}
			
			// A null name means src/other has no folder two levels deep to take the package name
			// from.
			String packageName = getPackageName();
			if(packageName == null){
				MessageDialog.openInformation(
						shell,
						"error",
						" The package name must starts with 'other'");
				return;
			}
			// getPackage returns false both when the server reports the package missing and when
			// it answers with an unexpected code, so either case leads to the offer to create it.
			if(!getPackage(packageName)){
				if(!MessageDialog.openConfirm(shell,"project doesn't exist on sever","This project doesn't exist on sever, would you like create a new project?")){
					return;
				}
				// The name and content sent are the project path without its first character, so
				// "/demo" is sent as "demo".
				savePackage(packageName,currentProjectPath.substring(1));
			}
			
			// A non-null result is used as the path of a local zip holding the server's copy; with
			// null the comparison is skipped and the upload goes ahead unprompted.
			String zipUrl = DownloadPackageAction.download("submit",null);
			if(zipUrl!=null){
				// A null result means the downloaded zip could not be read; in that case the
				// prompt says so before anything is replaced.
				String filetables = zipCompare(zipUrl);
				if(filetables == null){
					filetables = "The server's copy could not be read.";
				}
				// An empty string from zipCompare means every file matched, so no confirmation is
				// asked.
				if(filetables != null && !filetables.equals("")){
					if(!MessageDialog.openConfirm(shell,"Confirm",
							"Found conflicts below from sever, are you sure to replace all local changes to server?\n"
							+filetables)){
						return;
					}
				}
			}
			// The package is uninstalled before the zip is built and uploaded. If the upload then
			// fails, the finally block installs it again.
			uninstallPackage(packageName); 
			uninstalledPackage = packageName;
			String codePath =
				currentProjectPath
				+ "/src/other";
			// No separator is inserted, so for the project "/ws/p" and a millisecond count of
			// 12345 the zip is "/ws/p12345.zip", beside the project folder rather than inside it.
			String zipURL = currentProjectPath + System.currentTimeMillis()+".zip";
			// The archive holds the src/other tree plus the two XML files from src.
			ZipUtil.createZip(zipURL, codePath,currentProjectPath+"/src/apiUrl.xml",currentProjectPath+"/src/scriptTrigger.xml");// 压缩

			// The package name goes into the query string exactly as getPackageName built it, for
			// example "other.acme".
			String url = Login.getHttpUrlTitle()
					+ "/rest/metadata/v2.0/scripts/packages/files?packageName="
					+ packageName;
				// Multipart upload of the zip; unlike the other requests, this one sends the token
				// with a "Bearer " prefix.
				HttpFileUtil httpFile = new HttpFileUtil(url);
				httpFile.addFileParameter("file",new File(zipURL));
				httpFile.addHeaderParameter("Authorization","Bearer "+access_token);
				byte[] responseBytes = httpFile.send();
				String result = new String(responseBytes);
				JSONObject jsonObject = JSONObject.fromObject(result);
				System.out.println(jsonObject+"-------------------");
				// The server reports its status in the body's "code" string rather than through
				// the HTTP status.
				String status = jsonObject.getString("code");
				if("200".equals(status)){
					// Success is judged by the text "success" appearing anywhere in the JSON of
					// data.records.
					if(jsonObject.getJSONObject("data").getJSONObject("records").toString().contains("success")){
						MessageDialog.openInformation(
								shell,
								"success",
								"Your project has been uploaded to server successfully.");
						// Cleared before installPackage so the finally block does not install a
						// second time; if installPackage throws, the general catch shows its
						// message.
						uninstalledPackage = null;
						installPackage(packageName);
						return;
					}
					// A 200 reply without "success" in its records falls through, so the finally
					// block reinstalls the package.
					MessageDialog.openInformation(
							shell,
							"error",
							"uploaded to server error");
				}else{
					if("1020008".equals(status)){
						MessageDialog.openInformation(
								shell,
								"error",
								"please login");
						// This return still runs the finally block, which reinstalls the package
						// if it was uninstalled.
						return;
					}else if("290021".equals(status)){
						MessageDialog.openInformation(
								shell,
								"error",
								"package not found");
					}else{
						MessageDialog.openInformation(
								shell,
								"error",
								jsonObject.getString("msg"));
					}
				}
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			MessageDialog.openInformation(
					shell,
					"error",
					"连接超时");
			return;
		}catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openInformation(
					shell,
					"error",
					e.getMessage());
			return;
		}finally {
			// Ends the loading job on every exit path, including the early returns.
			job.cancel();
			if(uninstalledPackage != null){
				try {
					// A failed reinstall is only printed, so the error dialog from the original
					// failure stays the one the user sees.
					installPackage(uninstalledPackage);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes the first entry of src/other and then the first entry inside that, each required to be
	 * a directory; the order comes from File.listFiles.
	 */
	private String getPackageName() {
		File file = new File(SettingUtils.getCurrentProjectPath() + "/src/other");
		File packageFile = null;
		if(file.exists() && file.isDirectory()){
			File[] files = file.listFiles();
			if(files.length > 0 && files[0].isDirectory()){
				File[] packageFiles = files[0].listFiles();
				if(packageFiles.length > 0 && packageFiles[0].isDirectory()){
					packageFile = packageFiles[0];
				}
			}
		}
		if(packageFile == null){
			return null;
		}
		// With the project "/ws/p" and the folder "/ws/p/src/other/acme", the substring is
		// "other/acme" and the replace gives "other.acme".
		String packageName = packageFile.getAbsolutePath().substring((SettingUtils.getCurrentProjectPath() + "/src/").length());
		packageName = packageName.replace(File.separator, ".");
		return packageName;
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	private void showLoading() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			    monitor.beginTask("Start Task", 100);
			    monitor.worked(100);
			    monitor.done();
			}
		};
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(PlatformUI
				.getWorkbench().getDisplay().getActiveShell());
		dialog.setCancelable(false);

		try {
			dialog.run(true, true, runnable);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	// Compares the downloaded zip with the local src files and lists new, deleted and updated files
	private String zipCompare(String fileUrl) {
		File zipFile = new File(fileUrl);
		FileInputStream in=null;
		String projectPath = SettingUtils.getCurrentProjectPath();
		Map<String,String> compareMap = new HashMap<>();
		try {
			in=new FileInputStream(zipFile);
			ZipInputStream zin=new ZipInputStream(in);
			ZipEntry ze;
			// Each getNextEntry call positions zin at the start of that entry's data, so reading
			// zin until -1 consumes only the current entry.
			while ((ze = zin.getNextEntry()) != null) {//zip entry
				if (!ze.isDirectory()) {
					String fileName = ze.getName();
					// Entry names are resolved under the local src folder, so the map keys are
					// local file paths.
					String fUrl = projectPath+"/src/"+fileName;
					File file = new File(fUrl);
					if(file.exists()){
						//read file
						InputStream zipCodeInputStream = zin;
						FileInputStream srcCodeInputStream = new FileInputStream(file);
						int current=zipCodeInputStream.read();
						List<Byte> byteList = new ArrayList<>();
						while(current!=-1){
							byteList.add((byte) current);
							current=zipCodeInputStream.read();
						}
						byte[] zipBytes = new byte[byteList.size()];
						for (int i=0;i<byteList.size();i++) {
							zipBytes[i]=byteList.get(i);
						}
						// available() sizes the buffer for the whole local file, and a single read
						// call fills it.
						byte [] srcBytes = new byte[srcCodeInputStream.available()];
						srcCodeInputStream.read(srcBytes);
						// compare
						String zipText = new String(zipBytes);
						String srcText = new String(srcBytes);
						if(!zipText.equals(srcText)){
							compareMap.put(file.getPath(), "update");
						}else{
							compareMap.put(file.getPath(), "no have update");
						}
						// close
						srcCodeInputStream.close();
					}else{
						// An entry that exists on the server but is missing locally is reported as
						// deleted, because the upload would remove it.
						compareMap.put(file.getPath(), "delete");
					}
				}
			}
			// Any local file under src that did not match a zip entry is marked "add".
			List<File> allfilelist = getallfile(projectPath+"/src/");
			for(File ff:allfilelist){
				String path = ff.getPath();
				if(!compareMap.containsKey(path)){
					compareMap.put(path, "add");
				}
			}
			zin.close();
			//print result
			StringBuilder updateSB = new StringBuilder("Updated files: \n");
			StringBuilder deleteSB = new StringBuilder("Deleted files: \n");
			StringBuilder addSB = new StringBuilder("New files: \n");
			int initUpdateSBlength = updateSB.length();
			int initDeleteSBlength = deleteSB.length();
			int initAddSBlength = addSB.length();
			for(Map.Entry<String,String> entry : compareMap.entrySet()){
				if("no have update".equals(entry.getValue())){
					continue;
				}else if("update".equals(entry.getValue())){
					String filePaths=entry.getKey();
					filePaths = filePaths.replace("\\", "/");
					// With the project "/ws/p", the path "/ws/p/src/other/a/X.java" is shown as
					// "/src/other/a/X.java".
					filePaths = filePaths.replace(projectPath, "");
					updateSB.append(filePaths).append(" \n");
				}else if("delete".equals(entry.getValue())){
					String filePaths=entry.getKey();
					filePaths = filePaths.replace("\\", "/");
					filePaths = filePaths.replace(projectPath, "");
					deleteSB.append(filePaths).append(" \n");
				}else if("add".equals(entry.getValue())){
					String filePaths=entry.getKey();
					filePaths = filePaths.replace("\\", "/");
					filePaths = filePaths.replace(projectPath, "");
					addSB.append(filePaths).append(" \n");
				}
			}
			StringBuilder resultSB = new StringBuilder();
			// Each section is included only if something was appended after its heading, and the
			// sections always appear in the order new, deleted, updated.
			if(addSB.length() != initAddSBlength){
				resultSB.append(addSB);
			}
			if(deleteSB.length() != initDeleteSBlength){
				resultSB.append(deleteSB);
			}
			if(updateSB.length() != initUpdateSBlength){
				resultSB.append(updateSB);
			}
			return resultSB.toString();
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after a ZipException or IOException, which run turns into a message saying
		// the server's copy could not be read.
		return null;
	}
	
	/**
	 * Returns true only for code "200" with a non-null id in data.records; code "290021" gives
	 * false, code "1020008" or a null response throws, and any other reply is shown raw before
	 * returning false.
	 */
	private boolean getPackage(String packageName) throws Exception {
		String access_token=Login.autoGetAccessToken();
		InputStream in=null;
		try{
			HttpClient.initHttps();
			Map<String, String> header = new HashMap<String, String>();
			// Here the token is sent without the "Bearer " prefix used for the upload.
			header.put("Authorization",access_token);
			StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()+"/rest/metadata/v2.0/scripts/packages?packageName=");
			sb.append(packageName);
			in=HttpClient.httpRequest(sb.toString(),header);
			if(in==null){
				throw new Exception(" no have result");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
			String jsonString=out.toString();
			JSONObject jsonobject=JSONObject.fromObject(jsonString);
			if("290021".equals(jsonobject.getString("code"))){
				System.out.println("package don't exist!");
				return false;
			}else if("1020008".equals(jsonobject.getString("code"))){
				throw new Exception(" please login");
			}
			if(jsonobject.getString("code").equals("200")&&jsonobject.getJSONObject("data")!=null&&jsonobject.getJSONObject("data").getJSONObject("records")!=null){
				Object id=jsonobject.getJSONObject("data").getJSONObject("records").get("id");
				if(id==null){
					return false;
				}else{
					return true;
				}
			}
			MessageDialog.openInformation(
					shell,
					"error",
					jsonString);
		}catch (IOException e1) {
			e1.printStackTrace();
			// An I/O failure ends run with its message.
			throw e1;
		}catch(Exception e1){
			e1.printStackTrace();
			throw e1;
		}finally{
			try {
				if(in!=null){
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Posts packageName, name and content as a JSON body to the packages endpoint; name and
	 * content both get the same value.
	 */
	private void savePackage(String packageName,String name) throws Exception {
		String access_token=Login.autoGetAccessToken();
		InputStream in=null;
		try {
				HttpClient.initHttps();
				Map<String, String> header = new HashMap<String, String>();
				header.put("Authorization",access_token);
				StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()+"/rest/metadata/v2.0/scripts/packages");
				
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("packageName", packageName);
				jsonParam.put("name", name);
				jsonParam.put("content", name);
				
				in=HttpClient.httpRequestJson(sb.toString(),header,jsonParam);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) != -1;) {
					out.write(b, 0, n);
				}
				String jsonString=out.toString();
				System.out.println(jsonString+"--------------");
				JSONObject jsonobject=JSONObject.fromObject(jsonString);
				// A failed create is only shown to the user. The exceptions go on to run, which
				// shows them and stops before the upload.
				if(!(jsonobject.getString("code").equals("200")&&jsonobject.getJSONObject("data")!=null&&jsonobject.getJSONObject("data").getJSONObject("records")!=null)){
					MessageDialog.openInformation(
							shell,
							"error",
							jsonString);
				}
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}catch(Exception e1){
			e1.printStackTrace();
			throw e1;
		}finally{
			try {
				if(in!=null){
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns every regular file under path, found depth first; a path that does not exist gives
	 * an empty list.
	 */
	public static List<File> getallfile(String path) { 
		 List<File> allfilelist = new ArrayList<File>(); 
         return getallfile(new File(path), allfilelist); 

    } 
	
	/**
	 * Adds to the list it is given and returns that same list, so recursive calls all share one
	 * accumulator.
	 */
	public static List<File> getallfile(File file, List<File> allfilelist) { 

        if (file.exists()) { 
            if (file.isDirectory()) { 
                for (File childFile : file.listFiles()) { 
                	getallfile(childFile, allfilelist); 
                } 
            } else { 
                allfilelist.add(file); 
            } 
        } 
        return allfilelist; 
    } 
	
	/**
	 * Posts the package name to the installations endpoint; a reply code other than "200" throws
	 * with the server's msg, while a missing token or a null response only shows a dialog and
	 * returns.
	 */
	public void installPackage(String packageName) throws Exception{
		String access_token =Login.autoGetAccessToken();
		if((access_token==null||access_token.equals(""))&&(access_token==null||access_token.equals(""))){
			MessageDialog.openInformation(
					shell,
					"error",
					"登陆失败！");
			return;
		}
		InputStream in=null;
		StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()+"/rest/metadata/v2.0/scripts/packages/installations");
		HttpClient.initHttps();
		Map<String, String> header = new HashMap<String, String>();
		header.put("Authorization",access_token);
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("packageName", packageName);
		in=HttpClient.httpRequestJson(sb.toString(),header,jsonParam);
		if(in==null){
			MessageDialog.openInformation(shell,"error","请求接口异常，未返回数据！");
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		in.close();
		String jsonString=out.toString();
		System.out.println(jsonString+"--------------");
		JSONObject jsonobject=JSONObject.fromObject(jsonString);
		if(!jsonobject.getString("code").equals("200")){
			throw new Exception(jsonobject.getString("msg"));
		}
	}
	
	/**
	 * Sends DELETE to installations/<name>; it accepts code "200" with data.records, or code
	 * "000000", and throws the raw JSON otherwise, which leaves uninstalledPackage null in run.
	 */
	public void uninstallPackage(String packageName) throws Exception{
		String access_token =Login.autoGetAccessToken();
		if((access_token==null||access_token.equals(""))&&(access_token==null||access_token.equals(""))){
			MessageDialog.openInformation(
					shell,
					"error",
					"登陆失败！");
			return;
		}
		InputStream in=null;
		StringBuilder sb = new StringBuilder(Login.getHttpUrlTitle()+"/rest/metadata/v2.0/scripts/packages/installations/");
		sb.append(packageName);
		HttpClient.initHttps();
		Map<String, String> header = new HashMap<String, String>();
		header.put("Authorization",access_token);
		in=HttpClient.httpRequest(sb.toString(), header, "DELETE");
		if(in==null){
			throw new Exception("uninstall package request unknown exception");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		in.close();
		String jsonString=out.toString();
		System.out.println(jsonString+"--------------");
		JSONObject jsonobject=JSONObject.fromObject(jsonString);
		if(!((jsonobject.getString("code").equals("200")&&jsonobject.getJSONObject("data")!=null&&jsonobject.getJSONObject("data").getJSONObject("records")!=null)||jsonobject.getString("code").equals("000000"))){
			throw new Exception(jsonString);
		}
		
	}
	
	/**
	 * Encodes "demo" to Base64 and decodes it back, printing both results; it does not touch the
	 * action.
	 */
	public static void main(String[] args) throws IOException {
		BASE64Encoder base64Encoder=new BASE64Encoder();
		String encoded=base64Encoder.encode("demo".getBytes());
		System.out.println(encoded);
		BASE64Decoder base64Decoder=new BASE64Decoder();
		byte[] decoded=base64Decoder.decodeBuffer(encoded);
		System.out.println(new String(decoded));
	}
	
}
