/*
 * Simulates one snake-like player: a head that steers toward a target direction, plus a tail of
 * pooled Body pieces that follow it, and the score, size and bot behaviour that go with them. Each
 * frame move() runs a fixed pipeline: forced-destination and boost timers, attack and flee
 * bookkeeping, turning, advancing, publishing visibility, registering in the partition grid,
 * collision and world-edge checks, boost food shedding, tail following and finally polling for new
 * instructions. Players and tail pieces are bucketed by a partition value x*PART_COUNT_IN_LINE + y
 * in the maps kept by Game.PlayerManager, which this class updates itself. grow() and shrink()
 * change scale, radius, piece spacing, turn rate and speed together.
 */
package com.ixrelio.snakeworm.zoneio;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.IntMap;

/**
 * Players sort by descending score, so a sorted leaderboard puts the highest score first.
 */
public class Player implements Comparable {
	
	/**
	 * group is compared with the grp argument of move(delta, grp) to force collision checks on
	 * frames that would otherwise skip them.
	 */
	public int score, group, rank, speedGlowIndex;
	public int skinId = -1;
	/**
	 * Keys this player in the PartPlayers maps and is compared with Body.playerId so a head never
	 * collides with its own tail.
	 */
	int playerId;
	public String playerName;
	public boolean dontLeaveTail, isAttacking;
	public Player attackTo;
	public Body runningFrom;
	public float lifeTime;
	
	//player body pieces
	Body[] Tail = new Body[Env.MAX_TAIL_SIZE];
	
	/**
	 * Base head diameter at scale 1; the current size is always recomputed as START_PLAYER_SIZE *
	 * scale, so at scale 1.5 the size is 96.
	 */
	int START_PLAYER_SIZE = 64;
	/**
	 * Integer copy of worldPosition, refreshed in nextPosition; steering, partitioning, collision
	 * quadrant choice and the zone check all read this truncated position.
	 */
	Coord screenPosition  = new Coord();
	Coord mapPosition   = new Coord();
	Vector2 worldPosition = new Vector2();
	/**
	 * nextDestination is the wander target used while a bot is off the local screen;
	 * importantDestination is a forced target that overrides other behaviour until its timeout
	 * runs out or it is reached.
	 */
	Vector2 nextDestination = new Vector2();
	Vector2 importantDestination = new Vector2();
	
	int curPlayerSize   = START_PLAYER_SIZE;
	/**
	 * Half the size with integer division, 32 at the start; used for contact distances and screen
	 * margins.
	 */
	int curPlayerRadius = curPlayerSize/2;
	
	//the direction to what player is moving
	Vector2 curDirection = new Vector2(1, 0);
	//the direction to what player is going to change
	Vector2 newDirection = new Vector2(1, 0);
	
	/**
	 * The partition the head is in; prevPartitionValue -1 marks a player not yet registered in any
	 * PartPlayers map.
	 */
	Coord curPartition = new Coord();
	int prevPartitionValue = -1;
	int curPartitionValue = 0;
	
	/**
	 * Turn rate passed to Vector2.rotate, so it is in degrees per unit of delta; each grown piece
	 * lowers it and each removed piece raises it back.
	 */
	float rotSpeed = Env.MAX_ROT_SPEED;
	float baseSpeed    = Env.SPEED;
	float curSpeed = baseSpeed;
	
	boolean isBot = false;
	boolean isLocal = false;
	boolean isDead = false;
	
	/**
	 * addPoints and removePoints accumulate score changes until they reach the growth trigger for
	 * the current score band.
	 */
	int addPoints, addScale, removePoints;
	
	float scale = 1f;
	/**
	 * Spacing kept between consecutive tail pieces; recomputed from scale on every size change.
	 */
	float distanceFactor = Env.BASE_DISTANCE;
	//length of current tail
	public int  tailLength = 0;
	
	/**
	 * Both timers count down by delta; while colldownDur is positive attack() refuses to start a
	 * new attack.
	 */
	float attackDur   = 0;
	float colldownDur = 0;
	
	boolean isVisibleToLocal = false;
	boolean isRunningAway = false;
	boolean isUnderAttack = false;
	public boolean isGoingForFood = false;
	
	int runningAwayCount = 300;//counter for avoiding big turns every frame;
	
	boolean isSpeeding = false;
	
	/**
	 * Extra squared margin added to the contact distance when a bot looks for threats; it equals
	 * curPlayerSize * visionCoeff, for example 64 * 2048 = 131072, and doubles while boosting.
	 */
	int visionDist = 0;
	int defVisionCoeff = 2048;
	int visionCoeff = defVisionCoeff;
	
	/**
	 * Set when the head is off the local player's screen and cleared as soon as any tail piece is
	 * on it; hidden players skip half their collision checks, shed no food and wander instead of
	 * fighting.
	 */
	boolean isFullyHidden = false;
	
	ShapeRenderer shapeRenderer;
	Sprite partSprite;
	
	/**
	 * Remaining time of a timed boost; 0 means the boost is not timed and lasts until boostOff is
	 * called elsewhere.
	 */
	float speedCountdown = 0;
	public Vector2 attackPoint = new Vector2();
	float lastRotSpeed = 0;
	/**
	 * Squared distance to the nearest threat found by collision(); handleAttack uses it to choose
	 * between fleeing and chasing.
	 */
	float sqrDistToDanger  = 0;
	
	float hungry = 0.1f;
	
	public Color color = new Color(Color.WHITE);

	boolean isKamikadze, isBlind;
	
	/**
	 * Tail pieces that are on screen while boosting this frame; the count is reset at the start of
	 * every move and capped at MAX_SPEEDING_GLOW.
	 */
	Body[] SpeedingBodies;
	
	int MAX_SPEEDING_GLOW = 4095;
	int speedingBodiesCount;
	
	boolean hasNextDestination = false;
	/**
	 * Nonzero while a forced destination is active; importantDestination() counts it down and
	 * clamps it to exactly 0 when it ends.
	 */
	float importantDestinationTimeout = 0;
	
	float camScale = 1;
	public float prevHeadAngle = 0;
	float poopTime = 0;
	
	/**
	 * Frame counter cycling through 0 to 61; even values run partition, collision and
	 * tail-partition updates.
	 */
	int frame = 0;
	/**
	 * Cursor holding the position of the previous link while the tail is walked from the head
	 * outward.
	 */
	Vector2 prevPos = new Vector2();
	Group head;
	
	Image crownSprite, face, eyeSprite1, eyeSprite2;
	
	/**
	 * Call counters that throttle getLocalPlayerInstructions and getBotInstructions to one run per
	 * many frames.
	 */
	int localInstructionsDelay = 0;
	int delay = 0;
	
