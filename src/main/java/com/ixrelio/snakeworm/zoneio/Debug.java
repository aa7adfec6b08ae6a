/*
 * Static switches and values for a debug setup; BotManager reads DEBUG_MODE and FIXED_TAIL_SIZE to
 * change how bots are created and replaced.
 */
package com.ixrelio.snakeworm.zoneio;

public class Debug {

    /**
     * When true, each new bot gets exactly FIXED_TAIL_SIZE grow(10) calls, and each bot death at
     * or below Env.MAX_PLAYERS spawns Env.MAX_PLAYERS bots.
     */
    public static boolean DEBUG_MODE = false;

    public static int WORLD_SIZE = 20000;
    public static int PART_SIZE = 500;

    public static int MAX_PLAYERS = 1;
    public static int FIXED_TAIL_SIZE = 15;
    public static int MAX_TAIL_SIZE = 500;
    public static int START_FOOD = 1000;
    public static int MAX_FOOD = 2000;

    public static int SPEED = 250;

    public static float CAM_SCALE = 1.0f;

    public static boolean VISUALIZE = false;
    public static boolean SHOW_PARTITIONS = false;
    public static boolean NO_ATTACK = false;
    public static boolean NO_SHRINK = false;
    public static boolean NO_GLOW = false;
    public static boolean NO_MAP = false;
    public static boolean DETAILED_INFO = false;
    public static boolean NO_NAME = false;
    public static boolean NO_HUD_BATTLE = false;
    public static boolean SHOW_FPS = false;
    public static boolean BOT_NO_DIE = false;
    public static boolean NO_HIGH_SCORE = false;

}
