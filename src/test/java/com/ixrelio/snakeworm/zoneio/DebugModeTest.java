/*
 * Starts the game with Debug.DEBUG_MODE set and checks the debug menu's two buttons. Autopilot
 * puts the local snake 7000 from the centre with a fixed tail and hands it to bot control a few
 * frames later. God mode keeps it alive through a collision that kills it once the mode is off.
 * There is no BeforeAll, so the flag is set just before the harness starts.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DebugModeTest {
    static Group menu() {
        return ((Stage) Gdx.input.getInputProcessor()).getRoot();
    }

    @Test
    void autopilotSteersTheSnakeAndGodModeSurvivesCollisions() throws Exception {
        Debug.DEBUG_MODE = true;
        GameHarness.start(new Game());
        final Player local = GameHarness.call(() -> {
            assertEquals(10000, Env.WORLD_RADIUS);
            GameHarness.touch(GameHarness.find(menu(), TextButton.class, "Autopilot"), true);
            Player p = Game.GameManager.localPlayer;
            assertTrue(Game.autopilot);
            assertEquals(7000, p.worldPosition.dst(Env.WORLD_CENTER, Env.WORLD_CENTER), 2);
            assertEquals(16 + Debug.FIXED_TAIL_SIZE, p.tailLength);
            assertFalse(p.isBot());
            return p;
        });
        // Polled from the test thread, because the takeover comes in a later frame, not during the
        // touch.
        assertTrue(GameHarness.within3s(() -> local.isBot()), "autoPilot took the snake over");

        GameHarness.onRenderThread(() -> {
            Game.Instance.showMenu();
            GameHarness.touch(GameHarness.find(menu(), TextButton.class, "God mode"), true);
            assertTrue(Global.godMode);
            assertFalse(Game.autopilot);
            Player next = Game.GameManager.localPlayer;
            // Ten frames first, so the new snake is past its spawn grace when the collision is
            // built.
            GameHarness.ticks(10);
            DeathTest.headOnTheBody(next, Game.BotManager.Bots.values().next());
            GameHarness.ticks(2);
            assertFalse(next.isDead);
            Global.godMode = false;
            GameHarness.ticks(2);
            assertTrue(next.isDead, "the same collision kills outside god mode");
        });
    }
}
