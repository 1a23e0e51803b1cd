/*
 * Types out text given to animateText one character per delay, by posting a runnable that shows a
 * longer prefix on each run.
 */
package com.welvavik.bloodgroupfinder.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that types its text one character per delay.
 */
public class TypeWriter extends TextView {
    private CharSequence text;
    private int index;
    private long delay = 150;
    private final Handler handler = new Handler();
    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // index starts at 0, so "abc" shows "", "a", "ab", then "abc", and stops posting once
            // index passes the length.
            setText(text.subSequence(0, index++));
            if (index <= text.length())
                handler.postDelayed(characterAdder, delay);
        }
    };

    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        // Keeps a String copy, so later changes to the caller's CharSequence do not affect the
        // animation.
        this.text = text.toString();
        index = 0;
        // Removing pending runs first makes a new call restart the animation instead of running
        // two at once.
        handler.removeCallbacks(characterAdder);
        handler.post(characterAdder);
    }

    /**
     * The delay is read on every post, so a change takes effect from the next character on.
     */
    public void setCharacterDelay(long millis) {
        delay = millis;
    }
}
