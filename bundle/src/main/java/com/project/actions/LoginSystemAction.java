/*
 * Opens a login wizard from the active workbench window. A static login routine exchanges
 * credentials for a token through Login.loginSystem. When a token comes back, the login state is
 * saved with Login.writeFile; when none does, it is cleared with Login.cleanAll and Login.getError
 * is shown. Dialogs use the static shell stored by setActivePart.
 */
package com.project.actions;

import com.lorsavan.Login;
import com.project.wizards.LoginWizard;

import java.io.IOException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class LoginSystemAction implements IObjectActionDelegate{
	
	private static Shell shell;
	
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
     * run:打开登录向导. <br/>
     *
     * @see org.eclipse.ui.IActionDelegate#run(IAction)
     */
	@Override
    public void run(IAction action) {
        try {
            LoginWizard wizard = new LoginWizard();
            //获得活动的工作台窗口，并用WizardDialog打开向导
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // The wizard is initialised with the workbench and a null selection before the dialog
            // is built around it.
            wizard.init(window.getWorkbench(), null);
            WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
            // WizardDialog.open blocks until the user finishes or cancels the wizard.
            dialog.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	
	/**
	 * Returns the token, or null when loginSystem throws. An empty token is returned as is after
	 * clearing the state, so callers must treat both null and empty as failure.
	 */
	public static String login(String userName,String passWord,String client_id,String client_secret,String secret_code){
		String accessToken = null;
		try {
			accessToken = Login.loginSystem(userName, passWord,client_id,client_secret,secret_code);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openInformation(shell, "error", e.getClass().getName()+":"+e.getLocalizedMessage());
			return accessToken;
		}
    	if(accessToken == null || "".equals(accessToken)){
    		//清空信息
    		Login.cleanAll();
			MessageDialog.openInformation(shell, "error", Login.getError());
			return accessToken;
		} else {
			try {
				//保存信息
				Login.writeFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return accessToken;
    }

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}
	
	
	
}
