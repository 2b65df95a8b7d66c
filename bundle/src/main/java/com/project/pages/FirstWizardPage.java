/*
 * Builds the first page of a project-creation wizard: a project name row, a package row for Java
 * projects only, and six tenant setting rows prefilled from Login. Each text field's modify
 * listener copies its text into a matching string field, sets or clears the page error message,
 * and then recomputes whether the wizard may go on, mostly through iscanComplete. The page starts
 * incomplete and createControl never checks it, so the first edit decides completeness. React
 * Native projects may leave all five credentials blank, while Java projects also need a valid
 * package and a host. The getters hand the collected values to whoever reads the finished page.
 */
package com.project.pages;

import com.lorsavan.Login;

import java.io.IOException;

import org.eclipse.jface.resource.ImageDescriptor;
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

public class FirstWizardPage extends WizardPage {
	private String name = "";
	private String projectPackage = "";
	
	private String username = "";
	private String password = "";
	private String clientId = "";
	private String clientSecret = "";
	private String secretCode = "";
	/**
	 * Set once by the constructor and compared against the two constants below; it decides which
	 * rows are built, which listener each setting row gets, and which completeness rules apply.
	 */
	private String projectType = "";
	private String httpTitle = "";
	
	public static final String projectType_JAVA = "java";
	public static final String projectType_RN = "rn";
	
