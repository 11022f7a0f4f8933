/*
 * A value set holding one boolean, settable from a Boolean object or from the text true or false.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BooleanValue extends ValueSet {
    /**
     * False until set, when built with the no-argument constructor.
     */
    private boolean value;

    public BooleanValue() {
    }

    @JsonCreator
    public BooleanValue(@JsonProperty("value") boolean value) {
        this.value = value;
    }

    @Override
    public ValuePrototype getPrototype() {
        return ValuePrototype.BOOLEAN;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public boolean trySet(Object newValue) {
        // A null or any non-Boolean object, such as the string "true", is refused; only
        // trySetString parses text.
        if (newValue instanceof Boolean) {
            value = (Boolean) newValue;
            return true;
        }
        return false;
    }

    /**
     * Accepts "true" and "false" in any case; anything else leaves the value as it is.
     */
    @Override
    public boolean trySetString(String newValue) {
        // The explicit check stops text such as "yes" from being read as false, which
        // Boolean.parseBoolean alone would do. "TRUE" passes and parses to true.
        if ("true".equalsIgnoreCase(newValue) || "false".equalsIgnoreCase(newValue)) {
            value = Boolean.parseBoolean(newValue);
            return true;
        }
        return false;
    }
}
