/*
 * Eight int view identifiers, listed in alphabetical order of name, with values that rise down the
 * list.
 */
package com.example.library;

public final class R$id {
    public static final int bottom = 0x7f090061;
    public static final int center = 0x7f090073;
    public static final int circle = 0x7f090083;
    public static final int flow = 0x7f0900de;
    public static final int none = 0x7f090167;
    public static final int rect = 0x7f090186;
    public static final int square = 0x7f0901d2;
    public static final int top = 0x7f09020e;
}
