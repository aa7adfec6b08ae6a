/*
 * Declares hooks the game can call for sign-in, game rating, achievements, score submission,
 * connectivity checks, messages and interstitial ads.
 */
package com.ixrelio.snakeworm.zoneio;

public interface AdsController {

    public boolean isSignedIn();
    public void signIn();
    public void signOut();
    public void rateGame();
    public void unlockAchievement();
    public void submitScore(int highScore);
    public void showAchievement();
    public void showScore();
    boolean isInternetConnected();
    void showMessage(String message);
    void displayNextInterstitial();
}
