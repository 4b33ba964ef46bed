/*
 * A LinkedHashMap that keeps insertion order and also appends every value passed to put onto an
 * internal StringBuilder.
 */
package com.melnovo.http;

import java.util.LinkedHashMap;

public class Params<K, V> extends LinkedHashMap {
    private StringBuilder values = new StringBuilder();

    //重写put方法
    @Override
    public Object put(Object key, Object value) {
        values.append(value);
        return super.put((K) key, (V) value);
    }
}
