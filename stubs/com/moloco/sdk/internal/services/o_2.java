/*
 * Stand-in for a string helper under this obfuscated name: appends two strings, from the JDK.
 */
package com.moloco.sdk.internal.services;

public class o_2 {

    public static String q(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
