/*
 * Checks, in a running workbench, that the bundle behind Activator is active, that the new-wizard
 * registry holds the given wizard id, and that this bundle's popup-menu contributions for
 * adaptable IProject objects name exactly six action classes.
 */
package com.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.lorsavan.Activator;

public class PluginRegistrationTest {

	@Test
	public void bundleActiveWithWizardAndSixProjectActions() {
		assertNotNull(Activator.getDefault());
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		assertNotNull(PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("com.project.wizards.XSYNewWizard"));
		// A set keeps each class name once, so an action declared in two matching contributions
		// counts once, and order does not matter.
		Set<String> actions = new TreeSet<String>();
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus")) {
			// Contributions from other bundles, for other object classes, or without adaptable set
			// to true are skipped.
			if ("com.project".equals(contribution.getContributor().getName())
					&& "org.eclipse.core.resources.IProject".equals(contribution.getAttribute("objectClass"))
					&& "true".equals(contribution.getAttribute("adaptable"))) {
				for (IConfigurationElement action : contribution.getChildren("action")) {
					actions.add(action.getAttribute("class"));
				}
			}
		}
		// Set equality fails on any extra or missing class name.
		assertEquals(Set.of("com.project.actions.LoginSystemAction", "com.project.actions.DownloadPackageAction",
				"com.project.actions.SubmitPackageAction", "com.project.actions.DownloadSDKAction",
				"com.project.actions.ModelJarDownloadAction", "com.project.actions.ModelJarUpdateAction"), actions);
	}
}
