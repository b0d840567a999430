/*
 * A single int identifier for the app_name string resource.
 */
package com.example.library;

public final class R$string {
    public static final int app_name = 0x7f12001f;
}
