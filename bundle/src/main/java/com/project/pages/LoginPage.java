/*
 * Builds a wizard page that edits six tenant connection settings, prefilled from Login after it
 * loads either the current project's .xsy file or the default settings. Each row's modify listener
 * stores its text in a matching field, shows or clears an error naming that row, and reruns
 * iscanComplete, which marks the page complete only when all six values are non-empty. Unlike the
 * project page, createControl checks completeness right after building, so fully prefilled
 * settings let the user go on without editing. Getters and setters expose the values to the
 * wizard.
 */
package com.project.pages;

import com.lorsavan.Login;
import com.lorsavan.SettingUtils;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LoginPage extends WizardPage {

	/**
	 * Kept only so callers can read or replace it through getSelection and setSelection.
	 */
	private ISelection selection;
	private String username = "";
	private String password = "";
	private String clientId = "";
	private String clientSecret = "";
	private String secretCode = "";
	private String httpTitle = "";

	public LoginPage(ISelection selection) {
		super("1");
		// The project's .xsy file is preferred over the default settings file when it exists. A file
		// that can't be read or parsed is only printed, and the page is built from whatever Login holds.
		try {
			File file = new File(SettingUtils.getCurrentProjectPath() + "/.xsy");
			if(file.exists()){
				Login.readXsyFile();
			} else {
				Login.readFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		setTitle("Credentials Settings");
		setDescription("configure the connection setting for your tenant.");
		// The page starts incomplete until createControl runs its first check.
		setPageComplete(false);
		this.selection = selection;
		setImageDescriptor(ImageDescriptor.createFromFile(this.getClass(),
				"/icons/logo_75-66px.png"));
	}

	public void createControl(Composite parent) {
		try {
			// The same load runs again just before the rows read Login's getters, with the same
			// preference for the .xsy file.
			File file = new File(SettingUtils.getCurrentProjectPath() + "/.xsy");
			if(file.exists()){
				Login.readXsyFile();
			} else {
				Login.readFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		final Composite container = new Composite(parent, SWT.NULL);
		
		final GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		container.setLayout(gl);
		
		final Label label = new Label(container, SWT.NONE);
		label.setText("Fields marked with an asterisk(*) are required.");
		
		setLoginParam(container);
		setControl(container);
		
		// The fields hold the prefilled values, so this first check sees what the rows show.
		iscanComplete();
	}

	/**
	 * A null message clears the error shown on the page.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
	}

	/**
	 * Wraps a titled two-column group in a one-column panel, with the setting rows on the left and
	 * a help label on the right.
	 */
	private void setLoginParam(Composite parent) {
		parent = setParamPanel(parent);

		final Group container = new Group(parent, SWT.NONE);

		final GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		container.setLayout(gl);

		container.setText("Tenant Settings");

		setLeftGroup(container);
		setRightGroup(container);
	}

	private void setLeftGroup(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);

		final GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		container.setLayout(gl);

		// Each name here must match a literal in setLoginTextRow, since it picks both the prefill
		// getter and the field the listener writes.
		setLoginTextRow(container, "Username");
		setLoginTextRow(container, "Password");
		setLoginTextRow(container, "ClientId");
		setLoginTextRow(container, "ClientSecret");
		setLoginTextRow(container, "SecretCode");
		setLoginTextRow(container, "Host");
	}

	private void setRightGroup(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);

		final GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		container.setLayout(gl);

		final Label label = new Label(container, SWT.LEFT);
		label.setText(" You can get the client information \n from your account; \n For more information please refer to \n the development documents.");
	}

	/**
	 * Adds one label and text pair to the two-column grid and returns the field; every label
	 * carries the required asterisk.
	 */
	private Text setLoginTextRow(Composite container, final String textName) {
		Label label = new Label(container, SWT.LEFT);
		label.setText("*" + textName + ":");
		
		Text text = null;
		if(textName.equals("Password")){
			text = new Text(container, SWT.BORDER | SWT.PASSWORD);
		} else {
			text = new Text(container, SWT.BORDER);
		}
		GridData textLayout = new GridData();
		textLayout.widthHint = 200;
		text.setLayoutData(textLayout);
		
		// The field is prefilled with the widget, so untouched rows keep the shown value.
		if(textName.equals("Username")){
			username = Login.getUsername();
			text.setText(username);
		} else if(textName.equals("Password")){
			password = Login.getPassword();
			text.setText(password);
		} else if(textName.equals("ClientId")){
			clientId = Login.getClientId();
			text.setText(clientId);
		} else if(textName.equals("ClientSecret")){
			clientSecret = Login.getClientSecret();
			text.setText(clientSecret);
		} else if(textName.equals("SecretCode")){
			secretCode = Login.getSecretCode();
			text.setText(secretCode);
		} else if(textName.equals("Host")){
			httpTitle = Login.getHttpUrlTitle();
			text.setText(httpTitle);
		}
		
		// Sets the message from the new text first, then stores the text in the field chosen by
		// textName, then rechecks completeness from all six fields.
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				String textvalue = text.getText();
				if (textvalue == null || textvalue.equals("")) {
					updateStatus("Please enter " + textName + ".");
				}else{
					updateStatus(null);
				}
				if (textName.equals("Username")) {
					username = textvalue;
				} else if (textName.equals("Password")) {
					password = textvalue;
				} else if (textName.equals("ClientId")) {
					clientId = textvalue;
				} else if (textName.equals("ClientSecret")) {
					clientSecret = textvalue;
				} else if (textName.equals("SecretCode")) {
					secretCode = textvalue;
				} else if (textName.equals("Host")) {
					httpTitle = textvalue;
				}
				
				iscanComplete();
			}
		});
		return text;
	}

	private Composite setParamPanel(Composite parent) {
		final Composite container = new Composite(parent, SWT.NULL);

		final GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		container.setLayout(gl);

		return container;
	}

	/**
	 * Public, so callers can recheck the page after using the setters. Example: all six values
	 * prefilled except a blank secret code gives false, and the error message is left as it was.
	 */
	public void iscanComplete(){
		boolean isCompleted = true;
		if(username == null || username.equals("")){
			isCompleted = false;
		} else if(password == null || password.equals("")){
			isCompleted = false;
		} else if(clientId == null || clientId.equals("")){
			isCompleted = false;
		} else if(clientSecret == null || clientSecret.equals("")){
			isCompleted = false;
		} else if(secretCode == null || secretCode.equals("")){
			isCompleted = false;
		} else if(httpTitle == null || httpTitle.equals("")){
			isCompleted = false;
		}
		setPageComplete(isCompleted);
	}
	
	public ISelection getSelection() {
		return selection;
	}

	public void setSelection(ISelection selection) {
		this.selection = selection;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * The setters change only the fields; the widgets and the page completeness stay as they were
	 * until the next edit or iscanComplete call.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getSecretCode() {
		return secretCode;
	}

	public void setSecretCode(String secretCode) {
		this.secretCode = secretCode;
	}

	public String getHttpTitle() {
		return httpTitle;
	}

	public void setHttpTitle(String httpTitle) {
		this.httpTitle = httpTitle;
	}
	
}
