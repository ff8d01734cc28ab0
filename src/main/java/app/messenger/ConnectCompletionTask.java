/*
 * Runs in the background for ConnectTask, storing loaded mappings on the shared load context and
 * then releasing the waiter that ConnectTask blocks on.
 */
package app.messenger;

import com.uvc.CompletionCallback;

/**
 * Loads the mappings and signals completion.
 */
class ConnectCompletionTask implements Runnable
{
    /** Completion waiter */
    final CompletionCallback waiter;
    /** Parent task */
    final ConnectTask parent;

    ConnectCompletionTask(final ConnectTask task, final CompletionCallback completionWaiter)
    {
        parent = task;
        waiter = completionWaiter;
    }

    public void run()
    {
        parent.context.mappings = parent.context.panel.loadMappings();
        // Set only after the mappings are stored, so the waiting thread finds them ready to apply.
        waiter.setDone(true);
    }
}
