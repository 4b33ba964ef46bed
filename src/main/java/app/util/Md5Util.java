/*
 * Computes MD5 digests as 32-character lowercase hex strings, for a string's bytes or a file's
 * contents, and returns an empty string on failure.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    static {
        try {
            MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ne) {
            ne.printStackTrace();
        }
    }

    public static String md5(String s) {
        if (s == null) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            md5.update(s.getBytes());
            int i;
            StringBuffer buf = new StringBuffer("");
            byte[] b = md5.digest();
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Adding 256 turns a signed byte into 0–255, e.g. -1 becomes 255 ("ff"). Values
                // under 16 get a leading zero so every byte yields two hex digits, e.g. 10 gives
                // "0a".
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String md5File(File file) {
        // Directories and missing paths return an empty string.
        if (!file.isFile()) {
            return "";
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            return "";
        }
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros BigInteger
        // drops, matching md5's format.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }
}
