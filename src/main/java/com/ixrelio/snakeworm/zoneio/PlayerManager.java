/*
 * Tracks the living players and keeps pools of dead bots and released tail bodies, so that later
 * spawns can reuse them instead of allocating new ones. createPlayer reuses a pooled dead
 * non-local player when one is available, gives it a fresh id, skin and random destination, and
 * registers it in Players and the score list. diePlayer undoes this: it scatters food along the
 * tail, returns every tail body through returnBody, and removes the player from its partition and
 * from the score list. getBodyFor draws bodies from the same pool. A repeating timer drives
 * autoPilot, and dispose releases the timer and the textures loaded by the constructor.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Queue;
import com.badlogic.gdx.utils.Timer;

import java.util.HashMap;

public class PlayerManager {
    /**
     * Holds only living players, keyed by playerId; diePlayer decrements currentPlayersCount only
     * when the key is present, so a repeated death call is not counted twice.
     */
    HashMap<Integer,Player> Players = new HashMap<Integer,Player>();
    // player by part
    IntMap<IntMap<Player>> PartPlayers = new IntMap<IntMap<Player>>();
    // body tails by part
    IntMap<Body>[] PartTails = new IntMap[10000];
    // Dead players lists
    Queue<Player> Deads = new Queue<Player>();
    // player dead bodies lists
    Queue<Body> FreeBody = new Queue<Body>();
    /**
     * Pre-incremented in createPlayer, so the first player id is 1, while nextBodyId is
     * post-incremented and starts bodies at 0.
     */
    int nextPlayerId = 0;
    int nextBodyId = 0;

    public Sprite bodies[];
    public Texture squareTexture;
    public Texture crown;

    int currentPlayersCount = 0;
    /**
     * A single shared Coord that getFreePosition overwrites and returns on every call, so callers
     * must copy it before calling again.
     */
    Coord pos = new Coord();
    Timer.Task autoPilotTask;
    TextureAtlas atlas;

    public PlayerManager() {
        // The first run comes after 0.1 seconds and then repeats every 2 seconds until dispose
        // cancels the task.
        autoPilotTask = Timer.schedule(new Timer.Task(){
            @Override
            public void run() {
                autoPilot();
            }
        }, 0.1f, 2f
        );

        atlas = new TextureAtlas(Gdx.files.internal("atlas_bodies/pack.atlas"));
        bodies = new Sprite[Env.BODIES_COUNT];
        // Atlas regions are named "1" to BODIES_COUNT and stored one slot lower, so bodies[0]
        // holds region "1".
        for (int i = 1; i <= Env.BODIES_COUNT; i++) {
            bodies[i - 1] = new Sprite(atlas.findRegion("" + i));
        }

        squareTexture = new Texture("square.png");
        crown = new Texture("crown1.png");
    }

    /**
     * Bodies are pushed to the front and getBodyFor removes from the front, so the most recently
     * freed body is reused first.
     */
    public void returnBody(Body body){
        body.isFree = true;
        FreeBody.addFirst(body);
        if(PartTails[body.curPartitionValue]!=null){
            IntMap<Body> bodiesInPartition = PartTails[body.curPartitionValue];
            bodiesInPartition.remove(body.bodyId);
        }
    }


    public Body getBodyFor(Player player) {
        Body body;
        // A recycled body has its flags cleared and is rebound to the new player with its colour
        // reset to MAGENTA; its bodyId is not touched.
        if(FreeBody.size>0){
            body = FreeBody.removeFirst();
            body.isFree = false;
            body.isVisibleToLocal = false;
            body.isTestColored = false;

            body.player = player;
            body.playerId = player.playerId;

            body.color = Color.MAGENTA;

            body.inDragMode = false;
        } else {
            body = new Body(player);
        }

        // Both paths end here, so every handed-out body starts with no previous partition and with
        // current partition 0.
        body.prevPartitionValue = -1;
        body.curPartitionValue = 0;
        return body;
    }

    public int getPlayersCount(){
        return currentPlayersCount;
    }

    public int getBodyId(){
        return nextBodyId++;
    }

    /**
     * Makes up to 10 attempts and accepts the first point whose partition has no PartPlayers entry
     * and no tail bodies; if every attempt fails, it still returns the last candidate.
     */
    public Coord getFreePosition(float r, boolean insideCircle) {
        // attempts = 10
        for (int i=0; i<10; i++) {
            if (insideCircle) {
                float angleFactor = MathUtils.random();
                float radiusFactor = MathUtils.random();
                pos.x = (int) (radiusFactor * r * Math.cos(angleFactor * 2 * Math.PI / radiusFactor));
                pos.y = (int) (radiusFactor * r * Math.sin(angleFactor * 2 * Math.PI / radiusFactor));
            } else {
                // Without insideCircle, the point lies on the circle of radius r around the world
                // centre.
                double angle = MathUtils.random() * Math.PI * 2;
                pos.x = (int) (Math.cos(angle) * r);
                pos.y = (int) (Math.sin(angle) * r);
            }
            pos.x += Env.WORLD_CENTER;
            pos.y += Env.WORLD_CENTER;
            int px = pos.x / Env.PART_SIZE;
            int py = pos.y / Env.PART_SIZE;
            // For example, if PART_SIZE is 100 and PART_COUNT_IN_LINE is 50, the point (250, 730)
            // gives px 2, py 7 and partition 107. A partition whose player map exists but is empty
            // still counts as occupied.
            int gpart = Env.PART_COUNT_IN_LINE * px + py;
            if(!Game.PlayerManager.PartPlayers.containsKey(gpart) && (Game.PlayerManager.PartTails[gpart]==null || Game.PlayerManager.PartTails[gpart].size==0)) {
                return pos;
            }
        }
        return pos;
    }

    public Player createPlayer(boolean isLocal){
        nextPlayerId++;
        Player player;
        // Only non-local players are taken from the pool, which matches diePlayer queuing only
        // non-local deaths.
        if(!isLocal && Deads.size>0){
            player = Deads.removeFirst();
            player.reset();
        } else {
            player = new Player();
        }
        player.playerId = nextPlayerId;
        player.isLocal = isLocal;
        if(!player.isLocal) {
            player.playerName = Names.getNextName();
        }
        if(isLocal){
            player.setSkin(Game.selectedSkinId);
        } else {
            // Bots cycle through the skins by id; with the 12 head colours, id 13 gets skin 1.
            player.setSkin((player.playerId) % Game.SkinManager.headColors.length);
        }
        player.buildTail();
        Game.GameManager.scoreList.add(player);
        // Picks a spot in the middle three quarters of the world; for example, a WORLD_SIZE of
        // 8000 gives coordinates from 1000 to 6999.
        int x = (int) (Math.random() * (Env.WORLD_SIZE - Env.WORLD_SIZE / 4)) + Env.WORLD_SIZE / 8;
        int y = (int) (Math.random() * (Env.WORLD_SIZE - Env.WORLD_SIZE / 4)) + Env.WORLD_SIZE / 8;
        player.setDestination(x, y);
        Players.put(nextPlayerId, player);
        currentPlayersCount++;
        return player;
    }

    public void diePlayer(Player dead, Player killedBy){
        if(dead.runningFrom!=null){
            dead.runningFrom = null;
        }

        // player is attacking another player
        if(dead.attackTo!=null){
            dead.attackTo.isUnderAttack = false;
            dead.attackTo = null;
        }

        dead.speedingBodiesCount = 0;
        dead.isDead = true;
        if(!dead.isLocal){
            Deads.addFirst(dead);
        }


        int i = 0;
        if (!dead.dontLeaveTail) {
            // Food is dropped at every coeff-th non-dragged body. The base value is twice the
            // camera scale, with a minimum of 1; it becomes 50 for fully hidden players, and when
            // more than 150 foods are visible it becomes 20 for tails over 200 or 10 otherwise.
            // For example, a 300-body tail with no dragged bodies and coeff 20 drops 15 foods.
            int coeff = (int)(2 * Global.camScale);
            if(coeff<1) coeff = 1;
            int foodX = -1;
            int foodY = -1;
            if(dead.isFullyHidden)
                coeff = 50;
            else if(Game.FoodManager.visibleFoodCount>150) {
                if (dead.tailLength > 200)
                    coeff = 20;
                else
                    coeff = 10;
            }
            for (int k = 0; k < dead.tailLength; k++) {
                Body body = dead.Tail[k];
                // do not add food for dragged body
                if(body.inDragMode)
                    continue;

                if (i++ % coeff == 0) {
                    // The offset is only positive, from 0 up to 96 times the player's scale on
                    // each axis.
                    foodX = (int)(body.position.x + (Math.random() * 32 * dead.scale * 3));
                    foodY = (int)(body.position.y + (Math.random() * 32 * dead.scale * 3));
                    Game.FoodManager.createFoodAtPosition(foodX, foodY, true, 0);

                }
            }
            // The killer of the local player is sent toward the last food dropped; if nothing was
            // dropped, the target stays at (-1, -1).
            if(dead.isLocal && killedBy!=null){
                killedBy.setDestinationImportant(foodX, foodY, 3f);
                if(Math.random()>0.5)
                    killedBy.speedFor(1);
            }
        }


        if(Players.containsKey(dead.playerId)) {
            Players.remove(dead.playerId);
            currentPlayersCount--;
        }
        // Returning all bodies to FREE stack
        for(int k=0;k<dead.tailLength;k++){
            returnBody(dead.Tail[k]);
        }

        if(PartPlayers.containsKey(dead.curPartitionValue)){
            IntMap<Player> playersPartition = PartPlayers.get(dead.curPartitionValue);
            playersPartition.remove(dead.playerId);
        }

        if(dead.isBot()){
            Game.BotManager.destroyBot(dead);
        }
        Game.GameManager.scoreList.remove(dead);
        if(dead.isLocal()) {
            Game.GameManager.gameOver();
        }
    }

    public void dispose(){
        autoPilotTask.cancel();
        atlas.dispose();
        squareTexture.dispose();
        crown.dispose();
    }

    public void autoPilot(){
        // Does nothing unless autopilot is on, a local player exists and that player is not
        // running away.
        if(!Game.autopilot || Game.GameManager.localPlayer==null || Game.GameManager.localPlayer.isRunningAway)
            return;

        Game.GameManager.localPlayer.setBot();
        float xD = Game.GameManager.localPlayer.screenPosition.x - Env.WORLD_CENTER;
        float yD = Game.GameManager.localPlayer.screenPosition.y - Env.WORLD_CENTER;
        float sqDist = (xD*xD+yD*yD);

        int x,y;
        // Compares the squared distance from the centre against the squared world radius plus the
        // player size plus 40000; beyond that the player is sent back to the centre, otherwise to
        // a random point in the middle seven eighths of the world.
        if(sqDist> Env.WORLD_RADIUS_SQUARED+ Game.GameManager.localPlayer.curPlayerSize+40000){
            Game.GameManager.localPlayer.setDestination(Env.WORLD_CENTER, Env.WORLD_CENTER);
        } else {
            x = (int) (Math.random() * (Env.WORLD_SIZE-Env.WORLD_SIZE/8))+Env.WORLD_SIZE/16;
            y = (int) (Math.random() * (Env.WORLD_SIZE-Env.WORLD_SIZE/8))+Env.WORLD_SIZE/16;
            Game.GameManager.localPlayer.setDestination(x,y);
        }
    }
}