    /**
     * Any projectType other than the two constants gets no package row and the plain setting
     * listeners, and iscanComplete then skips the Java-only checks.
     */
    public FirstWizardPage(String projectType) {
        super("1");
        this.projectType = projectType;
        setImageDescriptor(ImageDescriptor.createFromFile(this.getClass(),
				"/icons/logo_75-66px.png"));
        setTitle("Create a XSY project");
        setDescription("choose a name for your project and configure the connection setting for your tenant.");
        
        // The project name starts empty, so the page cannot be complete before the user types one.
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
    	try {
			// This runs before the rows are built because setLoginTextRow prefills every setting
			// field from Login's getters; an IOException is only printed and the page is still
			// built.
			Login.readFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

        Composite container = new Composite(parent, SWT.NULL);

        final GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        container.setLayout(gl);

        final Label label = new Label(container, SWT.NONE);
        label.setText("Fields marked with an asterisk(*) are required.");
        
        // The outer one-column grid stacks the name block above the tenant settings group.
        setProjectName(container);
        setLoginParam(container);
        
        setControl(container);
    }
    /**
     * Lays out label and field pairs in a two-column grid; the name field's GridData with its 350
     * pixel width hint is reused for the package field, so both line up at the same width.
     */
    private void setProjectName(Composite parent){
    	Composite container = new Composite(parent, SWT.NULL);

        final GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        container.setLayout(gl);

        final Label label = new Label(container, SWT.LEFT);
        label.setText("*Project name:");
        
        final Text text = new Text(container, SWT.BORDER);
        final GridData textLayout = new GridData();
        textLayout.widthHint = 350;
        text.setLayoutData(textLayout);
        
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                final Text text = (Text) e.getSource();
                name = text.getText();
              
                // React Native projects may be created with all tenant credentials left blank
                if(projectType_RN.equals(projectType) &&
                		(username == null || username.equals("")) &&
                		(password == null || password.equals("")) &&
                		(clientId == null || clientId.equals("")) &&
                		(clientSecret == null || clientSecret.equals("")) &&
                		(secretCode == null || secretCode.equals("")) &&
                		name != null && !name.equals("")){
                	setPageComplete(true);
                	return;
                }

                // For an emptied name this message shows, and iscanComplete below then marks the
                // page incomplete.
                if (name == null || name.equals("")) {
					updateStatus("Please enter project name.");
				} else {
					updateStatus(null);
				}
				iscanComplete();
            }
        });
        // Only Java projects get a package row, so for other types projectPackage stays empty and
        // is never checked.
        if(projectType_JAVA.equals(projectType)){
        	final Label labelPackage = new Label(container, SWT.LEFT);
        	labelPackage.setText("*Project package:");
        	
        	final Text projectPackageText = new Text(container, SWT.BORDER);
        	projectPackageText.setLayoutData(textLayout);
        	projectPackageText.addModifyListener(new ModifyListener() {
        		public void modifyText(ModifyEvent e) {
        			final Text text = (Text) e.getSource();
        			projectPackage = text.getText();
        			// A message set here can be replaced just below, because the last
        			// setErrorMessage call wins.
        			if (projectPackage == null || projectPackage.equals("")) {
        				updateStatus("Please enter project package.");
        			} else {
        				updateStatus(null);
        			}
        			
        			if(projectPackage != null){
        				// Example: "other.app.demo" starts with "other" and splits into 3 parts,
        				// so it reaches iscanComplete; "com.other.app" fails here because indexOf
        				// gives 4; "other.app" gives 2 parts. Each failure forces the page
        				// incomplete and returns before iscanComplete.
        				if(projectPackage.indexOf("other") != 0){
        					updateStatus("project package must \'other\' first");
        					setPageComplete(false);
        					return;
        				} else {
        					projectPackage.split(".");
        					// The dot is escaped because split takes a regular expression.
        					String[] packages = projectPackage.split("\\.");
        					if(packages.length != 3){
        						updateStatus("project package path must be 3 level");
        						setPageComplete(false);
        						return;
        					}
        				}
        			}
        			iscanComplete();
        		}
        	});
        }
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

		// These names must match the literals tested in setLoginTextRow, since each one picks both
		// the Login getter used for the prefill and the field its listener writes.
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

	private Text setLoginTextRow(Composite container, final String textName) {
		Label label = new Label(container, SWT.LEFT);
		// Every row is labelled as required, Host included.
		label.setText("*" + textName + ":");

		Text text = null;
		// Only the Password row masks its input.
		if (textName.equals("Password")) {
			text = new Text(container, SWT.BORDER | SWT.PASSWORD);
		} else {
			text = new Text(container, SWT.BORDER);
		}
		GridData textLayout = new GridData();
		textLayout.widthHint = 200;
		text.setLayoutData(textLayout);

		// The prefill is set before any listener is attached, so these setText calls fire no
		// listener and the fields are assigned directly instead.
		if (textName.equals("Username")) {
			username = Login.getUsername();
			text.setText(username);
		} else if (textName.equals("Password")) {
			password = Login.getPassword();
			text.setText(password);
		} else if (textName.equals("ClientId")) {
			clientId = Login.getClientId();
			text.setText(clientId);
		} else if (textName.equals("ClientSecret")) {
			clientSecret = Login.getClientSecret();
			text.setText(clientSecret);
		} else if (textName.equals("SecretCode")) {
			secretCode = Login.getSecretCode();
			text.setText(secretCode);
		} else if(textName.equals("Host")){
			httpTitle = Login.getHttpUrlTitle();
			text.setText(Login.getHttpUrlTitle());
		}

		// React Native rows get a listener that allows completion with no credentials, while all
		// other types get the plain listener below.
		if(projectType_RN.equals(projectType)){
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					Text text = (Text) e.getSource();
					String textvalue = text.getText();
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
					} else if(textName.equals("Host")){
						httpTitle = textvalue;
					}
					
					// Page is complete without credentials when all of them are blank and name and host are set
					if((username != null && !username.equals("")) ||
                		(password != null && !password.equals("")) ||
                		(clientId != null && !clientId.equals("")) ||
                		(clientSecret != null && !clientSecret.equals("")) ||
                		(secretCode != null && !secretCode.equals("")) ||
                		name == null || name.equals("") ||
                		httpTitle == null || httpTitle.equals("")){
						// Unless every credential is blank and both name and host are set, the row
						// reports its own emptiness and the normal check decides.
						if (textvalue == null || textvalue.equals("")) {
							updateStatus("Please enter " + textName + ".");
						} else {
							updateStatus(null);
						}
						iscanComplete();
					} else {
						// Example: all five credentials blank, name "demo", host non-empty, so the
						// page completes, although iscanComplete would fail on the blank username.
						setPageComplete(true);
					}

				}
			});
		} else {
			// Sets the message from the new text, stores it in the field chosen by textName, then
			// rechecks the page.
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					Text text = (Text) e.getSource();
					String textvalue = text.getText();
					if (textvalue == null || textvalue.equals("")) {
						updateStatus("Please enter " + textName + ".");
					} else {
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
					} else if(textName.equals("Host")){
						httpTitle = textvalue;
					}

					iscanComplete();
				}
			});
		}
		return text;
	}

	/**
	 * Gives the settings group a one-column parent panel of its own.
	 */
	private Composite setParamPanel(Composite parent) {
		final Composite container = new Composite(parent, SWT.NULL);

		final GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		container.setLayout(gl);

		return container;
	}

	/**
	 * A null message clears the error shown on the page.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
	}

	/**
	 * The else-if chain stops at the first blank value, but any blank gives the same false. For
	 * non-Java types the host is not checked here.
	 */
	private void iscanComplete() {
		boolean isCompleted = true;
		if (username == null || username.equals("")) {
			isCompleted = false;
		} else if (password == null || password.equals("")) {
			isCompleted = false;
		} else if (clientId == null || clientId.equals("")) {
			isCompleted = false;
		} else if (clientSecret == null || clientSecret.equals("")) {
			isCompleted = false;
		} else if (secretCode == null || secretCode.equals("")) {
			isCompleted = false;
		} else if (name == null || name.equals("")) {
			isCompleted = false;
		} 
		
		// For Java projects, isCompleted can only be cleared here, never set back to true. The
		// package must keep the rules of its own row: "other" first and 3 levels.
		if(projectType_JAVA.equals(projectType)){
			if(projectPackage == null || projectPackage.equals("")){
				isCompleted = false;
			} else if(projectPackage.indexOf("other") != 0 || projectPackage.split("\\.").length != 3){
				isCompleted = false;
			} else if(httpTitle == null || httpTitle.equals("")) {
				isCompleted = false;
			}
			 
		}
		
		// Sets completeness both ways, so an edit that blanks a field turns a complete page back
		// to incomplete.
		setPageComplete(isCompleted);

	}
	
	public String getName() {
		return name;
	}
	
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getSecretCode() {
		return secretCode;
	}

	public String getProjectPackage() {
		return projectPackage;
	}
	
	public String getHttpTitle() {
		return httpTitle;
	}

	/**
	 * Changes only the field; neither the Host widget nor the page completeness is updated.
	 */
	public void setHttpTitle(String httpTitle) {
		this.httpTitle = httpTitle;
	}
	
	
}
