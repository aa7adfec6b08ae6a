/*
 * Checks the rules the round's behaviour rests on: growth and shrink triggers by score band, scale
 * and camera zoom, boost limits, food demand per partition and the food mover, food looks and lock
 * timeouts, the leaderboard, and free spawn positions. All tests share one started Game and change
 * its players and food directly inside render-thread closures, so values such as the score are set
 * by hand before each step.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: growth, food, the leaderboard and free positions. */
class RulesTest {
    @BeforeAll
    static void start() throws Exception {
        GameHarness.start(new Game());
    }

    @Test
    void growthTriggersGoByScoreBandAndShrinkingUndoesTheSteps() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player p = Game.nextLocalPlayer;
            // {score before, trigger}: 1000 to 2000 inclusive takes 15
            int[][] bands = {{0, 10}, {1000, 15}, {1985, 15}, {2500, 20}};
            for (int[] band : bands) {
                // For each band the score is set and pending points are cleared; trigger − 1
                // points add nothing, and the last point adds one piece and empties addPoints.
                p.score = band[0];
                p.addPoints = 0;
                int tail = p.tailLength;
                p.grow(band[1] - 1);
                assertEquals(tail, p.tailLength, "score " + band[0]);
                p.grow(1);
                assertEquals(tail + 1, p.tailLength, "score " + band[0]);
                assertEquals(0, p.addPoints);
            }
            int before = p.tailLength;
            p.grow(40);
            // With the score at 2500 or more a trigger is 20 points, so 40 points would be worth
            // two pieces, yet one call adds only one.
            assertEquals(before + 1, p.tailLength, "at most one piece a call");

            // below 1.6 the scale grows by SCALE_DELTA1 and the camera stays
            p.scale = 1.5f;
            p.score = 3000;
            p.grow(20);
            assertEquals(1.5f + Env.SCALE_DELTA1, p.scale, 1e-5);
            assertEquals(1f, Global.camScale);
            // At score 3000 the speed bonus is 10 over Env.SPEED; at 40000 it is capped at 100.
            assertEquals(Env.SPEED + 10, p.baseSpeed);
            assertEquals((int) (64 * p.scale), p.curPlayerSize);
            assertEquals(Env.BASE_DISTANCE * p.scale * Env.DISTANCE_INC, p.distanceFactor, 1e-4);
            // from 1.6 on the scale grows by SCALE_DELTA2 and the local camera zooms out
            p.scale = 1.6f;
            p.grow(20);
            assertEquals(1.6f + Env.SCALE_DELTA2, p.scale, 1e-5);
            // The local camera zooms out by a third of the scale step.
            assertEquals(1 + Env.SCALE_DELTA2 / 3f, Global.camScale, 1e-5);
            // The working screen width follows the zoom: 1920 × camScale, truncated, plus one.
            assertEquals((int) (1920 * Global.camScale) + 1, Env.CurrentScreenWidth);
            p.score = 40000;
            p.grow(20);
            assertEquals(Env.SPEED + 100, p.baseSpeed, "the speed bonus stops at 100");

            // shrinking drops a piece per trigger's worth and steps back
            int tail = p.tailLength;
            // Clearing pending removal makes the 20-point trigger count from zero: 19 points drop
            // nothing and return null, and the 20th drops one piece.
            p.removePoints = 0;
            assertNull(p.shrink(19));
            assertEquals(tail, p.tailLength);
            assertNotNull(p.shrink(1));
            assertEquals(tail - 1, p.tailLength);
            assertEquals(1.6f + Env.SCALE_DELTA2, p.scale, 1e-5);
            // below 1.6 growing never zoomed the camera out, so shrinking leaves it at 1
            p.scale = 1.3f;
            p.camScale = 1f;
            p.shrink(20);
            assertEquals(1f, p.camScale);
            assertEquals(1f, Global.camScale);

