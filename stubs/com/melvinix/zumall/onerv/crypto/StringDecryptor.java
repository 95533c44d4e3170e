/*
 * decrypt returns its argument, null included.
 */
package com.melvinix.zumall.onerv.crypto;

/**
 * Stand-in for the obfuscator's string decoder, which is not served anywhere. It decodes
 * nothing: the text it is given comes back as it is.
 */
public final class StringDecryptor {
    private StringDecryptor() {
    }

    public static String decrypt(String s) {
        return s;
    }
}
