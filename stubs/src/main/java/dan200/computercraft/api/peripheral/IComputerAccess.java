/** Stand-in for CC: Tweaked's IComputerAccess (not the real program): what a peripheral sees of the computer it is attached to. */
package dan200.computercraft.api.peripheral;

import dan200.computercraft.api.filesystem.WritableMount;

import javax.annotation.Nullable;

public interface IComputerAccess {
    int getID();

    String getAttachmentName();

    void queueEvent(String event, Object... arguments);

    /** Returns the path it was mounted at, or null when that path is taken. */
    @Nullable
    String mountWritable(String desiredLocation, WritableMount mount);

    void unmount(@Nullable String location);
}
