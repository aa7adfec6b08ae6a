/*
 * Owns every bot Player, keyed by playerId. activate fills the world with Env.MAX_PLAYERS bots and
 * starts a 2-second steering timer, while destroyBot removes bots and refills in batches once the
 * count falls to a random threshold. Bots are spread over Env.GROUPS_COUNT groups that share one
 * rotating counter, so move and foodCollision handle fully hidden bots one group at a time.
 * nearestBot is set both by directBots and by peekNearestBot from distances to the local player.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.List;

public class BotManager {

    IntMap<Player> Bots = new IntMap<Player>();
    List<Player> Deads = new ArrayList<Player>();

    public Player nearestBot = null;
    public Player secondNearestBot = null;


    /**
     * Bot count per group; createBot adds to the least-filled group and destroyBot subtracts,
     * keeping groups roughly even.
     */
    int[] Groups = new int[Env.GROUPS_COUNT];
    int botCount = 0;
    Timer.Task directBotsTask;

    /**
     * Math.random() * 20 - 30 lies in [-30, -10) and the int cast truncates toward zero, so the
     * first threshold is 10 to 30 above MAX_PLAYERS (510 to 530 with the shown 500).
     */
    int nextCreateThreshold = Env.MAX_PLAYERS - (int)(Math.random() * 20 - 30);

    public void activate() {

        topupBots();

        // Timer.schedule waits 0.1 s, then repeats directBots every 2 s until dispose cancels it;
        // dispose relies on this having run, since the task field is null before it.
        directBotsTask = Timer.schedule(new Timer.Task(){
            @Override
            public void run() {
                directBots();
            }
        }, 0.1f, 2f
        );

    }

     void botControl() {

    }

    public void topupBots() {

        // Creates Env.MAX_PLAYERS bots with no check against bots already present, so calling it
        // again adds that many more.
        for (int i = 0; i < Env.MAX_PLAYERS; i++) {
            createBot();
        }

    }

    public void createTail(Player bot, int size) {
        // The bound is recomputed with a new random draw on each pass, so the loop stops at the
        // first i reaching a drawn value between size - size/10 and size; for size 1000 that is
        // 900 to 1000 grow(10) calls.
        for (int i = 0; i < (int)(size - Math.random() * (size / 10)); i++) {
            bot.grow(10);
        }
    }

    public void createTailDebug(Player bot, int size) {
        for (int i = 0; i < size; i++) {
            bot.grow(10);
        }
    }

    public void createBot() {
        Player bot = Game.PlayerManager.createPlayer(false);
        bot.setBot();

        // Spawn radius is 0.66 of the world radius, or 0.95 with an 8% chance.
        float r = Env.WORLD_RADIUS * 0.66f;

        if (Math.random() > 0.92f){
            r = Env.WORLD_RADIUS * 0.95f;
        }

        Coord p = Game.PlayerManager.getFreePosition(r, true);

        int x = p.x;
        int y = p.y;

        // Bots with playerId 1 to 4 ignore the free position and start at quadrant centres; with
        // WORLD_CENTER 20000, id 1 gets (10000, 30000), 2 (30000, 30000), 3 (10000, 10000), 4
        // (30000, 10000). directBots sends them back there.
        if (bot.playerId == 1){
            x = Env.WORLD_CENTER/2;
            y = Env.WORLD_CENTER + Env.WORLD_CENTER/2;
        }

        if (bot.playerId == 2){
            x = Env.WORLD_CENTER + Env.WORLD_CENTER/2;
            y = Env.WORLD_CENTER + Env.WORLD_CENTER/2;
        }

        if (bot.playerId == 3){
            x = Env.WORLD_CENTER/2;
            y = Env.WORLD_CENTER/2;
        }

        if (bot.playerId == 4){
            x = Env.WORLD_CENTER + Env.WORLD_CENTER/2;
            y = Env.WORLD_CENTER/2;
        }


        bot.setPosition(x,y);


        Bots.put(bot.playerId, bot);

        int min = Integer.MAX_VALUE;
        int ind = -1;

        // Strict < picks the lowest index among the emptiest groups; with all counts at 0 the
        // first bot goes to group 0, the next to 1, and so on.
        for (int i=0; i<Env.GROUPS_COUNT; i++){
            if (Groups[i] < min){
                min = Groups[i];
                ind = i;
            }
        }

        bot.group = ind;

        Groups[ind]++;

        if (Debug.DEBUG_MODE){

            createTailDebug(bot, Debug.FIXED_TAIL_SIZE);

        } else {

            // Starting tail depends on the playerId tier, from 1000 for id 1 down to 30 for ids up
            // to 450; ids above 450 get no extra tail.
            if (bot.playerId == 1){
                createTail(bot, 1000);
            } else
            if (bot.playerId <= 4){
                createTail(bot, 800);
            } else
            if (bot.playerId <= 6){
                createTail(bot, 650);
            } else
            if (bot.playerId <= 10) {
                createTail(bot, 400);
            } else
            if (bot.playerId <= 15){
                createTail(bot, 350);
            } else
            if (bot.playerId <= 20) {
                createTail(bot, 200);
            } else
            if (bot.playerId <= 30) {
                createTail(bot, 250);
            } else
            if (bot.playerId <= 40) {
                createTail(bot, 200);
            } else
            if (bot.playerId <= 60) {
                createTail(bot, 150);
            } else
            if (bot.playerId <= 100) {
                createTail(bot, 100);
            } else
            if (bot.playerId <= 200) {
                createTail(bot, 50);
            } else
            if (bot.playerId <= 450) {
                createTail(bot, 30);
            }

        }

        botCount++;


    }

    public void destroyBot(Player bot) {

        // Undoes each of createBot's group count, map entry and botCount changes.
        Groups[bot.group]--;

        Bots.remove(bot.playerId);

        Deads.add(bot);

        botCount--;

		// In debug mode the threshold equals MAX_PLAYERS and need becomes MAX_PLAYERS, so every
		// death at or below that count spawns a full MAX_PLAYERS batch.
		if (Debug.DEBUG_MODE){
			nextCreateThreshold = Env.MAX_PLAYERS;
		}

		if (botCount <= nextCreateThreshold) {

            // Fills the gap between MAX_PLAYERS and the threshold less 0 to 4; threshold 488 and a
            // draw of 3 gives 500 - 488 - 3 = 9 bots. A negative result, as with a threshold above
            // MAX_PLAYERS, runs the loop zero times.
            int need = Env.MAX_PLAYERS - nextCreateThreshold - ((int) (Math.random() * 5));

			if (Debug.DEBUG_MODE){
				need = Env.MAX_PLAYERS;
			}

			for (int i = 0; i < need; i++) {
				createBot();
			}

			// The next threshold is MAX_PLAYERS minus 0 to 19, so 481 to 500 with the shown 500.
			nextCreateThreshold = Env.MAX_PLAYERS - (int)(Math.random() * 20);

		}
    }

    /**
     * The first bot seen becomes nearestBot, and a bot closer to the local player by Euclidean
     * distance displaces it, moving the old one into secondNearestBot; secondNearestBot changes
     * only on such a displacement.
     */
    public void peekNearestBot(Player bot){

        if (Game.GameManager.localPlayer == null)
            return;

        if (nearestBot == null)
            nearestBot = bot;

        if (nearestBot.playerId == bot.playerId)
            return;

        float newDst = Game.GameManager.localPlayer.worldPosition.dst(bot.worldPosition);
        float currDst = Game.GameManager.localPlayer.worldPosition.dst(nearestBot.worldPosition);

        if (newDst < currDst){

            secondNearestBot = nearestBot;

            nearestBot = bot;

        }

    }

    public void directBots(){

        if (Game.GameManager.localPlayer == null)
            return;

        int attackingNow = 0;
        // Reset on each run, so nearestBot becomes the closest bot by Manhattan distance at every
        // 2-second tick, whatever peekNearestBot chose.
        float min = Integer.MAX_VALUE;

        for (Player bot : Bots.values()){

            // Each of bots 1 to 4 is sent back to its home quadrant centre once it reaches the
            // diagonally opposite quadrant; bot 1 lives at low x, high y and turns back when x >=
            // centre and y <= centre.
            if (bot.playerId == 1){
                if (bot.worldPosition.x >= Env.WORLD_CENTER && bot.worldPosition.y <= Env.WORLD_CENTER) {
                    bot.setDestination(Env.WORLD_CENTER / 2, Env.WORLD_CENTER + Env.WORLD_CENTER / 2);
                }
            }

            if (bot.playerId == 2){
                if (bot.worldPosition.x <= Env.WORLD_CENTER && bot.worldPosition.y <= Env.WORLD_CENTER){
                    bot.setDestination(Env.WORLD_CENTER + Env.WORLD_CENTER/2, Env.WORLD_CENTER + Env.WORLD_CENTER/2);
                }
            }

            if (bot.playerId == 3){
                if (bot.worldPosition.x >= Env.WORLD_CENTER && bot.worldPosition.y >= Env.WORLD_CENTER){
                    bot.setDestination(Env.WORLD_CENTER/2, Env.WORLD_CENTER/2);
                }
            }

            if (bot.playerId == 4){
                if (bot.worldPosition.x <= Env.WORLD_CENTER && bot.worldPosition.y >= Env.WORLD_CENTER){
                    bot.setDestination(Env.WORLD_CENTER + Env.WORLD_CENTER/2, Env.WORLD_CENTER/2);
                }
            }

            float dist = Math.abs(bot.worldPosition.x - Game.GameManager.localPlayer.worldPosition.x) + Math.abs(bot.worldPosition.y - Game.GameManager.localPlayer.worldPosition.y);

            if (dist < min){
                min = dist;
                nearestBot = bot;
            }

            // Measures screenPosition from WORLD_CENTER; when its squared length exceeds
            // WORLD_RADIUS_SQUARED + curPlayerSize + 40000 the bot is aimed at the centre, though
            // for a wandering bot the random destination below overwrites that in the same pass.
            float xD = bot.screenPosition.x - Env.WORLD_CENTER;
            float yD = bot.screenPosition.y - Env.WORLD_CENTER;

            float sqDist = (xD * xD + yD * yD);

            if (sqDist > Env.WORLD_RADIUS_SQUARED + bot.curPlayerSize + 40000){
                bot.setDestination(Env.WORLD_CENTER, Env.WORLD_CENTER);
            }

            // Attacking bots keep their current destination and skip the rest of the loop.
            if (bot.isAttacking){
                attackingNow ++;
                continue;
            }

            // A fleeing bot resolves the chase only while it or its pursuer's player is visible
            // locally: the longer tail attacks, and on a tie or shorter tail the pursuer attacks
            // instead unless it is the local player. Otherwise the bot falls through to wandering.
            if (bot.isRunningAway && bot.runningFrom != null){
                if (bot.isVisibleToLocal || bot.runningFrom.player.isVisibleToLocal){

                    if (bot.tailLength > bot.runningFrom.player.tailLength){
                        bot.attack(bot.runningFrom.player);
                    } else {

                        if (!bot.runningFrom.player.isLocal){
                            bot.runningFrom.player.attack(bot);
                        }
                    }
                    continue;
                }
            }

            if (!bot.isGoingForFood) {
                // Random target inside a border of WORLD_SIZE/16; with 40000 that is 2500 to 37499
                // on each axis.
                int x = (int)(Math.random() * (Env.WORLD_SIZE - (Env.WORLD_SIZE / 8))) + Env.WORLD_SIZE / 16;
                int y = (int) (Math.random() * (Env.WORLD_SIZE - (Env.WORLD_SIZE / 8))) + Env.WORLD_SIZE / 16;
                bot.setDestination(x, y);

                // About 10% of wanderers that are not fully hidden get speedFor with a value in
                // [0, 3).
                if (Math.random() > 0.9f && !bot.isFullyHidden) {

                    bot.speedFor((float)Math.random() * 3);

                }

            }

        }

    }

    public void dispose() {
        directBotsTask.cancel();
    }

    int _tick = 0;
    int _nextGrowth = 0;
    float _needGrow = 0;

    public void move(float delta) {

        // Before play time starts, every bot moves each call with group -1 and the group counter
        // stays put.
        if (Game.GameManager.playTime == 0) {
            for (Player bot : Bots.values()){
                if (bot == null)continue;
                bot.move(delta, -1);
            }
        }
        else {

            // Post-increment makes a new draw every third call: a growth of 1 to 5 and a chance
            // value that enables growth when above 0.9.
            if (_tick++ >= 2) {
                _nextGrowth = (int) (Math.random() * 5 + 1);
                _needGrow = (float) Math.random();
                _tick = 0;
            }

            for (Player bot : Bots.values()){
                if (bot == null)continue;
                // Fully hidden bots move only when their group is current, so each moves once per
                // GROUPS_COUNT (120) calls; other bots move every call but still receive the
                // current group.
                if (bot.isFullyHidden){
                    if (bot.group == group)
                        bot.move(delta, group);
                } else {
                    bot.move(delta, group);
                }

                // Hidden bots in the current group grow by the drawn 1 to 5 while the latest
                // chance value exceeds 0.9, about one draw in ten.
                if (bot.isFullyHidden && _needGrow > 0.9f && bot.group == group) {
                    bot.grow(_nextGrowth);
                }

            }

            group++;
            if (group >= Env.GROUPS_COUNT) {
                group = 0;
            }

        }

    }

    public void render(SpriteBatch batch) {
        for (Player bot : Bots.values()) {
            bot.render(batch);
        }
    }

    /**
     * Shared rotating group index; move advances it after its loop, so foodCollision sees the
     * group move will handle next.
     */
    int group = 0;

    public void foodCollision(float delta) {

        for (Player bot : Bots.values()){
            Game.FoodManager.foodCollision(bot, delta, group);
        }

    }

}
