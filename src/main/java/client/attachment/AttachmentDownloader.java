/*
 * Queued tasks are saved in order by a single daemon thread, which is started on demand and ends
 * once the queue is empty. Callers can poll the pending count or block in waitForProgress. Each
 * task's state ends as 1 when saved or -1 when it failed, and a saved file becomes the
 * attachment's local copy.
 */
package client.attachment;

import com.uvc.ClientSession;
import com.uvc.utils.UVCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Saves attachments to files, one after another on a thread of its own.
 */
public class AttachmentDownloader {

	final ClientSession session;
	/**
	 * The head task stays in the queue while it is being saved, so the pending count still
	 * includes it.
	 */
	private final ArrayList queue = new ArrayList();
	/**
	 * Counts finished saves, whether done or failed; waitForProgress compares it against its
	 * starting value.
	 */
	private int completed;
	private Thread worker;

	public AttachmentDownloader(Object owner, ClientSession session){
		this.session = session;
	}

	/**
	 * Queues task to save its attachment at targetPath; with start the saving begins at once.
	 */
	public synchronized void enqueue(AttachmentTask task, boolean start, boolean replace, String targetPath){
		task.targetPath = targetPath;
		queue.add(task);
		// The worker clears this field under the same lock when it finds the queue empty, so a
		// task added afterwards always gets a new thread.
		if(worker == null){
			worker = new Thread(new Runnable(){
				public void run(){
					work();
				}
			}, "AttachmentDownloader");
			worker.setDaemon(true);
			worker.start();
		}
		notifyAll();
	}

	/** The same as enqueue. */
	public void download(AttachmentTask task, boolean start, boolean replace, String targetPath){
		enqueue(task, start, replace, targetPath);
	}

	/** Saves attachments into folder and waits up to timeout seconds for them. */
	public static void download(ClientSession session, Attachment[] attachments, String folder, int timeout){
		if(attachments == null){
			return;
		}
		AttachmentDownloader downloader = new AttachmentDownloader(null, session);
		for(int i = 0; i < attachments.length; i++){
			// Only the last name element is kept: "a/b.pdf" into folder "/tmp/x" becomes
			// "/tmp/x/b.pdf".
			downloader.enqueue(new AttachmentTask(attachments[i], 0), true, false, new File(folder, new File(attachments[i].getFileName()).getName()).getAbsolutePath());
		}
		// Each round ends at the first finished save or after one second, so this counts rounds
		// rather than whole seconds.
		for(int i = 0; i < timeout && downloader.getPendingCount() > 0; i++){
			downloader.waitForProgress(1);
		}
	}

	public synchronized int getPendingCount(){
		return queue.size();
	}

	/**
	 * Waits up to seconds for a download to finish; returns false when none finished.
	 */
	public synchronized boolean waitForProgress(int seconds){
		int before = completed;
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(completed == before && !queue.isEmpty()){
			long left = end - System.currentTimeMillis();
			if(left <= 0){
				break;
			}
			try{
				wait(left);
			}catch(InterruptedException e){
				return false;
			}
		}
		// True when a save finished or nothing is pending; false on timeout.
		return completed != before || queue.isEmpty();
	}

	private void work(){
		while(true){
			AttachmentTask task;
			synchronized(this){
				while(queue.isEmpty()){
					try{
						wait();
					}catch(InterruptedException e){
						return;
					}
				}
				task = (AttachmentTask) queue.get(0);
			}
			// Saving runs outside the lock so that enqueue and waiters are not blocked meanwhile.
			save(task);
			synchronized(this){
				// The head is removed only after saving, and notifyAll wakes waitForProgress.
				queue.remove(0);
				completed++;
				notifyAll();
				if(queue.isEmpty()){
					worker = null;
					return;
				}
			}
		}
	}

	private static void save(AttachmentTask task){
		try{
			byte[] data = task.attachment.getData();
			if(data == null){
				task.state = -1;
				return;
			}
			File file = new File(task.targetPath);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try{
				out.write(data);
			}finally{
				out.close();
			}
			// Records the saved file as the local copy, keeping the message, owner and storage
			// codes.
			task.attachment.assignOwner(file.getAbsolutePath(), task.attachment.getMessageCode(), task.attachment.getOwnerCode(), task.attachment.getStorageCode());
			task.state = 1;
		}catch(Exception e){
			UVCLogger.log(e, "AttachmentDownloader " + task.targetPath, false);
			task.state = -1;
		}
	}
}
