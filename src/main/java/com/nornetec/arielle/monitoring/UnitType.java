/*
 * Lists series units with their display text and maps each variable type to one; SeriesKeyUtil
 * uses that mapping for every plain key it builds.
 */
package com.nornetec.arielle.monitoring;

/**
 * Unit of a monitoring series; toString() is the unit text.
 */
public enum UnitType {
    UNKNOWN(""),
    FRAMES_PER_SECOND("fps"),
    CELSIUS("C"),
    PERCENT("%"),
    MEGAHERTZ("MHz");

    private final String text;

    UnitType(String text) {
        this.text = text;
    }

    /**
     * The unit a series of the given variable type is measured in.
     */
    public static UnitType of(VariableType variableType) {
        // Switching on a null variable type throws NullPointerException; EVENTS and UNKNOWN fall
        // through to the default.
        switch (variableType) {
            case FRAMES_PER_SECOND:
            case FRAMES_PER_SECOND_AVG_PER_LOOP:
                return FRAMES_PER_SECOND;
            case CPU_TEMPERATURE:
            case GPU_TEMPERATURE:
            case BATTERY_TEMPERATURE:
                return CELSIUS;
            case CPU_LOAD:
            case GPU_LOAD:
            case BATTERY_LEVEL:
            case DISPLAY_BRIGHTNESS:
                return PERCENT;
            case CPU_FREQUENCY:
            case GPU_MEMORY_CLOCK:
            case GPU_SHADER_FREQUENCY:
                return MEGAHERTZ;
            default:
                return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        // Empty for UNKNOWN, so a unitless series prints no unit; name() still gives the constant.
        return text;
    }
}
