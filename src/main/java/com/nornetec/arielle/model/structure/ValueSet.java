/*
 * Base of the setting value holders. JSON picks the subclass from the "valueType" property, and
 * each subclass decides what its try methods accept.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The value of a setting template with what it accepts. The try methods change the value only when
 * the new one fits, and tell whether it did.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "valueType")
@JsonSubTypes({
        // The type id names match the ValuePrototype names, so "valueType": "TEXT" builds a
        // TextValue.
        @JsonSubTypes.Type(value = BooleanValue.class, name = "BOOLEAN"),
        @JsonSubTypes.Type(value = TextValue.class, name = "TEXT"),
        @JsonSubTypes.Type(value = IntegerArrayValue.class, name = "INTEGER_ARRAY")
})
public abstract class ValueSet {

    // Ignored because the "valueType" property already carries the kind.
    @JsonIgnore
    public abstract ValuePrototype getPrototype();

    public abstract Object getValue();

    public abstract boolean trySet(Object value);

    public abstract boolean trySetString(String value);

    @JsonIgnore
    public String getStringValue() {
        // Gives "null" for a null value and "true" or "false" for a boolean. Subclasses whose
        // value has no useful toString, such as arrays, override it.
        return String.valueOf(getValue());
    }
}
