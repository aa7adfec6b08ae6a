package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;

/**
 * Stand-in, on the desktop, for the platform's sign-in, leaderboard and ad services, which this
 * build does not have: never signed in, never online, and every other call only logs its name.
 */
public class DummyAdsController implements AdsController {
    /**
     * Log tag for every call below.
     */
    static final String TAG = "DummyAdsController";

    @Override
    public boolean isSignedIn() {
        // Always false, so nothing that needs a signed-in player can go through on the desktop.
        return false;
    }

    @Override
    public void signIn() {
        Gdx.app.log(TAG, "signIn");
    }

    @Override
    public void signOut() {
        Gdx.app.log(TAG, "signOut");
    }

    @Override
    public void rateGame() {
        Gdx.app.log(TAG, "rateGame");
    }

    @Override
    public void unlockAchievement() {
        Gdx.app.log(TAG, "unlockAchievement");
    }

    @Override
    public void submitScore(int highScore) {
        // Only the call's name is logged, not the score.
        Gdx.app.log(TAG, "submitScore");
    }

    @Override
    public void showAchievement() {
        Gdx.app.log(TAG, "showAchievement");
    }

    @Override
    public void showScore() {
        Gdx.app.log(TAG, "showScore");
    }

    @Override
    public boolean isInternetConnected() {
        // Always offline. Game.showInterstitial makes no ad call while offline, as DeathTest
        // checks.
        return false;
    }

    @Override
    public void showMessage(String message) {
        Gdx.app.log(TAG, "showMessage: " + message);
    }

    @Override
    public void displayNextInterstitial() {
        Gdx.app.log(TAG, "displayNextInterstitial");
    }
}
