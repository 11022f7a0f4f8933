/*
 * Pairs a value of any type with a description and a label, built by Jackson and never changed
 * afterwards. TextValue uses the String form as the list a restricted text value must match.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One value a setting offers, with the label the UI shows.
 */
public class SelectableValue<T> {
    private final T value;
    private final String description;
    private final String label;

    @JsonCreator
    public SelectableValue(@JsonProperty("value") T value, @JsonProperty("description") String description,
                           @JsonProperty("label") String label) {
        // No field is checked; any of them may be null if the JSON leaves it out.
        this.value = value;
        this.description = description;
        this.label = label;
    }

    public T getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }
}
