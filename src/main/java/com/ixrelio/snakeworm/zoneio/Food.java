/*
 * Plain mutable record for one food item: grid and real coordinates, partition, colors, radius,
 * points, animation values for offset, glow, shake and appearance, and lock and eaten state.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

public class Food{
    public int id;
    public int x,y;
    public int partition = -1;
    public Color color;
    public int radius;
    public Color color2;
    public float offset = 0;
    public double scale;
    public int points;
    public float offX, offY;
    public int size;
    public int sign = 1;
    /**
     * Starts at -1 with lockedTime 0, so a new food item holds no player id lock.
     */
    public int lockedByPlayerId = -1;
    public float lockedTime = 0;

    public float targetTime = 0;

    public int realX = 0;
    public int realY = 0;

    public float glowAlpha = 0;
    public float glowSign = 1f;
    public float maxGlow = 0;

    boolean nextTarget = false;

    public Vector2 shakeDir;

    public boolean isLeftover = false;

    public boolean appeared = false;
    public float appearScale = 0;

    public boolean isEaten;

    public boolean isVisibleToLocal = false;

}
