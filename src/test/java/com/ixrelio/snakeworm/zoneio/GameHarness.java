package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.concurrent.Callable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the real Game on the LWJGL3 backend in a thread of its own (one per JVM: the game keeps
 * its state in statics) and runs checks on the render thread.
 */
class GameHarness {
    static Game game;
    static Thread thread;
    static volatile Throwable failure;

    static synchronized void start(final Game g) throws Exception {
        // Only the first call starts a game, and later Game arguments are ignored. The game keeps
        // its state in statics.
        if (game != null)
            return;
        game = g;
        thread = new Thread(() -> {
            Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
            // Tests need no audio device.
            config.disableAudio(true);
            // Preferences are written to a local folder under target, not the user's own
            // preferences.
            config.setPreferencesConfig("target/prefs/", Files.FileType.Local);
            try {
                new Lwjgl3Application(g, config);
            } catch (Throwable t) {
                failure = t;
            }
        });
        // Daemon, so the JVM can exit when the tests end while the window loop still runs.
        thread.setDaemon(true);
        thread.start();
        // Waits up to 60 s for the backend to set Gdx.app.
        long end = System.currentTimeMillis() + 60000;
        while (Gdx.app == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // An empty check returns once the loop runs posted code, which means create has finished.
        onRenderThread(() -> {
        });
    }

    interface Check {
        void run() throws Exception;
    }

    /** Runs the check on the render thread, between two frames. */
    static void onRenderThread(final Check check) throws Exception {
        call(() -> {
            check.run();
            return null;
        });
    }

    /** Runs the code on the render thread, between two frames, and hands back its result. */
    static <T> T call(final Callable<T> code) throws Exception {
        // Capacity 1 holds this call's single outcome.
        final ArrayBlockingQueue<Object[]> result = new ArrayBlockingQueue<Object[]>(1);
        Gdx.app.postRunnable(() -> {
            // Slot 0 holds the result and slot 1 what was thrown.
            Object[] r = new Object[2];
            try {
                r[0] = code.call();
            } catch (Throwable t) {
                r[1] = t;
            }
            result.offer(r);
        });
        // A null after 120 s means the render thread never ran the code.
        Object[] r = result.poll(120, TimeUnit.SECONDS);
        if (r == null)
            throw new AssertionError("the render thread did not run the check");
        // Rethrown on the test thread so the test fails with the render thread's exception.
        if (r[1] instanceof Exception)
            throw (Exception) r[1];
        if (r[1] instanceof Error)
            throw (Error) r[1];
        @SuppressWarnings("unchecked")
        T t = (T) r[0];
        return t;
    }

    /** Asks the render thread, frame after frame for up to 3 s, whether the condition holds. */
    static boolean within3s(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // Each try is one posted call, so the condition is checked at most once per frame.
        while (System.currentTimeMillis() < end)
            if (call(condition))
                return true;
        return false;
    }

    /** Advances the game by n frames of 1/60 s. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++)
            Game.GameManager.gameTick(1 / 60f);
    }

    /** The first actor under the root of that type that shows the named texture file or text. */
    static <T extends Actor> T find(Group root, Class<T> type, String file) {
        for (Actor a : root.getChildren()) {
            // A null file matches the first actor of that type.
            if (type.isInstance(a) && (file == null || file.equals(nameOf(a))))
                return type.cast(a);
            // Depth first: a match inside a group is found before that group's later siblings.
            if (a instanceof Group) {
                T t = find((Group) a, type, file);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    static String nameOf(Actor a) {
        if (a instanceof TextButton)
            return ((TextButton) a).getText().toString();
        Drawable d = a instanceof ImageButton ? ((ImageButton) a).getStyle().imageUp
                : a instanceof Image ? ((Image) a).getDrawable() : null;
        if (!(d instanceof TextureRegionDrawable))
            return null;
        TextureData data = ((TextureRegionDrawable) d).getRegion().getTexture().getTextureData();
        // Only file textures have a name. Any other texture gives null and never matches.
        return data instanceof FileTextureData ? ((FileTextureData) data).getFileHandle().name() : null;
    }

    /** Puts the mouse on a point of the 1920x1080 GUI space, through the backend's cursor path. */
    static void pointer(float x, float y) {
        Vector2 p = Game.GameManager.guiViewport.project(new Vector2(x, y));
        // Screen y runs downward and the viewport's upward, hence the flip.
        Gdx.input.setCursorPosition((int) p.x, Gdx.graphics.getHeight() - (int) p.y);
    }

    /** A point inside the world with no snake's head or body but the given one's within the distance. */
    static Vector2 quietSpot(float distance, Player ignored) {
        // Rings from 4/5 of the radius inward in steps of 500, 24 angles each. A radius of 10000
        // gives rings 8000, 7500, and so on down to 0.
        for (int ring = Env.WORLD_RADIUS * 4 / 5; ring >= 0; ring -= 500)
            for (int a = 0; a < 360; a += 15) {
                Vector2 spot = new Vector2(ring, 0).rotateDeg(a).add(Env.WORLD_CENTER, Env.WORLD_CENTER);
                if (quiet(ignored, spot.x, spot.y, distance))
                    return spot;
            }
        throw new AssertionError("no quiet spot");
    }

    /** Moves the snake's head to the point and lays its tail out straight behind it. */
    static void moveSnake(Player p, Vector2 at) {
        p.setPosition((int) at.x, (int) at.y);
        p.nextPosition(0);
        // Visibility is set from the new head position before the tail is laid out behind it.
        p.visibilityToLocal();
        p.tailHandler(0, 0);
    }

    /** Moves the local snake to a quiet spot, heading along the world's edge. */
    static Player placeLocalInQuietSpot(float distance) {
        Player local = Game.GameManager.localPlayer;
        Vector2 spot = quietSpot(distance, local);
        moveSnake(local, spot);
        // Tangent to the circle around the world centre, so the snake runs along the edge rather
        // than out of the world.
        local.curDirection.set(spot).sub(Env.WORLD_CENTER, Env.WORLD_CENTER).nor().rotate90(1);
        local.newDirection.set(local.curDirection);
        return local;
    }

    static boolean quiet(Player local, float x, float y, float distance) {
        // Comparing squared distances avoids a square root per piece.
        float d2 = distance * distance;
        for (Player p : Game.PlayerManager.Players.values()) {
            if (p == local)
                continue;
            if (p.worldPosition.dst2(x, y) < d2)
                return false;
            for (int i = 0; i < p.tailLength; i++)
                if (p.Tail[i].position.dst2(x, y) < d2)
                    return false;
        }
        return true;
    }

    /** Touches the actor's centre through the current input processor, as a finger would. */
    static void touch(Actor actor, boolean release) {
        // The actor's centre in its own coordinates, then converted to stage and then to screen
        // coordinates.
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        Stage stage = actor.getStage();
        stage.stageToScreenCoordinates(p);
        // Pointer 0 and button 0: the primary touch.
        Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, 0);
        if (release)
            Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, 0);
    }
}
