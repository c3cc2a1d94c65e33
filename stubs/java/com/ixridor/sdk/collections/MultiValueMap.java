// Stand-in for the ad SDK (com.ixridor.sdk, not available here): a map holding a list of values per key.
package com.ixridor.sdk.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MultiValueMap {
    private final Map map;

    private MultiValueMap(Map map) {
        this.map = map;
    }

    /** Uses the given (empty) map to store each key's list, so its key order applies. */
    public static MultiValueMap decorate(Map map) {
        return new MultiValueMap(map);
    }

    public int size() {
        return map.size();
    }

    public Set keySet() {
        return map.keySet();
    }

    public Collection getCollection(Object key) {
        return (Collection) map.get(key);
    }

    /** Appends value to the key's list. */
    public Object put(Object key, Object value) {
        List values = (List) map.get(key);
        if (values == null) {
            values = new ArrayList();
            map.put(key, values);
        }
        values.add(value);
        return value;
    }
}