	/**
	 * Builds the head visuals from textures held by Game.PlayerManager and Game.GameManager, so
	 * those must be loaded before any Player is created; the head group stacks the face under the
	 * two eyes.
	 */
	public Player() {
		SpeedingBodies = new Body[MAX_SPEEDING_GLOW + 1];
		
		if ( Debug.VISUALIZE )
			shapeRenderer = new ShapeRenderer();
		
		if ( Debug.SHOW_PARTITIONS ) {
			partSprite = new Sprite(Game.PlayerManager.squareTexture);
		}
		
		face = new Image(Game.PlayerManager.bodies[0]);
		eyeSprite1 = new Image(Game.GameManager.eyeTexture);
		eyeSprite2 = new Image(Game.GameManager.eyeTexture);
		
		crownSprite = new Image(Game.PlayerManager.crown);
		
		head = new Group();
		
		head.addActor(face);
		head.addActor(eyeSprite1);
		head.addActor(eyeSprite2);
		
		crownSprite.setVisible(false);
    }
	
	/**
	 * Restores gameplay state so a pooled Player can be reused. The Tail array, playerId, group,
	 * color, frame counters and head visuals are left as they are. Position and destination
	 * vectors are replaced with new objects rather than zeroed, so anything still holding the old
	 * objects keeps the old values.
	 */
	public void reset() {
		
		curPlayerSize   = START_PLAYER_SIZE;
		curPlayerRadius = curPlayerSize/2;
		
		prevPartitionValue = -1;
		curPartitionValue = 0;
		
		rotSpeed = Env.MAX_ROT_SPEED;
		baseSpeed    = Env.SPEED;
		curSpeed = baseSpeed;
		
		isBot = false;
		isLocal = false;
		isDead = false;
		
		score = Env.START_SCORE;
		addPoints = 0;
		addScale = 0;
		scale = 1f;
		
		distanceFactor = Env.BASE_DISTANCE;
		tailLength = 0;
		
		isVisibleToLocal = false;
		isRunningAway = false;
		
		isGoingForFood = false;
		
		runningAwayCount = 300;
		isSpeeding = false;
		visionDist = 0;
		
		isFullyHidden = false;
		dontLeaveTail = false;
		isAttacking = false;
		isUnderAttack = false;
		
		attackTo = null;
		runningFrom = null;
		playerName = null; 
	    speedCountdown = 0;
	    attackDur   = 0;
	    colldownDur = 0;
	    lastRotSpeed = 0;
	    sqrDistToDanger  = 0;
		hungry = 0.01f;
		skinId = -1;
		rank = 0;

		speedGlowIndex = 0;
		isKamikadze = false;
		isBlind = false;
		
		visionCoeff = defVisionCoeff;
		
		importantDestination = new Vector2();
		nextDestination = new Vector2();
		worldPosition = new Vector2();
		screenPosition = new Coord();
		mapPosition = new Coord();
		
		hasNextDestination = false;
		importantDestinationTimeout = 0;
		lifeTime = 0;
		
		removePoints = 0;
		
		//scale in local player camera
		camScale = 1;
		prevHeadAngle = 0;
	}
	
	public void setSkin(int id) {		
		// Reapplies the skin only when the id actually changes, to the head and to each live piece
		// from index 0 to tailLength - 1.
		boolean reskin = (skinId != id);
		skinId = id;
		
		if ( reskin ) {
			Game.SkinManager.applyForHead(this);
			
			for(int i = 0; i < tailLength; i++) {
				Body b = Tail[i];
				Game.SkinManager.applyForBody(b);
			}
		}
	}
	
	@Override
	public int compareTo(Object obj) {
		// Returns -1 when this score is higher, for example 50 against 30, so an ascending sort
		// yields descending scores; equal scores return 0.
		Player other = (Player) obj;
		if (score < other.score) {
			return 1;
		} else if (score > other.score)	{
			return -1;
		} else {
			return 0;
		}
	}

	public void setBot() {
		isBot = true;
	}
	
	public void setLocal() {
		isLocal = true;
	}
	
	public boolean isLocal() {
		return isLocal;
	}
	
	public boolean isBot() {
		return isBot;
	}
	
	/*
	 * changeDirection when player only need to get the axis to change one
	 */
	public void changeDirectionToScreenPosition(int mouseX, int mouseY) {
		//mouse coordinates on screen don't change when camera moves but in world they do, so convert them to world position
		int mouseWorldPosX = mouseX - Env.StartScreenWidth/2 + screenPosition.x;
		int mouseWorldPosY = mouseY - Env.StartScreenHeight/2 + screenPosition.y;
		
		setDestination(mouseWorldPosX, mouseWorldPosY);
	}
	
	//do it with keyboard or anything
	public void changeDirectionToVector(int dirX, int dirY) {
		// Only sets the wanted direction; the actual heading turns toward it gradually in
		// turnToDirection.
		newDirection.x = dirX;
		newDirection.y = dirY;
		newDirection.nor();
	}
	
	/**
	 * A positive time starts forced steering that importantDestination() re-applies on every move
	 * until it expires or the head arrives.
	 */
	public void setDestinationImportant(float x, float y, float time) {
		importantDestinationTimeout = time;
		importantDestination.x = x;
		importantDestination.y = y;
		
		isGoingForFood = false;
		
		setDestination(x, y);
	}
	
	public void setDestination(float x, float y) {
		// The vector from the head to the target, normalised; the heading turns toward it over the
		// following frames.
		newDirection.x = x - screenPosition.x;
		newDirection.y = y - screenPosition.y;
		
		newDirection.nor();
	}
	
	/**
	 * Only the float position changes; screenPosition and the partition catch up on the next
	 * nextPosition call.
	 */
	public void setPosition(int x, int y) {
		worldPosition.x = x;
		worldPosition.y = y;
	}
	
	public void move(float delta) {
		// Passing -1 as the group disables the forced-collision path in move, so collisions run
		// only on even frames.
		move(delta, -1);
	}
	
	/**
	 * Ends fleeing when the threat piece is gone or its owner is dead, or when the counter runs
	 * out; the counter only drops on frames when the player is not also attacking.
	 */
	void checkRunningAwayMode() {
		if (isRunningAway) {
			if (runningFrom == null || runningFrom.player.isDead) {
				isRunningAway = false;
				runningAwayCount = 0;
			}
			
			//count down only while not attacking
			if (!isAttacking) {
				runningAwayCount--;
				if (runningAwayCount <= 0) {
					isRunningAway = false;
					runningAwayCount = 0;
				}
			}
			
			if ( Debug.VISUALIZE ) {
				if (isRunningAway && runningFrom != null)
					runningFrom.isTestColored = true;
			}
		}
	}
	
