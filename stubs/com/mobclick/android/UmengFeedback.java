package com.mobclick.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Stand-in for the feedback service's screen (obfuscated member names kept): an Activity with two
 * Spinners and an EditText. It keeps the feedback built from them and hands it to aM(), which
 * keeps it too; nothing is sent anywhere.
 */
public final class UmengFeedback extends Activity {
    private static final Sender sender = new Sender();
    private Spinner first;
    private Spinner second;
    private EditText text;
    private Object[] feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        first = new Spinner(this);
        second = new Spinner(this);
        text = new EditText(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(first);
        layout.addView(second);
        layout.addView(text);
        setContentView(layout);
    }

    public static Spinner a(UmengFeedback f) {
        return f.first;
    }

    public static Spinner b(UmengFeedback f) {
        return f.second;
    }

    public static EditText c(UmengFeedback f) {
        return f.text;
    }

    /** The feedback built from the two selected positions and the text. */
    public static Object[] a(UmengFeedback f, int firstPosition, int secondPosition, String content) {
        return new Object[] {firstPosition, secondPosition, content};
    }

    public static void a(UmengFeedback f, Object[] feedback) {
        f.feedback = feedback;
    }

    public static Object[] d(UmengFeedback f) {
        return f.feedback;
    }

    public static Sender aM() {
        return sender;
    }

    /** Keeps the feedback last handed to it. */
    public static final class Sender {
        public Object[] feedback;

        public void a(Object[] feedback) {
            this.feedback = feedback;
        }
    }
}
