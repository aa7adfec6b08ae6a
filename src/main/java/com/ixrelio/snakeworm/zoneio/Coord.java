package com.ixrelio.snakeworm.zoneio;

/**
 * A pair of integer coordinates: a world position, or a partition's column and row.
 */
public class Coord {
    public int x;
    public int y;

    /**
     * Starts at (0, 0). The fields are public and are set directly.
     */
    public Coord() {
    }

    public Coord(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