	/**
	 * Counts down the attack; on expiry it releases the target's under-attack flag and starts a
	 * cooldown.
	 */
	void checkAttackingMode(float delta) {
		if (isAttacking) {
			if (attackTo == null || attackTo.isDead) {
				isAttacking = false;
			}
			attackDur -= delta;
			
			if (attackDur <= 0) {
				isAttacking = false;
				attackTo.isUnderAttack = false;
				attackTo = null;
				attackDur = 0;
				// Cooldown falls in the range 15 up to 45: 15 plus a random value below 30.
				colldownDur = (float) (Math.random()*30) + 15;
			}
		}
		
		if (colldownDur > 0) {
			colldownDur -= delta;
		}
	}
	
	/**
	 * Runs every frame after collision may have set fleeing state, so a kamikaze bot never keeps
	 * fleeing.
	 */
	void kamikadzeCheck() {
		if (isKamikadze) {
			isRunningAway = false;
			runningFrom = null;
			runningAwayCount = 0;
		}
	}
	
	/**
	 * Only a timed boost, one with a positive countdown, is turned off here; an untimed boost
	 * continues.
	 */
	void speedingCheck(float delta) {
		//player speeding checking
		if (isSpeeding && speedCountdown > 0) {
			speedCountdown -= delta;
			if (speedCountdown <= 0) {
				boostOff();
				speedCountdown = 0;
			}
		}
	}
	
	/**
	 * While the timeout is nonzero, the player is steered to the forced target and any attack,
	 * food seeking or fleeing is cancelled. Arrival counts as being within two radii on both axes,
	 * 64 units at start size. Arrival zeroes the timeout, and a negative remainder is clamped to 0
	 * because only the != 0 test ends the mode.
	 */
	void importantDestination(float delta) {
		if (importantDestinationTimeout != 0) {
			importantDestinationTimeout -= delta;
			
			if (	Math.abs(importantDestination.x - worldPosition.x) <= curPlayerRadius*2
				&& 	Math.abs(importantDestination.y - worldPosition.y) <= curPlayerRadius*2 ) {
				importantDestinationTimeout = 0;
			} else {
				setDestination(importantDestination.x, importantDestination.y);
				if (isAttacking) {
					isAttacking = false;
					attackTo.isUnderAttack = false;
					attackTo = null;
					attackDur = 0;
				}
				isGoingForFood = false;
				isRunningAway = false;
			}
			
			if (importantDestinationTimeout < 0) {
				importantDestinationTimeout = 0;
			}
		}
	}
	
	void nextPosition(float delta) {
		// Straight-line step along the current heading; distance per frame is curSpeed * delta.
		worldPosition.x += curDirection.x * curSpeed * delta;
		worldPosition.y += curDirection.y * curSpeed * delta;
		
		screenPosition.x = (int) worldPosition.x;
		screenPosition.y = (int) worldPosition.y;
		
		// Integer division picks the grid cell; for example, with PART_SIZE 500 and 20 cells per
		// line, a head at (1250, 730) is in cell (2, 1), value 2*20+1 = 41.
		curPartition.x = screenPosition.x/Env.PART_SIZE;
		curPartition.y = screenPosition.y/Env.PART_SIZE;
		curPartitionValue = curPartition.x*Env.PART_COUNT_IN_LINE + curPartition.y;
		
		// The local player publishes its position and partition so the other players can test
		// visibility against it.
		if (isLocal) {
			Env.LocalPlayerPosition.x = screenPosition.x;
			Env.LocalPlayerPosition.y = screenPosition.y;
			Global.LocalPlayerPartitionValue = curPartitionValue;
			Global.LocalPlayerPartition.x = curPartition.x;
			Global.LocalPlayerPartition.y = curPartition.y; 
		}
	}
	
	/**
	 * Vector2.angle returns degrees in 0 to 360, so a raw difference above 180 is reversed to turn
	 * the short way. For example, with the heading at 350 and the target at 10, the difference of
	 * -340 becomes 340, so the rotation goes positive through 0. Within 2 degrees the heading is
	 * left as it is, and each step turns by delta*rotSpeed, even if that overshoots.
	 */
	void turnToDirection(float delta) {
		//check if the player need to turn
		float angle  = newDirection.angle() - curDirection.angle();
		if (Math.abs(angle) > 180) {
			angle = curDirection.angle() - newDirection.angle();
		}
		
		float dir = 1;
		if (angle < 0) {
			
			dir = -1;
		} 
				
		if (Math.abs(angle) > 2) {
			curDirection.rotate(dir*delta*rotSpeed);
		}
	}
	
	/**
	 * Aims at a point 180*scale ahead of the target's head along its heading. If the target is
	 * also the piece being fled, the squared distance picks a band: close in, the player runs
	 * straight away; far out, it goes for the intercept; in between, the heading is kept. The
	 * attack time is refreshed to 8 up to 18 each time. Otherwise the player steers to the
	 * intercept with boost on.
	 */
	void handleAttack() {
		if ( isAttacking) {
			
			attackPoint.x = attackTo.worldPosition.x + attackTo.curDirection.x*180*scale;
			attackPoint.y = attackTo.worldPosition.y + attackTo.curDirection.y*180*scale;
			
			if ( isRunningAway && runningFrom.playerId == attackTo.playerId ) {
				
				float addDistNear   = (float) (20000 + Math.random() * 20000);
				float addDistFar    = (float) (40000 + Math.random() * 20000);
				
				if ( isBlind ) {
					// A blind bot halves the near band and divides the far band by 3, so it chases
					// and flees from closer in.
					addDistNear /= 2;
					addDistFar  /= 3;
				}
				
				// Squared contact distance, the same measure collision() uses, so it compares
				// directly with sqrDistToDanger.
				float dist = (curPlayerRadius + runningFrom.radius)*(curPlayerRadius + runningFrom.radius);
				
				attackDur = (float) (Math.random()*10) + 8;
				
				if ( sqrDistToDanger <= dist + addDistNear ) {
					newDirection.x = worldPosition.x - runningFrom.position.x;
					newDirection.y = worldPosition.y - runningFrom.position.y;
				} else if ( sqrDistToDanger > dist + addDistFar ) {
					setDestination(attackPoint.x, attackPoint.y);
				}
			}
			
			if ( !isRunningAway  && attackTo != null && !attackTo.isDead) {
				setDestination(attackPoint.x, attackPoint.y);
				
				boostOn();
			}
		}		
	}
	
