package com.soldalin.ccexpand.math;

/**
 * A pair of ints, e.g. a width and a height.
 */
public record Vec2i(int x, int y) {
}
