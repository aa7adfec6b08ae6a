package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Queue;

import java.util.Random;

public class FoodManager {

	// Stores food model using it's partition position
	IntMap<IntMap<Food>> FoodStorage = new IntMap<IntMap<Food>>();

	// Stock for reusing food models
	Queue<Food> freeFood = new Queue<Food>();

	// Queue of partitions that lack food
	public Queue<Coord> underStockFood = new Queue<Coord>();

	/** current id counter */
	int nextId = 0;
	/** for randomizing points */
	Random rand = new Random();
	/** current food count in storage */
	int currentFoodCount = 0;
	/** food count who currently are in viewport area */
	public int visibleFoodCount = 0;

	Vector2 v = new Vector2();
	Vector2 middle = new Vector2(Env.WORLD_CENTER, Env.WORLD_CENTER);
	Vector2 forLerp = new Vector2();

	/** animation frame */
	int frame = 0;
	/** frame delay counter */
	int delay = 0;
	/** row counter to progressively fill food */
	int row = -1;

	/** sprite for food */
	Texture foodTexture = new Texture("food.png");
	Texture glowTexture = new Texture("glow.png");
	Sprite sprite = new Sprite(foodTexture);
	Sprite glowSprite = new Sprite(glowTexture);

	/**
	 * Stores table of food arranged using partitions, this is needed to calculate
	 * food counts and densities in different areas
	 */
	int FoodMatrix[] = new int[Env.PART_COUNT_TOTAL];
	boolean underStockMatrix[] = new boolean[Env.PART_COUNT_TOTAL];

	public FoodManager() {
		updateFoodMatrix();
	}

	/** Calculates food density in different areas */
	public void updateFoodMatrix() {
		float scale = Global.camScale;
		for (int i = 0; i < Env.PART_COUNT_IN_LINE; i++) {
			for (int j = 0; j < Env.PART_COUNT_IN_LINE; j++) {
				int part = Env.PART_COUNT_IN_LINE * i + j;

				// The zones are nested squares around the grid centre, so the inner tests must
				// come first. A larger camScale gives fewer food per partition. For example, part
				// (50,50) at scale 1.0 gets 6, and at scale 3 it gets 1.
				if (i > 45 && i < 55 && j > 45 && j < 55) { // MAX ZONE
					if (scale < 1.2)
						FoodMatrix[part] = 6;
					else if (scale < 1.4)
						FoodMatrix[part] = 5;
					else if (scale < 1.6)
						FoodMatrix[part] = 4;
					else if (scale < 2)
						FoodMatrix[part] = 3;
					else if (scale < 3)
						FoodMatrix[part] = 2;
					else
						FoodMatrix[part] = 1;
				} else if (i > 40 && i < 60 && j > 40 && j < 60) { // HEAVY
					if (scale < 1.2)
						FoodMatrix[part] = 5;
					else if (scale < 1.4)
						FoodMatrix[part] = 4;
					else if (scale < 1.6)
						FoodMatrix[part] = 3;
					else if (scale < 2)
						FoodMatrix[part] = 2;
					else
						FoodMatrix[part] = 1;
				} else if (i > 30 && i < 70 && j > 30 && j < 70) { // MID
					if (scale < 1.2)
						FoodMatrix[part] = 4;
					else if (scale < 1.4)
						FoodMatrix[part] = 3;
					else if (scale < 1.6)
						FoodMatrix[part] = 2;
					else
						FoodMatrix[part] = 1;
				} else if (i > 20 && i < 80 && j > 20 && j < 80) { // SOFT
					if (scale < 2)
						FoodMatrix[part] = 2;
					else
						FoodMatrix[part] = 1;
				} else if (i > 7 && i < 93 && j > 7 && j < 93) { // VERY SOFT
					FoodMatrix[part] = 1;
				} else
					FoodMatrix[part] = 0;
			}
		}

	}

	public void foodControl() {

	}

