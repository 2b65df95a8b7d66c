/*
 * Schedules a Job that shows an open-ended task under the given name and checks its monitor every
 * 100 ms. It ends with a cancel status once the caller cancels it or its thread is interrupted.
 */
package com.lorsavan;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * 加载提示
 */
public class Loading {

	/**
	 * 显示进度，直到调用者取消返回的Job
	 * 
	 * @param name
	 *            Job名称
	 * @return 正在运行的Job
	 */
	public static Job showLoading(final String name) {
		Job job = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(name, IProgressMonitor.UNKNOWN);
				while (!monitor.isCanceled()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
				monitor.done();
				return Status.CANCEL_STATUS;
			}
		};
		job.schedule();
		return job;
	}
}
