/*
 * Defines one boolean query, isOpen, for implementations to answer.
 */
package unnamed;

public interface Gate {
    public boolean isOpen();

}