	void blindCheck() {
		if (isBlind) {
			// Integer division gives 682; the new coefficient only reaches visionDist the next
			// time size or boost recomputes it.
			visionCoeff = defVisionCoeff/3; 
		}
	}
	
	/**
	 * The margin uses the full screen width and height around the local player plus the radius,
	 * wider than the visible half-screen. Visible players are appended to
	 * GameManager.VisiblePlayers, which holds at most MAX_PLAYERS - 1 entries.
	 */
	void visibilityToLocal() {
		if (		Math.abs(screenPosition.x - Env.LocalPlayerPosition.x) <= Env.CurrentScreenWidth + curPlayerRadius
				&&   Math.abs(screenPosition.y - Env.LocalPlayerPosition.y) <= Env.CurrentScreenHeight   + curPlayerRadius ) {
			isVisibleToLocal = true;
		} else {
			isVisibleToLocal = false;
		}
		
		if ( isVisibleToLocal && Game.GameManager.visiblePlayersCount < Env.MAX_PLAYERS - 1) {
			Game.GameManager.VisiblePlayers[Game.GameManager.visiblePlayersCount] = this;
			Game.GameManager.visiblePlayersCount++;
		}
	}
	
	/**
	 * Moves this player's entry between the per-partition maps only when the cell changes,
	 * creating a map the first time a cell is used; on first registration the previous value is
	 * -1.
	 */
	void changePartition() {
		//remove from old partition
		//add to new partition
		//moves it only if partition number really changed
		if (prevPartitionValue != curPartitionValue) {
			
			if (Game.PlayerManager.PartPlayers.containsKey(prevPartitionValue)) {
				IntMap<Player> playersInPrevPartition = Game.PlayerManager.PartPlayers.get(prevPartitionValue);
				playersInPrevPartition.remove(playerId);
			}
			
			IntMap<Player> playersInCurPartition;
			if (Game.PlayerManager.PartPlayers.containsKey(curPartitionValue)) {
				playersInCurPartition = Game.PlayerManager.PartPlayers.get(curPartitionValue);
			} else {
				playersInCurPartition = new IntMap<Player>();
				Game.PlayerManager.PartPlayers.put(curPartitionValue, playersInCurPartition);
			}
			playersInCurPartition.put(playerId, this);
			prevPartitionValue = curPartitionValue;
		}		
	}
	
	/**
	 * While boosting, every 0.3 of accumulated time sheds score and possibly one tail piece. The
	 * timer also runs when not boosting, so the first shed can happen on the first boosted frame.
	 * Food appears only when shrink actually removes a piece, within 16 units of that piece's
	 * position.
	 */
	void poopHandler(float delta) {
		poopTime += delta;
		if ( isSpeeding && poopTime > 0.3f ) {
			poopTime = 0;
			if (tailLength <= Env.MIN_TAIL_SIZE || score < 11) {
				//disable boost;
				boostOff();
			} else {
				if ( !Debug.NO_SHRINK ) {
					// Points are uniform between MIN_FOOD_POINTS and MAX_FOOD_POINTS, both ends
					// included.
					int points = Game.FoodManager.rand.nextInt(Env.MAX_FOOD_POINTS - Env.MIN_FOOD_POINTS + 1) + Env.MIN_FOOD_POINTS;
					Vector2 pos = shrink(points);
					if (pos != null) {
						Game.FoodManager.createFoodAtPosition((int)(pos.x + (Math.random()-0.5)*32), (int)(pos.y + (Math.random()-0.5)*32), false, points);
					}
				}
			}
		}
	}
	
	/**
	 * Run by the local player every other frame. It scans a window of cells around its own cell
	 * and marks tail pieces within the screen size plus two local radii as visible. Pieces of
	 * players already flagged fully hidden are skipped.
	 */
	void showNearestBots() {
		//marks all tails in the visible screen window
		Coord part = curPartition;
		for (int i = -Env.PART_AROUND_X; i <= Env.PART_AROUND_X; i++) {			
			for (int j = -Env.PART_AROUND_Y; j <= Env.PART_AROUND_Y; j++) {
				int px = part.x + i;
				int py = part.y + j;
				int pvalue = Env.PART_COUNT_IN_LINE*px + py;
				if (pvalue < 0 || pvalue >= Env.PART_COUNT_TOTAL || px < 0 || py < 0) continue;
				
				IntMap<Body> bodiesInCurPartition = Game.PlayerManager.PartTails[pvalue];
				if (bodiesInCurPartition == null) continue;
				
				for ( Body b : bodiesInCurPartition.values() ) {
					if ( b.player.isFullyHidden ) continue;
					
					b.isVisibleToLocal = false;
					float diffx = b.position.x - Env.LocalPlayerPosition.x;
					if (diffx < 0) diffx = -diffx;
					float diffy = b.position.y - Env.LocalPlayerPosition.y;
					if (diffy < 0) diffy = -diffy;
					if (		diffx <= Env.CurrentScreenWidth + curPlayerRadius*2
						&&  diffy <= Env.CurrentScreenHeight + curPlayerRadius*2) {
						b.isVisibleToLocal = true;
						b.player.isFullyHidden = false;
					}
				}
			}		
		}
	}
	
