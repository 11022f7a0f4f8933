/*
 * Builds immutable desktop placements from two text formats: a rectangle string, or separate size
 * and scale strings. Rectangle parsing extracts integers with a regex and turns the corner
 * coordinates into width and height. A rectangle always gets 100% scaling, while the size form
 * takes scaling from its third argument.
 */
package com.nornetec.izzy.results.systeminfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where a display sits on the desktop: its top-left corner and size in pixels, and its scaling in
 * percent.
 */
public class DisplayPosition {

    /**
     * The optional minus sign keeps negative coordinates, such as those of a display placed left
     * of or above the origin.
     */
    private static final Pattern INTEGER = Pattern.compile("-?\\d+");

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int scalePercentage;

    private DisplayPosition(int x, int y, int width, int height, int scalePercentage) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scalePercentage = scalePercentage;
    }

    /**
     * Reads the first four integers of a desktop rectangle (left, top, right, bottom), e.g.
     * "0,0,1920,1080" or "(0, 0, 1920, 1080)". Null, empty or shorter text gives an empty
     * position at 0,0.
     */
    public static DisplayPosition fromRectangleString(String rectangle) {
        List<Integer> numbers = new ArrayList<>();
        if (rectangle != null) {
            Matcher matcher = INTEGER.matcher(rectangle);
            // Numbers after the fourth are ignored. A number outside int range makes parseInt
            // throw NumberFormatException.
            while (matcher.find() && numbers.size() < 4) {
                numbers.add(Integer.parseInt(matcher.group()));
            }
        }
        if (numbers.size() < 4) {
            return new DisplayPosition(0, 0, 0, 0, 100);
        }
        // Width is right minus left and height is bottom minus top. "-1920,0,0,1080" gives x
        // -1920, width 1920 and height 1080. Rectangle text carries no scaling, so 100 is used.
        return new DisplayPosition(numbers.get(0), numbers.get(1),
                numbers.get(2) - numbers.get(0), numbers.get(3) - numbers.get(1), 100);
    }

    /**
     * A display at 0,0 with the given size in pixels and scaling in percent (all decimal text).
     */
    public static DisplayPosition fromSizeAndScaling(String width, String height, String scalePercentage) {
        // Unlike the rectangle parser, this throws on null text (NullPointerException) or
        // non-numeric text (NumberFormatException). Surrounding spaces are trimmed first.
        return new DisplayPosition(0, 0, Integer.parseInt(width.trim()), Integer.parseInt(height.trim()),
                Integer.parseInt(scalePercentage.trim()));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScalePercentage() {
        return scalePercentage;
    }
}
