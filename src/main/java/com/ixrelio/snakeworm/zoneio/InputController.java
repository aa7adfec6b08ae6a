package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Gesture listener of the battle's GestureDetector. A touch that comes within the detector's tap
 * interval (0.5 s, set in GameManager.init) after a tap turns the double click on; it stays on
 * until that finger is lifted, which the detector reports as a tap or the end of a pan.
 */
public class InputController implements GestureDetector.GestureListener {
    /**
     * 0.5 s in nanoseconds, the unit of TimeUtils.nanoTime.
     */
    static final long TAP_INTERVAL = 500000000L;

    /**
     * 0 means no tap yet, so the first touch of a run never counts as a double click.
     */
    long lastTapTime = 0;
    boolean doubleClick = false;

    public boolean isDoubleClickOn() {
        return doubleClick;
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        // A tap at time t followed by a touch at t + 0.4 s gives true. At t + 0.6 s it gives
        // false.
        doubleClick = lastTapTime != 0 && TimeUtils.nanoTime() - lastTapTime <= TAP_INTERVAL;
        return false;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        lastTapTime = TimeUtils.nanoTime();
        // A tap ends that finger's touch, so the double click ends with it.
        doubleClick = false;
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        // The end of a pan is the other way the finger is lifted.
        doubleClick = false;
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {
    }
}
