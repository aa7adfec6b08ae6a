/*
 * Checks that the game keeps a given ads controller in the static Game.adsController, falls back
 * to DummyAdsController when none or null is given, and passes submitScore on to the given
 * controller.
 */
package com.ixrelio.snakeworm.zoneio;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlatformTest {
    @Test
    void theGameRunsOnTheGivenControllerOrOnTheStandIn() {
        new Game();
        assertTrue(Game.adsController instanceof DummyAdsController);
        new Game(null);
        assertTrue(Game.adsController instanceof DummyAdsController);
        RecordingAdsController ads = new RecordingAdsController();
        ads.signedIn = true;
        new Game(ads).submitScore(12);
        assertSame(ads, Game.adsController);
        assertEquals("[submitScore 12]", ads.calls.toString());
    }
}
