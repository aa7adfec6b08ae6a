/*
 * Maps a skin id to a head colour and to a repeating pattern of body colours. headColors,
 * bodyColors and sequenceLength are parallel arrays indexed by the player's skinId, and each has
 * 12 entries, so valid ids run from 0 to 11. applyForHead sets the player's colour directly, while
 * applyForBody chooses a body's colour from its position in the tail.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.graphics.Color;

public class SkinManager {
    Color[] headColors = {
            Color.GREEN, // skin 0
            new Color(0, 0, 0.5019608f, 1), // skin 1
            Color.RED, // skin 2
            Color.BLUE, // skin 3
            Color.RED, // skin 4
            Color.YELLOW, // skin 5
            Color.GREEN, // skin 6
            Color.BLUE, // skin 7
            Color.YELLOW, // skin 8
            Color.RED, // skin 9
            Color.MAGENTA, // skin 10
            Color.WHITE, // skin 11
    };

    /**
     * Each row is cycled along the tail; skin 11, with run length 1, gives one red, one yellow and
     * one blue body followed by six white ones, then repeats.
     */
    Color[][] bodyColors = {
            // skin 0
            {
                    Color.GREEN,
            },
            // skin 1
            {
                    new Color(1, 0.6f, 0.2f, 1), Color.WHITE, new Color(0x13 / 255f, 0x88 / 255f, 0x08 / 255f, 1)
            },
            // skin 2 - rainbow skin
            {
                    Color.RED,
                    Color.ORANGE,
                    Color.YELLOW,
                    Color.GREEN,
                    Color.BLUE,
                    Color.VIOLET,
            },
            // skin 3
            {
                    Color.BLUE, Color.WHITE, Color.RED,
            },
            // skin 4
            {
                    Color.RED, Color.YELLOW, Color.BLUE,
            },
            // skin 5
            {
                    Color.RED,
            },
            // skin 6
            {
                    Color.GREEN,
            },
            // skin 7
            {
                    Color.BLUE,
            },
            // skin 8
            {
                    Color.YELLOW,
            },
            // skin 9
            {
                    Color.RED,
            },
            // skin 10
            {
                    Color.MAGENTA,
            },
            // skin 11
            {
                    Color.RED, Color.YELLOW, Color.BLUE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE
            },
    };
    /**
     * The number of consecutive bodies that share a colour before the pattern moves on to the next
     * colour in that skin's row.
     */
    int[] sequenceLength = {
            1,
            4,
            3,
            5,
            5,
            1,
            1,
            1,
            1,
            1,
            1,
            1,
    };

    /**
     * Divides the body's order by the run length and then wraps it by the row size. For example,
     * skin 3 has run length 5 and three colours, so orders 0 to 4 are blue, 5 to 9 white and 10 to
     * 14 red; order 12 gives 12 / 5 = 2, then 2 % 3 = 2, which is red.
     */
    public void applyForBody(Body b) {
        int count = bodyColors[b.player.skinId].length;
        int colorIndex = (b.order / sequenceLength[b.player.skinId]) % count;
        b.color = bodyColors[b.player.skinId][colorIndex];
    }

    public void applyForHead(Player p){
        p.color = headColors[p.skinId];
    }
}
