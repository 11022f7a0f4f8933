/*
 * Models one named setting whose value is held as an Object of whatever type it was built with,
 * and converts it on demand. Public constructors fill in the type's own name as the raw name and
 * empty units. The raw-name constructor resolves the type through SettingType.fromRawName, and
 * fromJson does the same for Jackson input; all paths end in the private constructor. The typed
 * getters use the stored type directly and otherwise parse getStringValue, so text settings read
 * from files still answer as booleans, integers or arrays.
 */
package com.nornetec.arielle.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.SettingType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One setting with its value: a Boolean, Integer, Double, String or Integer array (a resolution is
 * width then height). The typed getters also read a value kept as text, e.g. "1920,1080" as an
 * array. Settings of no known type keep their raw name.
 */
public class ConcreteSetting implements Setting {
    private final SettingType type;
    private final String rawName;
    /**
     * Never null: the text constructors and fromJson store an empty string for null, and the other
     * constructors box primitives.
     */
    private final Object value;
    private final String units;

    public ConcreteSetting(SettingType type, String value) {
        this(type, type.getName(), value == null ? "" : value, "");
    }

    public ConcreteSetting(SettingType type, boolean value) {
        this(type, type.getName(), value, "");
    }

    public ConcreteSetting(SettingType type, int value) {
        this(type, type.getName(), value, "");
    }

    public ConcreteSetting(SettingType type, int width, int height) {
        this(type, type.getName(), new Integer[]{width, height}, "");
    }

    /**
     * A setting read by its raw name: of the type with that raw name, else UNKNOWN keeping the name.
     */
    public ConcreteSetting(String rawName, String value) {
        this(SettingType.fromRawName(rawName), rawName, value == null ? "" : value, "");
    }

    private ConcreteSetting(SettingType type, String rawName, Object value, String units) {
        this.type = type;
        this.rawName = rawName;
        this.value = value;
        this.units = units;
    }

    /**
     * The JSON form of the definitions: a type (or a raw name) and a value, optionally units.
     */
    @JsonCreator
    static ConcreteSetting fromJson(@JsonProperty("type") SettingType type, @JsonProperty("rawName") String rawName,
                                    @JsonProperty("value") Object value, @JsonProperty("units") String units) {
        SettingType resolvedType = type != null ? type : SettingType.fromRawName(rawName);
        // A known type replaces the given raw name with its own; for UNKNOWN or a missing type the
        // JSON raw name is kept, so unknown settings stay distinct in Settings.
        String resolvedRawName = type != null && type != SettingType.UNKNOWN ? type.getName() : rawName;
        // JSON arrays become Integer arrays through Number.intValue, so [1920, 1080.0] gives
        // {1920, 1080}; an element that is not a number throws ClassCastException.
        Object resolvedValue = value instanceof List
                ? ((List<?>) value).stream().map(v -> ((Number) v).intValue()).toArray(Integer[]::new)
                : value == null ? "" : value;
        return new ConcreteSetting(resolvedType, resolvedRawName, resolvedValue, units == null ? "" : units);
    }

    public SettingType getType() {
        return type;
    }

    public String getRawName() {
        return rawName;
    }

    public Object getValue() {
        // An array is handed out as a clone, so callers cannot change the stored value through it.
        return value instanceof Integer[] ? ((Integer[]) value).clone() : value;
    }

    public String getUnits() {
        return units;
    }

    @JsonIgnore
    @Override
    public String getStringValue() {
        if (value instanceof Integer[]) {
            // An array is joined with commas and no spaces, so {1920, 1080} gives 1920,1080, which
            // getIntegerArrayValue parses back.
            return Arrays.stream((Integer[]) value).map(String::valueOf).collect(Collectors.joining(","));
        }
        return String.valueOf(value);
    }

    /**
     * Text is true only for "true" in any case; a number is true when not zero.
     */
    @JsonIgnore
    public boolean getBooleanValue() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Text such as 1 or yes is false, because only the word true is accepted; an array value,
        // read as text like 1,2, is false too.
        return Boolean.parseBoolean(getStringValue().trim());
    }

    /**
     * Throws NumberFormatException when the value is not a number; a fraction is truncated.
     */
    @JsonIgnore
    public int getIntValue() {
        if (value instanceof Number) {
            // A stored Double is truncated as well, so 3.9 gives 3.
            return ((Number) value).intValue();
        }
        String text = getStringValue().trim();
        try {
            // Whole numbers parse directly. Decimal text falls back to parseDouble and is
            // truncated toward zero, so 3.7 gives 3 and -3.7 gives -3; text that neither accepts
            // throws NumberFormatException from parseDouble.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(text);
        }
    }

    /**
     * Throws NumberFormatException when a part is not an integer.
     */
    @JsonIgnore
    public Integer[] getIntegerArrayValue() {
        if (value instanceof Integer[]) {
            return ((Integer[]) value).clone();
        }
        String text = getStringValue().trim();
        // Blank text gives an empty array rather than a single failing part.
        if (text.isEmpty()) {
            return new Integer[0];
        }
        // Commas, the letter x and whitespace all separate parts, and a run of them counts as one
        // separator, so 1920x1080 and 1920 , 1080 both give {1920, 1080}.
        return Arrays.stream(text.split("[,x\\s]+")).map(Integer::valueOf).toArray(Integer[]::new);
    }

    @Override
    public String toString() {
        return rawName + "=" + getStringValue();
    }
}
