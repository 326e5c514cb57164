/*
 * Adds and removes ConfigurationListener instances that receive configuration change callbacks.
 */
package unnamed;

public interface ConfigurationNotifier {

    void addListener(ConfigurationListener listener);

    void removeListener(ConfigurationListener listener);

}
