/**
 * Growing array of ints
 */
public final class IntList {

    public int[] data = null;
    public int capacity,  size;

    IntList() {
    }

    /**
     * Capacity grows in steps of 20 until it reaches the request, so asking for 25 from 0 gives
     * 40. data stays null until the first call, and only the first size elements are copied into
     * the new array.
     */
    final void ensureCapacity(final int capacity_) {
        if (capacity < capacity_) {
            for (; capacity < capacity_; capacity += 20) {
            }
            int[] temp = new int[capacity];
            if (null != data) {
                // Copy old elements
                System.arraycopy(data, 0, temp, 0, size);
            }
            data = temp;
        }
    }

    final void appendGap(final int gap) {
        insertGap(gap, size);
    }

    /**
     * Opens gap slots at index_ by shifting the tail right, then raises size by gap; the opened
     * slots keep whatever values the array held there. Example: size 3, insertGap(2, 1) moves
     * elements 1..2 to 3..4 and size becomes 5. An index outside 0..size is ignored.
     */
    final void insertGap(final int gap, final int index_) {
        int size_self = size;
        if (index_ < 0 || index_ > size_self) {
            return;
        }
        final int size_old = size;
        // Capacity is raised before the copy because the shifted tail ends at index size + gap -
        // 1.
        ensureCapacity(size_self + gap);
        final int size_new = size;
        try {
        System.arraycopy(data, index_, data, index_ + gap, size_self - index_);
        } catch (Exception error) {
            ConsoleLog.print("ERROR: " + data + " " + gap + " " + index_ + " " + size_self + " " + capacity + " " + size_old + " " + size_new );
            ConsoleLog.print("" + data.length);
            ConsoleLog.showError(error);
        }
        size = size_self + gap;
    }

    final void add(final int element) {
        insertAt(element, size);
    }

    /**
     * Valid positions are 0..size, where size appends at the end; any other index inserts nothing.
     */
    final void insertAt(final int element, final int index_) {
        int size_self = size;
        if (index_ < 0 || index_ > size_self) {
            return;
        }
        // Move following values right
        insertGap(1, index_);
        // Put value
        data[index_] = element;
    }

    /**
     * Does nothing unless length is positive and the whole range lies inside 0..size. Example:
     * size 5, removeRange(2, 1) moves elements 3..4 to 1..2 and size becomes 3.
     */
    final void removeRange(final int length, final int index_) {
        final int size_self = size;
        if (length > 0 && index_ >= 0 && index_ <= size_self - length) {
            // Move following values left
            System.arraycopy(data, index_ + length, data, index_, size_self - index_ - length);
            size = size_self - length;
        }
    }

    final void removeAt(final int index_) {
        removeRange(1, index_);
    }

    /**
     * Only size is reset; the array and capacity are kept and reused by later inserts.
     */
    final void clear() {
        size = 0;
    }

    /**
     * Expects the list to be in ascending order: scans to the first element not below value,
     * returns false if it equals value, otherwise inserts before it. Example: [2,5,9] with 6 stops
     * at index 2 and gives [2,5,6,9].
     */
    final boolean addUnique(final int value) {
        // Sorted insert
        int index_ = 0;
        for (; index_ < size; index_++) {
            if (data[index_] < value) {
                continue;
            }
            if (data[index_] == value) {
                return false;
            }
            break;
        }
        insertAt(value, index_);
        return true;
    }

    /**
     * Linear scan returning the first matching index, or -1.
     */
    final int indexOf(final int value) {
        for (int j = 0; j < size; j++) {
            if (value == data[j]) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Removes only the first occurrence; returns false and leaves the list unchanged when value is
     * absent.
     */
    final boolean remove(final int value) {
        final int index_ = indexOf(value);
        if (-1 == index_) {
            return false;
        }
        removeAt(index_);
        return true;
    }
}
