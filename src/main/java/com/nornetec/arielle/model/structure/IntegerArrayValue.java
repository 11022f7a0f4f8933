/*
 * Keeps an integer array whose length, fixed at construction, every later set must match. The
 * array is copied in and out, so callers cannot change it behind the value set. Text goes through
 * trySetString, which splits and parses it and then hands the array to trySet for the length
 * check.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A fixed number of integers, e.g. a resolution as width then height. Text is read as the numbers
 * separated by commas, an "x" or spaces.
 */
public class IntegerArrayValue extends ValueSet {
    private Integer[] value;

    @JsonCreator
    public IntegerArrayValue(@JsonProperty("value") Integer[] value) {
        // A null array here throws NullPointerException.
        this.value = value.clone();
    }

    @Override
    public ValuePrototype getPrototype() {
        return ValuePrototype.INTEGER_ARRAY;
    }

    @Override
    public Integer[] getValue() {
        return value.clone();
    }

    @Override
    public String getStringValue() {
        // {1920, 1080} gives "1920,1080", which trySetString reads back.
        return Arrays.stream(value).map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Accepts an Integer array of the same length.
     */
    @Override
    public boolean trySet(Object newValue) {
        if (newValue instanceof Integer[] && ((Integer[]) newValue).length == value.length) {
            value = ((Integer[]) newValue).clone();
            return true;
        }
        return false;
    }

    @Override
    public boolean trySetString(String newValue) {
        if (newValue == null) {
            return false;
        }
        try {
            // "1920x1080" and " 1920, 1080 " both give [1920, 1080]. An empty string, a leading
            // comma, a capital X or a number beyond int range raises NumberFormatException and
            // returns false. Three numbers for a two-long array fail the length check.
            return trySet(Arrays.stream(newValue.trim().split("[,x\\s]+")).map(Integer::valueOf).toArray(Integer[]::new));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