	/**
	 * Checks only the head's own cell plus its neighbours on the side of the cell midpoint the
	 * head is on, at most a 2x2 block. For example, a head left of and above the midpoint checks x
	 * offsets -1..0 and y offsets 0..1. Exactly on the midpoint, only offset 0 is used on that
	 * axis. Hidden players skip about half of their checks at random.
	 */
	void collision() {
		
		if (isFullyHidden) {
			if ( Math.random() < 0.5) return;
		}
				
		int leftX   = curPartition.x*Env.PART_SIZE;
		int bottomY = curPartition.y*Env.PART_SIZE;
		float middleX = leftX + Env.PART_SIZE/2f;
		float middleY = bottomY + Env.PART_SIZE/2f;
		int x1 = 0, x2 = 0;
		int y1 = 0, y2 = 0;
		
		if (screenPosition.x < middleX) {
			x1 = -1;
			x2 = 0;
		} else if (screenPosition.x > middleX) {
			x1 = 0;
			x2 = 1;
		}
		
		if (screenPosition.y < middleY) {
			y1 = -1;
			y2 = 0;
		} else if (screenPosition.y > middleY) {
			y1 = 0;
			y2 = 1;
		}
		
		// Tracks the closest threat seen so far, so a bot flees from the nearest piece rather than
		// the last one found.
		float nearestDanger = Integer.MAX_VALUE;
		
		for (int i = x1; i <= x2; i++) {
			for (int j = y1; j <= y2; j++) {
				int px2 = curPartition.x + i;
				int py2 = curPartition.y + j;
				
				int tempPartValue = Env.PART_COUNT_IN_LINE*px2 + py2; 
				if (tempPartValue < 0 || tempPartValue >= Env.PART_COUNT_TOTAL) {
					System.out.println("Oops1");
					continue;
				}
				
				IntMap<Body> bodiesInCurPartition = Game.PlayerManager.PartTails[tempPartValue];
				if (bodiesInCurPartition == null) continue;
				
				for ( Body body : bodiesInCurPartition.values() ) {
					if ( playerId == body.playerId ) continue;
					
					Vector2 bodyPos = body.position;
					float xD = bodyPos.x - worldPosition.x;
					float yD = bodyPos.y - worldPosition.y;
					float sqrDist = xD*xD + yD*yD;
					
					// Squared sum of the two radii, so no square root is needed; two start-size
					// pieces give 64*64 = 4096.
					float dist = (curPlayerRadius + body.radius)*(curPlayerRadius + body.radius);
					
					//run away if we have big enough risk
					if ( isBot && !body.player.isDead ) {
						
						float turnDist = dist + visionDist;
						
						if ( sqrDist <= turnDist ) {
							if ( sqrDist < nearestDanger ) {
								
								nearestDanger = sqrDist;
								sqrDistToDanger = sqrDist;
								newDirection.x = worldPosition.x - body.position.x;
								newDirection.y = worldPosition.y - body.position.y;
								
								isRunningAway = true;
								if (!isAttacking)
									boostOff();
								runningFrom  = body;
								runningAwayCount = 60;
							}
						}
					}

					boolean collision = sqrDist <= dist;
					
					//colliding
					if ( collision && !isDead && !body.player.isDead) {
						
						if ( isLocal ) {
							
							if ( Global.godMode ) continue;
							if ( body.isVisibleToLocal && !body.isFree && !body.player.isDead) {
								if ( lifeTime < 0.1f || body.player.lifeTime < 0.1f ) {
									body.player.dontLeaveTail = true;
									Game.PlayerManager.diePlayer(body.player, null);
									return;
		                        } else {
		                        	Game.PlayerManager.diePlayer(this, body.player);
									return;
								}
							}
							
						} else if( !Debug.BOT_NO_DIE ) {
							if ( !isVisibleToLocal && !body.player.isVisibleToLocal ) {
								if ( isFullyHidden && body.player.isFullyHidden ) continue;
								if ( tailLength >= body.player.tailLength ) {
									Game.PlayerManager.diePlayer(body.player, this);
									return;
								} else {
									Game.PlayerManager.diePlayer(this, body.player);
									return;	
								}
							} else {
								Game.PlayerManager.diePlayer(this, body.player);
								return;
							}
						}
					}
				}
			}				
		}
	}
	
	//out of playing zone check
	void outOfZoneCheck() {
		float xD = screenPosition.x - Env.WORLD_CENTER;
		float yD = screenPosition.y - Env.WORLD_CENTER;
		float sqDist = xD*xD + yD*yD;
		
		// Leaving the world's squared radius by more than this player's own squared radius kills
		// the player.
		if ( sqDist > Env.WORLD_RADIUS_SQUARED + curPlayerRadius*curPlayerRadius ) {
			// Only a death on the local screen sets dontLeaveTail before the death is handed to
			// PlayerManager.
			if (isVisibleToLocal) dontLeaveTail = true;
			
			Game.PlayerManager.diePlayer(this, null);
		} else if ( sqDist > Env.WORLD_RADIUS_SQUARED - Env.CurrentScreenWidthHalf*Env.CurrentScreenWidthHalf ) {
			if ( isBot ) {
				setDestination(Env.WORLD_CENTER, Env.WORLD_CENTER);
			}
		}
	}
	
	/**
	 * Each piece has two candidates. One is snapped distanceFactor behind its predecessor along
	 * the line between them. The other is crept toward the predecessor by 0.48*speed*delta. The
	 * one closer to the predecessor wins. With a spacing of 20 and a creep of 5, a piece at 30
	 * snaps to 20, while a piece at 10 creeps to 5 and is marked as dragging.
	 */
	void bodyPieceDir(Body b, float delta) {
		b.dirToEarlier.x = prevPos.x - b.position.x;
		b.dirToEarlier.y = prevPos.y - b.position.y;
		b.dirToEarlier.nor();
		
		float testx = b.position.x + b.dirToEarlier.x*delta*curSpeed*0.48f;
		float testy = b.position.y + b.dirToEarlier.y*delta*curSpeed*0.48f;
		
		// Computed after dirToEarlier and before prevPos moves on, so each piece follows the
		// already-updated position of the one ahead.
		b.position.x = prevPos.x - b.dirToEarlier.x*distanceFactor;
		b.position.y = prevPos.y - b.dirToEarlier.y*distanceFactor;

		b.inDragMode = false;
		if ( prevPos.dst2( testx, testy ) < prevPos.dst2( b.position )) {
			b.position.x = testx;
			b.position.y = testy;
			
			b.inDragMode = true;
		}
		
		//remember last position for next tail piece
		prevPos.x = b.position.x;
		prevPos.y = b.position.y;
	}
	
	/**
	 * Uses the same cell formula as the head and rekeys the piece by bodyId; -1 means it is not
	 * yet in any cell. It runs only on even frames, so a piece may be listed one frame late.
	 */
	void bodyPiecePart(Body b) {
		int px = (int)(b.position.x/Env.PART_SIZE);
		int py = (int)(b.position.y/Env.PART_SIZE);
		
		b.curPartitionValue = Env.PART_COUNT_IN_LINE*px + py;
		b.curPartition.x = px;
		b.curPartition.y = py;
		
		//remove from old partition
		//add to new partition
		//moves it only if partition number really changed
		if (b.prevPartitionValue != b.curPartitionValue) {
			
			if (b.prevPartitionValue != -1) {
				IntMap<Body> playersInPrevPartition = Game.PlayerManager.PartTails[b.prevPartitionValue];
				if (playersInPrevPartition != null) 
					playersInPrevPartition.remove(b.bodyId);
			}
			
			IntMap<Body> playersInCurPartition = Game.PlayerManager.PartTails[b.curPartitionValue];
			
			if (playersInCurPartition == null) {
				playersInCurPartition = new IntMap<Body>();
				Game.PlayerManager.PartTails[b.curPartitionValue] = playersInCurPartition;
			}
			playersInCurPartition.put(b.bodyId, b);
			b.prevPartitionValue = b.curPartitionValue;
		}
	}
	
