package com.uvc.core;

import com.uvc.ui.BackgroundTask;
import com.uvc.utils.UVCLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Runs the application's background work. A BackgroundTask runs run() on a worker thread and
 * then runSwingUpdate() on the event thread.
 */
public class ThreadPool {

	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, ThreadPool::newThread);

	/**
	 * Runs the tasks handed in at once, each on a thread of its own when the others are busy: a
	 * task may wait for another that it hands in (a move for the bodies it loads), which a fixed
	 * number of threads, all waiting, would never start.
	 */
	private final ExecutorService background = Executors.newCachedThreadPool(ThreadPool::newThread);

	private static Thread newThread(Runnable runnable){
		Thread thread = new Thread(runnable, "Background");
		thread.setDaemon(true);
		return thread;
	}

	public void invokeInBackground(Runnable task){
		background.execute(wrap(task));
	}

	public ScheduledFuture schedule(Runnable task, long delayMillis){
		return executor.schedule(wrap(task), delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs task every periodMillis after delayMillis. With fixedRate the period counts from one
	 * start to the next, otherwise from one end to the next start. The pool's threads are always
	 * daemon threads.
	 */
	public ScheduledFuture scheduleTimer(Runnable task, long delayMillis, long periodMillis, boolean daemon, boolean fixedRate){
		if(fixedRate){
			return executor.scheduleAtFixedRate(wrap(task), delayMillis, periodMillis, TimeUnit.MILLISECONDS);
		}
		return executor.scheduleWithFixedDelay(wrap(task), delayMillis, periodMillis, TimeUnit.MILLISECONDS);
	}

	private static Runnable wrap(Runnable task){
		return () -> {
			try{
				task.run();
				if(task instanceof BackgroundTask){
					SwingUtilities.invokeLater(() -> {
						try{
							((BackgroundTask) task).runSwingUpdate();
						}catch(Throwable t){
							UVCLogger.log(t, null, true);
						}
					});
				}
			}catch(Throwable t){
				UVCLogger.log(t, null, true);
			}
		};
	}
}
