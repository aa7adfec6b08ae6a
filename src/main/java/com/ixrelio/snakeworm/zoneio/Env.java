package com.ixrelio.snakeworm.zoneio;

/**
 * Global world, partition and gameplay settings; values that depend on others are computed once
 * when the class loads.
 */
public class Env {

    public static int CurrentScreenWidth;
    public static int CurrentScreenHeight;

    public static int CurrentScreenWidthHalf;
    public static int CurrentScreenHeightHalf;

    public static int StartScreenWidth;
    public static int StartScreenHeight;

    public static int WORLD_SIZE = 40000; //Real world square size
    /**
     * These derived values come from WORLD_SIZE at class load, so changing WORLD_SIZE later does
     * not update them.
     */
    public static int WORLD_CENTER = WORLD_SIZE / 2; //Real world center
    public static int WORLD_RADIUS = WORLD_CENTER; //Real world radius
    /**
     * With the default 40000 world this is 20000 * 20000 = 400,000,000, which still fits in an
     * int.
     */
    public static int WORLD_RADIUS_SQUARED = WORLD_CENTER * WORLD_CENTER; //Real world radius squared (for faster distant comparison)

    public static int BG_SIZE = 1024; //Background size

    public static int PART_COUNT_IN_LINE = 100; //How many partitions in line
    /**
     * 40000 / 100 gives partitions 400 units wide.
     */
    public static int PART_SIZE = WORLD_SIZE / PART_COUNT_IN_LINE; //Partition size
    public static int PART_COUNT_TOTAL = PART_COUNT_IN_LINE * PART_COUNT_IN_LINE; //Total partition count (PART_COUNT_IN_LINE * PART_COUNT_IN_LINE)
    public static int PART_AROUND_X = 0;
    public static int PART_AROUND_Y = 0;

    public static int FOOD_BIN_SIZE = 15000;
    public static int MAX_FOOD = 100000; // Maximum food at once
    public static int MAX_GLOW_FOOD = 1024; // Maximum glowing food

    public static int SPEED = 350; //Local player speed value
    public static int GROWTH_TRIGGER_0 = 10;
    public static int GROWTH_TRIGGER_1000 = 15;
    public static int GROWTH_TRIGGER_2000 = 20;

    public static int MIN_FOOD_POINTS = 1;
    public static int MAX_FOOD_POINTS = 5;

    public static Coord LocalPlayerPosition = new Coord(); //Local player position

    public static int MAX_PLAYERS = 500; //Maximum number of players

    public static float MAX_PLAYER_SCALE = 10.0f; //Maximum players visual scale

    public static int MIN_TAIL_SIZE = 15;

    public static int START_TAIL_SIZE = 16; //Initial player tail size
    public static int START_SCORE = 10; //Initial player score

    public static int MAX_TAIL_SIZE = 10000;  //Maximum player tail size

    public static float SCALE_DELTA1 = 0.006f;
    public static float SCALE_DELTA2 = 0.003f;

    public static int MAX_ROT_SPEED = 260;
    public static int MIN_ROT_SPEED = 70;
    public static float ROT_SPEED_DELTA = 0.2f;

    public static float BASE_DISTANCE = 12;
    public static float DISTANCE_INC = 1.05f;

    /**
     * Bots are split into this many groups, and each frame moves only one group of the hidden
     * bots.
     */
    public static int GROUPS_COUNT = 120; //Groups to split bots before move to 1/n

    public static int ZOOM_LEVEL = 10;

    public static int MAP_SIZE = 128;

    public static int BODIES_COUNT = 13;

}
