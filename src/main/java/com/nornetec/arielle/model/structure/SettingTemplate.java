/*
 * Joins a setting's type and value set with its display data: classifier, group, order, variant,
 * validator and flags. The value-reading methods all delegate to the value set, which holds the
 * current value. They are kept out of JSON so the value travels only inside the valueSet property.
 * Group and units can change after construction; every other field is fixed.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.SettingType;

/**
 * A setting as the UI shows it: its value set (holding the current value), group and order. Its
 * JSON form is the one of the definitions and of the UI.
 */
public class SettingTemplate {
    private final SettingClassifier settingClassifier;
    private final SettingType type;
    private final ValueSet valueSet;
    private final ChangeBehaviour changeBehaviour;
    private final boolean hidden;
    /**
     * Changeable through setGroup; null when built with the short constructor.
     */
    private String group;
    private final int orderIndex;
    private final String variant;
    private final String validator;
    private final boolean advanced;
    /**
     * Not a constructor parameter: it starts empty, and Jackson fills it through setUnits when the
     * JSON has a "units" property.
     */
    private String units = "";

    public SettingTemplate(SettingClassifier settingClassifier, SettingType type, ValueSet valueSet, ChangeBehaviour changeBehaviour) {
        // Defaults: not hidden, no group, order index 0, no variant or validator, not advanced.
        this(settingClassifier, type, valueSet, changeBehaviour, false, null, 0, null, null, false);
    }

    /**
     * @param hidden    left out of the settings the UI lists
     * @param variant   the test variant the setting belongs to, or null for all
     * @param validator the rule the UI checks the value against, or null
     * @param advanced  shown only among the advanced settings
     */
    @JsonCreator
    public SettingTemplate(@JsonProperty("settingClassifier") SettingClassifier settingClassifier,
                           @JsonProperty("type") SettingType type,
                           @JsonProperty("valueSet") ValueSet valueSet,
                           @JsonProperty("changeBehaviour") ChangeBehaviour changeBehaviour,
                           @JsonProperty("hidden") boolean hidden,
                           @JsonProperty("group") String group,
                           @JsonProperty("orderIndex") int orderIndex,
                           @JsonProperty("variant") String variant,
                           @JsonProperty("validator") String validator,
                           @JsonProperty("advanced") boolean advanced) {
        this.settingClassifier = settingClassifier;
        this.type = type;
        this.valueSet = valueSet;
        this.changeBehaviour = changeBehaviour;
        this.hidden = hidden;
        this.group = group;
        this.orderIndex = orderIndex;
        this.variant = variant;
        this.validator = validator;
        this.advanced = advanced;
    }

    public SettingClassifier getSettingClassifier() {
        return settingClassifier;
    }

    public SettingType getType() {
        return type;
    }

    /**
     * The live value set: changing it changes this template.
     */
    public ValueSet getValueSet() {
        return valueSet;
    }

    public ChangeBehaviour getChangeBehaviour() {
        return changeBehaviour;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Visible when not hidden and meant for the user.
     */
    public boolean isVisible() {
        // Both conditions must hold. An INTERNAL setting that is not hidden is not visible, and
        // neither is a USER_EDITABLE_REGULAR one that is hidden.
        return !hidden && settingClassifier != SettingClassifier.INTERNAL;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public String getVariant() {
        return variant;
    }

    public String getValidator() {
        return validator;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * Kept out of JSON because these only mirror valueSet, which is already written as its own
     * property.
     */
    @JsonIgnore
    public ValuePrototype getValuePrototype() {
        return valueSet.getPrototype();
    }

    @JsonIgnore
    public Object getValue() {
        return valueSet.getValue();
    }

    /**
     * Throws when the value is not a number.
     */
    @JsonIgnore
    public int getIntValue() {
        // A value that is not a Number throws ClassCastException, and a null value throws
        // NullPointerException. A fractional number is truncated, so 2.7 gives 2.
        return ((Number) valueSet.getValue()).intValue();
    }

    @JsonIgnore
    public String getStringValue() {
        // Uses the value set's own text form, such as "1920,1080" for an integer array rather than
        // the array's default toString.
        return valueSet.getStringValue();
    }
}
