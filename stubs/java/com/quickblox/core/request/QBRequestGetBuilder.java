/* Stand-in for the QuickBlox SDK's QBRequestGetBuilder: equality filters, skip and limit of a list request. */
package com.quickblox.core.request;

import com.quickblox.chat.model.QBDialogType;
import java.util.LinkedHashMap;
import java.util.Map;

public class QBRequestGetBuilder {
    private final Map<String, Object> eqRules = new LinkedHashMap<>();
    private int skip;
    private int limit;

    public QBRequestGetBuilder eq(String field, Object value) {
        eqRules.put(field, value);
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** True when every eq rule names one of the record's fields with an equal value (enums compare by code). */
    public boolean matches(Map<String, Object> record) {
        for (Map.Entry<String, Object> rule : eqRules.entrySet()) {
            if (!record.containsKey(rule.getKey())
                    || !plain(rule.getValue()).equals(plain(record.get(rule.getKey())))) {
                return false;
            }
        }
        return true;
    }

    private static String plain(Object value) {
        return String.valueOf(value instanceof QBDialogType ? ((QBDialogType) value).getCode() : value);
    }
}
