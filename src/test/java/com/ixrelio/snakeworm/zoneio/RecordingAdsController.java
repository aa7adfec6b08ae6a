/*
 * Test double for AdsController: each void call is logged as a string in calls, with its argument
 * where there is one, and the two boolean queries return fields that a test sets directly.
 */
package com.ixrelio.snakeworm.zoneio;

import java.util.ArrayList;
import java.util.List;

/** A platform's controller as a test hands it in: it records the calls the game makes. */
class RecordingAdsController implements AdsController {
    /**
     * Entries are kept in call order, so a test can compare calls.toString() with a literal such
     * as "[submitScore 12]".
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * Returned by isSignedIn; it stays false unless a test sets it.
     */
    boolean signedIn;
    boolean online;

    public boolean isSignedIn() {
        return signedIn;
    }

    public void signIn() {
        calls.add("signIn");
    }

    public void signOut() {
        calls.add("signOut");
    }

    public void rateGame() {
        calls.add("rateGame");
    }

    public void unlockAchievement() {
        calls.add("unlockAchievement");
    }

    public void submitScore(int highScore) {
        calls.add("submitScore " + highScore);
    }

    public void showAchievement() {
        calls.add("showAchievement");
    }

    public void showScore() {
        calls.add("showScore");
    }

    public boolean isInternetConnected() {
        return online;
    }

    public void showMessage(String message) {
        calls.add("showMessage " + message);
    }

    public void displayNextInterstitial() {
        calls.add("displayNextInterstitial");
    }
}
