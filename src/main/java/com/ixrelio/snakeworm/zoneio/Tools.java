package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.math.Vector2;

public class Tools {
    /**
     * Both vectors are expected to be unit length, since the dot product is used directly as the
     * cosine. alpha 0 gives v1, alpha 1 gives v2.
     */
    public static Vector2 slerp(Vector2 v1, Vector2 v2, float alpha){
        // Calculate angle between them.
        float cos_angle = v1.dot(v2);
        // This is robust way of ensuring that range of the
        // cosine is not breached due to floating point issues.
        if (cos_angle < -1) {
            cos_angle = -1;
        }
        if (cos_angle > 1) {
            cos_angle = 1;
        }
        double angle = Math.acos(cos_angle);

        double angle_alpha = angle * alpha;

        // Create the second base vector.
        Vector2 norm = v1.cpy().scl(v1.dot(v2));
        // If v1 and v2 are parallel this difference is zero and normalising it gives no usable
        // direction.
        Vector2 v3 = new Vector2(v2.x - norm.x, v2.y-norm.y).nor();

        // Using the angle between them interpolate between
        // vectors v1 and v3.
        Vector2 v4 = v1.cpy().scl((float) Math.cos(angle_alpha));
        // This scales v3 in place; v3 is a local copy so neither input is changed.
        Vector2 v5 = v3.scl((float) Math.sin(angle_alpha));

        // The vector result of the slerp operation is found by adding the two vectors.
        return new Vector2(v4.x + v5.x, v4.y + v5.y);
    }
}
