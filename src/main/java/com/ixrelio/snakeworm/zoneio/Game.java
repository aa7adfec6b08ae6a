/*
 * Runs the libGDX application: it builds a title screen on a 1920x1080 stage, creates the game
 * managers on the first resize, and each frame ticks the game and, on the title screen, draws the
 * GUI and a preview of the next local snake. The managers are kept in static fields so other code
 * can reach them through this class. The order of calls matters. create() builds the GUI and
 * preferences, the first resize() creates the managers and calls showMenu(), and showMenu()
 * creates nextLocalPlayer. render() and the skin arrows depend on those steps having run.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class Game extends ApplicationAdapter {
    public static boolean autopilot = false;
    public static int selectedSkinId = 0;
    public static String playerName;
    /**
     * Each field has the same name as its type, so in expressions here a simple name such as
     * GameManager resolves to the static field by Java's obscuring rule.
     */
    public static BotManager BotManager;
    public static GameManager GameManager;
    public static PlayerManager PlayerManager;
    public static FoodManager FoodManager;
    public static SkinManager SkinManager;
    /**
     * Set in create() before anything else runs.
     */
    public static Game Instance;
    /**
     * Both constructors fall back to DummyAdsController, so this field is never null after
     * construction and callers skip null checks.
     */
    public static AdsController adsController;
    public static Preferences prefs;
    /**
     * Loaded in create() from the "count" key of the "config" preferences, or 0 when the key is
     * absent.
     */
    public static int startCount;
    /**
     * Replaced on each showMenu() call; the skin arrows and the Intro preview in render()
     * dereference it.
     */
    public static Player nextLocalPlayer;
    private static final String GOOGLE_PLAY_URL = "market://details?id=com.ixrelio.snakeworm.zoneio";
    private static final String GOOGLE_PLAY_URL_ORI = "market://details?id=com.origami.io";
    OrthographicCamera camera;
    /**
     * render() draws the GUI and preview only while this is Intro; in Battle, only
     * GameManager.gameTick runs.
     */
    Level curLevel = Level.Intro;
    /**
     * changeController() flips this between 1 and 2; value 1 matches the visible On button.
     */
    public int controllerType = 1;
    Viewport viewport;
    boolean netOK = true;
    private Stage guiStage;
    /**
     * Anchor of the snake preview; render() recomputes sampleX each Intro frame, while sampleY
     * stays 150.
     */
    int sampleX = 1000;
    int sampleY = 150;
    ImageButton buttonJoystickOff;
    ImageButton buttonJoystickOn;
    public Game() {
        adsController = new DummyAdsController();
    }
    public Game(AdsController adsController) {
        if (adsController != null) {
            Game.adsController = adsController;
        } else {
            Game.adsController = new DummyAdsController();
        }
    }

    /**
     * When the player is not signed in, the score is dropped without notice.
     */
    public void submitScore(int score) {
        if(Game.adsController.isSignedIn()) {
            Game.adsController.submitScore(score);
        }
    }

    /**
     * Stacks several fill-parent tables on one stage, each aligned to a different area; later
     * tables draw over earlier ones. Input is routed to this stage only later, by showMenu().
     */
    public void createGUI() {

        int w = 1920, h = 1080;

        viewport = new FitViewport(w, h);

        guiStage = new Stage(viewport);
        camera = (OrthographicCamera) guiStage.getCamera();

        Skin skin = new Skin(Gdx.files.internal("data/uiskin.json"));

        Table tableBg = new Table();
        tableBg.setFillParent(true);
        guiStage.addActor(tableBg);

        tableBg.row();
        Image bgImage = new Image(new Texture("TitleBG.jpg"));
        tableBg.add(bgImage).size(w, h);

        BitmapFont font_arial_black_54 = new BitmapFont(Gdx.files.internal("fonts/arial_black_54.fnt"), Gdx.files.internal("fonts/arial_black_54.png"), false);

        TextField.TextFieldStyle nameFieldStyle = new TextField.TextFieldStyle(font_arial_black_54,
                Color.WHITE,
                new Image(new Texture("cursor.png")).getDrawable(),
                new Image(new Texture("selection.png")).getDrawable(),
                new Image(new Texture("FieldBG.png")).getDrawable());

        // The placeholder text is cleared on the first touch; if the field is never touched,
        // playerName becomes "Nickname".
        final TextField nameText = new TextField("Nickname", nameFieldStyle);
        nameText.setAlignment(Align.center);
        nameText.addListener(new InputListener(){
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (nameText.getText().equals("Nickname")) {
                    nameText.setText("");
                }
                // Returning false means this listener does not claim the touch, so it gets no drag
                // or up events for it.
                return false;
            }
        });

        Table table = new Table();
        guiStage.addActor(table);
        table.setFillParent(true);

        table.row().padTop(80f);
        table.add(nameText).size(574, 185).padLeft(5);

        table.row();
        ImageButton buttonStart = new ImageButton(new Image(new Texture("Play_a.png")).getDrawable(), new Image(new Texture("Play_b.png")).getDrawable());
        // ClickListener fires on release over the button, while the other buttons here use
        // touchDown and act on press.
        buttonStart.addListener(new ClickListener() {
            public void clicked(InputEvent event,float x,float y){
                autopilot = false;
                playerName = nameText.getText();
                showBattle();
            }
        });
        table.add(buttonStart).padTop(30).size(469, 264);

        table.row();
        // These buttons exist only in debug builds; both start a battle just as Play does, but
        // with different flags.
        if (Debug.DEBUG_MODE) {
            TextButton buttonAutopilot = new TextButton("Autopilot", skin);
            buttonAutopilot.addListener(new InputListener() {
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    autopilot = true;
                    playerName = nameText.getText();
                    showBattle();
                    return false;
                }
            });
            table.add(buttonAutopilot).padTop(20).size(500, 80).colspan(2);

            table.row();
            TextButton buttonGodMode = new TextButton("God mode", skin);
            buttonGodMode.addListener(new InputListener() {
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // godMode stays set; nothing in this class clears it.
                    Global.godMode = true;
                    autopilot = false;
                    playerName = nameText.getText();
                    showBattle();
                    return false;
                }
            });
            table.add(buttonGodMode).padTop(20).size(500, 80).colspan(2);
        }
        //BOTTOM RIGHT
        Table tableRight = new Table();
        guiStage.addActor(tableRight);
        tableRight.setFillParent(true);
        // right().bottom() pins the table's cells to the bottom-right corner of the full-screen
        // table.
        tableRight.right().bottom();

        tableRight.row();
        Drawable imgUp = new Image(new Texture("rate.png")).getDrawable();
        ImageButton buttonRate = new ImageButton(imgUp, imgUp);
        buttonRate.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.net.openURI(GOOGLE_PLAY_URL);
                return false;
            }
        });
        tableRight.add(buttonRate).padBottom(50).padRight(50).size(128, 128);

        Table tableLeft = new Table();
        guiStage.addActor(tableLeft);
        tableLeft.setFillParent(true);
        tableLeft.left().bottom();

        //TOP RIGHT
        Table tableRightTop = new Table();
        guiStage.addActor(tableRightTop);
        tableRightTop.setFillParent(true);
        tableRightTop.right().top();

        tableRightTop.row();

        Drawable imgOri2a = new Image(new Texture("info.png")).getDrawable();
        Drawable imgOri2b = new Image(new Texture("info.png")).getDrawable();
        ImageButton buttonOri = new ImageButton(imgOri2a, imgOri2b);
        buttonOri.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.net.openURI("https://privacy.example/policy");
                return false;
            }
        });
        tableRightTop.add(buttonOri).padRight(35).padTop(35).size(64, 64);

        tableLeft.row();
        Drawable imgUp2 = new Image(new Texture("cup.png")).getDrawable();
        ImageButton buttonLeaderboard = new ImageButton(imgUp2, imgUp2);
        buttonLeaderboard.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The leaderboard is shown through the ads controller.
                Game.adsController.showScore();
                return false;
            }
        });
        tableLeft.add(buttonLeaderboard).padBottom(50).padLeft(50).size(160, 160);

        //SKIN

        Table tableSkin = new Table();
        tableSkin.bottom();
        guiStage.addActor(tableSkin);
        tableSkin.setFillParent(true);

        tableSkin.row();
        ImageButton buttonLeftSkin = new ImageButton(new Image(new Texture("ArrowL.png")).getDrawable(), new Image(new Texture("ArrowL.png")).getDrawable());
        buttonLeftSkin.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Decrementing clamps at 0 instead of wrapping around.
                selectedSkinId--;
                if (selectedSkinId < 0) {
                    selectedSkinId = 0;
                }
                // The skin is applied to the preview player at once, so the next Intro frame shows
                // it.
                nextLocalPlayer.setSkin(selectedSkinId);
                return false;
            }
        });
        tableSkin.add(buttonLeftSkin).size(100, 100).padRight(220).padBottom(100);

        ImageButton buttonRightSkin = new ImageButton(new Image(new Texture("ArrowR.png")).getDrawable(), new Image(new Texture("ArrowR.png")).getDrawable());
        buttonRightSkin.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                selectedSkinId++;
                // Clamps to the last headColors index; with 5 colors, pressing at index 4 raises
                // it to 5, which is then set back to 4.
                if (selectedSkinId > SkinManager.headColors.length - 1) {
                    selectedSkinId = SkinManager.headColors.length - 1;
                }
                nextLocalPlayer.setSkin(selectedSkinId);
                return false;
            }
        });
        tableSkin.add(buttonRightSkin).padLeft(220).size(100, 100).padBottom(100);
        // TOP

        Table tableTop = new Table();
        tableTop.top();
        guiStage.addActor(tableTop);
        tableTop.setFillParent(true);
        tableTop.row();
        Image topImage = new Image(new Texture("top.png"));
        tableTop.add(topImage).padTop(40);

        // TOP LEFT
        Table tableControl = new Table();
        tableControl.left().top();
        guiStage.addActor(tableControl);
        tableControl.setFillParent(true);
        tableControl.row().padTop(20);
        Image joystickImage = new Image(new Texture("Joystick.png"));
        tableControl.add(joystickImage).padLeft(50);
        tableControl.row();

        // The Stack overlays the On and Off buttons in one cell; changeController() keeps exactly
        // one of them visible.
        Stack joystickStack = new Stack();
        buttonJoystickOn = new ImageButton(new Image(new Texture("On.png")).getDrawable(),new Image(new Texture("On.png")).getDrawable());
        buttonJoystickOff = new ImageButton(new Image(new Texture("Off.png")).getDrawable(),new Image(new Texture("Off.png")).getDrawable());
        joystickStack.add(buttonJoystickOn);
        joystickStack.add(buttonJoystickOff);

        buttonJoystickOff.setVisible(false);
        tableControl.add(joystickStack).padLeft(50);
        // The listener sits on the table, so touches on the label image or either button bubble up
        // to it and toggle the controller. Returning true claims the touch.
        tableControl.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                changeController();
                return true;
            }
        });
    }
    /**
     * Toggles the controller type and swaps which indicator button is visible, keeping the two in
     * step.
     */
    public void changeController(){
        if(controllerType == 1) {
            controllerType = 2;
            buttonJoystickOn.setVisible(false);
            buttonJoystickOff.setVisible(true);
        }
        else {
            controllerType = 1;
            buttonJoystickOn.setVisible(true);
            buttonJoystickOff.setVisible(false);
        }
    }
    public static void showInterstitial(){

        // No ad is shown when offline or when GameManager.playTime is at most 5; for example, a
        // playTime of exactly 5 skips the ad.
        if(!Game.adsController.isInternetConnected() || (GameManager.playTime <= 5)) {
            return;
        }

        Game.adsController.displayNextInterstitial();
    }
    /**
     * Marks the game over, builds a fresh preview player and sends input to the menu stage;
     * showBattle() does not change the input processor.
     */
    public void showMenu() {

        Game.GameManager.isGameOver = true;
        nextLocalPlayer = Game.PlayerManager.createPlayer(true);

        curLevel = Level.Intro;
        Gdx.input.setInputProcessor(guiStage);
    }

    public void showBattle(){
        curLevel = Level.Battle;
        // Only the level flag changes here; GameManager.restartLevel() does the rest of the battle
        // setup.
        Game.GameManager.restartLevel();
    }

    @Override
    public void create() {
        Instance = this;

        SkinManager = new SkinManager();
        // The GUI is built before any manager exists; its listeners reach managers only when
        // pressed, after the first resize() has created them.
        createGUI();
        prefs = Gdx.app.getPreferences("config");
        startCount = prefs.getInteger("count", 0);
    }

    FPSLogger logger = new FPSLogger();

    @Override
    public void render() {
        // The unsmoothed raw delta drives the game tick, while the stage below uses the smoothed
        // getDeltaTime().
        float delta = Gdx.graphics.getRawDeltaTime();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // gameTick runs every frame in both levels; the Intro GUI is drawn after it, so it appears
        // on top of anything gameTick draws.
        Game.GameManager.gameTick(delta);

        if (curLevel == Level.Intro) {

            guiStage.act(Gdx.graphics.getDeltaTime());
            guiStage.draw();

            // guiStage.draw() has already ended the batch, so it is begun again for the preview
            // sprites.
            guiStage.getBatch().begin();

            // With the fixed 1920 start width, this puts the preview at x = 960 + 100 = 1060.
            sampleX = Env.StartScreenWidth / 2 + 100;

            Player p = nextLocalPlayer;
            // Draws the preview tail from its last segment towards the head, so segments nearer
            // the head are drawn on top. Body sprites cycle through the BODIES_COUNT images.
            if (p.tailLength > 0) {
                int pos = 0;
                for (int i = p.tailLength - 1; i >= 0; i--) {
                    Body b = p.Tail[i];
                    Sprite bodySprite = PlayerManager.bodies[pos++ % Env.BODIES_COUNT];
                    bodySprite.setColor(b.color);
                    bodySprite.setOriginCenter();
                    // Subtracting half the size centers each segment on its offset from the
                    // anchor; with size 40, a segment at offset 0 starts at 1060 - 20 = 1040.
                    bodySprite.setPosition(sampleX + b.position.x - p.curPlayerSize / 2,
                            sampleY + b.position.y - p.curPlayerSize / 2);
                    bodySprite.setSize(p.curPlayerSize, p.curPlayerSize);
                    bodySprite.setRotation(0);
                    bodySprite.draw(guiStage.getBatch());
                }
            }

            // Eye size is a quarter of the head; with size 40 and radius 20, eyeSize is 10, both
            // eyes sit at x = 22, and their y values are 20 and 10.
            float eyeSize = p.curPlayerSize / 4;
            p.eyeSprite1.setPosition(p.curPlayerSize - eyeSize - 8, p.curPlayerRadius + eyeSize / 2 - 5);
            p.eyeSprite2.setPosition(p.curPlayerSize - eyeSize - 8, p.curPlayerRadius - eyeSize - eyeSize / 2 + 5);
            p.eyeSprite1.setSize(eyeSize, eyeSize);
            p.eyeSprite2.setSize(eyeSize, eyeSize);
            p.eyeSprite1.setOrigin(eyeSize / 2, eyeSize / 2);
            p.eyeSprite2.setOrigin(eyeSize / 2, eyeSize / 2);
            p.eyeSprite1.setRotation(0);
            p.eyeSprite2.setRotation(0);
            p.head.setPosition(sampleX - p.curPlayerSize / 2, sampleY - p.curPlayerSize / 2);
            p.face.setSize(p.curPlayerSize, p.curPlayerSize);
            p.face.setColor(p.color);
            p.head.setOrigin(p.curPlayerSize / 2, p.curPlayerSize / 2);
            p.head.setRotation(p.curDirection.angle());
            p.head.draw(guiStage.getBatch(), 1);

            guiStage.getBatch().end();
        }
    }
    /**
     * Derives the visible area from the start size scaled by camScale, plus 1, and how many
     * partitions around the center it spans; at scale 1 with PART_SIZE 200, the width is 1921 and
     * PART_AROUND_X is 1921 / 200 / 2 + 1 = 5.
     */
    public static void UpdateVisibility(){
        Env.CurrentScreenWidth = ((int) (Env.StartScreenWidth * Global.camScale)) + 1;
        Env.CurrentScreenWidthHalf = Env.CurrentScreenWidth / 2;
        Env.CurrentScreenHeight = ((int) (Env.StartScreenHeight * Global.camScale)) + 1;
        Env.CurrentScreenHeightHalf = Env.CurrentScreenHeight / 2;
        Env.PART_AROUND_X = Env.CurrentScreenWidth / Env.PART_SIZE / 2 + 1;
        Env.PART_AROUND_Y = Env.CurrentScreenHeight / Env.PART_SIZE / 2 + 1;
    }

    boolean firstTime = true;
    @Override
    public void resize(int width, int height) {
        // The logical screen size stays 1920x1080 whatever the window size; the FitViewport
        // handles the scaling.
        Env.StartScreenWidth = 1920;
        Env.StartScreenHeight = 1080;

        // The managers are created only on the first resize, not in create(), so
        // UpdateVisibility() and any debug overrides are applied before they are built.
        if (firstTime) {
            firstTime = false;
            UpdateVisibility();

            // Debug builds replace the world constants and recompute the derived ones; the
            // partition margin here is +2 rather than +1, replacing the values UpdateVisibility()
            // just set.
            if (Debug.DEBUG_MODE) {
                Env.WORLD_SIZE = Debug.WORLD_SIZE;
                Env.PART_SIZE = Debug.PART_SIZE;
                Env.MAX_PLAYERS = Debug.MAX_PLAYERS;
                Env.MAP_SIZE = 300;
                Env.MAX_FOOD = Debug.MAX_FOOD;
                Env.SPEED = Debug.SPEED;
                Env.MAX_TAIL_SIZE = Debug.MAX_TAIL_SIZE;
                Env.WORLD_CENTER = Env.WORLD_SIZE / 2;
                Env.WORLD_RADIUS = Env.WORLD_CENTER;
                Env.WORLD_RADIUS_SQUARED = Env.WORLD_CENTER * Env.WORLD_CENTER;
                Env.PART_AROUND_X = Env.CurrentScreenWidth / Env.PART_SIZE / 2 + 2;
                Env.PART_AROUND_Y = Env.CurrentScreenHeight / Env.PART_SIZE / 2 + 2;
                Env.PART_COUNT_IN_LINE = Env.WORLD_SIZE / Env.PART_SIZE;
                Env.PART_COUNT_TOTAL = Env.PART_COUNT_IN_LINE * Env.PART_COUNT_IN_LINE;
                Env.ZOOM_LEVEL = 3;
            }


            // GameManager is initialised first; createWorld() runs only after the food, player and
            // bot managers exist, and bots are activated before showMenu() asks PlayerManager for
            // the preview player.
            Game.GameManager = new GameManager();
            GameManager.init();

            Game.FoodManager = new FoodManager();
            Game.PlayerManager = new PlayerManager();
            Game.BotManager = new BotManager();
            GameManager.createWorld();
            BotManager.activate();

            showMenu();
        }

        // The stage viewport and GameManager are resized on every call, including the first.
        guiStage.getViewport().update(width, height);
        GameManager.resize(width, height);
    }

    @Override
    public void dispose() {
        GameManager.dispose();
        PlayerManager.dispose();
        FoodManager.dispose();
        BotManager.dispose();
        guiStage.dispose();
    }
    /**
     * Screen state read by render() to decide whether to draw the title GUI.
     */
    enum Level {
        Intro,
        Battle,
    }
}
