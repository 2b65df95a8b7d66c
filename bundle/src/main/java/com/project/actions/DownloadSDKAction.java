/*
 * Opens a small, fixed-size window where the user types the URL of a library jar. On confirm, the
 * text is checked against a URL pattern. The jar is then downloaded to lib/usersdk-core.jar in the
 * current project, and the project's raw classpath is rebuilt so that it holds one library entry
 * for that jar. Each run call builds a new window that owns its icon image and releases it on
 * dispose. Results and errors appear in message dialogs on that window. The window closes after
 * any download attempt but stays open when the URL does not match.
 */
package com.project.actions;

import com.lorsavan.SettingUtils;
import com.utils.FileUtil;
import com.utils.HttpClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class DownloadSDKAction implements IObjectActionDelegate {
    
    /**
     * run:打开下载对话框. <br/>
     */
    @Override
    public void run(IAction action) {
    	//定义对话框
    	Shell downloadShell = new Shell(SWT.CLOSE | SWT.TITLE);
    	
    	// The margins inset the field and button from the window edges. GridLayout defaults to one
    	// column, so the button sits below the text field.
    	GridLayout layout = new GridLayout();
    	layout.marginLeft = 30;
    	layout.marginTop = 20;
    	downloadShell.setLayout(layout);
    	//设置标题
    	downloadShell.setText("Download SDK");
    	//获取当前显示器并获取此显示器大小
    	Rectangle bounds = Display.getDefault().getPrimaryMonitor().getBounds();
    	//固定对话框宽高
    	downloadShell.setSize(517, 149);
    	//对话框展现在中央位置
    	Rectangle rect = downloadShell.getBounds();
    	// The window is centred on the primary monitor with integer division. For example, a
    	// monitor at x 0 that is 1920 wide gives x = (1920 - 517) / 2 = 701.
    	int x = bounds.x + (bounds.width - rect.width)/2;
    	int y = bounds.y + (bounds.height - rect.height)/2;
    	downloadShell.setLocation(x, y);
    	//设置图标
    	final Image image = ImageDescriptor.createFromFile(this.getClass(),"/icons/logo_16px.png").createImage();
    	downloadShell.setImage(image);
    	downloadShell.addDisposeListener(new DisposeListener() {
    		public void widgetDisposed(DisposeEvent e) {
    			image.dispose();
    		}
    	});
    	
    	GridData gridData = new GridData();
    	gridData.widthHint = 400;
    	//URL输入框，预置提示文字
    	final Text text = new Text(downloadShell,SWT.BORDER);
    	// The prompt is real text, not a hint. Left unchanged, it fails the URL pattern and the
    	// invalid-address dialog appears.
    	text.setText("请输入正确的URL...");
    	text.setLayoutData(gridData);
    	
    	GridData btnContext = new GridData();
    	// A vertical span of 10 makes the button's cell cover ten rows of the one-column grid.
    	btnContext.verticalSpan = 10;
    	btnContext.widthHint = 80;
    	Button okButton = new Button(downloadShell, SWT.NONE);
		okButton.setText("确定");
		okButton.setLayoutData(btnContext);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String url = text.getText();
		        // The pattern must match the whole text and accepts only text that starts with an
		        // http, https or ftp scheme in any letter case. Anything else is rejected before a
		        // request is made.
		        String regEx="^([hH][tT]{2}[pP]:/*|[hH][tT]{2}[pP][sS]:/*|[fF][tT][pP]:/*)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\/])+(\\?{0,1}(([A-Za-z0-9-~]+\\={0,1})([A-Za-z0-9-~]*)\\&{0,1})*)$";
				Pattern regex = Pattern.compile(regEx);
				//判断文本是否合法
				if(regex.matcher(url).matches()){
					try {
						//下载数据
						InputStream fileStream = HttpClient.httpRequest(url);
						// A null stream is reported and the handler returns early, so the window
						// stays open.
						if(fileStream==null) {
			    			MessageDialog.openInformation(downloadShell, "error", "获取数据为空");
			    			return;
			    		}
						//重命名用户自定义下载的Jar包
						String zipUrl =SettingUtils.getCurrentProjectPath()+ "/lib/usersdk-core.jar";
						FileUtil.downloadFile(fileStream, zipUrl);
						IJavaProject javaProject = JavaCore.create(SettingUtils.getCurrentProject());
						IClasspathEntry[] oldClasspathEntries =	javaProject.getRawClasspath();
						List<IClasspathEntry> oldList = new ArrayList<IClasspathEntry>();
						oldList.addAll(Arrays.asList(oldClasspathEntries));
						List<IClasspathEntry> newList = new ArrayList<IClasspathEntry>();
						// Every entry whose path contains usersdk-core.jar is dropped, including
						// any other entry that merely contains that text, so each run ends with
						// exactly one such entry.
						for(IClasspathEntry iClasspathEntry:oldList){ 
							IPath path=iClasspathEntry.getPath();
							if(!(path.toString()).contains("usersdk-core.jar")){
								newList.add(iClasspathEntry);
							}
						}
						// The entry uses the absolute file-system path, has no source attachment
						// and is not exported.
						IClasspathEntry libJars = JavaCore.newLibraryEntry(
								new Path(SettingUtils.getCurrentProjectPath()+"/lib/usersdk-core.jar"),null, null, false);
						JavaCore.getUserLibraryNames();
						newList.add(libJars);
						// setRawClasspath replaces the whole array, which is why the kept entries
						// are copied into newList first.
						javaProject.setRawClasspath(newList.toArray(new IClasspathEntry[newList.size()]),null);
						SettingUtils.getCurrentProject().refreshLocal(IResource.DEPTH_INFINITE, null);
						MessageDialog.openInformation(downloadShell,"info","下载成功");
					} catch (Exception e1) {
						MessageDialog.openInformation(downloadShell, "error", e1.getMessage());
					}
					// Reached after success or any caught failure, so the window closes once a
					// download is attempted; only the invalid-URL branch keeps it open for another
					// try.
					downloadShell.close();
				} else {
					MessageDialog.openInformation(downloadShell, "error", "输入网址非法");
				}
			}

		});
		// open returns without waiting. All the work happens in the button listener when the user
		// presses it.
		downloadShell.open();
    }

    /**
     * selectionChanged:板块选择转换执行动作. <br/>
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }

    /**
     * setActivePart:chang part. <br/>
     */
    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }
}
