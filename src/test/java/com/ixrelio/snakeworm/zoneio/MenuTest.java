/*
 * Drives the menu stage as a finger would, through GameHarness.find and touch, and checks what
 * each control changes in the game. The four checks run in order on one game and build on each
 * other. The skin chosen with the arrows is still skin 3 when the last check presses Play, and the
 * cup check expects ads.calls to hold only the one leaderboard call. The preview snake in
 * Game.nextLocalPlayer is the one later played as the local snake.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** The menu's jobs: skin, controller toggle, the cup, then the nickname and Play. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    /**
     * Records each platform call by name, so the cup check can compare the whole list.
     */
    static final RecordingAdsController ads = new RecordingAdsController();

    @BeforeAll
    static void start() throws Exception {
        GameHarness.start(new Game(ads));
    }

    static Group menu() {
        return ((Stage) Gdx.input.getInputProcessor()).getRoot();
    }

    @Test
    @Order(1)
    void skinArrowsStepTheSkinWithinItsRangeAndRecolourThePreview() throws Exception {
        GameHarness.onRenderThread(() -> {
            ImageButton right = GameHarness.find(menu(), ImageButton.class, "ArrowR.png");
            ImageButton left = GameHarness.find(menu(), ImageButton.class, "ArrowL.png");
            Player preview = Game.nextLocalPlayer;
            GameHarness.touch(right, true);
            assertEquals(1, Game.selectedSkinId);
            assertEquals(Game.SkinManager.headColors[1], preview.color);
            // skin 1 runs its three body colours four pieces each
            assertEquals(new Color(1, 0.6f, 0.2f, 1), preview.Tail[3].color);
            assertEquals(Color.WHITE, preview.Tail[5].color);
            assertEquals(new Color(0x13 / 255f, 0x88 / 255f, 0x08 / 255f, 1), preview.Tail[8].color);
            // Fourteen more steps from skin 1 would reach 15, but the id stops at 11: the right
            // arrow holds at the last skin.
            for (int i = 0; i < 14; i++)
                GameHarness.touch(right, true);
            assertEquals(11, Game.selectedSkinId);
            assertEquals(Color.WHITE, preview.color);
            assertEquals(Color.YELLOW, preview.Tail[1].color);
            // Thirteen steps left from 11 would reach -2, but the id stops at 0.
            for (int i = 0; i < 13; i++)
                GameHarness.touch(left, true);
            assertEquals(0, Game.selectedSkinId);
            assertEquals(Color.GREEN, preview.color);
            assertEquals(Color.GREEN, preview.Tail[5].color);
            // Three steps up leave skin 3, which the nickname check expects when Play is pressed.
            GameHarness.touch(right, true);
            GameHarness.touch(right, true);
            GameHarness.touch(right, true);
            assertEquals(3, preview.skinId);
        });
    }

    @Test
    @Order(2)
    void theTopLeftAreaTogglesTheController() throws Exception {
        GameHarness.onRenderThread(() -> {
            Image joystick = GameHarness.find(menu(), Image.class, "Joystick.png");
            ImageButton on = GameHarness.find(menu(), ImageButton.class, "On.png");
            ImageButton off = GameHarness.find(menu(), ImageButton.class, "Off.png");
            // The controller type starts at 1; touching the joystick picture switches it to 2,
            // swaps the On and Off buttons, and hides the battle's boost button.
            assertEquals(1, Game.Instance.controllerType);
            GameHarness.touch(joystick, true);
            assertEquals(2, Game.Instance.controllerType);
            assertFalse(on.isVisible());
            assertTrue(off.isVisible());
            Game.Instance.showBattle();
            assertFalse(Game.GameManager.buttonBoost.isVisible());
            Game.Instance.showMenu();
            GameHarness.touch(off, true);
            assertEquals(1, Game.Instance.controllerType);
            assertTrue(on.isVisible());
            assertFalse(off.isVisible());
            Game.Instance.showBattle();
            assertTrue(Game.GameManager.buttonBoost.isVisible());
            // Ends on the menu so the next checks find the menu stage.
            Game.Instance.showMenu();
        });
    }

    @Test
    @Order(3)
    void theCupShowsThePlatformsLeaderboard() throws Exception {
        GameHarness.onRenderThread(() -> {
            GameHarness.touch(GameHarness.find(menu(), ImageButton.class, "cup.png"), true);
            // Holds only one call, so the earlier checks must have made no platform call.
            assertEquals("[showScore]", ads.calls.toString());
        });
    }

    @Test
    @Order(4)
    void theNicknameIsTypedAndPlayedWith() throws Exception {
        GameHarness.onRenderThread(() -> {
            // A null name matches any actor, so the first TextField in the menu is used.
            TextField field = GameHarness.find(menu(), TextField.class, null);
            GameHarness.touch(field, true);
            assertEquals("", field.getText());
            for (char c : "Kim".toCharArray())
                Gdx.input.getInputProcessor().keyTyped(c);
            GameHarness.touch(field, true);
            assertEquals("Kim", field.getText());
            Player preview = Game.nextLocalPlayer;
            GameHarness.touch(GameHarness.find(menu(), ImageButton.class, "Play_a.png"), true);
            // Play turns the preview into the local snake, keeps the typed name and skin 3, and
            // puts it on the score list.
            assertSame(preview, Game.GameManager.localPlayer);
            assertEquals("Kim", preview.playerName);
            assertEquals(3, preview.skinId);
            assertTrue(Game.GameManager.scoreList.contains(preview));
        });
    }
}
