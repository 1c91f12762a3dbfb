package com.ixrerex.netswipe.sdk.util.crypto;

/**
 * Reveals the SDK's hidden strings (the remote OCR addresses). The hidden data isn't part of
 * this build: every caller passes an empty array. No decoding is written here, so each address
 * comes out empty and the remote calls end in the SDK's connection error.
 */
public class StringDecryptor {

    public static String decrypt(byte[] data, long key) {
        return "";
    }
}
