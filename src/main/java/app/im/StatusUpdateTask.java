package app.im;

class StatusUpdateTask implements Runnable {
    final MsnEventListener listener;

    StatusUpdateTask(MsnEventListener listener) {
        this.listener = listener;
    }

    public void run() {
        // Runs on the Swing event thread after an unexpected logout and reports the change with
        // all details null.
        listener.client.listener.updateGroup(listener.client, null, null, null, null);
    }
}
