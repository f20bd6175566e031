/*
 * Lists GPU uniform kinds; all holds the constant count, currently one.
 */
package com.soldalin.ccexpand.gpu;

public enum Uniform {
    TEXTURE;

    public static final int all = values().length;
}
