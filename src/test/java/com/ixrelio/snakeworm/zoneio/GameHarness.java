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

    static synchronized void start(final Game g) throws Exception {
        if (game != null)
            return;
        game = g;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
                config.disableAudio(true);
                config.setPreferencesConfig("target/prefs/", Files.FileType.Local);
                new Lwjgl3Application(g, config);
            }
        });
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 60000;
        while (Gdx.app == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        call(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
    }

    /** Runs the code on the render thread, between two frames, and hands back its result. */
    static <T> T call(final Callable<T> code) throws Exception {
        final ArrayBlockingQueue<Object[]> result = new ArrayBlockingQueue<Object[]>(1);
        Gdx.app.postRunnable(new Runnable() {
            public void run() {
                Object[] r = new Object[2];
                try {
                    r[0] = code.call();
                } catch (Throwable t) {
                    r[1] = t;
                }
                result.offer(r);
            }
        });
        Object[] r = result.poll(120, TimeUnit.SECONDS);
        if (r == null)
            throw new AssertionError("the render thread did not run the check");
        if (r[1] instanceof Exception)
            throw (Exception) r[1];
        if (r[1] instanceof Error)
            throw (Error) r[1];
        @SuppressWarnings("unchecked")
        T t = (T) r[0];
        return t;
    }

    /** Advances the game by n frames of 1/60 s. */
    static void ticks(int n) {
        for (int i = 0; i < n; i++)
            Game.GameManager.gameTick(1 / 60f);
    }

    /** The first actor under the root of that type whose texture, if it shows one, is the named file. */
    static <T extends Actor> T find(Group root, Class<T> type, String file) {
        for (Actor a : root.getChildren()) {
            if (type.isInstance(a) && (file == null || file.equals(textureOf(a))))
                return type.cast(a);
            if (a instanceof Group) {
                T t = find((Group) a, type, file);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    static String textureOf(Actor a) {
        Drawable d = a instanceof ImageButton ? ((ImageButton) a).getStyle().imageUp
                : a instanceof Image ? ((Image) a).getDrawable() : null;
        if (!(d instanceof TextureRegionDrawable))
            return null;
        TextureData data = ((TextureRegionDrawable) d).getRegion().getTexture().getTextureData();
        return data instanceof FileTextureData ? ((FileTextureData) data).getFileHandle().name() : null;
    }

    /** Touches the actor's centre through the current input processor, as a finger would. */
    static void touch(Actor actor, boolean release) {
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        Stage stage = actor.getStage();
        stage.stageToScreenCoordinates(p);
        Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, 0);
        if (release)
            Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, 0);
    }
}
