/*
 * Stateless static helpers, each used on its own: two linear scaling formulas, string building by
 * concatenation or StringBuilder appends, and thin wrappers that log a one-entry Bundle, read a
 * binder from a Parcel and read a JSON name. Methods that take a StringBuilder append to it in
 * place and return its entire content, so text already in the builder is included. Methods that
 * take a capacity use it only as the builder's initial size.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;
import android.util.JsonReader;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;

import app.logging.AppLogger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {

    public static float scaleFloat(float value, float in, float multi, float shift) {
        // Example: value 5, in 1, multi 2 and shift 3 give (5 - 1) * 2 + 3 = 11.
        return (value - in) * multi + shift;
    }

    public static int scaleInt(int value, int multi, int div, int shift) {
        // Multiplies before the integer division, so truncation happens last: value 5, multi 3,
        // div 2 and shift 1 give 15 / 2 = 7, plus 1 = 8. A div of 0 throws ArithmeticException.
        return value * multi / div + shift;
    }

    /**
     * Appends the label RecyclerView gives its own exceptions: the view, its adapter, layout and
     * context.
     */
    public static String appendItemDescription(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:"
                + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return sb.toString();
    }

    public static String concatStringInt(String text, int value) {
        // Uses Java string conversion: ("id", 5) gives "id5", and a null text gives "null5".
        return text + value;
    }

    public static String concatWithObject(String prefix, Fragment message, String suffix) {
        // The fragment enters through its toString(); a null fragment or string becomes "null".
        return prefix + message + suffix;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendIntAndString(StringBuilder sb, int value, String text) {
        sb.append(value);
        sb.append(text);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String text) {
        sb.append(parser.getPositionDescription());
        sb.append(text);
        return sb.toString();
    }

    public static int lengthPlus(String value, int offset) {
        // String.valueOf turns a null value into "null", so lengthPlus(null, 2) is 6 while
        // lengthPlus("abc", 2) is 5.
        return String.valueOf(value).length() + offset;
    }

    public static StringBuilder buildMixed5(int capacity, String s1, int i1, String s2, int i2) {
        // A negative capacity throws NegativeArraySizeException, and a small one still grows to
        // fit. For example, ("x=", 1, ",y=", 2) builds x=1,y=2.
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(s1);
        sb.append(i1);
        sb.append(s2);
        sb.append(i2);
        return sb;
    }

    public static StringBuilder buildFour(int capacity, String s1, String s2, String s3, String s4) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(s1);
        sb.append(s2);
        sb.append(s3);
        sb.append(s4);
        return sb;
    }

    public static StringBuilder newBuilder(String text) {
        StringBuilder sb = new StringBuilder();
        // Returned as a builder so callers can keep appending.
        sb.append(text);
        return sb;
    }

    public static StringBuilder buildPair(String first, String second) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        return sb;
    }

    public static StringBuilder buildTriple(String first, String second, String third) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        sb.append(third);
        return sb;
    }

    public static void putStringAndSend(String key, String value, String eventName) {
        Bundle bundle = new Bundle();
        // A fresh Bundle on each call holds only this one key-value pair.
        bundle.putString(key, value);
        AppLogger.logEvent(eventName, bundle);
    }

    public static IObjectWrapper readBinderInterface(Parcel parcel) {
        // Reads the next strong binder at the parcel's current position and wraps it. The parcel
        // is recycled right after, so callers must not use it again.
        IObjectWrapper iInterface = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return iInterface;
    }

    public static String formatIntStringInt(int capacity, String s1, int i1) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(s1);
        // Example: ("n=", 7) gives "n=7".
        sb.append(i1);
        return sb.toString();
    }

    public static String formatMixed5(int capacity, String s1, int i1, String s2, int i2) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(s1);
        sb.append(i1);
        sb.append(s2);
        sb.append(i2);
        return sb.toString();
    }

    public static String formatLong(int capacity, String s1, long l1) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(s1);
        sb.append(l1);
        return sb.toString();
    }

    public static String formatTwoStrings(int capacity, String s1, String s2) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(s1);
        sb.append(s2);
        return sb.toString();
    }

    public static String formatThreeStrings(int capacity, String s1, String s2, String s3) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(s1);
        sb.append(s2);
        sb.append(s3);
        return sb.toString();
    }

    public static String readNextName(JsonReader reader) throws IOException {
        // Advances the reader past the next property name and returns it, so the reader must be
        // positioned at a name inside an object.
        return reader.nextName();
    }
}
