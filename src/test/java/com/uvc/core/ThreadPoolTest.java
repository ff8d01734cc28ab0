package com.uvc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.uvc.CompletionCallback;
import com.uvc.ui.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

	@Test
	void runsOnAWorkerThenUpdatesOnTheEventThread(){
		List steps = new ArrayList();
		CompletionCallback done = new CompletionCallback();
		new ThreadPool().invokeInBackground(new BackgroundTask(){
			public void run(){
				steps.add("run:" + SwingUtilities.isEventDispatchThread());
			}
			public void runSwingUpdate(){
				steps.add("update:" + SwingUtilities.isEventDispatchThread());
				done.setDone(true);
			}
		});
		assertTrue(done.waitFor(5000));
		assertEquals(List.of("run:false", "update:true"), steps);
	}

	@Test
	void tasksThatWaitForATaskTheyHandInAllFinishHoweverManyRunAtOnce(){
		ThreadPool pool = new ThreadPool();
		CompletionCallback[] finished = new CompletionCallback[6];
		for(int i = 0; i < finished.length; i++){
			CompletionCallback done = finished[i] = new CompletionCallback();
			pool.invokeInBackground(() -> {
				// as a move waits for the bodies it loads in the background
				CompletionCallback inner = new CompletionCallback();
				pool.invokeInBackground(() -> inner.setDone(true));
				done.setDone(inner.waitFor(5000));
			});
		}
		for(int i = 0; i < finished.length; i++){
			assertTrue(finished[i].waitFor(10000));
		}
	}

	@Test
	void aWaitEndsUndoneAfterItsTimeout(){
		CompletionCallback latch = new CompletionCallback();
		assertFalse(latch.waitFor(50));
		latch.setDone(true);
		latch.setDone(false);
		assertFalse(latch.waitFor(10));
	}
}