	/**
	 * One on-screen piece is enough to clear the whole player's hidden flag; while boosting,
	 * on-screen pieces are collected into SpeedingBodies.
	 */
	void bodyPieceVis(Body b) {
		b.isVisibleToLocal = false;
		float diffx = b.position.x - Env.LocalPlayerPosition.x;
		if (diffx < 0) diffx = -diffx;
		float diffy = b.position.y - Env.LocalPlayerPosition.y;
		if (diffy < 0) diffy = -diffy;
		if (		diffx <= Env.CurrentScreenWidth + curPlayerRadius*2
			&&  diffy <= Env.CurrentScreenHeight + curPlayerRadius*2) {
			b.isVisibleToLocal = true;
			isFullyHidden = false;
			
			if ( isSpeeding && !isDead ) {
				if ( speedingBodiesCount < MAX_SPEEDING_GLOW ) {
					SpeedingBodies[speedingBodiesCount++] = b;
				}
			}
		}
	}
	
	/**
	 * The hidden flag starts from the head's visibility and may be cleared by any piece. prevPos
	 * is seeded with the head so piece 0 follows it and each later piece follows the one before.
	 */
	void tailHandler(float delta, int frame) {
		if ( !isDead ) {
			if ( isVisibleToLocal ) {
				isFullyHidden = false;
			} else {
				isFullyHidden = true;
			}
			
			prevPos.x = worldPosition.x;
			prevPos.y = worldPosition.y;
			
			for(int k = 0; k < tailLength; k++) {
				Body b = Tail[k];
				
				bodyPieceDir(b, delta);
				
				if ( frame%2 == 0 ) {
					bodyPiecePart(b);
				}
				
				//check local visibility
				bodyPieceVis(b);
			}
		}
	}
	
	/**
	 * Order matters. Timers and attack and flee decisions set newDirection before turning.
	 * Position is updated before visibility and partitioning. Collision can kill, so the method
	 * returns before the tail is processed. Instructions come last and take effect next frame.
	 */
	public void move(float delta, int grp) {
		if ( !isDead ) {
			
			// Post-increment with reset after 61, so frame cycles through 0 to 61, an even count
			// that keeps the odd and even alternation.
			if ( frame++ > 60 ) frame = 0;
			lifeTime += delta;
			speedingBodiesCount = 0;

			importantDestination(delta);
			
			speedingCheck(delta);
			
			kamikadzeCheck();
			
			checkAttackingMode(delta);
			
			checkRunningAwayMode();			
			
			blindCheck();
			
			handleAttack();

			turnToDirection(delta);
			
	        nextPosition(delta);
			
			//check local visibility
	        visibilityToLocal();
	        
			if ( isLocal && frame%2 == 0 ) {
				showNearestBots();
			}
			
			//collision check with each tail of each player
			if  ( frame%2 == 0 || group != grp && grp != -1 ) {
		        changePartition();
				collision();
				outOfZoneCheck();
				
				if ( isDead ) return;
			}
			
			if ( !isFullyHidden ) {
				poopHandler(delta);
			}
			
			tailHandler(delta, frame);
			
			if ( isBot ) {
				getBotInstructions();
			} else {
				getLocalPlayerInstructions();
			}
		}
	}
	
	/**
	 * Runs on the 121st call and then resets, unless attacks are disabled. The nearest bot may be
	 * made kamikaze, if its tail is under 50 and shorter than the local one, or blind, if its tail
	 * is under 100 and below 1.5 times the local one. Both use the same random draw, so a draw
	 * above 0.9 can set both. The bot is then told to attack, which attack() may refuse.
	 */
	public void getLocalPlayerInstructions() {
		
		if (localInstructionsDelay++ < 120 || Debug.NO_ATTACK ) return;
		localInstructionsDelay = 0;
		
		double decided = Math.random();
		Player bot = Game.BotManager.nearestBot;
		if ( bot != null && !bot.isAttacking ) {
			if ( bot.tailLength < 50 && bot.tailLength < Game.GameManager.localPlayer.tailLength ) {
				if ( decided > 0.9 ) {
					bot.isKamikadze = true;
				}
			}
			
			if ( bot.tailLength < 100 && bot.tailLength < Game.GameManager.localPlayer.tailLength*1.5 ) {
				if ( decided > 0.8 ) {
					bot.isBlind = true;
				}
			}
			
			bot.attack(this);
		}
	}
	
	public void getBotInstructions() {
		// Acts once every 61 calls.
		if (delay++ < 60) return; delay = 0;
		
		Game.BotManager.peekNearestBot(this);
		
		//attack a player
		if ( !isUnderAttack && !isAttacking &&
				Game.BotManager.secondNearestBot != null && !isFullyHidden && playerId != Game.BotManager.nearestBot.playerId ) {
			Game.BotManager.secondNearestBot.attack(this);
		}
		
		if ( isFullyHidden ) {

			// The wander target counts as reached within one partition size on both axes, and a
			// new one is picked.
			if ( Math.abs(worldPosition.x - nextDestination.x) < Env.PART_SIZE && Math.abs(worldPosition.y - nextDestination.y) < Env.PART_SIZE ) {
				hasNextDestination = false;
			}
			
			if ( !hasNextDestination ) {
				hasNextDestination = true;
				
				// Ids 1 to 4 head to the centres of the four world quadrants. Ids divisible by 3
				// pick a uniform point in the middle three quarters of the world, so with
				// WORLD_SIZE 8000 each coordinate falls from 1000 up to 7000. All others stay
				// within 2000 of the centre.
				if ( playerId <= 4 ) {
					if (playerId == 1) {
						nextDestination.x = Env.WORLD_CENTER/2;
						nextDestination.y = Env.WORLD_CENTER + Env.WORLD_CENTER/2;
					} else if (playerId == 2) {
						nextDestination.x = Env.WORLD_CENTER + Env.WORLD_CENTER/2;
						nextDestination.y = Env.WORLD_CENTER + Env.WORLD_CENTER/2;
					} else if (playerId == 3) {
						nextDestination.x = Env.WORLD_CENTER/2;
						nextDestination.y = Env.WORLD_CENTER/2;
					} else if (playerId == 4) {
						nextDestination.x = Env.WORLD_CENTER + Env.WORLD_CENTER/2;
						nextDestination.y = Env.WORLD_CENTER/2;
					}
				} else {
					if ( playerId%3 == 0 ) {
						nextDestination.x = (float) (Math.random()*(Env.WORLD_SIZE - Env.WORLD_SIZE/4)) + Env.WORLD_SIZE/8;
						nextDestination.y = (float) (Math.random()*(Env.WORLD_SIZE - Env.WORLD_SIZE/4)) + Env.WORLD_SIZE/8;
					} else {
						nextDestination.x = (float) (Env.WORLD_SIZE/2 + (Math.random()*2 - 1)*2000);
						nextDestination.y = (float) (Env.WORLD_SIZE/2 + (Math.random()*2 - 1)*2000);
					}
				}
			}
			
			if (  !isAttacking && !isRunningAway ) {
				setDestination(nextDestination.x, nextDestination.y);
			}
		}
		
		//turn on speed boost
		if ( !isAttacking && !isFullyHidden && !isRunningAway ) {
			
			// There is a 20% chance of a boost lasting 3*speedR, so between 2.4 and 3.
			float speedR = (float) Math.random();
			
			if ( speedR > 0.8 ) {
				speedFor(3*speedR);
			}
		}
	}
	
