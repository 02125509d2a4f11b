/*
 * Stand-in for the Centerm smart POS SDK's com.centerm.smartpos.util.Utility: its text helper.
 */
package com.centerm.smartpos.util;

public class Utility {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
