/*
 * Delegates to ModelJarUpdateAction for the selected project. The disk path is the workspace path
 * followed by the project's full path, such as /alpha.
 */
package com.lorsavan;

import com.project.actions.ModelJarUpdateAction;

import org.eclipse.core.resources.IProject;

/**
 * 当前项目的工具方法
 */
public class SettingUtils {

	/**
	 * 获取工作台中选中的项目
	 */
	public static IProject getCurrentProject() {
		return ModelJarUpdateAction.getCurrentProject();
	}

	/**
	 * 获取选中项目在磁盘上的路径
	 */
	public static String getCurrentProjectPath() {
		return ModelJarUpdateAction.getWorkspacePath() + getCurrentProject().getFullPath().toString();
	}
}
