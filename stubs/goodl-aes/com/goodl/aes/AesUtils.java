// Stand-in for the native com.goodl.aes.AesUtils, because that library is not served.
// It holds no key: it decrypts nothing and signs with no key.
package com.goodl.aes;

public class AesUtils {

    /** Returns the text unchanged: an encrypted script then fails to load with Lua's own error. */
    public static String jniDecrypt(String text) {
        return text;
    }

    /** No key is made: signatures carry none. */
    public static String jniNetKey() {
        return "";
    }
}
