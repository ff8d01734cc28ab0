package api.chat;

/**
 * Marks a client of an IM network, whose events go to the messenger.
 */
public interface IMEventListener {
}