	public Coord getPartition() {
		return curPartition;
	}
	
	public int getPartitionValue() {
		return curPartitionValue;
	}
	
	public Coord getScreenPosition() {
		return screenPosition;
	}
	
	public int getSize() {
		return curPlayerSize;
	}
	
	public void dispose() {
		if ( shapeRenderer != null )
			shapeRenderer.dispose();
	}
	
	/**
	 * Appends START_TAIL_SIZE pieces in a straight line toward -x, each BASE_DISTANCE behind the
	 * one before; piece 0 is placed relative to the head.
	 */
	void buildTail() {
		for(int i = 0; i < Env.START_TAIL_SIZE; i++) {
			Body b = Game.PlayerManager.getBodyFor(this);
			b.dirToEarlier  = new Vector2();
			
			if (i == 0) {
				b.position.x = worldPosition.x - Env.BASE_DISTANCE;
				b.position.y = worldPosition.y;
			} else {
				Body last = Tail[tailLength - 1];
				b.position.x = last.position.x - Env.BASE_DISTANCE;
				b.position.y = last.position.y;
			}
			
			b.setOrder(tailLength);
			Tail[tailLength] = b;
			tailLength++;
		}
	}
	
	/**
	 * The growth trigger depends on the score band: below 1000, from 1000 to 2000, or above 2000.
	 * When addPoints reaches the trigger, one piece is added and only the remainder is kept. With
	 * a trigger of 10, adding 25 points gives one piece and leaves 5. At MAX_TAIL_SIZE the score
	 * still rises but no piece is added.
	 */
	public void grow(int p) {
		
		if ( !isDead ) {
			score += p;
			
			addPoints += p;
			
			int currTrigger = Env.GROWTH_TRIGGER_0;
			if ( score >= 1000 && score <= 2000 ) {
				currTrigger = Env.GROWTH_TRIGGER_1000;
			} else if ( score > 2000 ) {
				currTrigger = Env.GROWTH_TRIGGER_2000;
			}
			
			if ( addPoints/currTrigger >= 1) {
				addPoints %= currTrigger;
				
				if ( tailLength < Env.MAX_TAIL_SIZE ) {
					Body b = Game.PlayerManager.getBodyFor(this);
					// The new piece starts on top of the last piece, or on the head, and unfolds
					// as the chain moves.
					b.dirToEarlier  = new Vector2().setToRandomDirection();
				
					if ( tailLength == 0 ) {
						b.position.x = worldPosition.x;
						b.position.y = worldPosition.y;
					} else {
						Body last = Tail[tailLength - 1];
						b.position.x = last.position.x;
						b.position.y = last.position.y;
					}
					
					b.setOrder(tailLength);
					Tail[tailLength] = b;
					tailLength++;
					
					//decrease rotation speed
					if ( rotSpeed > Env.MIN_ROT_SPEED ) {
						rotSpeed -= Env.ROT_SPEED_DELTA;
					}
					
					//increase size if possible
					if ( scale <= Env.MAX_PLAYER_SCALE ) {
						
						if ( scale < 1.6f ) {
							scale += Env.SCALE_DELTA1;
						} else {
							scale += Env.SCALE_DELTA2;
						}
						
						if ( scale >= 1.6f ) {
							camScale += Env.SCALE_DELTA2/3.0;
						}
						
						if ( isLocal ) {
							Global.camScale = camScale;
							Game.UpdateVisibility();
						}
						
						//recalculate distance between body pieces
						distanceFactor = Env.BASE_DISTANCE * (scale * Env.DISTANCE_INC);
						
						//make player bigger actually and its bodies
						curPlayerSize   = (int)(START_PLAYER_SIZE * scale);
						curPlayerRadius = curPlayerSize/2;
						b.size = curPlayerSize;
						b.radius = curPlayerSize/2;
						
						visionDist = curPlayerSize*visionCoeff;
						
						// Score adds speed at one unit per 300, capped at 100; a score of 4500
						// adds 15.
						int speedInc = score/300;
						if (speedInc > 100) {
							speedInc = 100;
						}
						
						//increment player max speed
						baseSpeed  = Env.SPEED + speedInc;
						
						if ( isSpeeding ) {
							curSpeed = baseSpeed + Env.SPEED;
						} else {
							curSpeed = baseSpeed;
						}
					}
					
				}
			}
		}
	}
	
	//when using boost
	public Vector2 shrink(int p) {
		Vector2 vector = null;
		
		Body b = Tail[tailLength - 1];
		
		removePoints += p;
		score -= p;
		
		int currTrigger = Env.GROWTH_TRIGGER_0;
		if (score >= 1000 && score <= 2000) {
			currTrigger = Env.GROWTH_TRIGGER_1000;
		} else if (score > 2000) {
			currTrigger = Env.GROWTH_TRIGGER_2000;
		}
		
		if (removePoints/currTrigger >= 1) {
			Game.PlayerManager.returnBody(b);
			
			Tail[tailLength - 1] = null;
			tailLength--;
			
			removePoints %= currTrigger;			
			
			if (rotSpeed < Env.MAX_ROT_SPEED) {
				rotSpeed += Env.ROT_SPEED_DELTA;
			}
			
			if ( scale > 1 ) {
				if ( scale < 1.6f ) {
					scale -= Env.SCALE_DELTA1;
				} else {
					scale -= Env.SCALE_DELTA2;
				}
				
				// The camera zooms back in only where growing zoomed it out, from a scale of 1.6
				// on, and snaps back to 1 below that.
				if ( scale >= 1.6f ) {
					camScale -= Env.SCALE_DELTA2/3.0;
				} else {
					camScale = 1;
				}
				
				if ( isLocal ) {
					Global.camScale = camScale;
					Game.UpdateVisibility();
				}
				
				//recalculate distance between body pieces after decreasing size
				distanceFactor = Env.BASE_DISTANCE * (scale * Env.DISTANCE_INC);
				
				//make player smaller actually
				curPlayerSize   = (int)(START_PLAYER_SIZE * scale);
				curPlayerRadius = curPlayerSize/2;
				
				visionDist = curPlayerSize*visionCoeff;
				
				int speedInc = score/300;
				if (speedInc > 100) {
					speedInc = 100;
				}
				
				//recalculate player max speed
				baseSpeed  = Env.SPEED + speedInc;
				
				if ( isSpeeding ) {
					curSpeed = baseSpeed + Env.SPEED;
				} else {
					curSpeed = baseSpeed;
				}
			}
			
			vector = b.position;
		}
		
		return vector;
	}
	
