/*
 * Drains an InputStream into one UTF-8 String and closes it; UpdateChecker passes it the update
 * document's HTTP response.
 */
package com.k99k5.blood_money.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a whole stream into a String. */
public class StreamReader {
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoding only after all bytes are in keeps a multi-byte character split across two
        // 4096-byte reads intact.
        return out.toString("UTF-8");
    }
}
