/** Stand-in for CC: Tweaked's WritableMount (not the real program): a file tree a computer can also change. */
package dan200.computercraft.api.filesystem;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Set;

/**
 * The deprecated openers only pass fixed option sets to openFile, so implementing openFile covers
 * reading, writing and appending.
 */
public interface WritableMount extends Mount {
    void makeDirectory(String path) throws IOException;

    void delete(String path) throws IOException;

    void rename(String from, String to) throws IOException;

    SeekableByteChannel openFile(String path, Set<OpenOption> options) throws IOException;

    long getRemainingSpace() throws IOException;

    @Deprecated
    @Override
    default SeekableByteChannel openForRead(String path) throws IOException {
        return openFile(path, Set.of(StandardOpenOption.READ));
    }

    @Deprecated
    default SeekableByteChannel openForWrite(String path) throws IOException {
        return openFile(path, Set.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING));
    }

    @Deprecated
    default SeekableByteChannel openForAppend(String path) throws IOException {
        return openFile(path, Set.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND));
    }
}
