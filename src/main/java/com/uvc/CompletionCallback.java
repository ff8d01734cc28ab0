package com.uvc;

/**
 * A latch that can be reset: one thread waits for it, another marks it done.
 */
public class CompletionCallback {

	private boolean done;

	public synchronized void setDone(boolean value){
		done = value;
		if(done){
			notifyAll();
		}
	}

	public synchronized boolean isDone(){
		return done;
	}

	/**
	 * Waits at most timeoutMillis for the latch, and returns whether it was done.
	 */
	public synchronized boolean waitFor(int timeoutMillis){
		long end = System.currentTimeMillis() + timeoutMillis;
		while(!done){
			long left = end - System.currentTimeMillis();
			if(left <= 0){
				break;
			}
			try{
				wait(left);
			}catch(InterruptedException e){
				Thread.currentThread().interrupt();
				break;
			}
		}
		return done;
	}
}