	/**
	 * Save food model to partition using position, can be used to change food
	 * position, using this method will also automatically update partition
	 * position of food
	 * 
	 * @param x
	 * @param y
	 * @param foodModel
	 */
	public void saveFoodAtPosition(int x, int y, Food foodModel) {

		foodModel.x = x;
		foodModel.y = y;
		// The partition index is column-major: PART_COUNT_IN_LINE * partX + partY, matching the
		// i/j order used by FoodMatrix and createStartFood.
		int partX = foodModel.x / Env.PART_SIZE;
		int partY = foodModel.y / Env.PART_SIZE;

		int part = Env.PART_COUNT_IN_LINE * partX + partY;

		// unregister first
		if (foodModel.partition != -1) {
			IntMap<Food> map = FoodStorage.get(foodModel.partition);
			map.remove(foodModel.id);
		}

		// register new
		foodModel.partition = part;
		// Food outside the grid keeps the out-of-range partition value but is stored in no map, so
		// no scan will ever find it.
		if (part < Env.PART_COUNT_TOTAL && part >= 0) {
			// register to storage
			IntMap<Food> map = FoodStorage.get(part);
			if (map == null) {
				map = new IntMap<Food>();
				FoodStorage.put(part, map);
			}
			map.put(foodModel.id, foodModel);

			// reset stats
			foodModel.isEaten = false;
			foodModel.nextTarget = false;
			foodModel.lockedByPlayerId = -1;
			foodModel.lockedTime = 0;
			foodModel.glowAlpha = 0;
			foodModel.glowSign = 1;
			foodModel.maxGlow = 0;

			// The appear animation starts at a scale in [0, 0.5) and grows to full size while
			// drawn.
			foodModel.appearScale = (float) Math.random() / 2;
			foodModel.appeared = false;
		} else
			System.out.println("Sorry 1");
	}

	/**
	 * Marks food as eaten and makes it ready to be recycled by storing in queue,
	 * also unregisters food from partition storage
	 * 
	 * @param foodModel
	 */
	public void eatFood(Food foodModel) {
		// Try store
		if (freeFood.size < Env.FOOD_BIN_SIZE) {
			foodModel.lockedByPlayerId = -1;
			foodModel.isEaten = true;
			foodModel.nextTarget = false;
			freeFood.addFirst(foodModel);
		}

		// decrease total food count
		currentFoodCount--;

		// Unregister
		if (foodModel.partition != -1) {
			IntMap<Food> map = FoodStorage.get(foodModel.partition);
			map.remove(foodModel.id);
		}
	}

	/**
	 * Create new or reuse food item in position
	 * 
	 * @param x
	 * @param y
	 * @param leftover
	 * @param points
	 */
	public Food createFoodAtPosition(int x, int y, boolean leftover, int points) {
		Food foodModel;

		// Returns null when over the limit. Because the test is '>', the count can reach MAX_FOOD
		// + 1.
		if (currentFoodCount > Env.MAX_FOOD) {
			System.out.println("createFoodAtPosition(), too much food: " + Game.FoodManager.currentFoodCount);
			foodModel = null;
		}

		// 1. try to reuse food, unless it is worth other points than those asked for
		else if (freeFood.size > 0 && (points == 0 || freeFood.first().points == points)) {
			foodModel = freeFood.removeFirst();
			foodModel.isLeftover = leftover;
			saveFoodAtPosition(x, y, foodModel);

			// increase total food count
			currentFoodCount++;

		} else {
			// 2. try to create new food
			foodModel = new Food();
			foodModel.isLeftover = leftover;

			// identify
			foodModel.id = nextId++;

			// get random amount of points
			if (points == 0)
				foodModel.points = rand.nextInt(Env.MAX_FOOD_POINTS - Env.MIN_FOOD_POINTS + 1) + Env.MIN_FOOD_POINTS;
			else
				foodModel.points = points;

			// update food color and size for its worth
			if (foodModel.points == 5) {
				foodModel.radius = 30;
				foodModel.color = new Color(Color.BLUE);
			} else if (foodModel.points == 4) {
				foodModel.radius = 26;
				foodModel.color = new Color(Color.RED);
			} else if (foodModel.points == 3) {
				foodModel.radius = 22;
				foodModel.color = new Color(Color.YELLOW);
			} else if (foodModel.points == 2) {
				foodModel.radius = 18;
				foodModel.color = new Color(Color.GREEN);
			} else if (foodModel.points == 1) {
				foodModel.radius = 15;
				foodModel.color = new Color(Color.MAGENTA);
			}

			foodModel.color2 = new Color(Color.WHITE);
			foodModel.color2.r = foodModel.color.r + (1 - foodModel.color.r) * 0.5f;
			foodModel.color2.g = foodModel.color.g + (1 - foodModel.color.g) * 0.5f;
			foodModel.color2.b = foodModel.color.b + (1 - foodModel.color.b) * 0.5f;

			foodModel.size = foodModel.radius * 2;

			// Food jittering
			foodModel.shakeDir = new Vector2(Math.abs(rand.nextInt()), Math.abs(rand.nextInt()));
			foodModel.shakeDir.nor();
			foodModel.offset = rand.nextInt(3) + 1;

			// save
			saveFoodAtPosition(x, y, foodModel);

			// increase total food count
			currentFoodCount++;

		}

		return foodModel;
	}

