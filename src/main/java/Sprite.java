/*
 * Runs one enemy actor. The constructor fixes type, position and difficulty, loads stats and a
 * per-type sprite pack, then applies a byte script that can override weapon, accuracy, cooldown,
 * state and health. Each tick update() runs a state machine: patrol, choose an attack, approach a
 * target, strike, recoil, leave or die. setState() resets timers and picks the animation frame
 * from the type's GameCanvas.enemyData row. draw() renders the frame, and when drawAnimation
 * returns -1 it treats the animation as finished, ending attack and hurt states and paying out on
 * death. takeHit() applies the hero's damage, and landscape mode uses fixed steps with no map
 * collision.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/**
	 * Index into resourcePacks, enemyData and the stats loader; setState(6) can change it from 6
	 * to 7 mid-fight.
	 */
	int type = 0;
	AnimationPlayer sprite;
	private Random random;
	/**
	 * Guards the type 6 to type 7 switch in setState(6) so it happens at most once.
	 */
	private boolean transformed = false;
	/**
	 * Scales the coin reward in takeHit and picks the effect pattern for type 10 in draw().
	 */
	int difficulty = 1;
	/**
	 * One-based row number into GameCanvas.dialogValues, so row weaponIndex - 1 is read.
	 */
	private int weaponIndex = 0;
	/**
	 * Percent threshold for rollChance(); it also shortens the wait in state 6 to 100 - accuracy
	 * ticks.
	 */
	private int accuracy = 0;
	/**
	 * Base value for the attack limit in state 0; the script sets it to 60, or 90 for types 13 and
	 * 8, and transformation sets 80.
	 */
	private int attackCooldown = 0;
	int posX = 100;
	int posY = 240;
	private int state = 0;
	private int health = 5;
	private int maxHealth = 5;
	private boolean facingLeft = false;
	/**
	 * Animation index passed to drawAnimation and used to index ActionData.frameData in takeHit.
	 */
	private int animFrame = 0;
	/**
	 * Loaded per type and difficulty; index 1 is starting health, 2 the damage dealt to the hero,
	 * 4 the coins paid on death.
	 */
	private int[] stats;
	private byte[][] script;
	/**
	 * Index 2 is the step size in pixels for move(); index 9 is the detection range and the random
	 * spread used in state 7.
	 */
	private int[] params;
	/**
	 * World coordinates the approach states 8 and 16 walk toward, and state 28 jumps to directly.
	 */
	private int targetX = 0;
	private int targetY = 0;
	/**
	 * Once false, update() returns at once; states 3 and the non-type-8 death path clear it.
	 */
	boolean alive = true;
	/**
	 * Sub-step inside the current state; setState resets it to 0.
	 */
	private int phase = 0;
	private int stateTimer = 0;
	/**
	 * Frame saved on every setState and restored by draw() when an attack or hurt animation ends.
	 */
	private int prevFrame;
	/**
	 * Frame chosen in state 1, shown when state 9 begins.
	 */
	private int attackFrame = 0;
	/**
	 * Set when an attack is chosen or a hit lands; draw() clears it at the end of the animation of
	 * states 9, 10, 11, 13, 22 and 23, and states 9, 10, 11, 15, 22 and 23 wait for that.
	 */
	private boolean attacking = false;
	/**
	 * Attack mode from state 1; values above 4 make state 9 pass hit type 1 to the hero instead of
	 * 0.
	 */
	private int attackType = 0;
	private int stunTimer = 0;
	/**
	 * Landscape only: true when the sprite's posY is below the hero's, so frames 17 and 18 drift
	 * it up by 2 per draw, otherwise down.
	 */
	private boolean playerAbove = false;
	/**
	 * Hits are ignored until this is true; setState(0) and landscape construction set it.
	 */
	boolean active = false;
	/**
	 * Cleared at the start of every move() and set again only when a step is taken; in states 8
	 * and 16 a false value drops the sprite back to state 0.
	 */
	private boolean moved = true;
	/**
	 * Marks a hit in progress; most hits are ignored while it is set, and draw() clears it at
	 * animation end except in states 30 and 31.
	 */
	boolean hurt = false;
	/**
	 * Number of further animation ends that draw() skips before recovering; hit type 5 sets it to
	 * 3.
	 */
	private int pauseTimer = 0;
	/**
	 * Set when health goes below zero; draw() then finishes the death once the death animation
	 * ends.
	 */
	boolean dead = false;
	/**
	 * update() skips the sprite while false, and portrait draw() skips it unless it is dead.
	 */
	boolean onScreen = false;
	boolean grounded = true;
	/**
	 * Ticks down in update(); while positive, takeHit skips the health bar and damage number
	 * effects.
	 */
	private int hitEffectCooldown = 0;

	/**
	 * Every type except 10 ignores the passed difficulty and takes the hero's current level
	 * instead, so only type 10 keeps a caller-chosen difficulty.
	 */
	public Sprite(int type, int posX, int posY, int difficulty) {
		if (type != 10) {
			difficulty = ActionData.instance.level;
		}
		this.type = type;
		this.difficulty = difficulty;
		this.posX = posX;
		this.posY = posY;
		// Seeded from the clock, so sprites built in the same millisecond share the same random
		// sequence.
		this.random = new Random(System.currentTimeMillis());
		// init() must run before setState, because setState reads enemyData by type and may use
		// params and stats.
		init();
		this.onScreen = false;
		if (type == 16 || type == 17) {
			setState(25);
		} else {
			// Picks state 24, 25 or 26; all three share the same idle frame and waking rules in
			// update().
			setState((Math.abs(this.random.nextInt()) % 3) + 24);
		}
		// The hero's x is a screen coordinate, so cameraX is added to compare in world space; for
		// example posX 300, hero x 120 and cameraX 100 gives 300 > 220, so the sprite faces left.
		if (this.posX > ActionData.instance.x + GameMap.cameraX) {
			this.facingLeft = true;
		} else {
			this.facingLeft = false;
		}
		// In landscape the sprite skips the idle states and starts patrolling, active and visible;
		// in portrait it stays inactive and hidden until onScreen is set elsewhere.
		if (GameCanvas.landscape) {
			setState(0);
			this.active = true;
			this.onScreen = true;
			return;
		}
		this.active = false;
	}

	/**
	 * Reads a byte that counts all bytes including the two header bytes, then an entry count that
	 * sizes the array, then entries that each start with their own length byte; for example header
	 * 9, 2, then entries of 3 and 2 bytes, moves offset from 2 to 6 to 9 and stops.
	 */
	private void loadScript(DataInputStream dataInputStream) {
		try {
			byte length = dataInputStream.readByte();
			byte version = dataInputStream.readByte();
			this.script = new byte[version][];

			// entries are read until the total byte length is consumed
			int offset = 2;
			int index = 0;
			while (offset < length) {
				byte len = dataInputStream.readByte();
				this.script[index] = new byte[len];
				dataInputStream.readFully(this.script[index]);
				offset += len + 1;
				index++;
			}
		} catch (IOException err) {
			// On a read failure the error is only printed, and script keeps whatever entries were
			// filled.
			err.printStackTrace();
		}
	}

	private void init() {
		try {
			// Health and maxHealth start from stats[1]; script entry field 5 may replace both
			// below.
			this.stats = GraphicsUtil.loadStats(this.type, this.difficulty);
			this.health = this.stats[1];
			this.maxHealth = this.stats[1];
			// Sprite packs are cached per type in the shared resourcePacks array, so only the
			// first sprite of a type loads files. Types 14, and 4 on map 2, use the sold4 files;
			// type 3 on map 3 uses sold3; type 13 uses sold8; every other type uses
			// /sold<type>/sold.main and sold.minor.
			if (this.type == 14) {
				if (GameCanvas.instance.resourcePacks[this.type] == null) {
					GameCanvas.instance.resourcePacks[this.type] = new SpriteSet(
							"/sold4/sold.main", "/sold4/sold1.minor");
				}
			} else if (this.type == 4 && GameMap.mapId == 2) {
				if (GameCanvas.instance.resourcePacks[this.type] == null) {
					GameCanvas.instance.resourcePacks[this.type] = new SpriteSet(
							"/sold4/sold.main", "/sold4/sold1.minor");
				}
			} else if (this.type == 3 && GameMap.mapId == 3) {
				if (GameCanvas.instance.resourcePacks[this.type] == null) {
					GameCanvas.instance.resourcePacks[this.type] = new SpriteSet(
							"/sold3/sold.main", "/sold3/sold1.minor");
				}
			} else if (this.type == 13) {
				if (GameCanvas.instance.resourcePacks[this.type] == null) {
					GameCanvas.instance.resourcePacks[this.type] = new SpriteSet(
							"/sold8/sold.main", "/sold8/sold.minor");
				}
			} else if (GameCanvas.instance.resourcePacks[this.type] == null) {
				GameCanvas.instance.resourcePacks[this.type] = new SpriteSet(
						new StringBuffer().append("/sold").append(this.type)
								.append("/sold.main").toString(),
						new StringBuffer().append("/sold").append(this.type)
								.append("/sold.minor").toString());
			}
			this.sprite = new AnimationPlayer(this.type);
			// Every sprite reads the same script resource and applies every entry to itself.
			DataInputStream scriptStream = new DataInputStream(getClass().getResourceAsStream(
					"/tests.Script"));
			loadScript(scriptStream);
			scriptStream.close();

			// Entry layout: byte 0 is the opcode. For opcode 0, byte 3 must be 0, byte 2 picks the
			// field and byte 4 is the value. For opcode 5, byte 2 picks the state.
			for (int i = 0; i < this.script.length; i++) {
				byte[] entry = this.script[i];
				Sprite enemy = this;
				switch (entry[0]) {
				case 0:
					switch (entry[3]) {
					case 0:
						switch (entry[2]) {
						case 0:// custom weapon
							enemy.weaponIndex = entry[4];
							// params holds the same array row as dialogValues; type 8 takes a copy
							// before doubling params[2], so the row stays as loaded for every
							// other sprite. params[2] is the step size in move() and params[9] is
							// the detection range.
							enemy.params = GameCanvas.instance.dialogValues[enemy.weaponIndex - 1];
							if (enemy.type == 8) {
								enemy.params = new int[enemy.params.length];
								System.arraycopy(GameCanvas.instance.dialogValues[enemy.weaponIndex - 1], 0, enemy.params, 0, enemy.params.length);
								enemy.params[2] <<= 1;
							}
							break;
						case 1:
							enemy.accuracy = entry[4];
							break;
						// The cooldown ignores byte 4 and depends only on type.
						case 3:
							if (enemy.type == 13 || enemy.type == 8) {
								enemy.attackCooldown = 90;
							} else {
								enemy.attackCooldown = 60;
							}
							break;
						case 4:
							// Assigned directly, so frame, timers and phase are not reset; the
							// constructor's later setState replaces this value.
							enemy.state = entry[4];
							break;
						case 5:
							// Health is five times the value, so a value of 4 gives 20 for both
							// health and maxHealth.
							enemy.health = entry[4] * 5;
							enemy.maxHealth = enemy.health;
							break;
						}
						break;
					}
					break;
				case 5:
					switch (entry[2]) {
					case 3:
						// Value 3 sends the sprite into the leaving state 3, and value 4 sends it
						// into patrol.
						enemy.setState(3);
						break;
					case 4:
						enemy.setState(0);
						break;
					}
				}
			}
		} catch (Exception err2) {
			err2.printStackTrace();
			System.out.println("initEnemy Error");
		}
	}

	/**
	 * Each case takes its frame from a column of this type's enemyData row, and several cases also
	 * turn the sprite toward the hero.
	 */
	private void setState(int newState) {
		this.prevFrame = this.animFrame;
		this.state = newState;
		this.stateTimer = 0;
		this.phase = 0;
		if (GameCanvas.landscape) {
			// Landscape compares posY with the hero's y without a camera offset.
			if (this.posY - ActionData.instance.y > 0) {
				this.playerAbove = true;
			} else {
				this.playerAbove = false;
			}
		}
		switch (this.state) {
		case 0:
			this.active = true;
			this.animFrame = GameCanvas.enemyData[this.type][1];
			return;
		case 24:
		case 25:
		case 26:
			this.animFrame = GameCanvas.enemyData[this.type][0];
			return;
		case 1:
			this.facingLeft = isTargetRight();
			return;
		// Doubles the step size, then falls through to share state 16's frame.
		case 2:
			this.params[2] <<= 1;
		case 16:
			this.animFrame = GameCanvas.enemyData[this.type][2];
			return;
		case 3:
			this.animFrame = GameCanvas.enemyData[this.type][1];
			return;
		case 6:
			// Type 6 below half its stats health becomes type 7 once. For example, with stats[1]
			// 40, health 19 triggers the change and 20 does not. Later enemyData lookups then use
			// type 7's row.
			if (this.type == 6 && !this.transformed
					&& this.health < this.stats[1] / 2) {
				this.attackCooldown = 80;
				this.type = 7;
				this.transformed = true;
				this.animFrame = 9;
				return;
			}
			this.animFrame = GameCanvas.enemyData[this.type][0];
			return;
		case 9:
			this.facingLeft = isTargetRight();
			this.animFrame = this.attackFrame;
			return;
		case 10:
			this.facingLeft = isTargetRight();
			this.animFrame = GameCanvas.enemyData[this.type][6];
			return;
		case 11:
			this.animFrame = GameCanvas.enemyData[this.type][7];
			return;
		case 12:
			this.animFrame = GameCanvas.enemyData[this.type][8];
			return;
		case 13:
			// Recovery goes through state 6, so the transformation check runs after every
			// knockback.
			setState(6);
			return;
		case 14:
			return;
		case 15:
			this.animFrame = GameCanvas.enemyData[this.type][5];
			return;
		case 20:
			this.animFrame = GameCanvas.enemyData[this.type][20];
			// Column 20 holds -1 when the type has no such frame, and column 6 is used instead.
			if (this.animFrame == -1) {
				this.animFrame = GameCanvas.enemyData[this.type][6];
				return;
			}
			return;
		case 22:
			this.animFrame = GameCanvas.enemyData[this.type][22];
			return;
		case 23:
			this.animFrame = GameCanvas.enemyData[this.type][23];
			return;
		case 28:
			this.animFrame = GameCanvas.enemyData[this.type][20];
			return;
		case 29:
			this.facingLeft = isTargetRight();
			this.animFrame = GameCanvas.enemyData[this.type][6];
			return;
		case 30:
			this.facingLeft = isTargetRight();
			this.animFrame = GameCanvas.enemyData[this.type][6];
			return;
		case 31:
			this.facingLeft = isTargetRight();
			this.animFrame = GameCanvas.enemyData[this.type][6];
			return;
		default:
			return;
		}
	}

	/**
	 * Takes |r % 100|, which lies in 0..99, and passes when it is at most accuracy. That gives
	 * about (2 * accuracy + 1) / 199 odds; for accuracy 50 that is 101/199, about 51%.
	 */
	private boolean rollChance() {
		int r = this.random.nextInt();
		if (Math.abs(r % 100) > this.accuracy)
			return false;
		return true;
	}

	/**
	 * The return value is the local flag, which stays true; the alive field is what signals
	 * removal.
	 */
	public final boolean update() {
		boolean alive = true;

		if (GameMap.moveState != 0 || !this.alive || !this.onScreen)
			return alive;
		if (this.stunTimer > 0)
			this.stunTimer--;
		if (this.hitEffectCooldown > 0)
			this.hitEffectCooldown--;
		// Idle types 16 and 17 only watch for the hero within 80 px, then switch to frame 1;
		// draw() moves them to patrol when that animation ends.
		if ((this.type == 16 || this.type == 17) && this.state == 25) {
			if (Math.abs(ActionData.instance.x - (this.posX - GameMap.cameraX)) < 80)
				this.animFrame = 1;
		} else
			switch (this.state) {
			// Patrol walks right with move(-4) for 41 ticks, then left with move(-3) for 41 ticks,
			// and repeats.
			case 0:
				if (this.phase == 0) {
					move(-4);
					if (++this.stateTimer > 40) {
						this.facingLeft = true;
						this.stateTimer = 0;
						this.phase = 1;
					}
				} else {
					move(-3);
					if (++this.stateTimer > 40) {
						this.facingLeft = false;
						this.stateTimer = 0;
						this.phase = 0;
					}
				}
				// Inside the horizontal range, an attack roll is made on every tick. Outside it,
				// the sprite goes straight to state 1 and picks an attack.
				if (Math.abs(ActionData.instance.x - (this.posX - GameMap.cameraX)) <= this.params[9]) {
					if (Math.abs(ActionData.instance.y
							- (this.posY - GameMap.cameraY)) < this.params[9]) {
						Math.abs(ActionData.instance.x - this.posX);
					}
					// accuracy must stay below 100, because 100 makes the modulus zero and throws
					// ArithmeticException. Example with attackCooldown 60 and accuracy 50: the
					// factor ranges from -48 to 50, so the limit ranges from 32 to 90. Both are at
					// least 20, and the roll % 20 is always below that, so the result is state 1.
					if (rollChance()) {
						if (GameCanvas.landscape) {
							int roll = this.random.nextInt();
							int limit = this.attackCooldown
									+ this.attackCooldown
									* (this.random.nextInt() % (100 - this.accuracy) + 1)
									/ 100;
							if (Math.abs(roll) % 20 < limit) {
								setState(1);
							} else {
								setState(7);
							}
						} else {
							// Portrait attacks 60% of the time on a passed roll, and always falls
							// back to repositioning while the hero is in state 4.
							if (Math.abs(this.random.nextInt()) % 100 < 60 && 4 != ActionData.instance.state) {
								setState(1);
							} else {
								setState(7);
							}
						}
					}
				} else {
					setState(1);
				}
				break;
			case 1:
				// Attack mode depends on health. At full health it is 5. Between a quarter and
				// three quarters it is random 0 to 5. Otherwise it is 7 for the listed types and 5
				// for the rest. For example, with maxHealth 20: health 10 is random, while health
				// 4 or 18 gives 5 or 7.
				this.attacking = true;
				int atkMode = 0;
				if (this.health != this.maxHealth) {
					if (this.health >= this.maxHealth / 4
							&& this.health <= (this.maxHealth * 3) / 4) {
						atkMode = Math.abs(this.random.nextInt() % 6);
					} else if (this.type == 8 || this.type == 15
							|| this.type == 21 || this.type == 22
							|| this.type == 23 || this.type == 18) {
						this.random.nextInt();
						atkMode = 7;
					} else {
						this.random.nextInt();
						atkMode = 5;
					}
				} else {
					this.random.nextInt();
					atkMode = 5;
				}
				if (GameCanvas.landscape) {
					this.targetY = ActionData.instance.y + GameMap.cameraY;
					atkMode = 0;
				} else {
					this.targetY = ActionData.instance.y + GameMap.cameraY;
				}
				// Horizontal offset from the hero for the strike position, doubled for types 8 and
				// 13.
				int spread = 30;
				if (this.type == 8 || this.type == 13) {
					spread = 60;
				}
				// Type 12 always leaps to within 30 px of a screen edge, using width 240 in
				// portrait and 320 in landscape, and takes a random frame from columns 16 to 19.
				if (this.type == 12) {
					int jumpIndex = Math.abs(this.random.nextInt() % 4);
					if (GameCanvas.landscape) {
						if (this.random.nextInt() > 0) {
							this.targetX = (!GameCanvas.landscape ? GameMap.cameraX + 240
									: GameMap.cameraX + 320)
									- Math.abs(this.random.nextInt() % 30);
						} else {
							this.targetX = GameMap.cameraX
									+ Math.abs(this.random.nextInt() % 30);
						}
					} else if (this.random.nextInt() > 0) {
						this.targetX = (!GameCanvas.landscape ? GameMap.cameraX + 240
								: GameMap.cameraX + 320)
								- Math.abs(this.random.nextInt() % 30);
					} else {
						this.targetX = GameMap.cameraX
								+ Math.abs(this.random.nextInt() % 30);
					}
					this.attackFrame = GameCanvas.enemyData[this.type][jumpIndex + 16];
					setState(16);
					break;
				} else {
					switch (atkMode) {
					case 0:
					case 1:
					case 3:
					case 4: {
						if (this.random.nextInt() > 0) {
							this.targetX = ActionData.instance.x
									+ GameMap.cameraX + spread;
						} else {
							this.targetX = ActionData.instance.x
									+ GameMap.cameraX - spread;
						}
						// Uses the first column from 12 + mode up to 15 that is not -1; if all are
						// -1, attackFrame keeps its previous value.
						int i = atkMode;
						while (i < 4) {
							if (GameCanvas.enemyData[this.type][i + 12] != -1) {
								this.attackFrame = GameCanvas.enemyData[this.type][i + 12];
								break;
							} else {
								i++;
							}
						}
						setState(8);
						break;
					}
					case 2:
						// Mode 2 leaves the state at 1, so the next tick chooses again.
						break;
					case 5:
					case 6: {
						// Picks a point near one screen edge, then the first usable frame of
						// columns 16 and 17; types 6 and 7 jump there through state 28, others
						// walk through state 16. If both columns are -1, the state stays 1.
						if (this.random.nextInt() > 0) {
							this.targetX = (!GameCanvas.landscape ? GameMap.cameraX + 240
									: GameMap.cameraX + 320)
									- Math.abs(this.random.nextInt() % 30);
						} else {
							this.targetX = GameMap.cameraX
									+ Math.abs(this.random.nextInt() % 30);
						}
						int i = 0;
						while (i < 2) {
							if (GameCanvas.enemyData[this.type][i + 16] != -1) {
								this.attackFrame = GameCanvas.enemyData[this.type][i + 16];
								if (this.type == 6 || this.type == 7) {
									setState(28);
								} else {
									setState(16);
								}
								break;
							} else {
								i++;
							}
						}
						break;
					}
					case 7:
					case 8: {
						if (this.random.nextInt() > 0) {
							this.targetX = ActionData.instance.x
									+ GameMap.cameraX + spread;
						} else {
							this.targetX = ActionData.instance.x
									+ GameMap.cameraX - spread;
						}
						int i = 0;
						while (i < 2) {
							if (GameCanvas.enemyData[this.type][i + 16] != -1) {
								this.attackFrame = GameCanvas.enemyData[this.type][i + 16];
								break;
							} else {
								i++;
							}
						}
						setState(16);
						break;
					}
					}
				}
				// Stored so state 9 can decide which hit type the hero receives.
				this.attackType = atkMode;
				break;
			// Phase 1 or 2 fixes a direction away from the hero on the first tick, then the sprite
			// walks 4 px per tick until it leaves the map; type 8 then sets flag 50 to 50.
			case 3:
				if (this.phase == 0) {
					if (this.posX > ActionData.instance.x + GameMap.cameraX)
						this.phase = 1;
					else
						this.phase = 2;
				} else if (this.phase == 1) {
					this.facingLeft = false;
					this.posX += 4;
				} else if (phase == 2) {
					this.facingLeft = true;
					this.posX -= 4;
				}
				if (this.posX < 0 || this.posX > GameMap.mapPixelWidth) {
					if (this.type == 8)
						GameCanvas.flags[50] = 50;
					this.alive = false;
				}
				break;
			case 6:
				// Waits 100 - accuracy ticks; with accuracy 30, stateTimer passes 70 on the 71st
				// tick and patrol resumes.
				int time = 100 - this.accuracy;
				this.stateTimer++;
				if (this.stateTimer > time) {
					setState(0);
				}
				break;
			case 7:
				// Picks a random point within params[9] - 1 of the hero on both axes, then sets
				// state 8 directly, leaving frame and attacking unchanged.
				this.targetX = ActionData.instance.x + GameMap.cameraX
						+ this.random.nextInt() % this.params[9];
				this.targetY = ActionData.instance.y + GameMap.cameraY
						+ this.random.nextInt() % this.params[9];
				this.state = 8;
				break;
			case 8:
			case 16:
				// The horizontal step is skipped within 5 px and the vertical step within 4 px, so
				// arrival at under 6 px on both axes is always reached before stalling.
				if (Math.abs(this.posX - this.targetX) > 5) {
					if (this.targetX - this.posX < 0)
						move(-3);
					else
						move(-4);
				}
				if (Math.abs(this.posY - this.targetY) > 4) {
					if (this.targetY - this.posY < 0)
						move(-1);
					else
						move(-2);
				}
				// These types may abandon the approach on any tick for a fresh attack choice.
				if (this.type == 8 || this.type == 15 || this.type == 21
						|| this.type == 22 || this.type == 23
						|| this.type == 18) {

					if (Math.abs(ActionData.instance.y
							- (this.posY - GameMap.cameraY)) < this.params[9]) {
						Math.abs(ActionData.instance.x - this.posX);
					}
					if (rollChance()) {
						setState(1);
					}
				}

				if (Math.abs(this.posX - this.targetX) < 6
						&& Math.abs(this.posY - this.targetY) < 6) {
					// On arrival an attack begins; a plain reposition returns to patrol without
					// resetting its timer.
					if (this.attacking) {
						setState(9);
						break;
					}
					this.state = 0;
					break;
				} else if (!this.moved) {
					this.moved = true;
					this.state = 0;
				}
				break;
			// Types 0, 3, 4 and 8 lunge forward during the strike; type 1 does so only for frames
			// above 13.
			case 9:
				switch (this.type) {
				case 0:
				case 3:
				case 4:
				case 8:
					if (!this.facingLeft)
						move(-4);
					else
						move(-3);
					break;
				case 1:
					if (this.attackFrame > 13)
						if (!this.facingLeft)
							move(-4);
						else
							move(-3);
					break;
				}

				// Damage is applied on every tick that the sprite overlaps the hero's current
				// sprite, with stats[2] as the amount.
				if (this.sprite
						.collidesWith(ActionData.instance.sprites[ActionData.instance.heroType])) {
					int[] points = this.sprite
							.getAttackPoint(ActionData.instance.sprites[ActionData.instance.heroType]);
					if (this.attackType > 4) {
						ActionData.instance.takeDamage(this.stats[2], 1,
								points[0], points[1]);
					} else {
						ActionData.instance.takeDamage(this.stats[2], 0,
								points[0], points[1]);
					}
				}
				// draw() clears attacking when the strike animation ends, and the next attack is
				// chosen at that point.
				if (!this.attacking) {
					setState(1);
				}
				break;
			case 10:
				// Both branches lead to knockback; it happens on the first tick that health is
				// negative or the hurt animation has ended.
				if (this.health < 0) {
					setState(11);
				} else if (!this.attacking) {
					setState(11);
				}
				break;
			case 11:
				// Knockback moves 2 px per tick away from the facing direction; portrait checks
				// the map first, so a wall stops it.
				if (this.facingLeft) {
					if (GameCanvas.landscape) {
						this.posX += 2;
					} else {
						if (!GameMap.instance.isBlocked(this.posX
								+ 2 - GameMap.cameraX, this.posY
								- GameMap.cameraY)) {
							this.posX += 2;
						}
					}
				} else if (GameCanvas.landscape) {
					this.posX -= 2;
				} else {
					if (!GameMap.instance.isBlocked(this.posX
							- 2 - GameMap.cameraX, this.posY - GameMap.cameraY)) {
						this.posX -= 2;
					}
				}
				if (!this.attacking) {
					setState(13);
				}
				break;
			case 15:
				if (!this.attacking) {
					setState(0);
				}
				break;
			case 22:
				if (!this.attacking) {
					setState(13);
				}
				break;
			case 23:
				if (!this.attacking) {
					setState(13);
				}
				break;
			case 24:
			case 25:
			case 26:
				// Type 10 wakes at 90 px and turns toward the hero; its frame 2 drives the
				// difficulty effects in draw(). Type 11 wakes at 20 px. All other types switch to
				// patrol once the hero is inside the params[9] square.
				if (this.type == 10) {
					if (Math.abs(ActionData.instance.x
							- (this.posX - GameMap.cameraX)) < 90) {
						if (this.posX > ActionData.instance.x + GameMap.cameraX) {
							this.facingLeft = true;
						} else {
							this.facingLeft = false;
						}
						this.animFrame = 2;
					}
				} else if (this.type == 11) {
					if (Math.abs(ActionData.instance.x
							- (this.posX - GameMap.cameraX)) < 20) {
						this.animFrame = 2;
					}
				} else if (Math.abs(ActionData.instance.y
						- (this.posY - GameMap.cameraY)) < this.params[9]
						&& Math.abs(ActionData.instance.x
								- (this.posX - GameMap.cameraX)) < this.params[9]) {
					setState(0);
				}
				break;
			case 28:
				// Teleport: the sprite jumps straight to the target chosen in state 1.
				this.posY = this.targetY;
				this.posX = this.targetX;

				if (this.attacking) {
					setState(9);
				} else
					this.state = 0;
				break;
			case 30:
				// Timed grab sequence: on tick 5 the sprite is placed 5 px in front of the hero,
				// and on tick 7 it is thrown 30 px and enters the hurt state.
				stateTimer++;

				if (stateTimer == 5) {
					this.posX = ActionData.instance.x
							+ GameMap.cameraX
							+ (ActionData.instance.facingLeft ? 5 : -5);
					this.posY = ActionData.instance.y + GameMap.cameraY + 2;
				} else if (stateTimer == 7) {
					posX = ActionData.instance.x
							+ GameMap.cameraX
							+ (ActionData.instance.facingLeft ? 30 : -30);
					posY = ActionData.instance.y + GameMap.cameraY;
					hurt = false;
					setState(10);
				}
				break;
			case 31:
				// On tick 5 the sprite moves 30 px toward the side the hero faces; draw() shows a
				// line to the hero on ticks 3 and 4.
				stateTimer++;

				if (stateTimer == 5) {
					posX = ActionData.instance.x + GameMap.cameraX
							+ (ActionData.instance.facingLeft ? -30 : 30);
					posY = ActionData.instance.y + GameMap.cameraY;
					hurt = false;
					setState(10);
				}
				break;
			}
		return alive;
	}

	/**
	 * True when the sprite is right of the hero on screen; assigning it to facingLeft turns the
	 * sprite toward the hero.
	 */
	private boolean isTargetRight() {
		if (this.posX - GameMap.cameraX > ActionData.instance.x)
			return true;
		return false;
	}

	public final void draw(Graphics g) {
		int result;
		// Landscape draws at world coordinates with flip forced on, and processes the end of the
		// animation only when drawAnimation returns -1.
		if (GameCanvas.landscape) {
			if (this.animFrame == 17 || this.animFrame == 18) {
				if (this.playerAbove) {
					this.posY -= 2;
				} else {
					this.posY += 2;
				}
			}
			// Grab, throw and state 22 slide the sprite left 3 px on every draw.
			if (this.state == 30 || this.state == 31 || this.state == 22) {
				this.posX -= 3;
			}
			result = this.sprite.drawAnimation(g, this.animFrame, this.posX,
					this.posY, true, false);
			if (result != -1) {
				return;
			}
			if (this.state != 30 && this.state != 31) {
				this.hurt = false;
			}
			if (this.pauseTimer > 0) {
				this.pauseTimer--;
				return;
			}
			// The attack or hurt animation has finished, so the sprite returns to its previous
			// frame and update() can move on.
			if (this.state == 9 || this.state == 10 || this.state == 11
					|| this.state == 13 || this.state == 23 || this.state == 22) {
				this.attacking = false;
				this.animFrame = this.prevFrame;
			}
			if (this.dead) {
				// Type 8 is not removed on death. It leaves the map in state 3 with frame 7, sets
				// flag 50 to 100 and spawns a type 13 sprite, which takes the hero's level as its
				// difficulty because only type 10 keeps the value passed in.
				if (this.type == 8) {
					if (this.state != 3) {
						setState(3);
						this.animFrame = 7;
						GameCanvas.flags[50] = 100;
						GameCanvas.instance.sceneSprites.addElement(new Sprite(
								13, this.posX, this.posY, 10));
					}
				} else {
					ActionData.instance.coins += this.stats[4];
					this.alive = false;
				}
			}
		} else if ((!this.onScreen || this.posX - GameMap.cameraX <= -100
				|| this.posX - GameMap.cameraX >= 390
				|| this.posY - GameMap.cameraY <= -50 || this.posY
				- GameMap.cameraY >= 370)
				&& !this.dead)// off screen or not yet shown, and not dying: nothing to draw
		{
		} else {
			// Portrait draws relative to the camera; result is kept so type 10 can use it as a
			// frame counter below.
			result = 0;
			// During ticks 3 and 4 of state 31, a black line is drawn from the sprite to the hero,
			// 21 px above both positions.
			if (this.state == 31 && this.stateTimer < 5 && this.stateTimer > 2) {
				g.setClip(0, 0, 240, 280);
				g.setColor(0);
				g.drawLine(this.posX - GameMap.cameraX, this.posY
						- GameMap.cameraY - 21, ActionData.instance.x,
						ActionData.instance.y - 21);
			}
			// The listed types have art facing the other way, so their flip flag is inverted.
			result = this.sprite.drawAnimation(g, this.animFrame, this.posX
					- GameMap.cameraX, this.posY - GameMap.cameraY,
					!(this.type == 23 || this.type == 21 || this.type == 17
							|| this.type == 16 || this.type == 11
							|| this.type == 4 || this.type == 5
							|| this.type == 6 || this.type == 7 || this.type == 10) ? this.facingLeft
							: !this.facingLeft, false);
			if (result == -1) {
				// Type 2 fires effect 8 at speed ±6 when frame 12 ends; type 12 spawns effect 30
				// or 31 when frame 10 ends.
				if (this.animFrame == 12 && this.type == 2) {

					GameCanvas.instance.bulletList
							.addElement(new BattleEffect(8, this.posX, this.posY,
									this.facingLeft ? -6 : 6));
				}
				if (this.type == 12 && this.animFrame == 10) {
					int effectType = Math.abs(this.random.nextInt() % 2) + 30;
					GameCanvas.instance.bulletList.addElement(new BattleEffect(
							effectType, this.posX, this.posY, this.facingLeft ? -2
									: 2));
				}
				if ((this.type == 16 || this.type == 17) && this.animFrame == 1) {
					setState(0);
				}
				if (this.pauseTimer > 0) {
					this.pauseTimer--;
					return;
				}
				// Type 8 above difficulty 1 shrugs off the hurt animation: it may counterattack,
				// is stunned for 10 ticks, and skips the normal recovery.
				if (this.type == 8 && this.hurt && this.difficulty > 1) {
					if (rollChance()) {
						setState(1);
					}
					this.stunTimer = 10;
					this.hurt = false;
					return;
				}
				if (this.state != 30 && this.state != 31) {
					this.hurt = false;
				}
				if (this.state == 9 || this.state == 10 || this.state == 11
						|| this.state == 13 || this.state == 23
						|| this.state == 22) {
					this.attacking = false;
					this.animFrame = this.prevFrame;
				}
				if (this.dead) {
					if (this.type == 8) {
						if (this.state != 3) {
							setState(3);
							this.animFrame = 7;
							GameCanvas.flags[50] = 100;
							GameCanvas.instance.sceneSprites
									.addElement(new Sprite(13, this.posX,
											this.posY, 10));
						}
					} else {
						ActionData.instance.coins += this.stats[4];
						this.alive = false;
					}

				}
			}
			// Type 10's frame 2 spawns effects chosen by difficulty, using result as a frame
			// counter. Difficulty 0 places an animation every third frame, 16 px further out per
			// frame, so result 6 gives 96 px. Difficulties 1 to 3 scatter effects within 239 px
			// horizontally and 279 px vertically of the camera.
			if (this.type == 10 && this.animFrame == 2) {
				switch (this.difficulty) {
				case 0:
					if (result % 3 == 0) {
						GameCanvas.instance.addAnimation(5, this.posX
								+ (this.facingLeft ? -(result << 4)
										: result << 4), this.posY + 20, 0);
					}
					break;
				case 1:
					GameCanvas.instance.bulletList.addElement(new BattleEffect(29,
							this.random.nextInt() % 240 + GameMap.cameraX,
							this.random.nextInt() % 280 + GameMap.cameraY,
							!this.facingLeft));
					break;
				case 2:
					GameCanvas.instance.bulletList.addElement(new BattleEffect(
							0, this.random.nextInt()
									% 240 + GameMap.cameraX, this.random
									.nextInt()
									% 280
									+ GameMap.cameraY));
					break;
				case 3:
					if (result % 2 == 0) {
						GameCanvas.instance.bulletList.addElement(new BattleEffect(
								4,
								this.random.nextInt() % 240 + GameMap.cameraX,
								this.random.nextInt() % 280 + GameMap.cameraY));
					}
					break;
				}
				// After 13 frames, type 10 leaves through state 3.
				if (result >= 13 && this.state != 3) {
					setState(3);
				}
			}
		}
	}

	/**
	 * Direction codes are -4 right, -3 left, -2 down and -1 up. Landscape moves 5 px horizontally
	 * with no collision check and keeps vertical moves in the 114..202 band. Portrait checks
	 * isBlocked at the destination's screen position.
	 */
	private void move(int dir) {
		this.moved = false;
		switch (dir) {
		case -4:
			if (GameCanvas.landscape) {
				this.facingLeft = true;
				this.moved = true;
				posX += 5;
				return;
			}
			// In state 16 the check looks twice the step ahead but moves only one step, so the
			// sprite stops a step short of walls.
			if (!GameMap.instance.isBlocked(
					this.posX
							+ (this.state == 16 ? this.params[2] << 1
									: this.params[2]) - GameMap.cameraX,
					this.posY - GameMap.cameraY)) {
				this.facingLeft = false;
				posX += this.params[2];
				this.moved = true;
				return;
			}
			return;
		case -3:
			if (GameCanvas.landscape) {
				this.facingLeft = true;
				this.moved = true;
				posX -= 5;
				return;
			}
			if (!GameMap.instance.isBlocked(
					this.posX
							- (this.state == 16 ? this.params[2] << 1
									: this.params[2]) - GameMap.cameraX,
					this.posY - GameMap.cameraY)) {
				this.facingLeft = true;
				this.posX -= this.params[2];
				this.moved = true;
				return;
			}
			return;
		case -2:
			if (GameCanvas.landscape) {
				this.moved = true;
				if (this.posY < 202) {
					this.posY += 3;
					return;
				}
				// At the band limit, targetY is pinned to the current position so the approach
				// state stops trying to move vertically.
				this.targetY = this.posY;
				return;
			}
			if (!GameMap.instance.isBlocked(this.posX - GameMap.cameraX, this.posY
					+ this.params[2] - GameMap.cameraY)) {
				this.posY += this.params[2];
				this.moved = true;
				return;
			}
			return;
		case -1:
			if (GameCanvas.landscape) {
				this.moved = true;
				if (this.posY > 114) {
					this.posY -= 3;
					return;
				}
				this.targetY = this.posY;
				return;
			}
			if (!GameMap.instance.isBlocked(this.posX - GameMap.cameraX, this.posY
					- this.params[2] - GameMap.cameraY)) {
				this.posY -= this.params[2];
				this.moved = true;
				return;
			}
			return;
		}
	}

	/**
	 * While hurt is true, ordinary hits are ignored. draw() clears it when the hit animation
	 * ends.
	 */
	public final void takeHit(int damage, int hitType) {
		// Landscape ignores all hits while the sprite is mid-strike in state 9.
		if (GameCanvas.landscape && 9 == this.state) {
			return;
		}
		if (!ActionData.instance.hitLanded && this.active
				&& this.state != 12) {
			// A frame whose first frameData byte, masked to 0..255, lies in 100..199 starts the
			// shake transition.
			if (((ActionData.frameData[this.animFrame][0] & 255) / 100) == 1) {
				GameCanvas.transitionType = 6;
				GameCanvas.instance.transitioning = true;
				GameCanvas.instance.shakeTicks = 5;
			}
			ActionData.instance.hitLanded = true;
		}
		// Hits only count while the sprite is active and within -50..290 px horizontally and
		// -50..370 px vertically of the camera.
		if (this.active && this.posX - GameMap.cameraX > -50
				&& this.posX - GameMap.cameraX < 290
				&& this.posY - GameMap.cameraY > -50
				&& this.posY - GameMap.cameraY < 370) {
			// Hit types 7, 8 and 6 cause knockback, grab or throw without any health loss.
			if (hitType == 7) {
				GameCanvas.instance.bulletList.addElement(new BattleEffect(
						28, this.posX, this.posY + 10,
						this.facingLeft ? -6 : 6));
				setState(11);
				return;
			} else if (hitType == 8) {
				if (!ActionData.instance.hitLanded) {
					ActionData.instance.hitLanded = true;
				}
				this.hurt = true;
				setState(30);
				return;
			} else if (hitType == 6) {
				if (!ActionData.instance.hitLanded) {
					ActionData.instance.hitLanded = true;
				}
				this.hurt = true;
				setState(31);
				return;
			}
			if (!this.hurt) {
				// The listed types sometimes counter at once: they jump to state 9 with column
				// 12's frame and take no damage.
				if ((this.type == 8 || this.type == 15 || this.type == 21
						|| this.type == 22 || this.type == 23 || this.type == 18)
						&& GraphicsUtil.randomRange(0, 8) == 1) {
					this.state = 9;
					this.attackFrame = GameCanvas.enemyData[this.type][12];
					this.animFrame = this.attackFrame;
					return;
				}
				if (!ActionData.instance.hitLanded) {
					ActionData.instance.hitLanded = true;
				}
				this.hurt = true;
				this.attacking = true;
				// Places the hit spark 10 px toward the sprite's visual front, using the same
				// flipped-type list as draw().
				GameCanvas.instance.addEffect(
						this.posX
								+ ((!(this.type == 23 || this.type == 21
										|| this.type == 17 || this.type == 16
										|| this.type == 11 || this.type == 4
										|| this.type == 5 || this.type == 6
										|| this.type == 7 || this.type == 10) ? this.facingLeft
										: !this.facingLeft) ? 10 : -10),
						this.posY, 0, this.facingLeft ? 0 : 1, 0);
				// hitEffectCooldown throttles only the health bar and damage-number effects. Health
				// is still reduced on every accepted hit.
				if (this.hitEffectCooldown <= 0) {
					GameCanvas.instance.addEffect(this.type, this.maxHealth, 2,
							this.health, damage);
					if (this.type == 15 || this.type == 16 || this.type == 17
							|| this.type == 20 || this.type == 22) {
						GameCanvas.instance.addEffect(this.posX - GameMap.cameraX,
								this.posY - GameMap.cameraY, 1,
								GraphicsUtil.randomRange(0, 10) + damage * 3, 6);
					} else {
						GameCanvas.instance.addEffect(this.posX - GameMap.cameraX,
								this.posY - GameMap.cameraY, 1,
								GraphicsUtil.randomRange(0, 10) + damage * 3, 0);
					}
					this.hitEffectCooldown = 10;
				}
				// Every accepted hit removes at least 1 health. Death needs health below zero, so
				// with health 3, a hit of 3 leaves 0 and the next hit kills.
				this.health -= damage <= 0 ? 1 : damage;
				if (this.health < 0) {
					this.dead = true;
					setState(12);
					// The reward is (randomRange(0, 6) + 1) times difficulty, paid as soon as the
					// hit kills, before the death animation.
					int coins = (GraphicsUtil.randomRange(0, 6) - 2 + 3)
							* this.difficulty;
					GameCanvas.addGold(coins);
					return;
				}
				// Hit type 1 uses state 22 and types 2 and 3 use knockback. Type 4 keeps the
				// current state. Type 5 delays recovery by 3 animation ends, and other types use
				// the hurt state.
				switch (hitType) {
				case 1:
					setState(22);
					return;
				case 2:
					setState(11);
					return;
				case 3:
					setState(11);
					return;
				case 4:
					return;
				case 5:
					this.pauseTimer = 3;
					setState(10);
					break;
				default:
					setState(10);
					return;
				}
			}
		}
	}

	/**
	 * The write order must match load(). State, timers and script data are not saved.
	 */
	public final void save(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeBoolean(this.dead);
		dataOutputStream.writeInt(this.type);
		dataOutputStream.writeInt(this.posX);
		dataOutputStream.writeInt(this.posY);
		dataOutputStream.writeInt(this.difficulty);
		dataOutputStream.writeBoolean(this.facingLeft);
		dataOutputStream.writeBoolean(this.active);
		dataOutputStream.writeBoolean(this.onScreen);
		dataOutputStream.writeInt(this.health);
	}

	public static final Sprite load(DataInputStream dataInputStream)
			throws IOException {
		// The saved dead flag is read only to advance the stream.
		dataInputStream.readBoolean();
		// The constructor reruns init(), reading the script and stats again and replacing
		// difficulty with the level except for type 10; the saved health then overwrites the
		// loaded value.
		Sprite s = new Sprite(dataInputStream.readInt(), dataInputStream
				.readInt(), dataInputStream.readInt(), dataInputStream.readInt());
		s.facingLeft = dataInputStream.readBoolean();
		s.active = dataInputStream.readBoolean();
		s.onScreen = dataInputStream.readBoolean();
		s.health = dataInputStream.readInt();
		return s;
	}
}
