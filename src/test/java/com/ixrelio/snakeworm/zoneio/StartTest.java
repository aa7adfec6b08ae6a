/*
 * Starts a fresh Game and checks its opening state: the intro level, a world already populated
 * behind it with 500 bots, over 10000 food and a local preview player, and a nickname field
 * holding its default text.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {
    @Test
    void opensOnTheIntroWithTheWorldBuiltBehindIt() throws Exception {
        GameHarness.start(new Game());
        GameHarness.onRenderThread(() -> {
            Game game = Game.Instance;
            assertEquals(Game.Level.Intro, game.curLevel);
            assertEquals(500, Game.BotManager.Bots.size);
            // 501 players: the 500 bots plus the local preview snake.
            assertEquals(501, Game.PlayerManager.Players.size());
            assertTrue(Game.PlayerManager.Players.containsValue(Game.nextLocalPlayer));
            assertTrue(Game.nextLocalPlayer.isLocal());
            assertTrue(Game.FoodManager.currentFoodCount > 10000, "start food");
            Stage gui = (Stage) Gdx.input.getInputProcessor();
            TextField name = GameHarness.find(gui.getRoot(), TextField.class, null);
            assertEquals("Nickname", name.getText());
        });
    }
}
