// Stand-in for the maker's library (vyslib): file copy.
package com.brirato.vyslib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** 0 = copied, 1 = source not readable, 2 = write failed (the partial copy is removed). */
    public static int copyFile(String src, String dst) {
        try {
            return copy(new FileInputStream(src), dst);
        } catch (IOException e) {
            return 1;
        }
    }

    static int copy(InputStream in, String dst) {
        try (InputStream from = in; OutputStream to = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = from.read(buf)) > 0)
                to.write(buf, 0, n);
            return 0;
        } catch (IOException e) {
            new File(dst).delete();
            return 2;
        }
    }
}