	/**
	 * Creates start food count using FoodMatrix
	 */
	public void createStartFood() {

		for (int i = 0; i < Env.PART_COUNT_IN_LINE; i++)
			for (int j = 0; j < Env.PART_COUNT_IN_LINE; j++) {

				int part = Env.PART_COUNT_IN_LINE * i + j;
				int need = FoodMatrix[part];

				for (int k = 0; k < need; k++) {
					int x = i * Env.PART_SIZE;
					int y = j * Env.PART_SIZE;

					// An offset of 0 would put the food on the partition border, so it is moved 20
					// pixels in.
					int offsetX = (int) (Math.random() * Env.PART_SIZE);
					if (offsetX == 0)
						offsetX = 20;
					if (offsetX == Env.PART_SIZE)
						offsetX = Env.PART_SIZE - 20;

					int offsetY = (int) (Math.random() * Env.PART_SIZE);
					if (offsetY == 0)
						offsetY = 20;
					if (offsetY == Env.PART_SIZE)
						offsetY = Env.PART_SIZE - 20;

					v.x = x + offsetX;
					v.y = y + offsetY;
					// The squared distance from the centre is compared, so only points inside the
					// round world get food.
					if (v.dst2(middle) < Env.WORLD_RADIUS_SQUARED - 32)
						createFoodAtPosition(x + offsetX, y + offsetY, false, 0);
				}
			}
	}

	public void foodCollision(final Player player, final float delta, final int groupId) {
		foodVisibilityAndCollision(player, null, delta, groupId);
	}