            // boosting is refused at tail 15 or under 11 points
            p.score = 10;
            p.boostOn();
            assertFalse(p.isSpeeding);
            p.score = 11;
            p.boostOn();
            assertTrue(p.isSpeeding);
            p.boostOff();
            while (p.tailLength > Env.MIN_TAIL_SIZE)
                p.shrink(20);
            p.boostOn();
            assertFalse(p.isSpeeding);
        });
    }

    @Test
    void theFoodMatrixZonesFollowTheCameraScaleAndTheMoverFillsGaps() throws Exception {
        GameHarness.onRenderThread(() -> {
            FoodManager fm = Game.FoodManager;
            // The partition index is a × 100 + b, so zones[z] picks the diagonal partitions from
            // (50,50) down to (5,5).
            int[] zones = {50, 42, 35, 25, 10, 5};
            // Demand falls from (50,50) towards (5,5) and falls further as the zoom rises; at
            // camScale 3 it is 1 everywhere except (5,5), which needs none.
            int[][] expected = {{6, 5, 4, 2, 1, 0}, {4, 3, 2, 2, 1, 0}, {1, 1, 1, 1, 1, 0}};
            float[] scales = {1f, 1.5f, 3f};
            for (int s = 0; s < scales.length; s++) {
                Global.camScale = scales[s];
                fm.updateFoodMatrix();
                for (int z = 0; z < zones.length; z++)
                    assertEquals(expected[s][z], fm.FoodMatrix[zones[z] * 100 + zones[z]], "scale " + scales[s]);
            }
            Global.camScale = 1f;
            fm.updateFoodMatrix();

            // row 50: partition 40 emptied, partition 60 over its need
            int empty = 50 * 100 + 40, full = 50 * 100 + 60;
            for (Food f : new ArrayList<Food>(toList(fm.FoodStorage.get(empty))))
                fm.eatFood(f);
            // Eight 1-point foods placed at first index 50, second index 60 of the partition grid,
            // which puts partition 5060 over its need.
            for (int i = 0; i < 8; i++)
                fm.createFoodAtPosition(50 * Env.PART_SIZE + 50 + i * 10, 60 * Env.PART_SIZE + 50, false, 1);
            int fullBefore = fm.FoodStorage.get(full).size, count = fm.currentFoodCount;
            // With no queued shortage and row set to 49, the assertions below show that one mover
            // pass handled row 50.
            fm.underStockFood.clear();
            fm.row = 49;
            fm.foodMoverDo();
            // One food moved from the surplus partition into the empty one and cleared its
            // under-stock flag, while the total food count stayed the same.
            assertEquals(1, fm.FoodStorage.get(empty).size);
            assertFalse(fm.underStockMatrix[empty]);
            assertEquals(fullBefore - 1, fm.FoodStorage.get(full).size);
            assertEquals(count, fm.currentFoodCount);
        });
    }

    @Test
    void foodTakesTheColourAndSizeOfItsPointsWhetherNewOrReused() throws Exception {
        GameHarness.onRenderThread(() -> {
            FoodManager fm = Game.FoodManager;
            // An empty reuse pool forces the first create to build a new Food; the second create
            // may take the one just eaten and must still get the right look.
            fm.freeFood.clear();
            Food blue = fm.createFoodAtPosition(Env.WORLD_CENTER, Env.WORLD_CENTER, false, 5);
            // color2 is blue taken halfway to white: (0 + 1) / 2 for red and green, with blue and
            // alpha left at 1.
            assertEquals(new Color(0.5f, 0.5f, 1f, 1f), blue.color2, "halfway to white");
            fm.eatFood(blue);
            Food green = fm.createFoodAtPosition(Env.WORLD_CENTER, Env.WORLD_CENTER, false, 2);
            assertEquals(2, green.points);
            assertEquals(18, green.radius);
            assertEquals(Color.GREEN, green.color);
        });
    }

    /**
     * Copies the values into a list, so callers can eat foods without walking a map that eatFood
     * may change.
     */
    static List<Food> toList(IntMap<Food> foods) {
        List<Food> list = new ArrayList<Food>();
        for (Food f : foods.values())
            list.add(f);
        return list;
    }

    @Test
    void aFoodLockIsReleasedAfterTwoSeconds() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player bot = BotsTest.bot(16, 16);
            Food food = Game.FoodManager.createFoodAtPosition((int) bot.worldPosition.x + 300,
                    (int) bot.worldPosition.y, false, 1);
            // A lock held by another id that is already 1.9 s old.
            food.lockedByPlayerId = 99999;
            food.lockedTime = 1.9f;
            // 1.9 + 0.05 = 1.95 s is still under 2, so the lock holds; another 0.1 s brings it to
            // 2.05, and foodCollision then clears it to -1.
            Game.FoodManager.foodCollision(bot, 0.05f, bot.group);
            assertEquals(99999, food.lockedByPlayerId);
            Game.FoodManager.foodCollision(bot, 0.1f, bot.group);
            assertEquals(-1, food.lockedByPlayerId);
        });
    }

    @Test
    void playersSortByScoreAndTheLeaderboardRanksThem() throws Exception {
        GameHarness.onRenderThread(() -> {
            List<Player> players = new ArrayList<Player>(Game.PlayerManager.Players.values());
            Collections.sort(players);
            for (int i = 1; i < players.size(); i++)
                assertTrue(players.get(i - 1).score >= players.get(i).score);

            Game.playerName = "Leader";
            Game.Instance.showBattle();
            Global.godMode = true;
            Player local = GameHarness.placeLocalInQuietSpot(2500);
            local.score = players.get(0).score + 1000;
            GameHarness.ticks(65);
            GameManager gm = Game.GameManager;
            // the leaderboard refreshes on this last frame, after the local snake has eaten in it
            gm.guiFrame = 120;
            GameHarness.ticks(1);
            // The first leaderboard row shows the local name and score, and the rows below run in
            // non-increasing score order.
            assertEquals(1, local.rank);
            assertEquals("Leader", gm.names[0].getText().toString());
            assertEquals(String.valueOf(local.score), gm.scores[0].getText().toString());
            for (int i = 1; i < 10; i++)
                assertTrue(Integer.parseInt(gm.scores[i - 1].getText().toString())
                        >= Integer.parseInt(gm.scores[i].getText().toString()));
            assertEquals("Your rank: 1 of " + Game.PlayerManager.currentPlayersCount, gm.currentPlayers.getText().toString());
        });
    }

    @Test
    void getFreePositionPassesOverOccupiedPartitions() throws Exception {
        GameHarness.onRenderThread(() -> {
            PlayerManager pm = Game.PlayerManager;
            // the round's snakes would fill the tried partitions: the test lays out its own occupancy
            IntMap<IntMap<Player>> savedPlayers = pm.PartPlayers;
            IntMap<Body>[] savedTails = pm.PartTails;
            pm.PartPlayers = new IntMap<IntMap<Player>>();
            pm.PartTails = new IntMap[savedTails.length];
            try {
                // Reseeding with 7 before each call makes getFreePosition try the same sequence of
                // positions, so only the occupancy differs between the calls.
                MathUtils.random.setSeed(7);
                Coord first = copy(pm.getFreePosition(5000, false));
                assertEquals(5000, Math.hypot(first.x - Env.WORLD_CENTER, first.y - Env.WORLD_CENTER), 2);
                // Partition of that position: the first index is x / PART_SIZE times
                // PART_COUNT_IN_LINE, plus the second index y / PART_SIZE.
                int part = first.x / Env.PART_SIZE * Env.PART_COUNT_IN_LINE + first.y / Env.PART_SIZE;

                pm.PartTails[part] = new IntMap<Body>();
                MathUtils.random.setSeed(7);
                Coord again = copy(pm.getFreePosition(5000, false));
                // A tail map that exists but is empty does not block its partition: the same seed
                // gives the same result.
                assertEquals(first.x, again.x, "an empty tail map is free");

                // One Body in that map makes the partition occupied, so the same seed now lands in
                // a different partition.
                pm.PartTails[part].put(-1, new Body(Game.nextLocalPlayer));
                MathUtils.random.setSeed(7);
                Coord other = copy(pm.getFreePosition(5000, false));
                assertNotEquals(part, other.x / Env.PART_SIZE * Env.PART_COUNT_IN_LINE + other.y / Env.PART_SIZE);
                pm.PartTails[part] = null;

                IntMap<Player> players = new IntMap<Player>();
                players.put(-1, Game.nextLocalPlayer);
                // A player registered in PartPlayers blocks the partition in the same way.
                pm.PartPlayers.put(part, players);
                MathUtils.random.setSeed(7);
                other = copy(pm.getFreePosition(5000, false));
                assertNotEquals(part, other.x / Env.PART_SIZE * Env.PART_COUNT_IN_LINE + other.y / Env.PART_SIZE);
                pm.PartPlayers.remove(part);

                // With true, all 20 draws fall within 3000 units of the centre, with 1 unit
                // allowed for rounding.
                for (int i = 0; i < 20; i++) {
                    Coord inside = pm.getFreePosition(3000, true);
                    assertTrue(Math.hypot(inside.x - Env.WORLD_CENTER, inside.y - Env.WORLD_CENTER) <= 3001);
                }
            } finally {
                pm.PartPlayers = savedPlayers;
                pm.PartTails = savedTails;
            }
        });
    }

    /**
     * Returns a fresh Coord, so saved results stay apart from whatever getFreePosition returns
     * next.
     */
    static Coord copy(Coord c) {
        return new Coord(c.x, c.y);
    }
}
