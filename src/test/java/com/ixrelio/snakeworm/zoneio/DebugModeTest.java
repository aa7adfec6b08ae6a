package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import org.junit.jupiter.api.Test;

import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

class DebugModeTest {
    static Group menu() {
        return ((Stage) Gdx.input.getInputProcessor()).getRoot();
    }

    @Test
    void autopilotSteersTheSnakeAndGodModeSurvivesCollisions() throws Exception {
        Debug.DEBUG_MODE = true;
        GameHarness.start(new Game());
        final Player local = GameHarness.call(new Callable<Player>() {
            public Player call() {
                assertEquals(10000, Env.WORLD_RADIUS);
                GameHarness.touch(GameHarness.find(menu(), TextButton.class, "Autopilot"), true);
                Player local = Game.GameManager.localPlayer;
                assertTrue(Game.autopilot);
                assertEquals(7000, local.worldPosition.dst(Env.WORLD_CENTER, Env.WORLD_CENTER), 2);
                assertEquals(16 + Debug.FIXED_TAIL_SIZE, local.tailLength);
                assertFalse(local.isBot());
                return local;
            }
        });
        long end = System.currentTimeMillis() + 3000;
        boolean steered = false;
        while (!steered && System.currentTimeMillis() < end) {
            steered = GameHarness.call(new Callable<Boolean>() {
                public Boolean call() {
                    return local.isBot();
                }
            });
        }
        assertTrue(steered, "autoPilot took the snake over");

        GameHarness.call(new Callable<Object>() {
            public Object call() {
                Game.Instance.showMenu();
                GameHarness.touch(GameHarness.find(menu(), TextButton.class, "God mode"), true);
                assertTrue(Global.godMode);
                assertFalse(Game.autopilot);
                Player local = Game.GameManager.localPlayer;
                GameHarness.ticks(10);
                DeathTest.headOnTheBody(local, Game.BotManager.Bots.values().next());
                GameHarness.ticks(2);
                assertFalse(local.isDead);
                Global.godMode = false;
                GameHarness.ticks(2);
                assertTrue(local.isDead, "the same collision kills outside god mode");
                return null;
            }
        });
    }
}
