package com.veldatia.tsridiopen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/** Test helper that writes a RAR 4.x (1.5-format) archive with every entry stored (method 0x30). */
final class RarMaker {
    /** Keys are paths with '/' separators; a null value makes a directory entry. */
    static void write(File out, LinkedHashMap<String, byte[]> entries) throws IOException {
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00}); // marker block
            os.write(block(0x73, 0, new byte[6]));                           // main header
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                boolean dir = e.getValue() == null;
                byte[] data = dir ? new byte[0] : e.getValue();
                String path = e.getKey().replace('/', '\\');
                byte[] name = path.getBytes(StandardCharsets.UTF_8);
                boolean unicode = name.length != path.length();
                if (unicode) { // LHD_UNICODE: name, 0, then RAR's encoding with every char as 16 bits
                    ByteArrayOutputStream n = new ByteArrayOutputStream();
                    n.write(name);
                    n.write(new byte[] {0, 0}); // end of the plain name; high byte, unused
                    for (int i = 0; i < path.length(); i++) {
                        if (i % 4 == 0) n.write(0xAA); // four "two bytes" ops
                        n.write(path.charAt(i) & 0xFF);
                        n.write(path.charAt(i) >> 8);
                    }
                    name = n.toByteArray();
                }
                CRC32 crc = new CRC32();
                crc.update(data, 0, data.length);
                ByteArrayOutputStream h = new ByteArrayOutputStream();
                le(h, data.length, 4);     // PACK_SIZE
                le(h, data.length, 4);     // UNP_SIZE
                h.write(2);                // HOST_OS: Win32
                le(h, crc.getValue(), 4);  // FILE_CRC
                le(h, dosTime(System.currentTimeMillis()), 4);
                h.write(20);               // UNP_VER 2.0
                h.write(0x30);             // METHOD: store
                le(h, name.length, 2);
                le(h, dir ? 0x10 : 0x20, 4); // ATTR: directory / archive
                h.write(name);
                int flags = 0x8000 | (dir ? 0xE0 : 0) | (unicode ? 0x200 : 0);
                os.write(block(0x74, flags, h.toByteArray()));
                os.write(data);
            }
            os.write(block(0x7B, 0x4000, new byte[0]));                     // end of archive
        }
    }

    /** HEAD_CRC, HEAD_TYPE, HEAD_FLAGS, HEAD_SIZE and the rest; the CRC covers HEAD_TYPE on. */
    private static byte[] block(int type, int flags, byte[] rest) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        le(b, flags, 2);
        le(b, 7 + rest.length, 2);
        b.write(rest, 0, rest.length);
        CRC32 crc = new CRC32();
        crc.update(b.toByteArray());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        le(all, crc.getValue(), 2);
        b.writeTo(all);
        return all.toByteArray();
    }

    private static long dosTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return ((long) (c.get(Calendar.YEAR) - 1980) << 25) | (c.get(Calendar.MONTH) + 1) << 21
                | c.get(Calendar.DAY_OF_MONTH) << 16 | c.get(Calendar.HOUR_OF_DAY) << 11
                | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
    }

    private static void le(ByteArrayOutputStream b, long v, int n) {
        for (int i = 0; i < n; i++) b.write((int) (v >> (8 * i)));
    }
}
