/** Stand-in for Minecraft's Util (not the real program): tells the operating system from "os.name". */
package net.minecraft;

import java.util.Locale;

public class Util {

    public enum OS {
        LINUX,
        SOLARIS,
        WINDOWS,
        OSX,
        UNKNOWN
    }

    public static OS m_137581_() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        if (name.contains("solaris") || name.contains("sunos")) {
            return OS.SOLARIS;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }
}
