package progress.core;

/**
 * A running receive of a broadcast, as the receiver hands it back.
 */
public interface ProgressListener {
}
