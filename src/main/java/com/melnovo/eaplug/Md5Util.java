/*
 * Computes the MD5 digest of a string as 32 lowercase hex digits; a null string gives "".
 */
package com.melnovo.eaplug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    static {
        try {
            // Only checks at class load that MD5 is available; the digest object is discarded.
            MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * 字符串MD5加密
     *
     * @param str
     * @return
     */
    public static String md5(String str) {
        if (str == null)
            return "";

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that encoding.
            md.update(str.getBytes());

            StringBuffer builder = new StringBuffer();
            byte[] bytes = md.digest();
            for (int i = 0; i < bytes.length; i++) {

                int value = bytes[i];
                // Java bytes are signed, so adding 256 maps e.g. -1 to 255. Values below 16 get a
                // leading zero so each byte gives two digits, e.g. 10 gives "0a".
                if (value < 0)
                    value += 256;

                if (value < 16) {

                    builder.append("0");

                }

                builder.append(Integer.toHexString(value));

            }

            return builder.toString();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        }

        return "";
    }

}
