/*
 * Turns a base64 string into bytes with Android's default decoder and rethrows malformed input as
 * a ControlException that keeps the original error as its cause.
 */
package com.vallevia.droid;

import android.util.Base64;

/** Decodes the standard base64 of one FDATA chunk. */
final class Base64Decoder {
    private Base64Decoder() {}

    static byte[] decode(String text) throws ControlException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new ControlException("unreadable log data", error);
        }
    }
}
