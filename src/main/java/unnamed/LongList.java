/*
 * Growable list of primitive longs like IntList, adding clear and a linear contains.
 */
package unnamed;

public class LongList {
	private long[] elements;
	private transient int count;

	public LongList() {
		elements = new long[8];
		count = 0;
	}

	private void grow(int newSize) {
		long oldElements[] = this.elements;

		this.elements = new long[newSize];

		System.arraycopy(oldElements, 0, this.elements, 0, this.count);
	}

	public int size() {
		return this.count;
	}

	public long get(int index) {
		if (index >= this.count) {
			throw new ArrayIndexOutOfBoundsException(index);
		}

		return (this.elements[index]);
	}

	public void add(long a) {
		if (this.elements.length == this.count) {
			grow(elements.length * 2);
		}

		this.elements[this.count++] = a;
	}

	/**
	 * Keeps the capacity; old values remain in the array but are unreachable through get.
	 */
	public void clear() {
		this.count = 0;
	}

	/**
	 * Scans only the first count entries, so cleared values never match.
	 */
	public boolean contains(long id) {
		for (int i = 0; i < this.count; i++) {
			if (this.elements[i] == id) {
				return true;
			}
		}

		return false;
	}
}
