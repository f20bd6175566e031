/** Stand-in for CC: Tweaked's Mount (not the real program): a read-only file tree a computer can see. */
package dan200.computercraft.api.filesystem;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

public interface Mount {
    boolean exists(String path) throws IOException;

    boolean isDirectory(String path) throws IOException;

    void list(String path, List<String> contents) throws IOException;

    long getSize(String path) throws IOException;

    BasicFileAttributes getAttributes(String path) throws IOException;

    SeekableByteChannel openForRead(String path) throws IOException;
}
