/*
 * Plain record of a width, height and scale, visible and enabled flags, and a payload object of
 * any type.
 */
package com.milerel.kclientlibv40;

public class RenderState{
    int width;
    int height;
    int scale;
    Object payload;
    boolean visible;
    boolean enabled;
}
