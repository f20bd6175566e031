/** Stand-in for CC: Tweaked's WritableFileMount (not the real program): a folder on disk mounted with a size limit. */
package dan200.computercraft.core.filesystem;

import dan200.computercraft.api.filesystem.WritableMount;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** The folder is made on the first write; the space used is what its files hold now. */
public class WritableFileMount implements WritableMount {
    private final Path root;
    private final long capacity;

    public WritableFileMount(Path root, long capacity) {
        this.root = root;
        this.capacity = capacity;
    }

    private Path resolve(String path) {
        return root.resolve(path.replaceFirst("^/+", ""));
    }

    private Path existing(String path) throws IOException {
        Path file = resolve(path);
        if (!Files.exists(file)) {
            throw new NoSuchFileException("/" + path);
        }
        return file;
    }

    /**
     * This walks the whole folder on every call and sums only the byte sizes of regular files. CC:
     * Tweaked's mount instead keeps a running total and counts each file and folder as at least a
     * minimum size, so this stub leaves more space free and charges nothing for empty files or
     * folders.
     */
    private long usedSpace() throws IOException {
        if (!Files.exists(root)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).mapToLong(file -> {
                try {
                    return Files.size(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).sum();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean exists(String path) {
        return path.replaceFirst("^/+", "").isEmpty() || Files.exists(resolve(path));
    }

    @Override
    public boolean isDirectory(String path) {
        return path.replaceFirst("^/+", "").isEmpty() || Files.isDirectory(resolve(path));
    }

    @Override
    public void list(String path, List<String> contents) throws IOException {
        Path dir = resolve(path);
        if (!Files.exists(dir) && dir.equals(root)) {
            return;
        }
        if (!Files.isDirectory(dir)) {
            throw new IOException("/" + path + ": Not a directory");
        }
        try (Stream<Path> children = Files.list(dir)) {
            children.map(child -> child.getFileName().toString()).sorted().forEach(contents::add);
        }
    }

    @Override
    public long getSize(String path) throws IOException {
        Path file = existing(path);
        return Files.isDirectory(file) ? 0 : Files.size(file);
    }

    @Override
    public BasicFileAttributes getAttributes(String path) throws IOException {
        return Files.readAttributes(existing(path), BasicFileAttributes.class);
    }

    @Override
    public void makeDirectory(String path) throws IOException {
        Files.createDirectories(resolve(path));
    }

    @Override
    public void delete(String path) throws IOException {
        Path file = resolve(path);
        if (!Files.exists(file)) {
            return;
        }
        try (Stream<Path> files = Files.walk(file)) {
            for (Path each : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(each);
            }
        }
    }

    @Override
    public void rename(String from, String to) throws IOException {
        Path source = existing(from);
        Path target = resolve(to);
        if (Files.exists(target)) {
            throw new IOException("/" + to + ": File exists");
        }
        Files.createDirectories(target.getParent());
        Files.move(source, target);
    }

    @Override
    public SeekableByteChannel openFile(String path, Set<OpenOption> options) throws IOException {
        Path file = resolve(path);
        if (Files.isDirectory(file)) {
            throw new IOException("/" + path + ": Cannot open a directory");
        }
        boolean writing = options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND);
        if (!writing) {
            return Files.newByteChannel(existing(path), options);
        }
        Files.createDirectories(file.getParent());
        return new LimitedChannel(Files.newByteChannel(file, options));
    }

    @Override
    public long getRemainingSpace() throws IOException {
        return Math.max(0, capacity - usedSpace());
    }

    /** Refuses a write that would grow the files past the mount's capacity. */
    private final class LimitedChannel implements SeekableByteChannel {
        private final SeekableByteChannel channel;

        private LimitedChannel(SeekableByteChannel channel) {
            this.channel = channel;
        }

        @Override
        public int write(ByteBuffer source) throws IOException {
            long growth = channel.position() + source.remaining() - channel.size();
            if (growth > 0 && growth > getRemainingSpace()) {
                throw new IOException("Out of space");
            }
            return channel.write(source);
        }

        @Override
        public int read(ByteBuffer destination) throws IOException {
            return channel.read(destination);
        }

        @Override
        public long position() throws IOException {
            return channel.position();
        }

        @Override
        public SeekableByteChannel position(long newPosition) throws IOException {
            channel.position(newPosition);
            return this;
        }

        @Override
        public long size() throws IOException {
            return channel.size();
        }

        @Override
        public SeekableByteChannel truncate(long size) throws IOException {
            channel.truncate(size);
            return this;
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
