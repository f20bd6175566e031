package com.soldalin.ccexpand.util;

/**
 * A picture of width x height ARGB pixels, stored row by row.
 */
public record Image(int width, int height, int[] pixels) {
}
