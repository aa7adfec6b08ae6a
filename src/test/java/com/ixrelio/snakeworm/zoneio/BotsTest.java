/*
 * Runs ordered checks of bot behaviour against one live Game, with each check posted to the render
 * thread so it sees the game between two frames. The checks build on each other's state: names,
 * tails by id and the batch refill first, then the quadrant rule, collisions and fleeing,
 * partition bookkeeping and the attack rules. Most scenes take their bots from bot(), which passes
 * over ids up to 4, dead bots and any snake within 6000 of the local snake, so bots changed by
 * earlier checks or near the local player stay out of the scenes built later.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The bots' job and the rules it rests on: collisions, partitions, attacks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BotsTest {
    /**
     * GameHarness.start returns at once when a game already runs in this JVM, so if another test
     * class started first, the Game made here is never used and these checks run on that earlier
     * game.
     */
    @BeforeAll
    static void start() throws Exception {
        GameHarness.start(new Game());
    }

    /** A bot far from the local snake with a tail of min to max pieces, registered in its partitions. */
    static Player bot(int min, int max, Player... not) {
        // The labelled continue passes over every bot in not, so one call never hands back a snake
        // the caller already holds.
        search:
        for (Player p : Game.BotManager.Bots.values()) {
            for (Player n : not)
                if (p == n)
                    continue search;
            // Ids 1 to 4 are left out because the second check steers them by the quadrant rule.
            if (p.tailLength >= min && p.tailLength <= max && p.playerId > 4 && !p.isDead
                    && p.worldPosition.dst(Env.LocalPlayerPosition.x, Env.LocalPlayerPosition.y) > 6000) {
                // Called with zeros, as moveSnake does after placing a head, so the returned bot's
                // tail is laid out before a scene is built from it.
                p.tailHandler(0, 0);
                return p;
            }
        }
        // Fails the check rather than returning null, for example when earlier checks have killed
        // the only bots that fit.
        throw new AssertionError("no bot with a tail of " + min + " to " + max);
    }

    /** Whether the player with this id has died (a dead bot's Player object is reused for new bots). */
    static boolean died(int playerId) {
        // The id is checked instead of isDead because a dead bot's Player object can come back as
        // a new, living bot.
        return !Game.PlayerManager.Players.containsKey(playerId);
    }

    @Test
    @Order(1)
    void theBotsHaveNamesTailsByIdAndRefillInABatch() throws Exception {
        // Runs first, before any other check changes the bots, so the tails still show their
        // starting order by id.
        GameHarness.onRenderThread(() -> {
            BotManager bots = Game.BotManager;
            for (Player bot : bots.Bots.values())
                assertTrue(Arrays.asList(Names.names).contains(bot.playerName), bot.playerName);
            // Tails shrink as the id grows: bot 300 has 16 plus 27 to 30 pieces, and bot 480 has
            // just 16.
            assertTrue(bots.Bots.get(1).tailLength > bots.Bots.get(5).tailLength);
            assertTrue(bots.Bots.get(5).tailLength > bots.Bots.get(50).tailLength);
            assertTrue(bots.Bots.get(50).tailLength > bots.Bots.get(300).tailLength);
            assertTrue(bots.Bots.get(300).tailLength >= 16 + 27 && bots.Bots.get(300).tailLength <= 16 + 30);
            assertEquals(16, bots.Bots.get(480).tailLength);

            // With the threshold at 490, nine deaths take the 500 bots down to 491, still above
            // it, so none are replaced yet.
            bots.nextCreateThreshold = 490;
            for (int id = 100; id < 109; id++)
                Game.PlayerManager.diePlayer(bots.Bots.get(id), null);
            assertEquals(491, bots.Bots.size);
            // The tenth death brings the count to 490, and the bots come back as a batch: at least
            // six at once, not one for one.
            Game.PlayerManager.diePlayer(bots.Bots.get(109), null);
            assertTrue(bots.Bots.size >= 490 + 6, "refilled in a batch: " + bots.Bots.size);
            // The player count is every bot plus the local snake.
            assertEquals(bots.Bots.size + 1, Game.PlayerManager.currentPlayersCount);
        });
    }

    @Test
    @Order(2)
    void directBotsAndTheReplanSendBots1To4ToTheirQuadrants() throws Exception {
        // Sets the round up on the render thread and hands bot 1 back to the test thread for the
        // two posted blocks below.
        final Player bot1 = GameHarness.call(() -> {
            Game.playerName = "Me";
            Game.Instance.showBattle();
            // God mode is left on for the later checks; nothing in this class turns it off.
            Global.godMode = true;
            GameHarness.placeLocalInQuietSpot(2500);
            Player stray = Game.BotManager.Bots.get(1);
            // Bot 1 is put 5000 east and 5000 south of the centre, far from the point it should
            // head for.
            stray.setPosition(Env.WORLD_CENTER + 5000, Env.WORLD_CENTER - 5000);
            stray.nextPosition(0);
            // It heads east, so a direction close to home can only come from directBots turning
            // it.
            stray.newDirection.set(1, 0);
            stray.delay = 0;
            // a bot that is not going for food gets a roaming destination after the quadrant rule
            stray.isGoingForFood = true;
            return stray;
        });
        // A unit vector from bot 1 to the point (WORLD_CENTER / 2, 1.5 * WORLD_CENTER); a dot
        // product above 0.99 with the new direction means within about 8 degrees of it.
        final Vector2 home = new Vector2(Env.WORLD_CENTER / 2 - bot1.worldPosition.x,
                Env.WORLD_CENTER + Env.WORLD_CENTER / 2 - bot1.worldPosition.y).nor();
        // the round's 2 s timer runs directBots; it is run here with no frame before the check, as
        // bot 1's food scan on its group's turn could turn it to food in the frame after the timer
        GameHarness.onRenderThread(() -> {
            assertTrue(Game.BotManager.directBotsTask.isScheduled());
            // Set again because frames have run since the setup block posted.
            bot1.isGoingForFood = true;
            Game.BotManager.directBotsTask.run();
            assertTrue(bot1.newDirection.dot(home) > 0.99f);
        });
        // a hidden bot's re-plan: bot 4 gets its own quadrant too
        GameHarness.onRenderThread(() -> {
            Player bot4 = Game.BotManager.Bots.get(4);
            bot4.isFullyHidden = true;
            bot4.hasNextDestination = false;
            bot4.delay = 60;
            // With the bot fully hidden and no destination pending, getBotInstructions picks a new
            // one, and for bot 4 that is the point (1.5, 0.5) times WORLD_CENTER.
            bot4.getBotInstructions();
            assertEquals(new Vector2(Env.WORLD_CENTER * 1.5f, Env.WORLD_CENTER / 2), bot4.nextDestination);
        });
    }

    @Test
    @Order(3)
    void botCollisionsFleeingAndDyingIntoFood() throws Exception {
        GameHarness.onRenderThread(() -> {
            // hidden: the longer tail wins; the scene is laid out where no other snake is
            Player longer = bot(60, 200);
            Player shorter = bot(16, 16);
            Vector2 spot = GameHarness.quietSpot(3000, null);
            GameHarness.moveSnake(longer, spot);
            GameHarness.moveSnake(shorter, spot.cpy().add(0, 800));
            Player[] pair = {longer, shorter};
            // Not visible yet not fully hidden: in this case the collision is settled by tail
            // length, not by who moved.
            for (Player p : pair) {
                p.isVisibleToLocal = false;
                p.isFullyHidden = false;
            }
            Vector2 piece = shorter.Tail[10].position;
            // The longer snake's head goes onto the shorter snake's tenth piece, so its own
            // collision check finds that piece.
            longer.setPosition((int) piece.x, (int) piece.y);
            longer.nextPosition(0);
            int food = Game.FoodManager.currentFoodCount, shorterId = shorter.playerId;
            longer.collision();
            assertTrue(died(shorterId));
            assertFalse(longer.isDead);
            assertTrue(Game.FoodManager.currentFoodCount > food, "the dead bot's tail turns into food");

            // The shorter snake is passed as excluded, since its Player object may already hold a
            // new bot.
            Player mover = bot(16, 16, shorter);
            GameHarness.moveSnake(mover, longer.Tail[5].position);
            mover.isVisibleToLocal = false;
            mover.isFullyHidden = false;
            int moverId = mover.playerId;
            mover.collision();
            assertTrue(died(moverId), "hidden: the shorter mover dies");

            // near but not touching: the bot flees from the piece
            Player runner = bot(43, 46);
            runner.isFullyHidden = false;
            // side is the unit normal to the longer body at piece 20: the direction from piece 21
            // to piece 19, turned 90 degrees; the runner's head is put 150 units out along it,
            // near the body but not on it.
            Vector2 side = new Vector2(longer.Tail[19].position).sub(longer.Tail[21].position).nor().rotate90(1);
            Vector2 at = new Vector2(side).scl(150).add(longer.Tail[20].position);
            runner.setPosition((int) at.x, (int) at.y);
            runner.nextPosition(0);
            runner.isRunningAway = false;
            runner.collision();
            assertTrue(runner.isRunningAway);
            assertSame(longer, runner.runningFrom.player);
            // A positive dot product means the runner now heads away from the body, along that
            // normal.
            assertTrue(runner.newDirection.dot(side) > 0);

            // visible: the mover dies, however long
            longer.isVisibleToLocal = true;
            Player other = bot(16, 16, shorter, mover);
            GameHarness.moveSnake(other, spot.cpy().add(-800, 0));
            longer.setPosition((int) other.Tail[8].position.x, (int) other.Tail[8].position.y);
            longer.nextPosition(0);
            int longerId = longer.playerId;
            longer.collision();
            assertTrue(died(longerId));
            assertFalse(other.isDead);
        });
    }

    @Test
    @Order(4)
    void playersAndTailPiecesKeepTheirPartitionsAsTheyMoveAndDie() throws Exception {
        GameHarness.onRenderThread(() -> {
            PlayerManager pm = Game.PlayerManager;
            Player p = bot(16, 16);
            // A partition's index is column * PART_COUNT_IN_LINE + row: x and y both in cell 40
            // give 40 * PART_COUNT_IN_LINE + 40, and the extra 10 keeps the point inside the cell
            // rather than on its edge.
            int size = Env.PART_SIZE;
            p.setPosition(size * 40 + 10, size * 40 + 10);
            p.nextPosition(0);
            p.changePartition();
            int first = 40 * Env.PART_COUNT_IN_LINE + 40;
            assertTrue(pm.PartPlayers.get(first).containsKey(p.playerId));
            // One cell east adds PART_COUNT_IN_LINE to the index, and the old cell must let go of
            // the player.
            p.setPosition(size * 41 + 10, size * 40 + 10);
            p.nextPosition(0);
            p.changePartition();
            assertFalse(pm.PartPlayers.get(first).containsKey(p.playerId));
            assertTrue(pm.PartPlayers.get(first + Env.PART_COUNT_IN_LINE).containsKey(p.playerId));

            Body b = p.Tail[0];
            b.position.set(size * 40 + 10, size * 40 + 10);
            p.bodyPiecePart(b);
            assertTrue(pm.PartTails[first].containsKey(b.bodyId));
            // A tail piece one cell north moves from index first to first + 1 in PartTails.
            b.position.set(size * 40 + 10, size * 41 + 10);
            p.bodyPiecePart(b);
            assertFalse(pm.PartTails[first].containsKey(b.bodyId));
            assertTrue(pm.PartTails[first + 1].containsKey(b.bodyId));

            // A threshold of 0 means this death starts no refill batch.
            Game.BotManager.nextCreateThreshold = 0;
            pm.diePlayer(p, null);
            assertFalse(pm.PartPlayers.get(first + Env.PART_COUNT_IN_LINE).containsKey(p.playerId));
            for (int i = 0; i < p.tailLength; i++) {
                // The piece's last partition may have no map at all, hence the null case.
                IntMap<Body> part = pm.PartTails[p.Tail[i].curPartitionValue];
                assertTrue(part == null || !part.containsKey(p.Tail[i].bodyId));
                assertTrue(p.Tail[i].isFree);
            }
            // Freed pieces are handed out last in, first out, so p's last piece is the first one
            // given back.
            Body reused = pm.getBodyFor(Game.GameManager.localPlayer);
            assertSame(p.Tail[p.tailLength - 1], reused, "the last returned piece is reused first");
            assertFalse(reused.isFree);
            // Returned to the pool so the piece is free again after the check.
            pm.returnBody(reused);
        });
    }

    @Test
    @Order(5)
    void attacksAreRefusedWhileHiddenInCooldownAndInTheFirstSecondsAndTheNearestBotIsSentAtTheLocalSnake() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player attacker = bot(30, 200);
            Player target = bot(16, 16);
            attacker.isFullyHidden = true;
            // At 100 s the start-of-game limits are long past, so only the hidden flag can refuse
            // this attack.
            Game.GameManager.playTime = 100;
            attacker.attack(target);
            assertFalse(attacker.isAttacking, "hidden");
            attacker.isFullyHidden = false;
            attacker.colldownDur = 5;
            attacker.attack(target);
            assertFalse(attacker.isAttacking, "cooldown");
            attacker.colldownDur = 0;
            // On the first game (startCount 0) an attack at 59 s is refused; on a later game one
            // at 24 s is refused and one at 26 s goes ahead.
            Game.startCount = 0;
            Game.GameManager.playTime = 59;
            attacker.attack(target);
            assertFalse(attacker.isAttacking, "first game's first minute");
            Game.startCount = 1;
            Game.GameManager.playTime = 24;
            attacker.attack(target);
            assertFalse(attacker.isAttacking, "later game's first 25 s");
            Game.GameManager.playTime = 26;
            attacker.attack(target);
            assertTrue(attacker.isAttacking);
            assertSame(target, attacker.attackTo);
            assertTrue(target.isUnderAttack);
            assertTrue(attacker.isSpeeding);
            // An accepted attack marks both snakes, turns on speeding and draws a duration between
            // 15 and 30.
            assertTrue(attacker.attackDur >= 15 && attacker.attackDur <= 30);

            // the local snake sends the nearest bot at itself, kamikaze or blind when that bot is shorter
            Player local = Game.GameManager.localPlayer;
            Player near = bot(16, 16, attacker, target);
            // The local snake grows 10 at a time until it has more than 16 pieces, so the 16-piece
            // bot is the shorter one.
            while (local.tailLength <= 16)
                local.grow(10);
            Game.BotManager.nearestBot = near;
            near.isFullyHidden = false;
            // One request does not always set both flags, so up to 300 are made; each pass clears
            // isAttacking and resets the delay before asking again.
            for (int i = 0; i < 300 && !(near.isKamikadze && near.isBlind); i++) {
                near.isAttacking = false;
                local.localInstructionsDelay = 120;
                local.getLocalPlayerInstructions();
                assertSame(local, near.attackTo);
            }
            assertTrue(near.isKamikadze && near.isBlind);
        });
    }
}
