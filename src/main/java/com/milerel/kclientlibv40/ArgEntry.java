package com.milerel.kclientlibv40;

/**
 * One level of a nested loop source: payload holds the open cursor, JSON or XML node of the
 * level; enabled and visible are its flags; width, height and scale are the row count, the column
 * count and the position kept by the report renderer.
 */
public class ArgEntry {
    Object payload;
    boolean enabled;
    boolean visible;
    int width;
    int height;
    int scale;
}
