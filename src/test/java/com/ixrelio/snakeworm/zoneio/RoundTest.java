/*
 * Drives one live game through a round in a fixed order: Play enters the battle, then the tests
 * check the red border, steering, food, boosting, resizing and finally exit. A single Game started
 * once is shared by all seven tests, so each test relies on the state left by the earlier ones,
 * such as the battle level and the static Global.godMode. Game state is read and changed inside
 * closures passed to GameHarness.onRenderThread, while the boost test also drives the real mouse.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ScreenUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.Robot;
import java.awt.event.InputEvent;

import static org.junit.jupiter.api.Assertions.*;

/** A round's jobs: Play, steering, eating, boost, then resize and exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoundTest {
    @BeforeAll
    static void start() throws Exception {
        GameHarness.start(new Game());
    }

    @Test
    @Order(1)
    void playStartsTheBattleWithTheCameraOnTheSnake() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player preview = Game.nextLocalPlayer;
            Stage gui = (Stage) Gdx.input.getInputProcessor();
            // Presses the Play button, found in the GUI stage by its image name, on the intro
            // screen that the game opens on.
            GameHarness.touch(GameHarness.find(gui.getRoot(), ImageButton.class, "Play_a.png"), true);
            GameManager gm = Game.GameManager;
            Player local = gm.localPlayer;
            assertSame(preview, local);
            assertEquals(Game.Level.Battle, Game.Instance.curLevel);
            assertTrue(Gdx.input.getInputProcessor() instanceof InputMultiplexer);
            assertEquals(1f, Global.camScale);
            assertEquals(0f, gm.playTime);
            // The snake spawns about 3000 units inside the world's edge, measured from the centre,
            // to within 2 units.
            float fromCentre = local.worldPosition.dst(Env.WORLD_CENTER, Env.WORLD_CENTER);
            assertEquals(Env.WORLD_RADIUS - 3000, fromCentre, 2);
            // Global.godMode is static, so it stays on for every later test in this class.
            Global.godMode = true;
            GameHarness.ticks(70);
            // Each tick is 1/60 s, so 70 ticks give 70 / 60 ≈ 1.167 s of play time.
            assertEquals(70 / 60f, gm.playTime, 0.01f);
            assertEquals(local.screenPosition.x, gm.cam.position.x, 1);
            assertEquals(local.screenPosition.y, gm.cam.position.y, 1);
            assertEquals("Your length: " + local.score, gm.localScore.getText().toString());
            assertEquals("Your rank: " + local.rank + " of " + Game.PlayerManager.currentPlayersCount,
                    gm.currentPlayers.getText().toString());
            assertEquals(Game.PlayerManager.Players.size(), Game.PlayerManager.currentPlayersCount);
        });
    }

    @Test
    @Order(2)
    void aRedBorderShowsNearTheWorldsEdge() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player local = GameHarness.placeLocalInQuietSpot(2500);
            assertTrue(redColumn(local) < 21);
            // Moves the snake to 300 units inside the edge on the +y side of the centre, so the
            // sampled point 400 units further out lies 100 units past the radius.
            GameHarness.moveSnake(local, new Vector2(Env.WORLD_CENTER, Env.WORLD_CENTER + Env.WORLD_RADIUS - 300));
            assertEquals(21, redColumn(local));
        });
    }

    /** Draws a frame and counts the red pixels in a short column 400 units beyond the snake, away from the centre. */
    static int redColumn(Player local) {
        // out is the head pushed 400 units along the centre-to-head direction; for example, a head
        // at centre + (0, R − 300) gives out = centre + (0, R + 100).
        Vector2 out = new Vector2(local.worldPosition).sub(Env.WORLD_CENTER, Env.WORLD_CENTER).nor().scl(400).add(local.worldPosition);
        GameHarness.ticks(1);
        // project maps the world point to window pixels through the battle viewport, with the
        // bottom-left origin that the framebuffer read also uses.
        Vector2 at = Game.GameManager.battleViewport.project(out);
        // Reads a 1×21 strip, from 10 pixels below the point to 10 above it, as RGBA at 4 bytes
        // per pixel, which is 84 bytes in all.
        byte[] pixels = ScreenUtils.getFrameBufferPixels((int) at.x, (int) at.y - 10, 1, 21, false);
        int red = 0;
        // Java bytes are signed, hence the & 0xff; a pixel counts as red when R is above 200 and
        // both G and B are below 50.
        for (int i = 0; i < pixels.length; i += 4)
            if ((pixels[i] & 0xff) > 200 && (pixels[i + 1] & 0xff) < 50 && (pixels[i + 2] & 0xff) < 50)
                red++;
        return red;
    }

    @Test
    @Order(3)
    void theHeadTurnsToTheJoystickAndToThePointerAtItsRotationSpeed() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player local = GameHarness.placeLocalInQuietSpot(2500);
            local.curDirection.set(0, 1);
            local.newDirection.set(0, 1);
            // type 1: the knob 100 units right of the joystick's root, the finger moving a little
            for (int i = 0; i < 40; i++) {
                GameHarness.pointer(350, 270 + (i % 2) * 6);
                float before = local.curDirection.angleDeg();
                GameHarness.ticks(1);
                // Wraps the angle step across 0/360: going from 1° to 359° gives a raw difference
                // of 358, which becomes 2.
                float turned = Math.abs(before - local.curDirection.angleDeg());
                // Each tick turns the head by at most rotSpeed / 60 degrees, with 0.01 allowed for
                // rounding.
                assertTrue(Math.min(turned, 360 - turned) <= local.rotSpeed / 60f + 0.01f);
            }
            assertEquals(0, Math.min(local.curDirection.angleDeg(), 360 - local.curDirection.angleDeg()), 4);
            // the tail follows: the first piece lies behind the head at the body spacing
            Vector2 behind = new Vector2(local.worldPosition).sub(local.Tail[0].position);
            // The head now points right, so the first piece lies to its left, one distanceFactor
            // away to within a unit.
            assertEquals(local.distanceFactor, behind.len(), 1f);
            assertTrue(behind.x > 0);

            // Switches to controller type 2; the matching call at the end of this test switches
            // back, so later tests find the same controller.
            Game.Instance.changeController();
            // type 2: the pointer above the screen's centre
            GameHarness.pointer(960, 900);
            GameHarness.ticks(60);
            assertEquals(90, local.curDirection.angleDeg(), 4);
            Game.Instance.changeController();
        });
    }

    @Test
    @Order(4)
    void foodInFrontOfTheHeadIsLockedPulledAndEaten() throws Exception {
        GameHarness.onRenderThread(() -> {
            Player local = GameHarness.placeLocalInQuietSpot(2500);
            // no other food near the head
            for (int i = -2; i <= 2; i++)
                for (int j = -2; j <= 2; j++) {
                    // Partitions are numbered with PART_COUNT_IN_LINE per line, so i steps a whole
                    // line and j steps one partition: together they cover the 5×5 block around the
                    // head.
                    IntMap<Food> foods = Game.FoodManager.FoodStorage.get(local.curPartitionValue + i * Env.PART_COUNT_IN_LINE + j);
                    // Absent partitions are null; the values are copied before eating, because
                    // eatFood may change the map being walked.
                    if (foods != null)
                        for (Food f : new Array<Food>(foods.values().toArray()))
                            Game.FoodManager.eatFood(f);
                }
            int score = local.score, tail = local.tailLength, pending = local.addPoints;
            Vector2 ahead = new Vector2(local.curDirection).scl(90).add(local.worldPosition);
            Food food = Game.FoodManager.createFoodAtPosition((int) ahead.x, (int) ahead.y, false, 5);
            GameHarness.ticks(1);
            assertEquals(local.playerId, food.lockedByPlayerId);
            assertTrue(food.x != (int) ahead.x || food.y != (int) ahead.y, "pulled towards the head");
            for (int i = 0; i < 30 && !food.isEaten; i++)
                GameHarness.ticks(1);
            assertTrue(food.isEaten);
            assertEquals(score + food.points, local.score);
            // Here a piece grows per 10 points: with 7 points pending, 7 + 5 = 12 adds one piece,
            // while with 3 pending, 8 adds none.
            assertEquals(tail + (pending + food.points) / 10, local.tailLength);
        });
    }

    @Test
    @Order(5)
    void theBoostButtonAndTheDoubleTapSpeedTheSnakeUpAndItDropsFood() throws Exception {
        GameHarness.onRenderThread(() -> {
            GameManager gm = Game.GameManager;
            Player local = GameHarness.placeLocalInQuietSpot(2500);
            // grow adds at most one piece per call, whatever the amount given.
            local.grow(300);
            GameHarness.touch(gm.buttonBoost, false);
            GameHarness.ticks(1);
            assertTrue(local.isSpeeding);
            assertEquals(local.baseSpeed + Env.SPEED, local.curSpeed);
            int tail = local.tailLength;
            Vector2 end = null;
            // Runs for at most 600 ticks (10 s); each pass records the last piece before the tick,
            // so when the tail shrinks, end holds where the lost piece was.
            for (int i = 0; i < 600 && local.tailLength >= tail; i++) {
                tail = local.tailLength;
                end = new Vector2(local.Tail[tail - 1].position);
                GameHarness.ticks(1);
            }
            assertEquals(tail - 1, local.tailLength, "a piece dropped");
            // These are the partition indices of that spot; the 3×3 search around it also finds
            // food that landed across a partition border.
            int px = (int) end.x / Env.PART_SIZE, py = (int) end.y / Env.PART_SIZE;
            boolean dropped = false;
            for (int i = -1; i <= 1; i++)
                for (int j = -1; j <= 1; j++) {
                    IntMap<Food> foods = Game.FoodManager.FoodStorage.get(Env.PART_COUNT_IN_LINE * (px + i) + py + j);
                    if (foods != null)
                        for (Food f : foods.values())
                            dropped |= Math.abs(f.x - end.x) <= 17 && Math.abs(f.y - end.y) <= 17;
                }
            assertTrue(dropped, "food dropped where the last piece was");
            // Lifting pointer 0 through the active input processor releases the boost button.
            Gdx.input.getInputProcessor().touchUp(0, 0, 0, 0);
            GameHarness.ticks(1);
            assertFalse(local.isSpeeding);
        });

        // type 2: a tap, then a press within the tap interval, held past the long press, by the X mouse
        GameHarness.onRenderThread(() -> {
            Game.Instance.changeController();
            GameHarness.pointer(1200, 540);
        });
        // Robot sends real mouse events through the window system from outside the render
        // closures, so the game receives them as ordinary input.
        Robot mouse = new Robot();
        mouse.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        mouse.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        mouse.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        final GameManager gm = Game.GameManager;
        assertTrue(GameHarness.within3s(() -> gm.controller.isDoubleClickOn()));
        GameHarness.onRenderThread(() -> {
            GameHarness.pointer(1200, 560);
            GameHarness.ticks(1);
            assertTrue(gm.localPlayer.isSpeeding);
        });
        Thread.sleep(2500);
        mouse.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        assertTrue(GameHarness.within3s(() -> !gm.controller.isDoubleClickOn()), "off once the button is up");
        GameHarness.onRenderThread(() -> {
            GameHarness.pointer(1200, 540);
            GameHarness.ticks(1);
            assertFalse(gm.localPlayer.isSpeeding);
            Game.Instance.changeController();
        });
    }

    @Test
    @Order(6)
    void theViewportsFollowTheWindow() throws Exception {
        GameHarness.onRenderThread(() -> {
            // Asks for an 800×600 window; the checks run in a second closure, after this one has
            // returned.
            Gdx.graphics.setWindowedMode(800, 600);
        });
        GameHarness.onRenderThread(() -> {
            assertEquals(800, Game.GameManager.battleViewport.getScreenWidth());
            // 450 = 800 × 9 / 16, so the GUI viewport keeps a 16:9 shape inside the 600-pixel-high
            // window.
            assertEquals(450, Game.GameManager.guiViewport.getScreenHeight());
            assertEquals(800, Game.Instance.viewport.getScreenWidth());
        });
    }

    @Test
    @Order(7)
    void exitDisposesTheGame() throws Exception {
        // Asks the application to stop; the harness thread that runs the game is then expected to
        // end within the join below.
        Gdx.app.exit();
        GameHarness.thread.join(30000);
        assertFalse(GameHarness.thread.isAlive());
        assertNull(GameHarness.failure);
    }
}
