/*
 * Each down cancels any pending report and counts a tap. Each up copies the event and schedules
 * the report one double-tap timeout later, so the report fires only after the finger has stayed up
 * that long. The report resets the count before it calls onMultipleTapEvent with the last up
 * event.
 */
package com.taldedex.screenoffkeepplaying;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Counts the taps of one sequence, taps that follow each other within the double-tap timeout, and
 * reports the sequence once it has ended, with its count.
 */
public abstract class OnTouchMultipleTapListener implements View.OnTouchListener {

    private final Handler handler = new Handler();
    private int taps = 0;
    private MotionEvent lastUp;
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            int count = taps;
            taps = 0;
            onMultipleTapEvent(lastUp, count);
        }
    };

    public abstract void onMultipleTapEvent(MotionEvent e, int numberOfTaps);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(report);
                taps++;
                break;
            case MotionEvent.ACTION_UP:
                lastUp = MotionEvent.obtain(event);
                handler.postDelayed(report, ViewConfiguration.getDoubleTapTimeout());
                break;
        }
        // Returning true consumes the down event, so the rest of the gesture is delivered here
        // too.
        return true;
    }
}
