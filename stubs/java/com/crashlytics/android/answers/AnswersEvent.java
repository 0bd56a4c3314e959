/* Stand-in for Crashlytics Answers' event base: a named event with its attributes, for logging only. */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    AnswersEvent(String name) { this.name = name; }

    private T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, String value) { return put(key, value); }

    public T putCustomAttribute(String key, Number value) { return put(key, value); }

    /**
     * Every event here accepts these predefined attributes; in Answers they exist only on the
     * matching predefined event types, such as putSuccess on SignUpEvent.
     */
    public T putSuccess(boolean success) { return put("success", success); }

    public T putCurrency(Currency currency) { return put("currency", currency); }

    public T putItemId(String itemId) { return put("itemId", itemId); }

    public T putItemName(String itemName) { return put("itemName", itemName); }

    public T putItemType(String itemType) { return put("itemType", itemType); }

    public T putItemPrice(BigDecimal itemPrice) { return put("itemPrice", itemPrice); }

    public T putItemCount(int itemCount) { return put("itemCount", itemCount); }

    public T putTotalPrice(BigDecimal totalPrice) { return put("totalPrice", totalPrice); }

    @Override
    public String toString() { return name + " " + attributes; }
}
