/*
 * Runs the plug-in's wizard and context-menu actions on the workbench UI thread against a local
 * HTTP server launched as a separate java process. It checks what lands in the workspace, in the
 * server's data folder and in the dialogs shown. A display timer answers every message dialog and
 * passes each wizard to a one-shot handler, and the tests read the recorded dialog texts by index.
 * State carries from one numbered test to the next through the projects alpha, beta and gamma and
 * the server's package records. Tests without @Order run after the numbered ones, so reordering
 * breaks later assertions.
 */
package com.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.sf.json.JSONObject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.lorsavan.Activator;
import com.lorsavan.DownJars;
import com.lorsavan.Login;
import com.project.actions.DownloadPackageAction;
import com.project.actions.DownloadSDKAction;
import com.project.actions.LoginSystemAction;
import com.project.actions.ModelJarDownloadAction;
import com.project.actions.ModelJarUpdateAction;
import com.project.actions.SubmitPackageAction;
import com.project.wizards.XSYNewWizard;

/**
 * Each job run as the workbench runs it, against the CRM server stand-in (stubs/server) started on a free
 * localhost port. The jobs build on each other in order: the project the new project wizard creates is the one the actions work on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class JobsTest {

	/**
	 * Three dot-separated levels beginning with other, which is the shape the wizard's first page
	 * accepts.
	 */
	static final String PACKAGE = "other.demo.app";
	static Process server;
	static String host;
	/**
	 * The server's data folder: tests place files here and fetch them under /files/, and they read
	 * uploads back from uploads/.
	 */
	static Path data;
	static Properties account = new Properties();
	/**
	 * Display.getCurrent is null off the UI thread, so the tests must run on the workbench UI
	 * thread for the timer and dialogs to work.
	 */
	static Display display;
	/** "title: message" of each message dialog answered, and the answers (OK unless false) for the next ones. */
	static List<String> messages = new ArrayList<String>();
	/**
	 * Queued answers for the next message dialogs; an empty queue means OK.
	 */
	static Deque<Boolean> answers = new ArrayDeque<Boolean>();
	/**
	 * Runs once for the next visible wizard and is cleared before it is called.
	 */
	static Consumer<WizardDialog> onWizard;

	@BeforeAll
	static void startServer() throws Exception {
		// Must point at the folder that holds server/tenant.properties and server/CrmServer.java.
		String stubs = System.getProperty("stubs.dir");
		try (FileInputStream in = new FileInputStream(stubs + "/server/tenant.properties")) {
			account.load(in);
		}
		// a password with characters that URLs and JSON reserve, which every login and .xsy must keep
		account.setProperty("password", "de\"mo&1+2\\3");
		// The changed account is saved to a temp file passed as -Dcrm.settings, so the server
		// expects the same password that the tests type.
		Path settings = Files.createTempFile("tenant", ".properties");
		try (OutputStream out = Files.newOutputStream(settings)) {
			account.store(out, null);
		}
		int port;
		// Binding port 0 lets the system choose a free port, which is released again for the
		// server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		data = Files.createTempDirectory("crm-data");
		// Launches the server source file with the tests' own java and passes the port and the
		// data folder. stderr is merged, so the first line read is the server's startup output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dcrm.settings=" + settings, stubs + "/server/CrmServer.java", "" + port,
				data.toString()).redirectErrorStream(true).start();
		// Blocks until that first line arrives; a server that exits early gives null and fails the
		// assertion.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line != null && line.contains("listening"), "stand-in started: " + line);
		host = "http://localhost:" + port;
		display = Display.getCurrent();
		// Starts the dialog-answering timer once, after display is set; from then on the timer
		// re-arms itself.
		answerDialogs();
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@BeforeEach
	void clear() {
		messages.clear();
		answers.clear();
	}

	@Test
	@Order(1)
	public void newProjectWizardCreatesProjectWithModelJar() throws Exception {
		IProject project = newProjectWizard("alpha", PACKAGE, account.getProperty("password"));
		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		assertTrue(new File(path(project), "src/other/demo/app").isDirectory());
		// .xsy holds Base64 of a JSON object, and decoding it shows the host and user name the
		// wizard saved.
		JSONObject xsy = JSONObject.fromObject(decode(read(project, ".xsy")));
		assertEquals(host, xsy.getString("httpTitle"));
		assertEquals(account.getProperty("username"), xsy.getString("userName"));
		assertTrue(new File(path(project), "lib/model.jar").isFile());
		assertTrue(onClasspath(project, "lib/model.jar"));
	}

	@Test
	@Order(2)
	public void submitPackageCreatesUploadsAndInstallsThenListsConflicts() throws Exception {
		IProject project = project("alpha");
		write(project, "src/other/demo/app/Hello.java", "class Hello {}");
		write(project, "src/apiUrl.xml", "<api/>");
		// First submit of a package the server lacks: the first dialog says so, and its default OK
		// answer lets the action create, upload and install the package.
		run(new SubmitPackageAction(), project);
		assertTrue(messages.get(0).startsWith("project doesn't exist on sever"), "" + messages);
		assertTrue(messages.get(1).startsWith("success"), "" + messages);
		JSONObject records = serverPackage(PACKAGE).getJSONObject("data").getJSONObject("records");
		assertTrue(records.getBoolean("installed"));
		// The server keeps each upload as uploads/<package>.zip, whose entries start below src.
		File zip = data.resolve("uploads/" + PACKAGE + ".zip").toFile();
		try (ZipFile zipFile = new ZipFile(zip)) {
			assertNotNull(zipFile.getEntry("other/demo/app/Hello.java"));
			assertNotNull(zipFile.getEntry("apiUrl.xml"));
		}

		messages.clear();
		write(project, "src/other/demo/app/Hello.java", "class Hello { int changed; }");
		// A second submit after a change lists the changed file's workspace path among the updated
		// files before it succeeds.
		run(new SubmitPackageAction(), project);
		assertTrue(messages.get(0).contains("Updated files") && messages.get(0).contains("/src/other/demo/app/Hello.java"),
				"" + messages);
		assertTrue(messages.get(1).startsWith("success"), "" + messages);
	}

	@Test
	@Order(3)
	public void downloadPackageReplacesLocalSourcesWithServerCopy() throws Exception {
		IProject project = project("alpha");
		// The server copy replaces the local edit; it holds what the second submit of
		// submitPackageCreatesUploadsAndInstallsThenListsConflicts uploaded.
		write(project, "src/other/demo/app/Hello.java", "local edit");
		run(new DownloadPackageAction(), project);
		assertTrue(messages.get(0).startsWith("download"), "" + messages);
		assertEquals("class Hello { int changed; }", read(project, "src/other/demo/app/Hello.java"));
	}

	@Test
	@Order(4)
	public void newProjectPullsExistingPackageIntoItsOwnSources() throws Exception {
		IProject project = newProjectWizard("beta", PACKAGE, account.getProperty("password"));
		assertEquals("class Hello { int changed; }", read(project, "src/other/demo/app/Hello.java"));
		assertTrue(new File(path(project), PACKAGE + ".zip").exists(), "pulled through the new project");
	}

	@Test
	@Order(5)
	public void credentialsSettingsSavesWhatThePageHolds() throws Exception {
		IProject project = project("alpha");
		// Differs from host only in its name, so the saved value shows that the page's edit was
		// taken.
		String otherHost = host.replace("localhost", "127.0.0.1");
		onWizard = dialog -> {
			// Field 5 of the login page is the host, and finish closes the wizard if Finish leaves
			// it open.
			texts(dialog.getCurrentPage().getControl()).get(5).setText(otherHost);
			finish(dialog);
		};
		run(new LoginSystemAction(), project);
		// Like .xsy, the preference store keeps the host Base64-encoded.
		assertEquals(otherHost, decode(Activator.getDefault().getPreferenceStore().getString("httpTitle")));
		assertEquals(otherHost, JSONObject.fromObject(decode(read(project, ".xsy"))).getString("httpTitle"));
	}

	@Test
	@Order(6)
	public void wrongPasswordShowsServerErrorAndStoresNothing() throws Exception {
		IProject project = project("alpha");
		String xsy = read(project, ".xsy");
		String stored = Activator.getDefault().getPreferenceStore().getString("password");
		onWizard = dialog -> {
			texts(dialog.getCurrentPage().getControl()).get(1).setText("wrong");
			// press runs the Finish handler at once, and the timer records and dismisses its error
			// dialog. After that the wizard must still be open, and the test cancels it.
			press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
			assertFalse(dialog.getShell().isDisposed(), "wizard stays open");
			press(dialog.getShell(), IDialogConstants.CANCEL_LABEL);
		};
		run(new LoginSystemAction(), project);
		assertTrue(messages.get(0).startsWith("error") && messages.get(0).contains("invalid_grant"), "" + messages);
		// Neither .xsy nor the stored password may change after a refused login.
		assertEquals(xsy, read(project, ".xsy"));
		assertEquals(stored, Activator.getDefault().getPreferenceStore().getString("password"));
	}

	@Test
	@Order(7)
	public void downloadSdkPutsJarOnClasspathAndRefusesBadUrl() throws Exception {
		IProject project = project("alpha");
		byte[] sdk = jar("sdk/Api.class");
		Files.write(data.resolve("usersdk-core.jar"), sdk);
		Shell shell = openSdkDialog(project, "localhost/files/usersdk-core.jar");
		assertEquals("error: 输入网址非法", messages.get(0));
		assertFalse(new File(path(project), "lib/usersdk-core.jar").exists());
		shell.close();

		openSdkDialog(project, host + "/files/usersdk-core.jar");
		// Index 1, because messages are not cleared between the two attempts.
		assertEquals("info: 下载成功", messages.get(1));
		assertArrayEquals(sdk, Files.readAllBytes(new File(path(project), "lib/usersdk-core.jar").toPath()));
		assertTrue(onClasspath(project, "lib/usersdk-core.jar"));
	}

	@Test
	@Order(8)
	public void downloadModelJarPutsItOnClasspath() throws Exception {
		IProject project = project("beta");
		// beta's model.jar is removed so that only the download can produce the file checked
		// below.
		new File(path(project), "lib/model.jar").delete();
		run(new ModelJarDownloadAction(), project);
		assertEquals("info: 下载完成！", messages.get(0));
		try (JarFile jar = new JarFile(new File(path(project), "lib/model.jar"))) {
			assertNotNull(jar.getManifest());
		}
		assertTrue(onClasspath(project, "lib/model.jar"));
	}

	@Test
	@Order(9)
	public void updateModelJarRebuildsItFromTheTenant() throws Exception {
		IProject project = project("alpha");
		File modelJar = new File(path(project), "lib/model.jar");
		modelJar.delete();
		run(new ModelJarUpdateAction(), project);
		// The update finishes in the background, so events are pumped until a second dialog has
		// been answered. The first dialog is not checked.
		waitFor(() -> messages.size() == 2);
		assertEquals("info: 更新完成！", messages.get(1));
		try (JarFile jar = new JarFile(modelJar)) {
			// The rebuilt jar carries an entry whose path comes from the package name,
			// other/demo/app.
			assertNotNull(jar.getEntry("model/other/demo/app/package.txt"));
		}
		assertTrue(onClasspath(project, "lib/model.jar"));
	}

	@Test
	public void downJarsFetchesFromTheConfiguredHost() throws Exception {
		byte[] sdk = jar("fetched/Jar.class");
		Files.write(data.resolve("fetched.jar"), sdk);
		// http.properties next to Login is resolved to a file on disk and pointed at the local
		// host for this call. Its original bytes are written back even when the call fails.
		File properties = new File(FileLocator.toFileURL(Login.class.getResource("http.properties")).getPath());
		byte[] original = Files.readAllBytes(properties.toPath());
		Files.writeString(properties.toPath(), "jarHttpContext=" + host + "\n");
		try {
			assertArrayEquals(sdk, DownJars.getJar("/files/fetched.jar").readAllBytes());
		} finally {
			Files.write(properties.toPath(), original);
		}
	}

	@Test
	public void mainPrintsSampleEncodedAndDecoded() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// stdout is swapped for a buffer and restored in finally, so the two printed lines can be
		// compared.
		System.setOut(new PrintStream(printed, true));
		try {
			SubmitPackageAction.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(Arrays.asList("ZGVtbw==", "demo"), printed.toString().lines().toList());
	}

	@Test
	@Order(10)
	public void packageMissingOnServerIsReportedAndCreatedOnlyOnConfirm() throws Exception {
		// gamma is made without the wizard, using NewProject for the folders and
		// Login.writeXsyFile for the account, for a package the server does not have.
		new NewProject().newProject("gamma", "other.none.here");
		Login.writeXsyFile(account.getProperty("username"), account.getProperty("password"), account.getProperty("clientId"),
				account.getProperty("clientSecret"), account.getProperty("secretCode"), host, "gamma");
		IProject project = project("gamma");
		run(new DownloadPackageAction(), project);
		assertEquals("error: package not found", messages.get(0));

		// Cancel on the missing-package prompt must stop the submit: no further dialog appears,
		// and the server still answers 290021 for the package.
		answers.add(false);
		run(new SubmitPackageAction(), project);
		assertTrue(messages.get(1).startsWith("project doesn't exist on sever"), "" + messages);
		assertEquals(2, messages.size());
		assertEquals("290021", serverPackage("other.none.here").getString("code"));
	}

	@Test
	@Order(11)
	public void existingProjectNameIsReportedAndWizardStaysOpen() throws Exception {
		WizardDialog dialog = openNewProjectWizard();
		// alpha exists since the first test, so Finish must report the name in an error and keep
		// the wizard open.
		fill(texts(dialog.getCurrentPage().getControl()), "alpha", PACKAGE, account.getProperty("password"));
		press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
		assertTrue(messages.get(0).startsWith("error") && messages.get(0).contains("alpha"), "" + messages);
		assertNotNull(dialog.getShell(), "wizard stays open");
		dialog.close();
	}

	@Test
	@Order(12)
	public void unreadableXsyStillShowsPrefilledPageAndFinishRewritesIt() throws Exception {
		IProject project = project("alpha");
		Login.setHttpUrlTitle(host);
		authorization(); // a login, after which Login holds the account
		// .xsy becomes Base64 of JSON that does not parse. The page must still fill from Login's
		// account, and Finish must write a readable .xsy again.
		write(project, ".xsy", new sun.misc.BASE64Encoder().encode("{\"userName\": \"a\"b\"}".getBytes()));
		onWizard = dialog -> finish(dialog);
		run(new LoginSystemAction(), project);
		assertEquals(account.getProperty("password"), JSONObject.fromObject(decode(read(project, ".xsy"))).getString("passWord"));
	}

	@Test
	@Order(13)
	public void projectWithoutPackageFolderIsReportedAndLoadingStops() throws Exception {
		IProject project = project("gamma");
		// Without src/other the package folder cannot be found. The error must name 'other', and
		// the job named downLoadXSY must end rather than run on.
		project.getFolder("src/other").delete(true, null);
		run(new DownloadPackageAction(), project);
		assertTrue(messages.get(0).startsWith("error") && messages.get(0).contains("'other'"), "" + messages);
		waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> "downLoadXSY".equals(job.getName())));
	}

	@Test
	@Order(14)
	public void packageWithNothingUploadedYetStillCreatesTheProject() throws Exception {
		JSONObject created = new JSONObject();
		created.put("packageName", "other.empty.pkg");
		// Creates an empty package record on the server first, posting with a fresh login's
		// Authorization header and closing the response unread.
		com.utils.HttpClient.httpRequestJson(host + "/rest/metadata/v2.0/scripts/packages", authorization(), created).close();
		IProject project = newProjectWizard("zeta", "other.empty.pkg", account.getProperty("password"));
		assertTrue(onClasspath(project, "lib/model.jar"));
	}

	@Test
	public void expiredTokenAsksToLogIn() throws Exception {
		Login.setHttpUrlTitle(host);
		// The server rejects this token, so downloadMoudelJar must throw with exactly ' please
		// login', including the leading space.
		Login.setAccess_token("expired");
		try {
			new XSYNewWizard().downloadMoudelJar(null, null);
			fail("no exception");
		} catch (Exception e) {
			assertEquals(" please login", e.getMessage());
		}
	}

	@Test
	public void firstPageRulesForPackageAndBlankFields() throws Exception {
		WizardDialog dialog = openNewProjectWizard();
		IWizardPage page = dialog.getCurrentPage();
		List<Text> texts = texts(page.getControl());
		fill(texts, "delta", "other.a.b", account.getProperty("password"));
		assertTrue(page.isPageComplete());
		Map<String, String> packages = new HashMap<String, String>();
		packages.put("com.a.b", "project package must 'other' first");
		packages.put("other.a", "project package path must be 3 level");
		for (Map.Entry<String, String> rule : packages.entrySet()) {
			texts.get(1).setText(rule.getKey());
			assertEquals(rule.getValue(), page.getErrorMessage());
			assertFalse(page.isPageComplete());
		}
		// HashMap order is unspecified, but both keys are invalid, so the package is invalid here
		// whichever key ran last.
		texts.get(0).setText("delta2");
		assertFalse(page.isPageComplete(), "a name edit keeps the package's rules");
		texts.get(1).setText("other.a.b");
		// With the package valid again, a blank username is the error shown.
		texts.get(2).setText("");
		assertEquals("Please enter Username.", page.getErrorMessage());
		assertFalse(page.isPageComplete());
		dialog.close();
	}

	static IProject newProjectWizard(String name, String packageName, String password) throws Exception {
		WizardDialog dialog = openNewProjectWizard();
		fill(texts(dialog.getCurrentPage().getControl()), name, packageName, password);
		assertTrue(finish(dialog), "wizard finished: " + messages);
		return project(name);
	}

	/** Presses Finish, and closes the wizard if it stays open, so a failed job fails its test alone. */
	static boolean finish(WizardDialog dialog) {
		press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
		// Window.close sets the shell to null, so null here means that Finish closed the wizard.
		boolean finished = dialog.getShell() == null;
		if (!finished) {
			dialog.close();
		}
		return finished;
	}

	static WizardDialog openNewProjectWizard() throws Exception {
		// Looks the wizard up by its registry id and opens it without blocking, so the test can
		// fill it in and press its buttons.
		IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry()
				.findWizard("com.project.wizards.XSYNewWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	static void fill(List<Text> texts, String name, String packageName, String password) {
		// Follows the order of the new-project page's text fields: name, package, username,
		// password, client id, client secret, secret code, host.
		String[] values = { name, packageName, account.getProperty("username"), password, account.getProperty("clientId"),
				account.getProperty("clientSecret"), account.getProperty("secretCode"), host };
		for (int i = 0; i < values.length; i++) {
			texts.get(i).setText(values[i]);
		}
	}

	static Shell openSdkDialog(IProject project, String url) throws Exception {
		// The action must leave its dialog open and return. The first visible shell titled
		// Download SDK receives the URL in its first text field.
		run(new DownloadSDKAction(), project);
		for (Shell shell : display.getShells()) {
			if ("Download SDK".equals(shell.getText()) && shell.isVisible()) {
				texts(shell).get(0).setText(url);
				press(shell, "确定");
				return shell;
			}
		}
		throw new AssertionError("no Download SDK dialog");
	}

	/** Selects the project in the Package Explorer and runs the action there, as its context menu does. */
	static void run(IObjectActionDelegate action, IProject project) throws Exception {
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(JavaUI.ID_PACKAGES);
		((ISetSelectionTarget) view).selectReveal(new StructuredSelection(JavaCore.create(project)));
		// Both calls get null for the IAction, so only actions that ignore it can be run this way.
		action.setActivePart(null, view);
		action.run(null);
	}

	/** Answers each message dialog and hands each wizard dialog to onWizard, from the event loop. */
	static void answerDialogs() {
		// Re-arming before the work keeps the timer going even when a handler throws. The timer
		// fires only while some event loop is running, including the nested loop of a modal
		// dialog.
		display.timerExec(50, () -> {
			answerDialogs();
			for (Shell shell : display.getShells()) {
				if (shell.isDisposed() || !shell.isVisible()) {
					continue;
				}
				// JFace windows store themselves as their shell's data, which is how message
				// dialogs are told apart from wizards.
				if (shell.getData() instanceof MessageDialog) {
					StringBuilder text = new StringBuilder(shell.getText() + ":");
					// The title followed by each non-empty label text gives entries such as
					// "error: ...".
					for (Label label : find(shell, Label.class)) {
						if (label.getText().length() > 0) {
							text.append(" ").append(label.getText());
						}
					}
					messages.add(text.toString());
					Boolean ok = answers.poll();
					press(shell, ok == null || ok ? IDialogConstants.OK_LABEL : IDialogConstants.CANCEL_LABEL);
				} else if (shell.getData() instanceof WizardDialog && onWizard != null) {
					// Cleared before the call, because the handler can spin nested event loops in
					// which this timer fires again.
					Consumer<WizardDialog> handler = onWizard;
					onWizard = null;
					handler.accept((WizardDialog) shell.getData());
				}
			}
		});
	}

	static void press(Control root, String label) {
		for (Button button : find(root, Button.class)) {
			// Sends a Selection event straight to the first button with exactly that label. With
			// no match nothing happens, and only a later assertion fails.
			if (label.equals(button.getText())) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}

	static List<Text> texts(Control root) {
		return find(root, Text.class);
	}

	/**
	 * Walks depth-first in child order and does not descend into a match, so the indexes follow
	 * the layout order of the fields.
	 */
	static <T extends Control> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		} else if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Pumps UI events until the condition holds, and fails after 30 s with the dialog texts
		// recorded so far.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out: " + messages);
			}
			// Sleeps 20 ms only when no event was waiting.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	static JSONObject serverPackage(String packageName) throws Exception {
		// Logs in again for each query, and the package name goes into the query string unchanged.
		return JSONObject.fromObject(new String(com.utils.HttpClient.httpRequest(
				host + "/rest/metadata/v2.0/scripts/packages?packageName=" + packageName, authorization()).readAllBytes()));
	}

	static Map<String, String> authorization() throws Exception {
		Map<String, String> header = new HashMap<String, String>();
		header.put("Authorization", Login.loginSystem(account.getProperty("username"), account.getProperty("password"),
				account.getProperty("clientId"), account.getProperty("clientSecret"), account.getProperty("secretCode")));
		return header;
	}

	static boolean onClasspath(IProject project, String file) throws Exception {
		for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
			// Library entries are expected to use the file's absolute disk path, as path gives it,
			// so a workspace-relative entry would not match.
			if (entry.getPath().toString().equals(path(project) + "/" + file)) {
				return true;
			}
		}
		return false;
	}

	static byte[] jar(String entry) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Builds a one-entry zip whose content is the entry name's bytes, which is enough to
		// compare downloads byte for byte.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes());
		}
		return bytes.toByteArray();
	}

	static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	static String path(IProject project) {
		return project.getLocation().toString();
	}

	static void write(IProject project, String file, String text) throws Exception {
		// Writes straight to disk rather than through the workspace, creating folders as needed.
		File target = new File(path(project), file);
		target.getParentFile().mkdirs();
		Files.writeString(target.toPath(), text);
	}

	static String read(IProject project, String file) throws Exception {
		return Files.readString(new File(path(project), file).toPath());
	}

	static String decode(String base64) throws Exception {
		// Turns the decoded bytes into text in the platform's default charset.
		return new String(new sun.misc.BASE64Decoder().decodeBuffer(base64));
	}
}
