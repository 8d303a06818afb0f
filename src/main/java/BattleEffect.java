/*
 * Runs short-lived battle effects, each chosen by an integer type code that fixes its sprite slot,
 * its movement, its hit tests and its drawing. setupEffect fills a shared
 * GameCanvas.instance.resourcePacks slot the first time a type needs it. After that, update() and
 * render() each branch on the same code once per frame. update() moves the effect, counts timers
 * and tests overlap against the hero or each sprite in GameCanvas.instance.sceneSprites. render()
 * draws at world position minus the GameMap camera. Either method can clear alive, and some hits
 * queue follow-up effects in bulletList.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BattleEffect {
	
	/**
	 * Created by setupEffect from the resource pack slot that the type code selects; update and
	 * render call it for hit tests and drawing.
	 */
	private AnimationPlayer animation;
	/**
	 * Frame counter for timed lifetimes. Types 0, 3, 4, 6 and 29 advance it in update, while types
	 * 1, 26 and 27 advance it in render.
	 */
	private int age = 0;
	/**
	 * Fixed after construction; every switch in this class branches on it.
	 */
	private int effectType;
	/**
	 * Read only by types 6 and 29: true moves posX right by 8 per step and also goes to drawing as
	 * the first flip flag.
	 */
	private boolean facingLeft = true;
	
	/**
	 * Set only by the speed constructor. Types 8, 9, 10, 20, 23, 30 and 31 add it to posX each
	 * update, and its sign picks the drawing mirror. Type 2 adds it to every particle as
	 * horizontal drift.
	 */
	private int speedX = 0;
	/**
	 * Starts at 0 and grows by 3 after each falling step of types 0 and 4, so the fall speeds up.
	 */
	private int speedY = 0;
	
	/**
	 * Cleared by update or render when the effect is finished; update itself always returns true,
	 * so this flag is the end signal.
	 */
	boolean alive = true;
	int posX;
	int posY;
	/**
	 * World y at which falling types stop and begin their landing phase.
	 */
	private int endY;
	
	private Random random = new Random();
	/**
	 * Parallel per-particle arrays of length 200, allocated only for type 2; slot i of each array
	 * describes the same particle.
	 */
	private boolean[] active;
	private int[] particleY;
	private int[] particleX;
	private int[] particleSpeed;
	private int[] particleFrame;
	
	/**
	 * Starts at 0. Types 26, 30 and 31 set it to 1 on their first hit, and types 26 to 28, 30 and
	 * 31 pass it to drawAnimation as the animation index.
	 */
	private int state = 0;
	private int spare = 0;

	/**
	 * Plain placement at (x, y). endY is drawn after setupEffect, so the type 2 particle setup
	 * consumes random numbers first.
	 */
	BattleEffect(int type, int x, int y) {
		effectType = type;
		posX = x;
		posY = y;
		setupEffect();
		// endY lands in 240..519.
		endY = Math.abs(random.nextInt() % 280) + 240;
	}

	/**
	 * Starts 160 px beside and 200 px above (x, y), with endY = y. Types 6 and 29 then descend 10
	 * per update and shift 8 sideways, so 20 steps take them from (x-160, y-200) down to exactly
	 * (x, y) when facing is true.
	 */
	BattleEffect(int type, int x, int y, boolean facing) {
		effectType = type;
		facingLeft = facing;
		if (facing) {
			posX = x - 160;
			posY = y - 200;
		} else {
			posX = x + 160;
			posY = y - 200;
		}
		endY = y;
		setupEffect();
	}

	/**
	 * Sets speedX to the given speed and endY to 280 - speed; the calls inside this class pass 0,
	 * giving endY 280.
	 */
	BattleEffect(int type, int x, int y, int speed) {
		effectType = type;
		posX = x;
		posY = y;
		setupEffect();
		endY = 280 - speed;
		speedX = speed;
	}

	/**
	 * Each case builds its SpriteSet only while the slot is null, so later effects of that type
	 * reuse it. Some slots are shared: 20 by types 18 and 27, 30 by types 8 to 10, 36 by types 6,
	 * 24 and 29. Codes with no case leave animation unset.
	 */
	private void setupEffect() {
		state = 0;
		switch (effectType) {
		default:
			break;
		case 0:
			if (GameCanvas.instance.resourcePacks[28] == null) {
				GameCanvas.instance.resourcePacks[28] = new SpriteSet(
						"/Effect/ice.main", "/Effect/ice.minor");
			}
			animation = new AnimationPlayer(28);
			break;
		case 4:
			if (GameCanvas.instance.resourcePacks[26] == null) {
				GameCanvas.instance.resourcePacks[26] = new SpriteSet(
						"/Effect/shihou.main", "/Effect/shihou.minor");
			}
			animation = new AnimationPlayer(26);
			break;
		case 3:
			if (GameCanvas.instance.resourcePacks[23] == null) {
				GameCanvas.instance.resourcePacks[23] = new SpriteSet(
						"/Effect/fire.main", "/Effect/fire.minor");
			}
			animation = new AnimationPlayer(23);
			break;
		case 1:
			if (GameCanvas.instance.resourcePacks[24] == null) {
				GameCanvas.instance.resourcePacks[24] = new SpriteSet(
						"/Effect/duwu.main", "/Effect/duwu.minor");
			}
			animation = new AnimationPlayer(24);
			break;
		case 2:
			if (GameCanvas.instance.resourcePacks[38] == null) {
				GameCanvas.instance.resourcePacks[38] = new SpriteSet(
						"/Effect/xue.main", "/Effect/xue.minor");
			}
			animation = new AnimationPlayer(38);
			// Seeds 200 particles: y in 0..279, speed 1..3, frame 0..2. x is taken modulo
			// mapPixelWidth + 240 without abs, so it can be negative.
			active = new boolean[200];
			particleY = new int[200];
			particleX = new int[200];
			particleSpeed = new int[200];
			particleFrame = new int[200];
			for (int i = 0; i < active.length; i++) {
				particleY[i] = Math.abs(random.nextInt() % 280);
				particleX[i] = random.nextInt()
						% (GameMap.mapPixelWidth + 240);
				particleSpeed[i] = Math.abs(random.nextInt() % 3) + 1;
				particleFrame[i] = Math.abs(random.nextInt() % 3);
				active[i] = true;
			}

			break;
		case 5:
			if (GameCanvas.instance.resourcePacks[25] == null) {
				GameCanvas.instance.resourcePacks[25] = new SpriteSet(
						"/Effect/wood.main", "/Effect/wood.minor");
			}
			animation = new AnimationPlayer(25);
			break;
		case 18:
			if (GameCanvas.instance.resourcePacks[20] == null) {
				GameCanvas.instance.resourcePacks[20] = new SpriteSet(
						"/Effect/ding.main", "/Effect/ding.minor");
			}
			animation = new AnimationPlayer(20);
			break;
		case 19:
			if (GameCanvas.instance.resourcePacks[35] == null) {
				GameCanvas.instance.resourcePacks[35] = new SpriteSet(
						"/heroItem/heroIce.main", "/heroItem/heroIce.minor");
			}
			animation = new AnimationPlayer(35);
			break;
		case 20:
			if (GameCanvas.instance.resourcePacks[32] == null) {
				GameCanvas.instance.resourcePacks[32] = new SpriteSet(
						"/heroItem/qingGong.main", "/heroItem/qingGong.minor");
			}
			animation = new AnimationPlayer(32);
			break;
		case 22:
			if (GameCanvas.instance.resourcePacks[34] == null) {
				GameCanvas.instance.resourcePacks[34] = new SpriteSet(
						"/heroItem/heroFire1.main", "/heroItem/heroFire1.minor");
			}
			animation = new AnimationPlayer(34);
			break;
		case 23:
			if (GameCanvas.instance.resourcePacks[31] == null) {
				GameCanvas.instance.resourcePacks[31] = new SpriteSet(
						"/heroItem/heroSmallQG.main",
						"/heroItem/heroSmallQG.minor");
			}
			animation = new AnimationPlayer(31);
			break;
		case 24:
			if (GameCanvas.instance.resourcePacks[36] == null) {
				GameCanvas.instance.resourcePacks[36] = new SpriteSet(
						"/Effect/huoyanyu.main", "/Effect/huoyanyu.minor");
			}
			animation = new AnimationPlayer(36);
			animation.initialized = true;
			animation.frameIndex = 0;
			break;
		case 26:
			if (GameCanvas.instance.resourcePacks[39] == null) {
				GameCanvas.instance.resourcePacks[39] = new SpriteSet(
						"/Effect/duwu.main", "/Effect/duwu.minor");
			}
			animation = new AnimationPlayer(39);
			break;
		case 27:
			if (GameCanvas.instance.resourcePacks[20] == null) {
				GameCanvas.instance.resourcePacks[20] = new SpriteSet(
						"/Effect/ding.main", "/Effect/ding.minor");
			}
			animation = new AnimationPlayer(20);
			break;
		case 28:
			if (GameCanvas.instance.resourcePacks[37] == null) {
				GameCanvas.instance.resourcePacks[37] = new SpriteSet(
						"/heroItem/bang.main", "/heroItem/bang.minor");
			}
			animation = new AnimationPlayer(37);
			break;
		case 6:
		case 29:
			if (GameCanvas.instance.resourcePacks[36] == null) {
				GameCanvas.instance.resourcePacks[36] = new SpriteSet(
						"/Effect/huoyanyu.main", "/Effect/huoyanyu.minor");
			}
			animation = new AnimationPlayer(36);
			break;
		case 8:
		case 9:
			if (GameCanvas.instance.resourcePacks[30] == null) {
				GameCanvas.instance.resourcePacks[30] = new SpriteSet(
						"/Arrow.main", "/Arrow.minor");
			}
			animation = new AnimationPlayer(30);
			break;
		case 10:
			if (GameCanvas.instance.resourcePacks[30] == null) {
				GameCanvas.instance.resourcePacks[30] = new SpriteSet(
						"/Arrow.main", "/Arrow.minor");
			}
			animation = new AnimationPlayer(30);
			break;
		case 30:
			if (GameCanvas.instance.resourcePacks[40] == null) {
				GameCanvas.instance.resourcePacks[40] = new SpriteSet(
						"/Effect/she.main", "/Effect/she.minor");
			}
			animation = new AnimationPlayer(40);
			break;
                case 31:
			if (GameCanvas.instance.resourcePacks[41] == null) {
				GameCanvas.instance.resourcePacks[41] = new SpriteSet(
						"/Effect/xiezi.main", "/Effect/xiezi.minor");
			}
			animation = new AnimationPlayer(41);
			break;
		}
	}

	/**
	 * Per-frame logic for the type; the hero and scene sprites are re-read from ActionData and
	 * GameCanvas on every call.
	 */
	public final boolean update() {
		switch (effectType) {
		case 0:
		case 4:
			// Falls only while the next step stays above endY. Example: from posY 0 with endY 30,
			// the positions are 0, 3, 9 and 18, then it lands because 18 + 12 is not below 30.
			// After landing, the 15th counted frame ends it. The hero test runs in both phases and
			// deals damage on every overlapping frame.
			if (posY < endY - speedY) {
				posY += speedY;
				speedY += 3;
			} else {
				age++;
			}
			if (age > 14) {
				alive = false;
			}
			if (animation.collidesWith(ActionData.instance.sprites[ActionData.instance.heroType])) {
				int[] pos = animation
						.getAttackPoint(ActionData.instance.sprites[ActionData.instance.heroType]);
				ActionData.instance.takeDamage(4, 0, pos[0], pos[1]);
			}

			break;
		// Pure timer; render picks the animation from age, and age 65 ends it.
		case 3:
			age++;
			if (age > 64) {
				alive = false;
			}
			break;
		// Type 1 does nothing here because render counts its age.
		case 1:
			break;
		case 2:
			// Active particles fall by their speed and drift by speedX until they pass 280 +
			// cameraY, then go inactive. The next update respawns them.
			for (int i = 0; i < active.length; i++) {
				if (active[i]) {
					if (particleY[i] > 280 + GameMap.cameraY) {
						active[i] = false;
					} else {
						particleY[i] += particleSpeed[i];
						particleX[i] += speedX;
					}
				} else {
					// Respawns at y -280..-1, which is not camera-relative. x is shifted 240
					// against the drift (+240 when speedX < 0) so that particles drift into view.
					particleY[i] = Math.abs(random.nextInt() % 280) - 280;
					particleX[i] = Math.abs(random.nextInt()
							% GameMap.mapPixelWidth) + (speedX < 0 ? 240 : -240);
					particleSpeed[i] = Math.abs(random.nextInt() % 3) + 1;
					particleFrame[i] = Math.abs(random.nextInt() % 3);
					active[i] = true;
				}
			}
			break;
		case 5:
			// Checks hero overlap every frame with takeDamage(4, 1, ...); render ends the effect
			// when the animation finishes.
			if (animation.collidesWith(ActionData.instance.sprites[ActionData.instance.heroType])) {
				int[] pos = animation
						.getAttackPoint(ActionData.instance.sprites[ActionData.instance.heroType]);
				ActionData.instance.takeDamage(4, 1, pos[0], pos[1]);
			}
			break;
		case 6:
			// Same descent as the side-start constructor, then a 41-frame linger once endY is
			// reached.
			if (posY < endY) {
				posY += 10;
				if (facingLeft) {
					posX += 8;
				} else {
					posX -= 8;
				}
			} else {
				age++;
				if (age > 40) {
					alive = false;
				}
			}
			int count = GameCanvas.instance.sceneSprites.size();
			Sprite sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				// Each live overlapping sprite gets a type 22 effect at this effect's position and
				// a hit of stats[7]. The hit doubles when randomRange(0, 100) is below stats[8].
				// This repeats on every overlapping update.
				if (animation.collidesWith(sprite.sprite) && !sprite.dead) {
					GameCanvas.instance.bulletList.addElement(new BattleEffect(
							22, posX, posY, 0));
					sprite.takeHit(
							(GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[7] << 1
									: ActionData.stats[7]), 1);
				}
			}
			break;	
		case 7:
			break;
		case 8:
		case 9:
			// Moves horizontally and dies once its screen x leaves 0..240. Its first hero overlap
			// deals damage and ends it.
			posX += speedX;
			if (posX - GameMap.cameraX > 240 || posX - GameMap.cameraX < 0) {
				alive = false;
			}
			if (animation.collidesWith(ActionData.instance.sprites[ActionData.instance.heroType])) {
				int[] pos = animation
						.getAttackPoint(ActionData.instance.sprites[ActionData.instance.heroType]);
				ActionData.instance.takeDamage(4, 0, pos[0], pos[1]);
				alive = false;
			}
			break;
		case 10:
			// Same movement as types 8 and 9 but hits scene sprites for stats[5], doubled on the
			// roll, and stays alive after hitting.
			posX += speedX;
			if (posX - GameMap.cameraX > 240 || posX - GameMap.cameraX < 0) {
				alive = false;
			}
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				if (animation.collidesWith(sprite.sprite) && !sprite.dead) {
					sprite.takeHit(
							(GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[5] << 1
									: ActionData.stats[5]), 0);
				}
			}
			break;
		case 19:
			// Does not move. Each live overlapping sprite gets a type 18 effect at that sprite's
			// position and takeHit(0, 5).
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				if (animation.collidesWith(sprite.sprite) && !sprite.dead) {
					GameCanvas.instance.bulletList.addElement(new BattleEffect(
							18, sprite.posX, sprite.posY, 0));
					sprite.takeHit(0, 5);
				}
			}
			break;
		case 20:
			// Base damage is stats[7] << 1 and the roll gives << 2; for example, stats[7] = 10
			// yields 20 or 40.
			posX += speedX;
			if (posX - GameMap.cameraX > 240 || posX - GameMap.cameraX < 0) {
				alive = false;
			}
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				if (animation.collidesWith(sprite.sprite) && !sprite.dead) {
					GameCanvas.instance.bulletList.addElement(new BattleEffect(
							22, posX, posY, 0));
					((Sprite) GameCanvas.instance.sceneSprites.elementAt(i)).takeHit(
							(GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[7] << 2
									: ActionData.stats[7] << 1), 1);
				}
			}
			break;
		case 23:
			posX += speedX;
			if (posX - GameMap.cameraX > 240 || posX - GameMap.cameraX < 0) {
				alive = false;
			}
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				// Hits only grounded sprites. A roll below stats[8] halves the damage to stats[7]
				// / 2. alive is cleared inside the loop, so several sprites can still be hit in
				// the same update.
				if (animation.collidesWith(sprite.sprite) && sprite.grounded
						&& !sprite.dead) {
					sprite.takeHit((GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[7] / 2
							: ActionData.stats[7]), 0);
					GameCanvas.instance.bulletList.addElement(new BattleEffect(
							22, posX, posY, 0));
					alive = false;
				}
			}

			break;
		case 24:
			// Stationary; hits every live overlapping sprite for stats[5], doubled on the roll, on
			// each update. render ends it.
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				if (animation.collidesWith(sprite.sprite) && !sprite.dead) {
					sprite.takeHit(
							(GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[5] << 1
									: ActionData.stats[5]), 0);
				}
			}
			break;
		case 26:
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				// Only grounded sprites count. The first hit switches state to 1, which makes
				// render play animation 1 and end after it.
				if (sprite.grounded && animation.collidesWith(sprite.sprite)
						&& !sprite.dead) {
					if (state == 0) {
						state = 1;
					}
					sprite.takeHit(
							(GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[5] << 1
									: ActionData.stats[5]), 0);
				}
			}

			break;
		case 27:
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				// On hit it queues a type 28 effect 10 px lower, built with the plain constructor,
				// then applies takeHit(20, 2) and dies.
				if (animation.collidesWith(sprite.sprite) && !sprite.dead) {
					GameCanvas.instance.bulletList.addElement(new BattleEffect(
							28, posX, posY + 10));
					sprite.takeHit(20, 2);
					alive = false;
				}
			}
			break;
		case 28:
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				// Hits with second argument 2 for stats[5], doubled on the roll, and dies on its
				// first hit.
				if (animation.collidesWith(sprite.sprite) && !sprite.dead) {
					sprite.takeHit(
							(GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[5] << 1
									: ActionData.stats[5]), 2);
					alive = false;
				}
			}
			break;
		case 29:
			// Follows type 6's descent and sprite hits, and also dies on its first hero overlap
			// after damaging the hero.
			if (posY < endY) {
				posY += 10;
				if (facingLeft) {
					posX += 8;
				} else {
					posX -= 8;
				}
			} else {
				age++;
				if (age > 40) {
					alive = false;
				}
			}
			count = GameCanvas.instance.sceneSprites.size();
			sprite = null;
			for (int i = 0; i < count; i++) {
				sprite = (Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
				if (animation.collidesWith(sprite.sprite) && !sprite.dead) {
					GameCanvas.instance.bulletList.addElement(new BattleEffect(
							22, posX, posY, 0));
					sprite.takeHit(
							(GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[7] << 1
									: ActionData.stats[7]), 1);
				}
			}
			if (animation.collidesWith(ActionData.instance.sprites[ActionData.instance.heroType])) {
				int[] pos = animation
						.getAttackPoint(ActionData.instance.sprites[ActionData.instance.heroType]);
				ActionData.instance.takeDamage(4, 0, pos[0], pos[1]);
				alive = false;
			}
			break;
		case 31:
		case 30:
			// Moves and can leave the screen only while state is 0. A hero overlap sets state 1,
			// which freezes it in place until render finishes animation 1 and applies the damage.
			if (state == 0) {
				posX += speedX;
			}
			if (state == 0
					&& (posX - GameMap.cameraX > 240 || posX - GameMap.cameraX < 0)) {
				alive = false;
			}
			if (animation.collidesWith(ActionData.instance.sprites[ActionData.instance.heroType])
					&& state == 0) {
				state = 1;
			}

			break;
		}

		return true;
	}

	/**
	 * Draws the effect at screen coordinates (world minus camera) for most types; several types
	 * also end here when drawAnimation returns -1.
	 */
	public final void render(Graphics graphics) {
		switch (effectType) {
		case 0:
		case 4:
			// Same test as update, so flight draws frame 1 and landing plays animation 0. The end
			// of that animation can kill the effect before update's age limit.
			if (posY < endY - speedY) {
				animation.drawFrame(graphics, posX - GameMap.cameraX, posY
						- GameMap.cameraY, false, false, 1);
			} else {
				if (animation.drawAnimation(graphics, 0, posX
						- GameMap.cameraX, posY - GameMap.cameraY, false, false) == -1) {
					alive = false;
				}
			}

			break;
		case 3:
			// Age below 20 shows animation 0, 21..49 shows animation 1, and 50 or more shows
			// animation 2; at age exactly 20 none of the three branches draws.
			if (age < 20) {
				animation.drawAnimation(graphics, 0, posX - GameMap.cameraX,
						posY - GameMap.cameraY, false, false);
			}
			if (age > 20 && age < 50) {
				animation.drawAnimation(graphics, 1, posX - GameMap.cameraX,
						posY - GameMap.cameraY, false, false);
			}
			if (age >= 50) {
				animation.drawAnimation(graphics, 2, posX - GameMap.cameraX,
						posY - GameMap.cameraY, false, false);
			}
			break;
		case 1:
			// Age counts render calls here, so the effect lasts 64 draws.
			age++;
			if (age < 20) {
				animation.drawAnimation(graphics, 0, posX - GameMap.cameraX,
						posY - GameMap.cameraY, false, false);
			} else {
				animation.drawAnimation(graphics, 1, posX - GameMap.cameraX,
						posY - GameMap.cameraY, false, false);
			}
			if (age > 63) {
				alive = false;
			}
			break;
		case 2:
			for (int i = 0; i < particleY.length; i++) {
				// Draws only active particles whose world y is above 0 and whose screen x lies
				// strictly between 0 and 240.
				if (particleY[i] > 0 && active[i]
						&& particleX[i] - GameMap.cameraX > 0
						&& particleX[i] - GameMap.cameraX < 240) {
					animation.drawFrame(graphics, particleX[i]
							- GameMap.cameraX, particleY[i] - GameMap.cameraY,
							false, false, particleFrame[i]);
				}
			}
			break;
		case 5:
			if (animation.drawAnimation(graphics, 0, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				alive = false;
			}
			break;
		case 6:
		case 29:
			// Frame 2 in flight, then animation 1; the lifetime comes from update's age count.
			if (posY < endY) {
				animation.drawFrame(graphics, posX - GameMap.cameraX, posY
						- GameMap.cameraY, facingLeft, false, 2);
			} else {
				animation.drawAnimation(graphics, 1, posX - GameMap.cameraX,
						posY - GameMap.cameraY, facingLeft, false);
			}
			break;
		case 7:
			if (posY < endY) {
				// Drawn at raw posX and posY with no camera offset.
				animation.drawFrame(graphics, posX, posY, false, false, 0);
			} else {
				animation.drawAnimation(graphics, 0, posX, posY, false, false);
			}
			break;
		case 8:
			// Mirrored when moving left (speedX < 0); type 9 differs only in using animation 1.
			animation.drawAnimation(graphics, 0, posX - GameMap.cameraX, posY
					- GameMap.cameraY, speedX < 0, false);
			break;
		case 9:
			animation.drawAnimation(graphics, 1, posX - GameMap.cameraX, posY
					- GameMap.cameraY, speedX < 0, false);
			break;
		case 10:
			animation.drawAnimation(graphics, 0, posX - GameMap.cameraX, posY
					- GameMap.cameraY, speedX < 0, false);
			break;
		// Plays animation 1 once and ends when drawAnimation reports -1.
		case 18:
			if (animation.drawAnimation(graphics, 1, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				alive = false;
			}
			break;
		case 19:
			if (animation.drawAnimation(graphics, 0, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				alive = false;
			}
			break;
		case 20:
			if (animation.drawAnimation(graphics, 0, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				alive = false;
			}
			break;
		case 21:
			// Follows ActionData.instance.x and y + 10 directly, without the camera, and ends once
			// the current hero's life is 0 or less.
			animation.drawAnimation(graphics, 0, ActionData.instance.x,
					ActionData.instance.y + 10, false, false);
			if (ActionData.life[ActionData.instance.heroType] <= 0) {
				alive = false;
			}
			break;
		case 22:
			if (animation.drawAnimation(graphics, 0, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				alive = false;
			}
			break;
		case 23:
			if (animation.drawAnimation(graphics, 0, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				alive = false;
			}
			break;
		case 24:
			if (animation.drawAnimation(graphics, 2, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				alive = false;
			}
			break;
		case 26:
			// When the animation reports -1, state 1 ends the effect at once. In state 0, each
			// such draw adds to age, and the 16th one ends it.
			if (animation.drawAnimation(graphics, state, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				if (state == 1) {
					alive = false;
				} else {
					if (++age > 15) {
						alive = false;
					}
				}
			}
			break;
		case 27:
			if (animation.drawAnimation(graphics, state, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				if (state == 1) {
					alive = false;
				} else {
					if (++age > 15) {
						alive = false;
					}
				}
			}
			break;
		case 28:
			// Ends whenever the animation for the current state reports -1.
			if (animation.drawAnimation(graphics, state, posX - GameMap.cameraX,
					posY - GameMap.cameraY, false, false) == -1) {
				alive = false;
			}
			break;
		case 31:
		case 30:
			// Type 30 is mirrored when speedX >= 0 and type 31 when speedX < 0. It ends only when
			// animation 1 finishes in state 1, then damages the hero at screen coordinates.
			if (animation.drawAnimation(graphics, state, posX - GameMap.cameraX, posY - GameMap.cameraY, speedX >= 0 ? (effectType == 31 ? false : true)
					: (effectType == 31 ? true : false), false) == -1 && state == 1) {
				alive = false;
				ActionData.instance.takeDamage(20, 0, posX - GameMap.cameraX, posY - GameMap.cameraY);
			}
			break;
		}
	}
}
