// Stand-in for the Webtrekk analytics SDK (com.webtrekk.webtrekksdk, not available here): the parameters of one tracking request, keyed by URL code (+ index).
package com.webtrekk.webtrekksdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackingParameter {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public enum Parameter {
        ACTION_NAME("ct"), ACTION("ck"), ECOM("cb"), PRODUCT("ba"), PRODUCT_STATUS("st"), PAGE("cp"),
        PAGE_CAT("cg"), INTERN_SEARCH("is"), SESSION("cs"), CUSTOMER_ID("cd");

        private final String code;

        Parameter(String code) {
            this.code = code;
        }

        /** The parameter's URL code. */
        @Override
        public String toString() {
            return code;
        }
    }

    public TrackingParameter add(Parameter key, String value) {
        values.put(key.toString(), value);
        return this;
    }

    public TrackingParameter add(Parameter key, String index, String value) {
        values.put(key.toString() + index, value);
        return this;
    }

    /** The value sent as the given URL key, e.g. "cg1" or "ct". */
    public String get(String urlKey) {
        return values.get(urlKey);
    }
}