	/**
	 * Draws only on-screen tail pieces, from the tip to the piece nearest the head, so nearer
	 * pieces are drawn over farther ones. The sprites are shared by order modulo BODIES_COUNT, so
	 * colour, position, size and rotation are set again before each draw. With partition debugging
	 * on, the local player also overlays the same cell block that collision() checks, with
	 * per-cell counts.
	 */
	public void render(SpriteBatch batch) {
		
		if ( !isDead ) {
			
			if ( isLocal && Debug.SHOW_PARTITIONS ) {
				int leftX   = curPartition.x*Env.PART_SIZE;
				int bottomY = curPartition.y*Env.PART_SIZE;
				float middleX = leftX + Env.PART_SIZE/2f;
				float middleY = bottomY + Env.PART_SIZE/2f;
				int x1 = 0, x2 = 0;
				int y1 = 0, y2 = 0;
				
				if (screenPosition.x < middleX) {
					x1 = -1;
					x2 = 0;
				} else if (screenPosition.x > middleX) {
					x1 = 0;
					x2 = 1;
				}
				
				if (screenPosition.y < middleY) {
					y1 = -1;
					y2 = 0;
				} else if (screenPosition.y > middleY) {
					y1 = 0;
					y2 = 1;
				}
				
				for (int i = x1; i <= x2; i++) {
					for (int j = y1; j <= y2; j++) {
						int px2 = curPartition.x + i;
						int py2 = curPartition.y + j;
						
						if (px2 < 0 || py2 < 0 || px2 >= Env.PART_COUNT_IN_LINE || py2 >= Env.PART_COUNT_IN_LINE) {
							continue;
						}
						
						partSprite.setColor(Color.GREEN);
						partSprite.setAlpha(0.5f);
						partSprite.setPosition(Env.PART_SIZE*px2, Env.PART_SIZE*py2);
						partSprite.setSize(Env.PART_SIZE, Env.PART_SIZE);
						partSprite.draw(batch);
						
						//players
						int part = Env.PART_COUNT_IN_LINE*px2+py2;
						String p = "players: 0";
						if (Game.PlayerManager.PartPlayers.containsKey(part)) {
							IntMap<Player> curP = Game.PlayerManager.PartPlayers.get(part);
							p = "players: " + curP.size;
						}
						
						//bodies
						String b = "bodies: 0";
						if ( Game.PlayerManager.PartTails[part] != null ) {
							IntMap<Body> curB = Game.PlayerManager.PartTails[part];
							b = "bodies: " + curB.size;
						}
						
						//food
						String f = "food: 0";
						if (Game.FoodManager.FoodStorage.containsKey(part)) {
							IntMap<Food> curF = Game.FoodManager.FoodStorage.get(part);
							f = "food: " + curF.size;
						}
						Game.GameManager.font2.draw(batch, p + "\n" + b + "\n" + f + "\n", Env.PART_SIZE*px2 + 10, Env.PART_SIZE*py2 + Env.PART_SIZE - 100);
					}
				}
			}
			
			if ( tailLength > 0 ) {
				for(int i = tailLength - 1; i >= 0; i--) { 
					Body b = Tail[i];
					
					if ( b.isVisibleToLocal ) {
						
						Sprite body = Game.PlayerManager.bodies[b.order%Env.BODIES_COUNT];
			        
				        if ( Debug.VISUALIZE ) {
				        	if ( b.player.isFullyHidden ) {
				        		body.setColor(Color.GRAY);
				        	} else if ( b.isTestColored ) {
				        		body.setColor(Color.RED);
				        		b.isTestColored = false;
				        	} else if ( b.player.isGoingForFood ) {
				        		body.setColor(Color.GREEN);
				            } else if ( b.player.isUnderAttack ) {
				            	body.setColor(Color.ORANGE);
				            } else if ( isLocal ) {
				            	body.setColor(Color.YELLOW);
				            } else {
				            	body.setColor(Color.WHITE); 
				            }
				        } else {
				        	body.setColor( b.color ); 
				        }
				        
				        body.setPosition(b.position.x - curPlayerSize/2, b.position.y - curPlayerSize/2);
				        body.setSize(curPlayerSize, curPlayerSize);
				        
				        body.setOriginCenter();
				        // Each piece is rotated to face its predecessor.
				        body.setRotation(b.dirToEarlier.angle());
				        
				        body.draw(batch);
					}				
				}
			}
		}
	}
	
	/**
	 * Refused when the tail is at or below the minimum or the score is under 11. Otherwise the
	 * boost adds a full Env.SPEED on top of baseSpeed and doubles the threat margin.
	 */
	public void boostOn() {
		if (tailLength <= Env.MIN_TAIL_SIZE || score < 11) {
			return;
		} else {
			isSpeeding = true;
			curSpeed   = baseSpeed + Env.SPEED;
			visionDist = curPlayerSize*visionCoeff*2;
		}
	}
	
	public void boostOff() {
		isSpeeding = false;
		
		curSpeed = baseSpeed;
		
		visionDist = curPlayerSize*visionCoeff;
	}
	
	/*
	 * Player attacks with boost on
	 */
	public void attack(Player player) {
		
		if (	  isFullyHidden
				|| (colldownDur > 0)
				|| ( Game.startCount == 0 && Game.GameManager.playTime < 60 )
				|| ( Game.startCount > 0 && Game.GameManager.playTime < 25 )

		) {
				return;
		}
		
		if (isAttacking && attackTo != null) {
			attackTo.isUnderAttack = false;
		}
		
		attackTo   = player;
		attackTo.isUnderAttack = true;
		
		isAttacking = true;
		attackDur  = (float) (Math.random()*15) + 15;
		
		speedFor(attackDur);
	}
	
	/**
	 * The countdown is set even when boostOn refuses; speedingCheck then ignores it because
	 * isSpeeding stays false.
	 */
	public void speedFor(float duration) {
		boostOn();
		speedCountdown = duration;
	}
}
