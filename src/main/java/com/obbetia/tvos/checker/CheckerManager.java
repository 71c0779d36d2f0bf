/*
 * Runs check tasks periodically on one shared scheduler thread, owned by a process-wide singleton
 * from getChecker. Tasks added before start wait in the list and are scheduled when start creates
 * the executor; tasks added after start are scheduled at once. Each task first runs one interval
 * after it is scheduled.
 */
package com.obbetia.tvos.checker;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 检测器管理：启动后每个任务按其检测间隔（秒）在自己的线程上运行
 */
public class CheckerManager {

	public static abstract class CheckerTask {
		protected int checkInterval;
		protected String name;

		public CheckerTask(int checkInterval, String name) {
			this.checkInterval = checkInterval;
			this.name = name;
		}

		public abstract void taskRun();
	}

	private static CheckerManager checker = null;
	private final ArrayList<CheckerTask> tasks = new ArrayList<CheckerTask>();
	private ScheduledThreadPoolExecutor timer = null;

	public static synchronized CheckerManager getChecker() {
		if (checker == null) {
			checker = new CheckerManager();
		}
		return checker;
	}

	public synchronized void start() {
		if (timer == null) {
			// With a single core thread, all tasks run one at a time, so a long taskRun delays the
			// runs of the others.
			timer = new ScheduledThreadPoolExecutor(1);
			for (CheckerTask task : tasks) {
				schedule(task);
			}
		}
	}

	public synchronized void addTask(CheckerTask task) {
		tasks.add(task);
		if (timer != null) {
			schedule(task);
		}
	}

	private void schedule(final CheckerTask task) {
		// Initial delay and period are both checkInterval seconds, so 5 gives runs at 5, 10 and 15
		// s. An interval of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException,
		// and an exception escaping taskRun cancels that task's later runs.
		timer.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				task.taskRun();
			}
		}, task.checkInterval, task.checkInterval, TimeUnit.SECONDS);
	}
}
