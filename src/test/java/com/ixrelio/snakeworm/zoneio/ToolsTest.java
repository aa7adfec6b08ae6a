/*
 * Checks Tools.slerp on unit vectors: the ends return the inputs, and a third of the way from east
 * (0°) to north-west (135°) lands on 45°.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.math.Vector2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ToolsTest {
    @Test
    void slerpInterpolatesBetweenTwoUnitVectors() {
        Vector2 east = new Vector2(1, 0), north = new Vector2(0, 1);
        Vector2 half = Tools.slerp(east, north, 0.5f);
        assertEquals(Math.sqrt(0.5), half.x, 1e-5);
        assertEquals(Math.sqrt(0.5), half.y, 1e-5);
        assertTrue(Tools.slerp(east, north, 0).epsilonEquals(east, 1e-5f));
        assertTrue(Tools.slerp(east, north, 1).epsilonEquals(north, 1e-5f));
        Vector2 third = Tools.slerp(east, new Vector2(-1, 1).nor(), 1 / 3f);
        assertEquals(45, third.angleDeg(), 1e-3);
        // east still has length 1 after being passed to slerp four times.
        assertEquals(1, east.len(), 0);
    }
}
