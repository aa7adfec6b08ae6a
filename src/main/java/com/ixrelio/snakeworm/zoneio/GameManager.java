/*
 * Runs the in-battle side of the game. Each gameTick reads input, moves the local player and bots,
 * and centres the camera on the local player. It then draws background tiles, food glow, snake
 * bodies, speed glow, heads, minimap, names, HUD, the game-over fade and the world border in that
 * order, so later layers sit on top. init loads sprites and fonts, and createWorld builds the
 * batch, the two 1920x1080 stages and the HUD via createGUI; both must run before restartLevel,
 * which spawns the local player and installs input. Frame counters such as guiFrame, _drawMapFrame
 * and sumDelta spread periodic work over frames, and gameOver starts a fade after which
 * endGameDelayed stops ticking.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameManager {
	SpriteBatch batch;
	OrthographicCamera cam;
	InputController controller;
	Sprite bgImage;
	Texture bodyGlow;
	Sprite glowSprite;
	private Stage battleStage;
	Viewport battleViewport;
	Texture bgBattleTexture;
	Texture eyeTexture;
	public Player localPlayer;
	BitmapFont font;
	BitmapFont font2;
	Sprite localMapSprite;
	Sprite enemyMapSprite;
	Texture localMapTexture;
	Texture enemyMapTexture;
	GestureDetector gestureDetector;
	int lastMouseX = 1;
	int lastMouseY = 0;
	boolean isGameOver = false;
	ShapeRenderer shapeRenderer = new ShapeRenderer();
	List<Player> scoreList = new LinkedList<Player>();
	/**
	 * Fixed-capacity buffer read only up to visiblePlayersCount, which gameTick zeroes each frame,
	 * so entries past the count are ignored.
	 */
	Player[] VisiblePlayers = new Player[650];
	public int visiblePlayersCount = 0;
	/**
	 * Same pattern as VisiblePlayers: foodTick draws entries below glowingFoodCount, and gameTick
	 * resets that count to 0 at the start of each frame.
	 */
	Food[] GlowingFood = new Food[Env.MAX_GLOW_FOOD];
	public int glowingFoodCount = 0;
	int mapSize = 200;
	boolean isGameOverStart = false;
	float menuAlpha = 0;
	Matrix4 uiMatrix = null;
	/**
	 * Centre of the on-screen joystick in GUI viewport coordinates; createGUI centres the joystick
	 * images on it and getDirection measures the drag from it.
	 */
	Coord joystickRoot = new Coord(250, 270);
	Image joystick, joystickBorder, joystickInner;
	Sprite crownSprite;
	Sprite eyeSprite;
	boolean isButtonBoostDown = false;
	ImageButton buttonBoost;
	float playTime = 0f;
	Label localScore;
	Label currentPlayers;
	Viewport guiViewport;
	private Stage battleGUI;
	int glowIndex = 0;
	int lastX = -1;
	int lastY = -1;
	/**
	 * Its length of 84 equals the knob radius used by the clamp in getDirection; only its angle is
	 * changed there, so it stays 84 long.
	 */
	Vector2 joystickOffset = new Vector2(84, 0);
	Vector2 dirV = new Vector2();
	Vector2 coordTransform = new Vector2();
	float sumDelta = 0;
	int ofx = 0;
	int ofy = 0;
	/**
	 * Starting at 60 makes the first drawMap call compute minimap positions at once instead of
	 * after 60 frames.
	 */
	int _drawMapFrame = 60;
	Coord startPos = new Coord();

	/**
	 * Loads the textures, sprites and fonts used by the draw methods, and builds the gesture
	 * detector that restartLevel later installs, so this must run first. Minimap markers are
	 * tinted green and sized 11 for the local player, red and sized 3 for others.
	 */
	public void init() {
		controller = new InputController();
		gestureDetector = new GestureDetector(20f, 0.5f, 2, 0.15f, controller);
		bodyGlow = new Texture("glow.png");
		glowSprite = new Sprite(bodyGlow);
		eyeTexture = new Texture("eye.png");
		eyeSprite = new Sprite(eyeTexture);
		localMapTexture = new Texture("local.png");
		enemyMapTexture = new Texture("enemy.png");
		localMapSprite = new Sprite(localMapTexture);
		localMapSprite.setColor(Color.GREEN);
		localMapSprite.setSize(11, 11);
		enemyMapSprite = new Sprite(enemyMapTexture);
		enemyMapSprite.setColor(Color.RED);
		enemyMapSprite.setSize(3, 3);
		font = new BitmapFont(Gdx.files.internal("data/default.fnt"), false);
		font.getData().setScale(1.5f, 1.5f);
		font2 = new BitmapFont(Gdx.files.internal("data/default.fnt"), false);
		font2.getData().setScale(2.0f, 2.0f);

		bgImage = new Sprite(new Texture("TitleBG.jpg"));
	}

	/**
	 * Only starts the fade; gameOverLoop raises menuAlpha each frame and calls endGameDelayed once
	 * it reaches 0.99.
	 */
	public void gameOver() {
		isGameOverStart = true;
		menuAlpha = 0f;
	}

	/**
	 * Turns the pointer into steering for the local player, either through the on-screen joystick
	 * (controllerType 1) or by pointing at a screen position, with double tap for boost.
	 */
	void getDirection(float delta) {
		// Handling user input
		if (localPlayer == null)
			return;

		coordTransform.x = Gdx.input.getX();
		coordTransform.y = Gdx.input.getY();

		// unproject maps window pixels into the 1920x1080 GUI space, so the joystick constants
		// hold for any window size.
		coordTransform = guiViewport.unproject(coordTransform);
		int mouseX = (int) coordTransform.x;
		int mouseY = (int) coordTransform.y;

		// Boost is applied before the dead-zone return below, so holding the boost button takes
		// effect even when the pointer has not moved.
		if (Game.Instance.controllerType == 1) {
			if (isButtonBoostDown)
				localPlayer.boostOn();
			else
				localPlayer.boostOff();
		}

		// Dead zone: moves under 3 units on both axes are ignored and lastX/lastY stay put, so
		// small jitter adds up until it passes the threshold.
		if (Math.abs(lastX - mouseX) < 3 && Math.abs(lastY - mouseY) < 3)
			return;

		lastX = mouseX;
		lastY = mouseY;

		// Joystick mode; touches in the rightmost 500 units of StartScreenWidth, where the boost
		// button sits, do not steer.
		if (Game.Instance.controllerType == 1) {
			// joystick - in game controller
			if (mouseX >= Env.StartScreenWidth - 500)
				return;

			// Worked example: a drag to (370, 270) gives dirX 120, dirY 0; 14400 >= 7056, so the
			// knob is set at angle 0 on the 84 radius, at (334, 270), and its 64-unit image at
			// (302, 238). Only the knob is clamped; the raw dirX, dirY steer the player.
			int dirX = mouseX - joystickRoot.x;
			int dirY = mouseY - joystickRoot.y;

			// clamp the knob to the joystick radius
			if (dirX * dirX + dirY * dirY >= 84 * 84) {
				dirV.x = dirX;
				dirV.y = dirY;
				joystickOffset.setAngle(dirV.angle());
				mouseX = joystickRoot.x + (int) joystickOffset.x;
				mouseY = joystickRoot.y + (int) joystickOffset.y;
			}

			joystick.setPosition(mouseX - 32, mouseY - 32);

			// Direction changes are limited to one per roughly 0.06 s of accumulated time, while
			// the knob image follows every frame.
			sumDelta += delta;

			if (sumDelta > 0.06f) {
				localPlayer.changeDirectionToVector(dirX, dirY);
				sumDelta = 0;
			}
		} else {
			if (mouseX != lastMouseX || mouseY != lastMouseY) {
				lastMouseX = mouseX;
				lastMouseY = mouseY;
				localPlayer.changeDirectionToScreenPosition(mouseX, mouseY);
			}

			// This sits after the dead-zone return, so in pointer mode the boost state is
			// refreshed only on frames where the pointer moved at least 3 units.
			if (controller.isDoubleClickOn())
				localPlayer.boostOn();
			else
				localPlayer.boostOff();
		}
	}

	/**
	 * Draws each visible player's head at its screen position, rotated to its current direction;
	 * eye sprites are sized to a quarter of curPlayerSize, 1.2 times larger while speeding, and
	 * placed relative to the head.
	 */
	void drawFaces() {
		batch.begin();


		for (int i = 0; i < visiblePlayersCount; i++) {
			Player p = VisiblePlayers[i];


			float eyeSize = p.curPlayerSize / 4;

			if (p.isSpeeding)
				eyeSize *= 1.2;

			p.eyeSprite1.setPosition(p.curPlayerSize - eyeSize - 8, p.curPlayerRadius + eyeSize / 2 - 5);
			p.eyeSprite2.setPosition(p.curPlayerSize - eyeSize - 8, p.curPlayerRadius - eyeSize - eyeSize / 2 + 5);

			p.eyeSprite1.setSize(eyeSize, eyeSize);
			p.eyeSprite2.setSize(eyeSize, eyeSize);

			p.eyeSprite1.setOrigin(eyeSize / 2f, eyeSize / 2f);
			p.eyeSprite2.setOrigin(eyeSize / 2f, eyeSize / 2f);

			float angle;
			if (p.isBot)
				angle = p.curDirection.angle();
			else
				angle = p.newDirection.angle() - p.curDirection.angle();
			p.eyeSprite1.setRotation(angle);
			p.eyeSprite2.setRotation(angle);

			p.head.setPosition(p.screenPosition.x - p.curPlayerSize / 2, p.screenPosition.y - p.curPlayerSize / 2);
			p.face.setSize(p.curPlayerSize, p.curPlayerSize);
			p.face.setColor(p.color);
			p.head.setOrigin(p.curPlayerSize / 2, p.curPlayerSize / 2);
			float headAngle = p.curDirection.angle();
			// Rotation is rewritten only when the angle moved more than 2 degrees, so
			// prevHeadAngle holds the last applied angle, not necessarily the current one.
			if (Math.abs(p.prevHeadAngle - headAngle) > 2) {
				p.head.setRotation(headAngle);
				p.prevHeadAngle = headAngle;
			}

			p.head.draw(batch, 1f);
		}
		batch.end();
	}

	/**
	 * Draws a dot per non-local player plus one for the local player over the bottom-right
	 * minimap, using the GUI stage batch and coordinates.
	 */
	void drawMap() {
		// Positions are rescaled on every 61st call; in between, the dots are redrawn from the
		// cached ofx, ofy and mapPosition.
		if (_drawMapFrame++ >= 60) {
			_drawMapFrame = 0;
			// World-to-map scale: with mapSize 200, a position at half of WORLD_SIZE maps to 100,
			// the middle of the map. Dividing by 1.0 forces floating-point math before scaling.
			ofx = (int) (Env.LocalPlayerPosition.x / 1.0 / Env.WORLD_SIZE * mapSize);
			ofy = (int) (Env.LocalPlayerPosition.y / 1.0 / Env.WORLD_SIZE * mapSize);

			for (Player player : Game.PlayerManager.Players.values()) {
				if (player.isLocal)
					continue;

				player.mapPosition.x = (int) (player.screenPosition.x / 1.0 / Env.WORLD_SIZE * mapSize);
				player.mapPosition.y = (int) (player.screenPosition.y / 1.0 / Env.WORLD_SIZE * mapSize);
			}
		}

		battleGUI.getBatch().begin();

		for (Player player : Game.PlayerManager.Players.values()) {
			if (player.isLocal)
				continue;

			// The map's lower-left corner is at StartScreenWidth - mapSize - 5 and 5, matching the
			// 5-unit padding the map image gets in createGUI.
			enemyMapSprite.setPosition(Env.StartScreenWidth - mapSize - 5 + player.mapPosition.x, 5 + player.mapPosition.y);
			enemyMapSprite.draw(battleGUI.getBatch());
		}

		localMapSprite.setPosition(Env.StartScreenWidth - mapSize - 5 + ofx, 5 + ofy);
		localMapSprite.draw(battleGUI.getBatch());

		battleGUI.getBatch().end();
	}

	/**
	 * Draws food with additive blending, first through FoodManager for the local player, then a
	 * pulsing glow per glowing food entry, and restores normal alpha blending so later draws are
	 * not brightened.
	 */
	void foodTick(float delta) {
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE); //ADD
		batch.begin();

		if (localPlayer != null)
			Game.FoodManager.foodVisibilityAndCollision(localPlayer, batch, delta, -1);

		for (int i = 0; i < glowingFoodCount; i++) {
			Food foodModel = GlowingFood[i];

			// glowAlpha moves 0.01 per frame between 0.01 and maxGlow, flipping glowSign at each
			// end; with maxGlow 0.5 one half-pulse takes about 49 frames, so the rate follows
			// frame rate, not time.
			foodModel.glowAlpha += foodModel.glowSign * 0.01f;
			if (foodModel.glowAlpha >= foodModel.maxGlow) {
				foodModel.glowSign = -1f;
				foodModel.glowAlpha = foodModel.maxGlow;
			} else if (foodModel.glowAlpha <= 0.01) {
				foodModel.glowSign = 1f;
				foodModel.glowAlpha = 0.01f;
			}
			glowSprite.setColor(foodModel.color.r, foodModel.color.g, foodModel.color.b, foodModel.glowAlpha);
			// The glow is 3 times size wide and offset by 3 times radius, which centres it on
			// realX, realY when size is twice radius.
			glowSprite.setPosition(foodModel.realX - foodModel.radius * 3, foodModel.realY - foodModel.radius * 3);
			glowSprite.setSize(foodModel.size * 3, foodModel.size * 3);

			glowSprite.draw(batch);
		}


		batch.end();
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Fades the title background over the view, raising alpha by 0.5 per second so it passes 0.99
	 * after about 2 seconds, then ends the game.
	 */
	void gameOverLoop(float delta) {
		if (isGameOverStart) {
			if (menuAlpha < 0.99f) {
				batch.begin();


				menuAlpha += 0.5f * delta;
				bgImage.setAlpha(menuAlpha);
				// Scaling by camScale keeps the image covering the whole zoomed view centred on
				// the local player.
				bgImage.setSize(Env.CurrentScreenWidth * Global.camScale, Env.CurrentScreenHeight * Global.camScale);
				bgImage.setPosition(Env.LocalPlayerPosition.x - Env.CurrentScreenWidthHalf * Global.camScale, Env.LocalPlayerPosition.y - Env.CurrentScreenHeightHalf * Global.camScale);
				bgImage.draw(batch);


				batch.end();
			} else
				endGameDelayed();
		}
	}

	/**
	 * Draws each visible player's name up and to the right of its head; debug flags swap in a
	 * multi-line stat dump or hide names.
	 */
	void playerNames() {
		batch.begin();

		for (int i = 0; i < visiblePlayersCount; i++) {
			Player p = VisiblePlayers[i];

			if (Debug.DETAILED_INFO) {
				font.draw(batch, p.playerName + "\n length: " + p.score + "\n scale: " + p.scale + "\n rotation speed: " + p.rotSpeed +
								"\n circles distance: " + p.distanceFactor + "\n current speed: " + p.curSpeed + "\n tail: " + p.tailLength + "\n ",
						p.screenPosition.x + p.curPlayerRadius, p.screenPosition.y + p.curPlayerRadius);
			} else if (!Debug.NO_NAME)
				font.draw(batch, p.playerName, p.screenPosition.x + p.curPlayerRadius, p.screenPosition.y + p.curPlayerRadius);
		}

		batch.end();
	}

	void guiLoop() {
		batch.begin();

		if (!Debug.NO_HUD_BATTLE)
			updateGUI();

		batch.end();
	}

	/**
	 * Draws a travelling glow along the bodies of speeding players, using additive blending that
	 * is reset to normal afterwards.
	 */
	void speedingGlow() {
		if (!Debug.NO_GLOW) {
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE); //ADD
			batch.begin();

			for (int u = 0; u < visiblePlayersCount; u++) {
				Player p = VisiblePlayers[u];

				// speedGlowIndex cycles 0 to 19, one step per frame, shifting which bodies get a
				// glow so the pulse seems to run along the snake.
				if (p.speedGlowIndex++ > 18)
					p.speedGlowIndex = 0;

				// Bodies are taken in groups of 18; in each group nine consecutive ones, offset by
				// speedGlowIndex, get glows whose alpha rises from 0.1 to 0.5 and back.
				for (int i = 0; i < p.speedingBodiesCount; i += 18) {
					for (int j = 0; j < 9; j++) {
						int nowPos = i + j + p.speedGlowIndex;
						Body b = p.SpeedingBodies[nowPos];

						if (b != null) {
							glowSprite.setColor(b.color);
							float k = 0;

							switch (j) {
								case 0:
									k = 0.1f;
									break;
								case 1:
									k = 0.2f;
									break;
								case 2:
									k = 0.3f;
									break;
								case 3:
									k = 0.4f;
									break;
								case 4:
									k = 0.5f;
									break;
								case 5:
									k = 0.4f;
									break;
								case 6:
									k = 0.3f;
									break;
								case 7:
									k = 0.2f;
									break;
								case 8:
									k = 0.1f;
									break;
							}
							glowSprite.setAlpha(k);
							// Worked example for j 4: alpha 0.5, k becomes 0.95, d 1.9, so the
							// sprite is 1.9 times curPlayerSize wide and shifted back by 0.95
							// times it, which centres it on the body.
							k += 0.45f;
							float d = k * 2f;
							glowSprite.setOriginCenter();
							glowSprite.setPosition(b.position.x - b.player.curPlayerSize * k, b.position.y - b.player.curPlayerSize * k);
							glowSprite.setSize(b.player.curPlayerSize * d, b.player.curPlayerSize * d);

							glowSprite.draw(batch);
						}
					}

				}
			}

			batch.end();
			batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		}
	}

	/**
	 * Draws the world edge as 200 red circles with radii from WORLD_SIZE/2 to WORLD_SIZE/2 + 199,
	 * only when the local player is near it.
	 */
	void showBorder() {
		// Showing red border

		if (localPlayer != null) {
			// Cheap box test first: the player must be in the outer sixth on some side, above
			// about 5/6 of WORLD_SIZE or below 1/6, before the squared distance is computed.
			if (localPlayer.screenPosition.x > Env.WORLD_SIZE - Env.WORLD_SIZE / 3 + Env.WORLD_SIZE / 6
					|| localPlayer.screenPosition.y > Env.WORLD_SIZE - Env.WORLD_SIZE / 3 + Env.WORLD_SIZE / 6
					|| localPlayer.screenPosition.x < Env.WORLD_SIZE / 6 || localPlayer.screenPosition.y < Env.WORLD_SIZE / 6) {
				float xD = localPlayer.screenPosition.x - Env.WORLD_CENTER;
				float yD = localPlayer.screenPosition.y - Env.WORLD_CENTER;
				float sqDist = xD * xD + yD * yD;
				// The 200 red circles form a band just outside the world radius. It is drawn only
				// when the squared distance from the centre is within ten squared screen widths of
				// WORLD_RADIUS_SQUARED.
				if (sqDist > Env.WORLD_RADIUS_SQUARED - Env.CurrentScreenWidth * Env.CurrentScreenWidth * 10) {
					Gdx.gl.glLineWidth(1.0f);
					shapeRenderer.setProjectionMatrix(cam.combined);
					shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
					shapeRenderer.setColor(Color.RED);
					for (int i = 0; i < 200; i++) {
						shapeRenderer.circle(Env.WORLD_SIZE / 2, Env.WORLD_SIZE / 2, Env.WORLD_SIZE / 2 + i);
					}
					shapeRenderer.end();
				}
			}
		}
	}

	/**
	 * One frame of play; does nothing once endGameDelayed has set isGameOver.
	 */
	public void gameTick(float delta) {
		if (!isGameOver) {
			visiblePlayersCount = 0;
			glowingFoodCount = 0;

			getDirection(delta);
			backgroundHandler(batch);

			if (localPlayer != null)
				localPlayer.move(delta);


			Game.BotManager.move(delta);

			playTime += delta;


			Game.BotManager.foodCollision(delta);

			// The camera follows Env.LocalPlayerPosition after movement, so the world is drawn
			// around the new position in the same frame.
			cam.position.set(Env.LocalPlayerPosition.x, Env.LocalPlayerPosition.y, 0);
			cam.zoom = Global.camScale;
			cam.update();
			batch.setProjectionMatrix(cam.combined);

			foodTick(delta);

			batch.begin();
			if (localPlayer != null)
				localPlayer.render(batch);

			Game.BotManager.render(batch);

			batch.end();

			speedingGlow();
			drawFaces();
			drawMap();
			playerNames();
			guiLoop();
			gameOverLoop(delta);
			showBorder();

			if (Debug.VISUALIZE)
				visualize();


			Game.FoodManager.foodMover();

			// guiFrame is shared with updateGUI, which also increments it and rebuilds the
			// leaderboard when it reads 0, so both schedules run on one counter.
			if (guiFrame++ >= 60) {
				Game.FoodManager.updateFoodMatrix();
				guiFrame = 0;
			}

		}
	}

	/**
	 * Needs init and createWorld first, as it uses gestureDetector, battleGUI and buttonBoost.
	 * Takes Game.nextLocalPlayer as the local player and spawns it at a free position within
	 * WORLD_RADIUS - 3000.
	 */
	public void restartLevel() {
		localPlayer = Game.nextLocalPlayer;

		if (Debug.DEBUG_MODE)
			for (int i = 0; i < Debug.FIXED_TAIL_SIZE; i++)
				localPlayer.grow(10);

		localPlayer.playerName = Game.playerName;
		startPos = Game.PlayerManager.getFreePosition(Env.WORLD_RADIUS - 3000, false);
		localPlayer.setPosition(startPos.x, startPos.y);

		Env.LocalPlayerPosition.x = startPos.x;
		Env.LocalPlayerPosition.y = startPos.y;

		isGameOver = false;
		Global.mapMode = false;

		// battleGUI is added first, so the HUD, including the boost button, sees touches before
		// the gesture detector.
		InputMultiplexer multiplexer = new InputMultiplexer();
		multiplexer.addProcessor(battleGUI);
		multiplexer.addProcessor(gestureDetector);

		Gdx.input.setInputProcessor(multiplexer);
		Gdx.input.setOnscreenKeyboardVisible(false);
		if (Game.Instance.controllerType == 1)
			buttonBoost.setVisible(true);
		else
			buttonBoost.setVisible(false);
		// Resetting camScale also brings backgroundHandler back to its smallest tile grid.
		Global.camScale = 1f;
		playTime = 0;
	}

	public void resize(int width, int height) {
		battleViewport.update(width, height);
		guiViewport.update(width, height);
	}

	/**
	 * Creates the world batch (4096 sprites), the battle stage that shares it and whose camera
	 * becomes cam, and a separate GUI stage; both use a 1920x1080 FitViewport, which is why resize
	 * updates both.
	 */
	public void createWorld() {
		batch = new SpriteBatch(4096);

		battleViewport = new FitViewport(1920, 1080);
		battleStage = new Stage(battleViewport, batch);
		cam = (OrthographicCamera) battleStage.getCamera();

		guiViewport = new FitViewport(1920, 1080);
		battleGUI = new Stage(guiViewport);

		cam.position.set(cam.viewportWidth / 2f, cam.viewportHeight / 2f, 0);

		if (Debug.DEBUG_MODE && Debug.CAM_SCALE != 1f) {
			cam.zoom = -Debug.CAM_SCALE;
			cam.rotate(180);
		}

		cam.update();

		// Copy of the camera matrix taken before the camera starts following the player.
		uiMatrix = cam.combined.cpy();

		bgBattleTexture = new Texture("bgbattle.jpg");

		createGUI();

		Game.FoodManager.createStartFood();
	}

	int guiFrame = 0;

	/**
	 * Shows the joystick only for controllerType 1, rebuilds the top list when guiFrame is 0,
	 * updates the score and rank labels, then draws the GUI stage.
	 */
	public void updateGUI() {
		if (guiFrame >= 120) {
			guiFrame = 0;
		}

		joystick.setVisible(Game.Instance.controllerType == 1);
		joystickInner.setVisible(Game.Instance.controllerType == 1);
		joystickBorder.setVisible(Game.Instance.controllerType == 1);

		if (guiFrame == 0 && !Debug.NO_HIGH_SCORE) {
			// Sorts by Player's natural ordering; each rank is the 1-based position in the sorted
			// list.
			Collections.sort(scoreList);
			int i = 0;
			boolean gotRank = false;

			for (Player player : scoreList) {
				if (i < showTop) {
					names[i].setText(player.playerName);
					scores[i].setText(String.valueOf(player.score));
				}
				i++;
				player.rank = i;

				if (player.isLocal) {
					rank = i;
					gotRank = true;
				}

				// Stops once the top rows are filled and the local player has a rank; players
				// after that keep their previous rank. Example: a local player in place 14 means
				// 14 entries are visited.
				if (i >= showTop && gotRank)
					break;
			}
		}

		if (localPlayer != null) {
			// Labels are rebuilt only when a value changes, avoiding new strings every frame.
			if (_lastLength != localPlayer.score) {
				localScore.setText("Your length: " + localPlayer.score);
				_lastLength = localPlayer.score;
			}

			if (_lastRank != rank || _lastCurrentPlayersCount != Game.PlayerManager.currentPlayersCount) {
				currentPlayers.setText("Your rank: " + rank + " of " + Game.PlayerManager.currentPlayersCount);
				_lastRank = rank;
				_lastCurrentPlayersCount = Game.PlayerManager.currentPlayersCount;
			}
		}

		battleGUI.draw();

		guiFrame++;
	}

	int rank = 0;
	int showTop = 10;
	Label[] names = new Label[showTop];
	Label[] scores = new Label[showTop];
	int _lastLength = 0;
	int _lastRank = 0;
	int _lastCurrentPlayersCount = 0;
	/**
	 * Must hold at least showTop colours, since createGUI indexes it for each row.
	 */
	Color[] labelColors = {Color.RED, Color.WHITE, Color.YELLOW, Color.MAGENTA, Color.BLUE, Color.BROWN, Color.GREEN, Color.GOLDENROD, Color.CYAN, Color.FOREST};

	/**
	 * Builds the HUD on battleGUI: length and rank labels bottom-left, showTop name/score rows
	 * top-right, minimap image and boost button bottom-right, and joystick images placed around
	 * joystickRoot.
	 */
	public void createGUI() {

		Skin skin = new Skin(Gdx.files.internal("data/uiskin.json"));

		int i = 0;
		for (i = 0; i < showTop; i++) {
			names[i] = new Label("", skin);
			names[i].setFontScale(1.5f);
			names[i].setColor(labelColors[i]);

			scores[i] = new Label("", skin);
			scores[i].setFontScale(1.5f);
			scores[i].setColor(labelColors[i]);
		}

		localScore = new Label("Your length: 0", skin);
		localScore.setFontScale(2f);

		currentPlayers = new Label("Your rank: 0 of 0", skin);
		currentPlayers.setFontScale(2f);

		Table tableLeftBottomInfo = new Table();
		tableLeftBottomInfo.left().bottom();
		battleGUI.addActor(tableLeftBottomInfo);
		tableLeftBottomInfo.setFillParent(true);
		tableLeftBottomInfo.row();
		tableLeftBottomInfo.add(localScore).align(Align.left).padLeft(10);
		tableLeftBottomInfo.row();
		tableLeftBottomInfo.add(currentPlayers).padBottom(20).align(Align.left).padLeft(10);

		Table tableScore = new Table();
		tableScore.right().top();
		battleGUI.addActor(tableScore);
		tableScore.setFillParent(true);


		for (i = 0; i < showTop; i++) {
			tableScore.row();
			tableScore.add(names[i]).size(180, 36);
			tableScore.add(scores[i]).size(90, 36);
		}

		Table tableMap = new Table();
		tableMap.right().bottom();
		battleGUI.addActor(tableMap);
		tableMap.setFillParent(true);
		tableMap.row();
		Image mapImg = new Image(new Texture("map.png"));
		// The 0.25 alpha fades the map image.
		mapImg.setColor(1, 1, 1, 0.25f);
		tableMap.add(mapImg).size(mapSize, mapSize).padRight(5).padBottom(5);

		Table tableControl = new Table();
		tableControl.right().bottom();
		battleGUI.addActor(tableControl);
		tableControl.setFillParent(true);
		tableControl.row();

		buttonBoost = new ImageButton(new Image(new Texture("arrow1.png")).getDrawable(),
				new Image(new Texture("arrow3.png")).getDrawable());
		// getDirection reads this flag each frame; returning true from touchDown is what makes
		// scene2d deliver the matching touchUp.
		buttonBoost.addListener(
				new InputListener() {
					@Override
					public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
						isButtonBoostDown = true;
						return true;
					}

					@Override
					public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
						isButtonBoostDown = false;
					}
				}
		);
		tableControl.add(buttonBoost).size(200, 200).padRight(200).padBottom(150);


		joystickBorder = new Image(new Texture("Joy_1.png"));
		// Border (256) and inner dot (32) are centred on joystickRoot by subtracting half their
		// size; the 64-unit knob is centred the same way and moved by getDirection.
		joystickBorder.setPosition(joystickRoot.x - 128, joystickRoot.y - 128);
		joystickBorder.setSize(256, 256);
		joystickBorder.setColor(Color.GRAY);


		joystickInner = new Image(new Texture("Joy_2.png"));
		joystickInner.setPosition(joystickRoot.x - 16, joystickRoot.y - 16);
		joystickInner.setSize(32, 32);
		joystickInner.setColor(Color.WHITE);

		joystick = new Image(new Texture("Joy_2.png"));
		joystick.setPosition(joystickRoot.x - 32, joystickRoot.y - 32);
		joystick.setSize(64, 64);

		battleGUI.addActor(joystickBorder);
		battleGUI.addActor(joystickInner);
		battleGUI.addActor(joystick);
	}

	/**
	 * Called by gameOverLoop when the fade completes, with localPlayer non-null. Setting
	 * isGameOver stops gameTick; it then submits the final score, returns to the menu and stores
	 * an incremented start count in preferences.
	 */
	public void endGameDelayed() {
		isGameOver = true;
		isGameOverStart = false;

		Global.godMode = false;

		Game.Instance.submitScore(localPlayer.score);
		Game.Instance.showMenu();

		Game.showInterstitial();

		Game.startCount++;
		Game.prefs.putInteger("count", Game.startCount);
		Game.prefs.flush();
	}

	/**
	 * Tiles bgBattleTexture in a grid aligned to BG_SIZE around the local player.
	 */
	public void backgroundHandler(SpriteBatch batch) {
		if (Debug.SHOW_PARTITIONS)
			return;

		batch.begin();
		batch.setColor(Color.GRAY);

		// Snaps to the tile grid, e.g. x 1234 with BG_SIZE 500 gives 1000, so tiles stay fixed in
		// the world as the player moves.
		int startX = Env.LocalPlayerPosition.x - (Env.LocalPlayerPosition.x % Env.BG_SIZE);
		int startY = Env.LocalPlayerPosition.y - (Env.LocalPlayerPosition.y % Env.BG_SIZE);
		// With camScale 1, end is 3, so tiles span 3 steps each way: a 7 by 7 grid of 49 tiles; a
		// larger zoom adds rings.
		int end = (int) Global.camScale + 2;


		for (int i = startX - end * Env.BG_SIZE; i <= (end * Env.BG_SIZE + startX); i += Env.BG_SIZE) {
			for (int j = startY - end * Env.BG_SIZE; j <= (end * Env.BG_SIZE + startY); j += Env.BG_SIZE) {
				batch.draw(bgBattleTexture, i, j, Env.BG_SIZE, Env.BG_SIZE);
			}
		}


		batch.end();
	}

	/**
	 * Releases the batch, GUI stage, shape renderer, fonts and textures loaded in init and
	 * createWorld.
	 */
	public void dispose() {
		batch.dispose();
		battleGUI.dispose();
		shapeRenderer.dispose();
		font.dispose();
		font2.dispose();
		bodyGlow.dispose();
		eyeTexture.dispose();
		localMapTexture.dispose();
		enemyMapTexture.dispose();
		bgBattleTexture.dispose();
		bgImage.getTexture().dispose();
	}

	/**
	 * Debug overlay: blue lines (magenta when also attacking) from players to what they flee, red
	 * lines to their attack point.
	 */
	void visualize() {
		if (!Debug.VISUALIZE)
			return;

		Gdx.gl.glLineWidth(3.0f);
		shapeRenderer.setProjectionMatrix(cam.combined);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
		for (Player player : Game.PlayerManager.Players.values()) {
			if (player.isRunningAway && player.runningFrom != null) {
				if (player.isAttacking)
					shapeRenderer.setColor(Color.MAGENTA);
				else
					shapeRenderer.setColor(Color.BLUE);

				shapeRenderer.line(player.screenPosition.x, player.screenPosition.y, player.runningFrom.position.x, player.runningFrom.position.y);
			}

			if (player.isAttacking && player.attackTo != null) {
				shapeRenderer.setColor(Color.RED);
				shapeRenderer.line(player.screenPosition.x, player.screenPosition.y, player.attackPoint.x, player.attackPoint.y);
			}
		}

		shapeRenderer.end();
	}

}
