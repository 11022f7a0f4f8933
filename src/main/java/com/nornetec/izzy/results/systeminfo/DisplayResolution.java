/*
 * Value type for pixel sizes, used for display modes and the desktop resolution. It converts to
 * and from a small JSON form, labels itself with an aspect ratio, and sorts by width then height
 * so the largest mode can be picked. equals, hashCode and compareTo all use only width and height,
 * so sorted and hashed collections agree on what counts as the same size.
 */
package com.nornetec.izzy.results.systeminfo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.math.IntMath;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.util.JsonUtil;

import java.io.IOException;
import java.util.Comparator;

/**
 * A width and height in pixels. Equal sizes are equal; the order is by width, then height.
 */
public class DisplayResolution implements Comparable<DisplayResolution> {

    /**
     * Width decides first and height only breaks ties, so 2560x1080 ranks above 1920x1200.
     */
    private static final Comparator<DisplayResolution> ORDER =
            Comparator.comparingInt(DisplayResolution::getWidth).thenComparingInt(DisplayResolution::getHeight);

    private final int width;
    private final int height;

    public DisplayResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The resolutions offered for every product in addition to the displays' own modes.
     */
    public static ImmutableList<DisplayResolution> getCommonResolutions(Product product) {
        // Builds a new immutable list on each call. The list keeps the order written below, which
        // is not sorted by size.
        return ImmutableList.of(
                new DisplayResolution(1280, 720),
                new DisplayResolution(1920, 1080),
                new DisplayResolution(2560, 1440),
                new DisplayResolution(3840, 2160),
                new DisplayResolution(2560, 1080),
                new DisplayResolution(3440, 1440));
    }

    /**
     * Parses the text toJson writes, e.g. {"width":1920,"height":1080}.
     */
    public static DisplayResolution valueOf(String json) {
        try {
            JsonNode node = JsonUtil.getCommonMapper().readTree(json);
            // path returns a missing node for an absent field, and asInt then gives 0, so "{}"
            // yields 0x0 instead of an error. Only text that is not valid JSON throws.
            return new DisplayResolution(node.path("width").asInt(), node.path("height").asInt());
        } catch (IOException e) {
            throw new IllegalArgumentException("not a resolution: " + json, e);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String toJson() {
        // This form must stay readable by valueOf, which reads only the "width" and "height"
        // fields.
        return String.format("{\"width\":%d,\"height\":%d}", width, height);
    }

    /**
     * The aspect ratio in brackets: "(16:9)", "(21:9)" for the ultra-wide sizes (2.3 to 2.42),
     * "(16:10)", "(4:3)", otherwise the reduced ratio such as "(5:4)". Empty for a zero size.
     */
    @JsonIgnore
    public String getFlair() {
        if (width <= 0 || height <= 0) {
            return "";
        }
        // The checks run in order and the first match wins. 1920x1080 is about 1.778, so it gives
        // "(16:9)". 3440x1440 (about 2.389) and 2560x1080 (about 2.370) both fall inside the 21:9
        // band. 1280x1024 is 1.25 and matches no band, so its gcd of 256 gives "(5:4)".
        double ratio = (double) width / height;
        if (Math.abs(ratio - 16.0 / 9.0) < 0.02) {
            return "(16:9)";
        }
        if (ratio >= 2.3 && ratio <= 2.42) {
            return "(21:9)";
        }
        if (Math.abs(ratio - 1.6) < 0.02) {
            return "(16:10)";
        }
        if (Math.abs(ratio - 4.0 / 3.0) < 0.02) {
            return "(4:3)";
        }
        int gcd = IntMath.gcd(width, height);
        return "(" + width / gcd + ":" + height / gcd + ")";
    }

    /**
     * The label shown for the resolution, e.g. "1920 x 1080 (16:9)".
     */
    public String toFlairString() {
        String flair = getFlair();
        return width + " x " + height + (flair.isEmpty() ? "" : " " + flair);
    }

    @Override
    public int compareTo(DisplayResolution other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DisplayResolution)) {
            return false;
        }
        DisplayResolution that = (DisplayResolution) o;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        // Matches equals, since equal sizes give equal hashes. For example, 1920x1080 gives
        // 31*1920+1080 = 60600.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        // A short form with no spaces and no ratio, unlike toFlairString.
        return width + "x" + height;
    }
}
