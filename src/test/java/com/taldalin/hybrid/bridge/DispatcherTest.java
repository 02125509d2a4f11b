/*
 * Calls NativeBaseMethod.invoke directly on a small class of page methods, with a null WebView.
 * The tests show that invoke picks a public static method by name whose first parameter is a
 * WebView and whose other parameters match the number of JSON arguments. Each argument is
 * converted to its parameter's type.
 */
package com.taldalin.hybrid.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.webkit.WebView;

import com.taldalin.hybrid.android.NativeBaseMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** NativeBaseMethod.invoke: which method a page's call reaches, and how its JSON arguments convert. */
public class DispatcherTest {
    public static class Methods {
        public static String all(WebView v, String s, int i, long l, double d, boolean b, JSONObject o) {
            return s + "|" + i + "|" + l + "|" + d + "|" + b + "|" + o.opt("k");
        }

        public static String pick(WebView v) {
            return "none";
        }

        public static String pick(WebView v, String a) {
            return "one " + a;
        }

        public String pick(WebView v, String a, String b) {
            return "instance";
        }

        public static String pick(String a, String b, String c) {
            return "no view";
        }
    }

    private static Object call(String name, String args) throws Exception {
        // The WebView passed is null, so these methods must never use it.
        return NativeBaseMethod.invoke(Methods.class, null, name, new JSONArray(args));
    }

    @Test
    public void argumentsConvertToTheParameterTypes() throws Exception {
        // Conversion works both ways. The number 5 becomes "5", and the strings "7", "2.5" and
        // "true" become 7, 2.5 and true. 8000000000 fits a long, and an object written as a string
        // is parsed into a JSONObject.
        assertEquals("5|7|8000000000|2.5|true|v", call("all", "[5,\"7\",8000000000,\"2.5\",\"true\",\"{'k':'v'}\"]"));
        assertEquals("x|7|1|2.0|false|1", call("all", "[\"x\",7,1,2,false,{\"k\":1}]"));
        // A JSON null reaches a String parameter as Java null.
        assertEquals("null|7|1|2.0|false|1", call("all", "[null,7,1,2,false,{\"k\":1}]"));
    }

    @Test
    public void methodChosenByNameAndCountOfArguments() throws Exception {
        assertEquals("none", call("pick", "[]"));
        assertEquals("one a", call("pick", "[\"a\"]"));
        // instance methods and methods without the WebView first are not page methods
        assertThrows(NoSuchMethodException.class, () -> call("pick", "[\"a\",\"b\"]"));
        assertThrows(NoSuchMethodException.class, () -> call("pick", "[\"a\",\"b\",\"c\"]"));
    }
}
