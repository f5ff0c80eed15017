// Stand-in for the com.github.maoabc.unrar library, which is not served anywhere: only the
// members ZipRarHelper calls. RarFile fills these from junrar (com.github.junrar:junrar).
package com.github.maoabc.unrar;

public class RarEntry {
    private final String name;
    private final boolean directory;
    private final long time;
    private final long size;

    RarEntry(String name, boolean directory, long time, long size) {
        this.name = name;
        this.directory = directory;
        this.time = time;
        this.size = size;
    }

    /** The entry's path inside the archive, with '/' separators. */
    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** Modification time in milliseconds, 0 when unknown. */
    public long getTime() {
        return time;
    }

    /** Unpacked size in bytes. */
    public long getSize() {
        return size;
    }
}
