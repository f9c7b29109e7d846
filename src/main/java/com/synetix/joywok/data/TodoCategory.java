/*
 * Serializable category with a type, a key and a value, where equality and hashing depend only on
 * the key.
 */
package com.synetix.joywok.data;

import java.io.Serializable;

public class TodoCategory implements Serializable {

    public int catetype = 0; // 默认 0 发起人 1 执行人
    public String key = null;
    public String value = null;

    @Override
    public boolean equals(Object o) {
        // A null key never equals anything, not even another category whose key is null, and it
        // hashes to 0.
        if (key != null && o instanceof TodoCategory) {
            return key.equals(((TodoCategory) o).key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

}
