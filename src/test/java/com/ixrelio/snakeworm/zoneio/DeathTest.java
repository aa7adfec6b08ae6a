/*
 * Plays rounds with a RecordingAdsController that reports being signed in and online, and checks
 * how the local snake's death ends a round. The checks cover the spawn grace that kills the other
 * snake instead, the tail left as food, the killer sent after it, the return to the menu, and what
 * is sent to the platform and saved. headOnTheBody builds each collision by moving a bot to a
 * quiet spot and putting the local head on its thirtieth piece. The three checks run in order on
 * one game; the last calls the interstitial and score paths directly.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.utils.IntMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** Death and game over, with a signed-in, online platform controller. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeathTest {
    /**
     * Each check reads the platform calls the game made from ads.calls.
     */
    static final RecordingAdsController ads = new RecordingAdsController();

    @BeforeAll
    static void start() throws Exception {
        // Set before start, since the game is built around this controller.
        ads.signedIn = true;
        ads.online = true;
        GameHarness.start(new Game(ads));
    }

    static Player play() {
        Stage gui = (Stage) Gdx.input.getInputProcessor();
        // Presses Play on the menu stage, then moves the new local snake away from every other
        // snake.
        GameHarness.touch(GameHarness.find(gui.getRoot(), ImageButton.class, "Play_a.png"), true);
        return GameHarness.placeLocalInQuietSpot(2500);
    }

    /** Puts the local snake's head on a piece of a long bot's body, where no other snake is. */
    static Player headOnALongBot(Player local, Player not) {
        // At least 40 pieces, so the thirtieth piece that headOnTheBody uses always exists.
        return headOnTheBody(local, BotsTest.bot(40, 5000, not));
    }

    static Player headOnTheBody(Player local, Player bot) {
        // A lifeTime of 10 puts the bot past its own 0.1 s spawn grace.
        bot.lifeTime = 10;
        GameHarness.moveSnake(bot, GameHarness.quietSpot(2500, bot));
        GameHarness.moveSnake(local, bot.Tail[30].position);
        // the bot now in view, as its own next move would mark it
        bot.visibilityToLocal();
        bot.tailHandler(0, 0);
        return bot;
    }

    /** The local snake's collision check, as its move runs it. */
    static void collide(Player local) {
        local.showNearestBots();
        local.collision();
    }

    @Test
    @Order(1)
    void runningIntoABodyEndsTheRoundAndTheMenuComesBack() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player local = play();
            GameManager gm = Game.GameManager;
            // within 0.1 s of the local snake's spawn the other snake dies instead
            Player bot = headOnALongBot(local, null);
            int botId = bot.playerId;
            collide(local);
            assertTrue(BotsTest.died(botId));
            assertFalse(local.isDead);

            // and within 0.1 s of the bot's spawn too
            GameHarness.ticks(10);
            Player fresh = headOnALongBot(local, bot);
            fresh.lifeTime = 0;
            botId = fresh.playerId;
            collide(local);
            assertTrue(BotsTest.died(botId));
            assertFalse(local.isDead);

            Player killer = headOnALongBot(local, fresh);
            int count = Game.prefs.getInteger("count", 0);
            // 6 s is more than the 5 s the interstitial needs, as the third check shows.
            gm.playTime = 6;
            collide(local);
            assertTrue(local.isDead);
            assertTrue(gm.isGameOverStart);
            int leftovers = 0;
            // Counts the local snake's pieces that have leftover food within 100 units.
            for (IntMap<Food> foods : Game.FoodManager.FoodStorage.values())
                for (Food f : foods.values())
                    for (int i = 0; i < local.tailLength; i++)
                        if (f.isLeftover && local.Tail[i].position.dst(f.x, f.y) < 100) {
                            leftovers++;
                            break;
                        }
            assertTrue(leftovers > 0, "the tail turns into food");
            // The killer gets a 3 s goal near the dead snake's head: within 20 units per piece of
            // tail.
            assertEquals(3f, killer.importantDestinationTimeout);
            assertTrue(local.Tail[0].position.dst(killer.importantDestination) < local.tailLength * 20,
                    "the killer goes for the tail's food");

            // Up to 300 frames (5 s) for game over to bring back the intro.
            for (int i = 0; i < 300 && Game.Instance.curLevel == Game.Level.Battle; i++)
                GameHarness.ticks(1);
            assertEquals(Game.Level.Intro, Game.Instance.curLevel);
            assertTrue(gm.isGameOver);
            assertTrue(gm.menuAlpha >= 0.99f);
            // A new preview snake takes over from the dead one.
            assertNotSame(local, Game.nextLocalPlayer);
            assertTrue(Gdx.input.getInputProcessor() instanceof Stage);
            assertTrue(ads.calls.contains("submitScore " + local.score));
            assertTrue(ads.calls.contains("displayNextInterstitial"));
            assertEquals(count + 1, Game.prefs.getInteger("count", 0));
            assertEquals(count + 1, Game.startCount);
        });
    }

    @Test
    @Order(2)
    void leavingTheRoundWorldKills() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player local = play();
            // 100 units beyond the world's edge, straight north of the centre.
            local.setPosition(Env.WORLD_CENTER, Env.WORLD_CENTER + Env.WORLD_RADIUS + 100);
            GameHarness.ticks(2);
            assertTrue(local.isDead);
            assertTrue(local.dontLeaveTail, "seen by the camera, it leaves no food");
            assertTrue(Game.GameManager.isGameOverStart);
        });
    }

    @Test
    @Order(3)
    void theInterstitialShowsOnlyOnlineAfterMoreThanFiveSeconds() throws Exception {
        GameHarness.onRenderThread(() -> {
            ads.calls.clear();
            // At 5 s nothing is shown even online, and at 6 s nothing is shown offline; only 6 s
            // online shows the interstitial.
            Game.GameManager.playTime = 5;
            Game.showInterstitial();
            ads.online = false;
            Game.GameManager.playTime = 6;
            Game.showInterstitial();
            assertTrue(ads.calls.isEmpty());
            ads.online = true;
            Game.showInterstitial();
            assertEquals("[displayNextInterstitial]", ads.calls.toString());
            // Signed out, submitScore records nothing, so the list still holds the one
            // interstitial call.
            ads.signedIn = false;
            Game.Instance.submitScore(40);
            assertEquals(1, ads.calls.size(), "no score is sent when not signed in");
        });
    }
}
