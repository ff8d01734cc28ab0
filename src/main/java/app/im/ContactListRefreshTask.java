package app.im;

class ContactListRefreshTask implements Runnable {
    final MsnEventListener listener;

    ContactListRefreshTask(MsnEventListener listener) {
        this.listener = listener;
    }

    public void run() {
        // Runs on the Swing event thread once the MSN contact list is initialized, completing
        // login handling.
        listener.client.onLoggedIn();
    }
}
