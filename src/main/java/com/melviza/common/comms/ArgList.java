/*
 * Holds the argument lines of one parsed message as a growable string array with a read cursor.
 * Items are appended with add and consumed in order with next, which skips items that are exactly
 * a comma. reset empties it for reuse but keeps the array.
 */
package com.melviza.common.comms;

public final class ArgList {
    static Object lock = new Object();

    static byte[] buffer = new byte[1024];

    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private String[] items;
    private int commaCount;
    private int readIndex;
    private int count;

    public ArgList() {
        this.commaCount = 0;
        this.readIndex = 0;
        this.count = 0;
    }

    public final void reset() {
        this.commaCount = 0;
        this.readIndex = 0;
        this.count = 0;
    }

    /**
     * Starts at 20 slots and doubles once only one slot is left: 20 slots holding 19 items grow to
     * 38, and the 19 are copied over.
     */
    public final void add(String item) {
        if (this.items == null) {
            this.items = new String[20];
        } else if (this.items.length == this.count + 1) {
            String[] temp = this.items;
            this.items = new String[this.count * 2];
            System.arraycopy(temp, 0, this.items, 0, this.count);
        }

        if (item.equals(","))
            ++this.commaCount;
        this.items[this.count++] = item;
    }

    /**
     * Returns the next item that is not a comma, or null once all items are read. Each comma item
     * passed on the way lowers commaCount.
     */
    public final String next() {
        while (this.readIndex < this.count) {
            if (this.items[this.readIndex].equals(",")) {
                ++this.readIndex;
                --this.commaCount;
            }
            else
                return items[this.readIndex++];
        }
        return null;
    }

    public final String peek() {
        return this.readIndex < this.count ? this.items[this.readIndex] : null;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < this.count; index++) {
            sb.append(this.items[index]);
            sb.append("\n");
        }
        return sb.toString();
    }
}
