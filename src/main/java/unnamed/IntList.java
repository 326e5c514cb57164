/*
 * Growable list of primitive ints that starts at capacity 8 and doubles when full, with append and
 * indexed read only.
 */
package unnamed;

public class IntList {

    private int[] elements;

    private transient int count;

    public IntList() {
        this.elements = new int[8];
        this.count = 0;
    }

    private void grow(int newSize) {
        int oldElements[] = this.elements;

        this.elements = new int[newSize];

        System.arraycopy(oldElements, 0, this.elements, 0, this.count);
    }

    public int size() {
        return this.count;
    }

    /**
     * Only the upper bound is checked here; a negative index still fails through the array access.
     */
    public int get(int index) {
        if (index >= this.count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        return (this.elements[index]);
    }

    /**
     * Growth doubles the capacity, so the ninth add moves from 8 to 16 slots.
     */
    public void add(int a) {
        if (this.elements.length == this.count) {
            grow(elements.length * 2);
        }

        this.elements[this.count++] = a;
    }

}