	/**
	 * Main food collision detection procedure
	 * 
	 * @param player
	 */
	public void foodVisibilityAndCollision(final Player player, final SpriteBatch batch, final float delta, final int groupId) {

		// frame cycles through 0..59. It throttles the nearest-food search for players the local
		// view can't see to every second call.
		frame++;
		if (frame >= 60)
			frame = 0;

		// This is recounted from zero on every call, so it only reflects the last player scanned.
		visibleFoodCount = 0;

		// The nearest food is searched over all the partitions scanned.
		float xD, yD, sqDist, min = Integer.MAX_VALUE;
		int playerRadius, partValue;
		boolean touching, lockCollision;
		float touchDist;
		Food foodTarget = null;

		if (player.isVisibleToLocal || groupId == player.group) {

			// Current player partition
			partValue = player.getPartitionValue();

			// All good to go
			if (partValue >= 0 && partValue < Env.PART_COUNT_TOTAL) {
				Coord playerPosition = player.getScreenPosition();
				Coord part = player.getPartition();

				for (int i = -Env.PART_AROUND_X; i <= Env.PART_AROUND_X; i++)
					for (int j = -Env.PART_AROUND_Y; j <= Env.PART_AROUND_Y; j++) {
						// a fully hidden player only scans its own row and column
						if(player.isFullyHidden && (i != 0 && j != 0)) {
							continue;
						}
						// Locate next partition by scanning it's surroundings
						int px = part.x + i;
						int py = part.y + j;
						partValue = Env.PART_COUNT_IN_LINE * px + py;

						// All good to go
						if (partValue >= Env.PART_COUNT_TOTAL || px < 0 || py < 0)
							continue;

						IntMap<Food> foodHere = FoodStorage.get(partValue);
						if (foodHere != null) {
							for (Food foodModel : foodHere.values()) {
								// Eating removes the food from this map while it is iterated, which can
								// leave the iterator on an emptied slot, as in foodMoverDo.
								if (foodModel == null)
									continue;

								// unlock food that stayed locked too long and skip it this time
								if (foodModel.lockedByPlayerId != -1) {
									foodModel.lockedTime += delta;
									// A lock held longer than 2 units of delta is released, and
									// that food is skipped for this call.
									if (foodModel.lockedTime > 2) {
										foodModel.lockedByPlayerId = -1;
										foodModel.lockedTime = 0;
										continue;
									}
								}
								
								if(player.isFullyHidden && i == 0 && j == 0) {
									// a fully hidden player eats food of its own partition by chance
									if(Math.random() < player.hungry && !foodModel.isEaten && foodModel.lockedByPlayerId == -1) {
										eatFood(foodModel);
										player.grow(foodModel.points);
									}
								} else if (i >= -1 && i <= 1 && j >= -1 && j <= 1) {
									// Collisions are only checked in partitions next to the player

									xD = foodModel.x - playerPosition.x;
									yD = foodModel.y - playerPosition.y;

									sqDist = xD * xD + yD * yD;
									playerRadius = player.getSize() / 2;
									touchDist = (foodModel.radius + playerRadius) * (foodModel.radius + playerRadius);

									lockCollision = false;
									// 6400 is 80 squared. Food within 80 pixels beyond touching
									// range, measured as squared distance, gets locked and pulled.
									if (sqDist <= touchDist + 6400f)
										lockCollision = true;

									// If food is not locked and near the player
									if (!foodModel.isEaten && lockCollision) {
										// lock it
										if (foodModel.lockedByPlayerId == -1)
											foodModel.lockedByPlayerId = player.playerId;
									}

									// move food towards player until it hits player
									if (foodModel.lockedByPlayerId == player.playerId && lockCollision) {
										// Each call moves the food 3% of the way toward the
										// player's world position. Casting to int truncates the
										// coordinates.
										if(player.isLocal || player.isVisibleToLocal) {
											forLerp.x = foodModel.x;
											forLerp.y = foodModel.y;
											forLerp.lerp(player.worldPosition, 0.03f);
											foodModel.x = (int) forLerp.x;	
											foodModel.y = (int) forLerp.y;
										}

										// If collision, we need to eat the food
										if (player.isLocal || player.isVisibleToLocal) {
											// Eating uses the distance from before this call's
											// pull, so the food is eaten a call after it first
											// touches.
											touching = (sqDist <= touchDist);

											if (!foodModel.isEaten && touching) {
												eatFood(foodModel);
												player.grow(foodModel.points);
											}
										}
									}

									// calculate food target for player (regardless or local or remote)
									if (player.isAttacking) {
										foodTarget = null;
										player.isGoingForFood = false;
									} else if ((!player.isLocal || Game.autopilot) && (player.isVisibleToLocal || frame % 2 == 0)) {
										// Selects the nearest food to eat
										if (!foodModel.isEaten && sqDist < min) {
											min = sqDist;
											foodTarget = foodModel;
										}
									}
								}

								// animate and draw food for the local player
								if (player.isLocal() && !foodModel.isEaten) {
									// The offset bounces between -5 and 5. Its speed scales with
									// the radius, so bigger food shakes faster.
									if (foodModel.offset < -5) {
										foodModel.sign = 1;
										foodModel.offset = -5;
									}
									if (foodModel.offset > 5) {
										foodModel.sign = -1;
										foodModel.offset = 5;
									}
									foodModel.offset = foodModel.offset + foodModel.sign * foodModel.radius * 0.01f;
									foodModel.offX = foodModel.offset * foodModel.shakeDir.x;
									foodModel.offY = foodModel.offset * foodModel.shakeDir.y;

									foodModel.realX = (int) (foodModel.x + foodModel.offX);
									foodModel.realY = (int) (foodModel.y + foodModel.offY);

									sprite.setPosition(foodModel.realX - foodModel.radius,
											foodModel.realY - foodModel.radius);

									float addScale = 1f;
									// Leftover food skips the grow-in animation and appears at
									// full size at once.
									if(!foodModel.appeared) {
										if(foodModel.appearScale < 1f && !foodModel.isLeftover) {
											foodModel.appearScale = foodModel.appearScale + 0.02f;
											addScale = foodModel.appearScale;
										} else {
											foodModel.appeared = true;
											foodModel.appearScale = 1f;
										}
										
									}
									sprite.setSize(foodModel.size * Global.camScale * addScale, foodModel.size * Global.camScale * addScale);

									if (Debug.VISUALIZE && foodModel.nextTarget)
										sprite.setColor(Color.MAGENTA);
									else
										sprite.setColor(foodModel.color);
									 // This flag keeps food the local player can see from being
									 // moved by foodMoverDo. It is cleared again after that row is
									 // processed.
									 foodModel.isVisibleToLocal = true;
									 // GlowingFood holds at most MAX_GLOW_FOOD entries per frame.
									 // The index is advanced only while there is room.
									 if (foodModel.isLeftover && Game.GameManager.glowingFoodCount < Env.MAX_GLOW_FOOD) {
											if(foodModel.glowAlpha == 0) {
												// The starting glow is between 0.01 and about 0.34,
												// and it may rise 0.2 above that.
												foodModel.glowAlpha = (float)Math.random() / 3 + 0.01f;
																								
												foodModel.glowSign = 1f;
												foodModel.maxGlow = foodModel.glowAlpha + 0.2f;
											}
											Game.GameManager.GlowingFood[Game.GameManager.glowingFoodCount++] = foodModel;
										}
									 
									sprite.draw(batch);
									visibleFoodCount++;
								}
							}
						}

						// This is reset after every partition, so only a target found by this
						// point sets it back to true.
						player.isGoingForFood = false;

						if (foodTarget != null) {
							if(!player.isRunningAway) {
								foodTarget.nextTarget = true;
								player.setDestination(foodTarget.x, foodTarget.y);
								player.isGoingForFood = true;
							}
						}
					}
			}
		}
	}

