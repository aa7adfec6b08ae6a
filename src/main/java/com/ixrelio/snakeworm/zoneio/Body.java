/*
 * Holds per-body state for one Player: ids, position, radius, order, size, partition values, a
 * direction vector, color and several flags.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;

public class Body {

    public int bodyId;
    public int playerId;

    public Vector2 position = new Vector2();

    public int radius;
    public int order;
    public int size;

    Coord curPartition = new Coord();
    public int curPartitionValue;
    public int prevPartitionValue = -1;

    public Vector2 dirToEarlier;

    public Color color;

    boolean isTestColored = false;
    boolean isVisibleToLocal = false;

    boolean isFree = false;

    public Player player;

    /**
     * Copies playerId from the owner and draws a new bodyId from PlayerManager, so the player
     * passed in must be non-null.
     */
    public Body(Player _player){
        player = _player;
        playerId = player.playerId;
        bodyId = Game.PlayerManager.getBodyId();
    }

    /**
     * The order is stored before applyForBody receives this body.
     */
    public void setOrder(int _order){
        order = _order;
        Game.SkinManager.applyForBody(this);

    }

    public int shrinkCount;

    public int getSize(){
            return size;
    }

    public boolean inDragMode = false;
}
