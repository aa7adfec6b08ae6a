package com.ixrelio.snakeworm.zoneio;

/**
 * The bots' nicknames, handed out in turn; the list starts over at its end.
 */
public class Names {
    static String[] names = {
            "Slinky", "Noodle", "Viper", "Zigzag", "Wiggles", "Cobra", "Sprout", "Comet", "Pretzel", "Ribbon",
            "Mamba", "Bolt", "Squiggle", "Ziggy", "Lasso", "Twister", "Pebble", "Rocket", "Shadow", "Mango",
            "Hisser", "Spiral", "Dash", "Coil", "Nibbles", "Blaze", "Pixel", "Fang", "Whisker", "Jelly",
    };
    /**
     * Index of the next name to hand out. It is static, so all callers share it.
     */
    static int next = 0;

    public static String getNextName() {
        String name = names[next];
        // After the 30th name it wraps back to 0, so names repeat.
        next = (next + 1) % names.length;
        return name;
    }
}
