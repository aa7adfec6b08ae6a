/*
 * Mutable static state shared across the game, including flags, camera scale and the local
 * player's partition.
 */
package com.ixrelio.snakeworm.zoneio;

public class Global {
    public static int CurrentPlayers = 0;
    public static Coord LocalPlayerPartition = new Coord();
    public static int LocalPlayerPartitionValue = 0;
    public static boolean mapMode = false;
    public static boolean godMode = false;
    public static float camScale = 1;
}
