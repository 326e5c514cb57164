/*
 * Declares a single no-argument hook, onFinished, for signalling completion to a listener.
 */
package unnamed;

public interface Callback {

    void onFinished();
}
