// Stand-in for the com.github.maoabc.unrar library, which is not served anywhere: only the
// members ZipRarHelper calls, handing the real work on to junrar (com.github.junrar:junrar).
package com.github.maoabc.unrar;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RarFile {
    private final File file;
    private final boolean encrypted;

    public RarFile(String path) throws IOException {
        file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        try (Archive archive = new Archive(file)) {
            // true when the headers or any file are encrypted
            encrypted = archive.isPasswordProtected();
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** Every entry, folders included, in archive order. */
    public List<RarEntry> getEntries(String password) throws IOException {
        List<RarEntry> entries = new ArrayList<>();
        try (Archive archive = new Archive(file, password)) {
            for (FileHeader h : archive.getFileHeaders()) {
                Date mtime = h.getMTime();
                entries.add(new RarEntry(nameOf(h), h.isDirectory(),
                        mtime == null ? 0 : mtime.getTime(), h.getFullUnpackSize()));
            }
        } catch (RarException e) {
            throw new IOException(e);
        }
        return entries;
    }

    /** Extracts every entry under outDir; entries whose path would leave outDir are skipped. */
    public void extractAll(String outDir, String password) throws IOException {
        File root = new File(outDir);
        root.mkdirs();
        String rootPath = root.getCanonicalPath();
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        try (Archive archive = new Archive(file, password)) {
            for (FileHeader h : archive.getFileHeaders()) {
                File target = new File(root, nameOf(h));
                String targetPath = target.getCanonicalPath();
                if (!targetPath.startsWith(prefix)) {
                    continue;
                }
                if (h.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        archive.extractFile(h, out);
                    }
                }
            }
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    private static String nameOf(FileHeader h) {
        return h.getFileName().replace('\\', '/');
    }
}
