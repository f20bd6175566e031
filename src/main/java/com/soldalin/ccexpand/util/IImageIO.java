/*
 * Reads and writes Image objects over byte streams, and reads only an image's size from a stream
 * as a Vec2i.
 */
package com.soldalin.ccexpand.util;

import com.soldalin.ccexpand.math.Vec2i;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IImageIO {

    Image read(InputStream is) throws IOException;

    void write(Image image, OutputStream os) throws IOException;

    Vec2i getSize(InputStream is) throws IOException;
}
