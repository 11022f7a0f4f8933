/*
 * Holds a string with a list of selectable values. When restricted, only a string equal to one of
 * them is accepted; otherwise the list is offered, but any non-null string goes. Both try methods
 * end in trySetString, so the rule is checked in one place.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

/**
 * Text, offered with a list of selectable values. A restricted value accepts only those values.
 */
public class TextValue extends ValueSet {
    private String value;
    private final boolean restricted;
    private final ImmutableList<SelectableValue<String>> selectableValues;

    @JsonCreator
    public TextValue(@JsonProperty("value") String value, @JsonProperty("restricted") boolean restricted,
                     @JsonProperty("selectableValues") ImmutableList<SelectableValue<String>> selectableValues) {
        this.value = value;
        this.restricted = restricted;
        // A missing list becomes empty; if restricted is set, every new value is then refused.
        this.selectableValues = selectableValues == null ? ImmutableList.of() : selectableValues;
    }

    @Override
    public ValuePrototype getPrototype() {
        return ValuePrototype.TEXT;
    }

    @Override
    public String getValue() {
        return value;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public ImmutableList<SelectableValue<String>> getSelectableValues() {
        return selectableValues;
    }

    @Override
    public boolean trySet(Object newValue) {
        return newValue instanceof String && trySetString((String) newValue);
    }

    @Override
    public boolean trySetString(String newValue) {
        // The match is exact and case-sensitive. With selectable values "low" and "high", "Low" is
        // refused and the old value stays.
        if (newValue == null || (restricted && selectableValues.stream().noneMatch(s -> newValue.equals(s.getValue())))) {
            return false;
        }
        value = newValue;
        return true;
    }
}