	/** Moves surplus food to partitions lacking food, every few calls */
	public void foodMover() {
		// The mover runs on every fourth call.
		if (delay++ < 3)
			return;

		delay = 0;

		foodMoverDo();
	}

	/** Moves surplus food of one row to partitions lacking food */
	public void foodMoverDo() {

		// Each run handles one row and wraps after the last one. A full sweep takes
		// PART_COUNT_IN_LINE runs.
		if (row >= Env.PART_COUNT_IN_LINE - 1)
			row = -1;
		row++;

		for (int j = 0; j < Env.PART_COUNT_IN_LINE; j++) {
			int part = row * Env.PART_COUNT_IN_LINE + j;
			int need = FoodMatrix[part];

			// add to stack
			if (FoodStorage.containsKey(part)) {
				IntMap<Food> foodHere = FoodStorage.get(part);
				if (!underStockMatrix[part] && foodHere.size < need) {
					underStockFood.addLast(new Coord(row, j));
					// This flag is cleared when the partition's coord is taken off the queue.
					underStockMatrix[part] = true; // avoid queueing the same partition twice
				}

				// extract from stack and recycle
				if (foodHere.size > need && underStockFood.size > 0) {
					for (Food foodModel : foodHere.values()) {

						// Food that is eaten, locked or visible to the local player is never
						// moved.
						if (foodModel != null && !foodModel.isEaten && foodModel.lockedByPlayerId == -1 && !foodModel.isVisibleToLocal) {
							// adds
							if (underStockFood.size > 0) {

								Coord where = underStockFood.removeFirst();

								int x = where.x * Env.PART_SIZE;
								int y = where.y * Env.PART_SIZE;

								int offsetX = (int) (Math.random() * Env.PART_SIZE);
								if (offsetX == 0)
									offsetX = 20;
								if (offsetX == Env.PART_SIZE)
									offsetX = Env.PART_SIZE - 20;

								int offsetY = (int) (Math.random() * Env.PART_SIZE);
								if (offsetY == 0)
									offsetY = 20;
								if (offsetY == Env.PART_SIZE)
									offsetY = Env.PART_SIZE - 20;

								v.x = x + offsetX;
								v.y = y + offsetY;

								// If the random point falls outside the world, the Coord is still
								// used up and the food stays where it was; the partition can be
								// queued again.
								if (v.dst2(middle) < Env.WORLD_RADIUS_SQUARED - 32) {
									foodModel.isLeftover = false;
									saveFoodAtPosition(x + offsetX, y + offsetY, foodModel);
								}
								int newPart = where.x * Env.PART_COUNT_IN_LINE + where.y;
								underStockMatrix[newPart] = false;
							}
						}
						if (foodModel != null)
							foodModel.isVisibleToLocal = false;
					}
				}
			}
		}
	}

	public void dispose() {
		foodTexture.dispose();
		glowTexture.dispose();

	}
}
