package quararix.util;

/**
 * A task that QuararixTaskHelper tracks per thread.
 */
public class QuararixTask {
}
