package com.evvono.quran.Pashto.translation;

import java.util.NoSuchElementException;

/**
 * Fixed-capacity char ring buffer; when full, new characters overwrite old ones.
 */
public final class CharRingBuffer {

    private final char[] buffer;
    private int head;
    int size;
    private int mask;

    /**
     * Capacity is a power of two, so indexes wrap with & mask instead of modulo. For example 3
     * becomes 4, 5 becomes 8, and 8 stays 8.
     */
    public CharRingBuffer(int numElements) {

        // Round up to the next power of two (at least 4)
        int initialCapacity = 4;
        if (numElements >= initialCapacity) {
            // Subtracting 1 first keeps exact powers: 8 becomes 7, the shifts fill every lower
            // bit, and the increment brings it back to 8.
            initialCapacity = numElements - 1;
            initialCapacity |= (initialCapacity >>> 1);
            initialCapacity |= (initialCapacity >>> 2);
            initialCapacity |= (initialCapacity >>> 4);
            initialCapacity |= (initialCapacity >>> 8);
            initialCapacity |= (initialCapacity >>> 16);
            initialCapacity++;
        }

        buffer = new char[initialCapacity];
        mask = buffer.length - 1;
    }

    public int remaining() {
        return buffer.length - size;
    }

    /**
     * Returns true if the ring buffer ends with the given characters.
     */
    public boolean endsWith(char[] ochars) {
        if (size < ochars.length) {
            return false;
        }
        int length = ochars.length;
        // Checks the last length chars. With size 6 and a 2-char pattern, offset 4 compares
        // logical positions 4 and 5. An empty pattern matches.
        final int offset = size - ochars.length;
        for (int k = 0; k < length; k++) {
            if (buffer[(head + offset + k) & mask] != ochars[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the ring buffer ends with the given char sequence.
     */
    public boolean endsWith(CharSequence matcher) {
        if (size < matcher.length()) {
            return false;
        }
        int length = matcher.length();
        final int offset = size - matcher.length();
        for (int k = 0; k < length; k++) {
            if (buffer[(head + offset + k) & mask] != matcher.charAt(k)) {
                return false;
            }
        }
        return true;
    }


    public void addFirst(char e) {
        // When full, the new head slot is the old last char, so that char is overwritten and size
        // stays the same.
        head = (head - 1) & mask;
        buffer[head] = e;
        if (size != buffer.length) {
            size++;
        }
    }


    /**
     * Retrieves and removes the first character of the buffer.
     *
     * @return the first character
     * @throws NoSuchElementException if the buffer is empty
     */
    public char removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        char result = buffer[head];
        head = (head + 1) & mask;
        size--;
        return result;
    }

    public char peekFirst() {
        // An empty buffer returns char 0, which cannot be told apart from a stored '\0'.
        return (size == 0) ? 0 : buffer[head];
    }

    public char peekLast() {
        return (size == 0) ? 0 : buffer[(head + size - 1) & mask];
    }


    /**
     * Inserts the specified character at the end of the buffer,
     * dropping the first one if the buffer is full.
     *
     * @param e
     *            the character to add
     * @return {@code true}
     */
    public boolean addLast(char e) {
        final int tail = (head + size) & mask;
        buffer[tail] = e;
        // When full, tail equals head, so the oldest char was overwritten and head moves past it.
        if (size == buffer.length) {
            head = (head + 1) & mask;
        } else {
            size++;
        }
        return true;
    }

    public String toString() {
        char[] buf = new char[size];
        if (size > 0) {
            // The copy follows logical order. With capacity 8, head 6 and size 4, tail is 2, so
            // chars 6-7 are copied, then 0-1.
            int tail = (head + size) & mask;
            if (head < tail) {
                System.arraycopy(buffer, head, buf, 0, size);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, buf, 0, size);
            } else if (head >= tail) {
                int pivot = buffer.length - head;
                System.arraycopy(buffer, head, buf, 0, pivot);
                System.arraycopy(buffer, 0, buf, pivot, tail);
            }



        }
            return new String(buf);
    }
}
