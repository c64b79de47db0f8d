// Stand-in for SnappyDB's KeyIterator: walks the keys a store held when it was asked.
package com.snappydb;

import java.util.Arrays;
import java.util.List;

public class KeyIterator {
    private final List<String> keys;
    private int pos;

    KeyIterator(List<String> keys) {
        this.keys = keys;
    }

    public boolean hasNext() throws SnappydbException {
        return pos < keys.size();
    }

    public String[] next(int max) throws SnappydbException {
        int end = Math.min(keys.size(), pos + max);
        String[] out = keys.subList(pos, end).toArray(new String[0]);
        pos = end;
        return out;
    }

    /**
     * Nothing to free, unlike SnappyDB's native iterator.
     */
    public void close() {
    }
}
