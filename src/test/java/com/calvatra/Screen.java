/*
 * Test helpers that walk an Activity's visible view tree. text lists what is shown, and click and
 * type find a view by its exact text or hint. waitFor pumps the main looper until the expected
 * text appears or about twenty seconds of sleeping pass.
 */
package com.calvatra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and drives what an Activity shows, as a person would: by labels and hints. */
final class Screen {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Screen() {
    }

    static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : visible(activity)) {
            // An empty EditText shows its hint in brackets, for example [Email]; views that show
            // nothing add no line.
            String shown = view instanceof EditText && view.length() == 0
                    ? "[" + view.getHint() + "]" : view.getText().toString();
            if (!shown.isEmpty()) out.append(shown).append('\n');
        }
        return out.toString();
    }

    static void click(Activity activity, String label) {
        find(activity, label, false).performClick();
    }

    static void type(Activity activity, String hint, String value) {
        find(activity, hint, true).setText(value);
    }

    /** Lets the main looper and the app's threads run until the screen shows the text. */
    static void waitFor(Activity activity, String expected) throws InterruptedException {
        // Up to 1000 rounds with a 20 ms sleep each give about 20 seconds before the test fails
        // and prints the screen's text.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (text(activity).contains(expected)) return;
            Thread.sleep(20);
        }
        fail("Not shown: " + expected + "\n" + text(activity));
    }

    private static TextView find(Activity activity, String label, boolean byHint) {
        for (TextView view : visible(activity)) {
            CharSequence shown = byHint ? view.getHint() : view.getText();
            // Matches the whole string exactly and returns the first hit in depth-first order, so
            // a label shown twice gives the view reached first.
            if (shown != null && label.equals(shown.toString())) return view;
        }
        throw new AssertionError("No view " + label + "\n" + text(activity));
    }

    private static List<TextView> visible(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // A view that is not VISIBLE cuts off its whole subtree, so the children of a hidden group
        // are skipped even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
