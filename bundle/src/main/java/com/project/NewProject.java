/*
 * Builds a Java project from nothing: it creates and opens the project, sets the Java nature,
 * makes src with one nested folder per package segment, sets a classpath of src plus the JRE
 * container with bin as output, and then reveals the project in the Package Explorer. The project
 * must be opened before getDescription, since a closed project's description cannot be read or
 * set.
 */
package com.project;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * 新建Java项目
 */
public class NewProject {

	/**
	 * 新建Java项目，在src下建立包目录，并在包视图中选中它
	 * 
	 * @param projectName
	 *            项目名称
	 * @param packageName
	 *            包名，如other.a.b
	 * @throws CoreException
	 */
	public void newProject(String projectName, String packageName) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// create throws CoreException when a project with this name already exists.
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);

		IFolder folder = project.getFolder("src");
		folder.create(true, true, null);
		IFolder sourceFolder = folder;
		// For other.a.b this creates src/other, src/other/a and src/other/a/b, each inside the one
		// before.
		for (String name : packageName.split("\\.")) {
			folder = folder.getFolder(name);
			folder.create(true, true, null);
		}

		IJavaProject javaProject = JavaCore.create(project);
		IClasspathEntry[] entries = { JavaCore.newSourceEntry(sourceFolder.getFullPath()),
				JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) };
		// Class files go to <project>/bin, and these two entries replace any default raw
		// classpath.
		javaProject.setRawClasspath(entries, project.getFullPath().append("bin"), null);

		// 新建项目向导选中并显示新建的项目，后续操作以选中的项目为当前项目
		IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(JavaUI.ID_PACKAGES);
		((ISetSelectionTarget) view).selectReveal(new StructuredSelection(javaProject));
	}
}
