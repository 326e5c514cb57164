/*
 * Callback that receives a mutable State whose dirty flag starts false.
 */
package unnamed;

public interface Callback2 {

    public class State {
        public boolean dirty = false;
    }

    void onStateChanged(State state);

}
