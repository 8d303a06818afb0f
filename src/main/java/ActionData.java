/*
 * Models the player hero: its screen position, life and energy, key input, combo moves, sprites,
 * the damage it deals and takes, and saving and loading its state. The constructor stores itself
 * in `instance`, then loads sprites and the per-state frame table. After that, `setAction` records
 * key codes, `update` acts on them once per frame, and `render` draws the hero and moves to the
 * next state when an animation ends. The statics `life`, `stats`, `frameData`, `comboHits` and
 * `skillUnlocked` are shared across instances and hero switches. `writeState` and `readState` must
 * write and read fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ActionData {
	/**
	 * Set by each constructor, so it refers to the most recently created hero, including one built
	 * by `readState`.
	 */
	public static ActionData instance;

	/**
	 * Screen x of the hero. `move` keeps it near 120 and scrolls the camera instead while the map
	 * allows.
	 */
	int x = 120;

	/**
	 * Screen y of the hero. `move` keeps it near 140 and scrolls the camera vertically while the
	 * map allows.
	 */
	int y = 140;

    /**
     * Target in world pixels for scripted walking, compared in `update` against x + cameraX and y
     * + cameraY. A value of -1 means no target.
     */
    int targetX = -1;
    int targetY = -1;

    /**
     * Indexed by heroType, so each hero keeps its own life across switches. `heal` caps it at
     * stats[3].
     */
    public static int[] life = new int[4];

    /**
     * Indexed by heroType. `changeEnergy` keeps it between 1 and 100 on every change made through
     * that method.
     */
    public int[] energy = new int[4];

    /**
     * Base step in pixels per frame. It is doubled by shifting left when doubleSpeed is set.
     */
    private static int speed;

    /**
     * Level stats from GraphicsUtil.statsForLevel. Index 3 caps life, 5 is attack, 6 is defence, 8
     * is a crit chance out of 100, and 9 is the regeneration amount.
     */
    static int[] stats;
    
    /**
     * Skill tier from 0 to 2. Keys 49 and 51 raise it, `update` clears it when recoveryTimer goes
     * negative, and it multiplies attack damage by comboStage + 1.
     */
    private int comboStage;

    public int coins;
    AnimationPlayer[] sprites;
    private AnimationPlayer effectSprite;
    public int level;
    boolean facingLeft;
    /**
     * Animation index drawn by `render` and used as the row of `frameData`. In this code 0 is
     * idle, 1 is walk and 2 is run or a looping state.
     */
    int state;
    /**
     * Set to 1 while an attack runs, which makes `update` check hits against scene sprites.
     * `setPose` also stores its pose here.
     */
    int pendingAction;
    /**
     * Counts light hits taken in a row. The fourth one knocks the hero into state 4 and resets the
     * count.
     */
    private int attackCount;
    private boolean hitStunned;
    private byte comboIndex;
    /**
     * Per hero, the length of each combo chain. `chooseMove` compares comboIndex + 1 with it to
     * detect the final step.
     */
    private byte[][] comboSteps;
    /**
     * Per hero, chains of state indices played in order by repeated attack presses. Hero 2 has no
     * chains, so `chooseMove` returns 0 for it.
     */
    private byte[][][] comboMoves;
    /**
     * One row of three bytes per animation state, loaded from the hero's data file. Byte 0 read as
     * unsigned holds flags in its decimal digits, and byte 2 is the state that follows when the
     * animation ends.
     */
    public static byte[][] frameData;
    /**
     * One flag per chain in comboMoves[heroType]. It stays true while the presses so far still
     * match that chain.
     */
    private boolean[] moveValid;
    /**
     * True during the special move started by key 42. While it is set, `render` spawns timed
     * bursts and `takeDamage` ignores every hit.
     */
    private boolean specialActive;
    private boolean moveChosen;
    private boolean comboContinues;
    public static boolean comboFlag = false;
    public static int comboHits = 0;
    public byte heroType;
    public boolean hitLanded;
    private int recoveryTimer;
    private boolean paused;
    public int worldX;
    public int worldY;
    public int damageTaken;
    /**
     * Set when the current state's frame flags give a hundreds digit of 2. While set, `update`
     * makes the screen flash white on every other frame.
     */
    private boolean inComboMove;
    public int drawX;
    public int drawY;
    private int effectTimer;
    /**
     * Counts down by one per frame and is reset to 30 by `chooseMove`. When negative it clears the
     * combo for heroes 0 and 1, and each multiple of 100 triggers regeneration.
     */
    private int actionTimer;
    /**
     * While true, `update` walks toward targetX and targetY and ignores key input.
     */
    public boolean autoMoving;
    private int nextState;
    /**
     * Last released key code, or -99 for none. `setAction` uses it to detect a second press of the
     * same key.
     */
    private int nextAction;
    /**
     * Current input code. -100 means no input.
     */
    int action;
    /**
     * Set by pressing again the key that was last released. It doubles the step size in every move
     * that `update` makes.
     */
    private boolean doubleSpeed;
    boolean dead;
    int textState;
    static boolean keyHeld;
    /**
     * Four skill flags. `canUseSkill1` reads entries 0 and 2, and `canUseSkill2` reads entries 1
     * and 3, chosen by comboStage.
     */
    private static boolean[] skillUnlocked = new boolean[4];

	static {
		ActionData.speed = 3;
	}

	/**
	 * heroType must be set before `initResources`, because that method picks the sprite pack and
	 * data file from it. `setPose(6, true)` then starts the hero idle in state 0, facing left.
	 */
	public ActionData(final int heroType) {
        this.comboStage = 0;
		this.coins = 0;
		this.level = 1;
		this.facingLeft = false;
		this.state = 0;
		this.comboIndex = 0;
		this.comboSteps = new byte[][] { { 4, 5, 3, 3, 4 }, { 4, 3, 3, 3 } };
		this.comboMoves = new byte[][][] { { { 10, 11, 12, 0 } }, { { 7, 8, 9, 0 } }, new byte[0][] };
		this.specialActive = false;
		this.moveChosen = false;
		this.comboContinues = false;
		this.hitLanded = false;
		this.recoveryTimer = 0;
		this.paused = false;
		this.worldX = 0;
		this.worldY = 0;
		this.damageTaken = 0;
		this.inComboMove = false;
		this.drawX = 0;
		this.drawY = 0;
		this.effectTimer = 0;
		this.actionTimer = 0;
        this.autoMoving = false;
		this.nextState = 0;
		// -99 marks no remembered key for double-tap detection, and -100 marks no current input.
		this.nextAction = -99;
		this.action = -100;
		this.doubleSpeed = false;
		this.dead = false;
		this.sprites = new AnimationPlayer[3];
        int[] dirX = new int[] { 0, 20, 0, -20 },
        		dirY = new int[] { -20, 0, 20, 0 };
		ActionData.instance = this;
		this.heroType = (byte)heroType;
		this.dead = false;
		this.initResources();
		this.setPose(6, true);
        if (heroType == 0) {
            this.energy[heroType] = 0;
        }
	}

	/**
	 * `moveValid` must already hold at least one entry per chain of the current hero.
	 * `initResources` and `reloadSprites` allocate it before calling this method.
	 */
	public final void resetCombo() {
		new Random(System.currentTimeMillis());
		this.comboIndex = 0;
		this.nextState = 0;
		this.comboContinues = false;
		this.moveChosen = false;
		for (int i = 0; i < this.comboMoves[this.heroType].length; ++i) {
			this.moveValid[i] = true;
		}
	}

	/**
	 * Picks the next combo move and returns its state index, or 0 when no chain continues, in
	 * which case the combo is reset. For example, hero 0 with comboIndex 0 and a flag digit of 1
	 * on state 10 returns 10 and moves comboIndex to 1. The following press then tries state 11.
	 */
	private int chooseMove(final int unused) {
		// Every attack press opens a 30-frame window. `update` resets the combo once it runs out.
		this.actionTimer = 30;
		int index = 0;
		try {
			for (int i = 0; i < this.moveValid.length; ++i) {
				// A chain supplies a move only if it is still valid, has a step at comboIndex, and
				// the units digit of that state's byte 0 is 1. Any other chain is dropped for the
				// rest of this combo.
				if (this.moveValid[i] && this.comboIndex < this.comboMoves[this.heroType][i].length && 1 == (ActionData.frameData[this.comboMoves[this.heroType][i][this.comboIndex]][0] & 0xFF) % 10) {
					index = this.comboMoves[this.heroType][i][this.comboIndex];
					if (this.comboIndex + 1 == this.comboSteps[this.heroType][i]) {
						this.comboContinues = true;
					}
					else {
						this.comboContinues = false;
					}
				}
				else {
					this.moveValid[i] = false;
				}
			}
			// On the last step, comboIndex is lowered here so that the increment below leaves it
			// unchanged, and further presses repeat that final step.
			if (this.comboContinues) {
				--this.comboIndex;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (index == 0) {
			this.resetCombo();
		}
		else {
			// Marks an attack in progress, so `update` starts applying hits to colliding scene
			// sprites.
			this.pendingAction = 1;
			++this.comboIndex;
		}
		return index;
	}

	/**
	 * Used after `render` toggles heroType. It frees the other hero's sprite pack, loads the
	 * current one, and rebuilds the frame table for the new hero.
	 */
	public final void reloadSprites() {
        this.resetSkills();
		try {
			switch (this.heroType) {
				case 0: {
					GameCanvas.instance.resourcePacks[46] = null;
					this.sprites[1] = null;
                    GameCanvas.instance.resourcePacks[45] = new SpriteSet("/hero0.main", "/hero0.minor");
					this.sprites[0] = new AnimationPlayer(45);
					break;
				}
				case 1: {
					GameCanvas.instance.resourcePacks[45] = null;
					this.sprites[0] = null;
					GameCanvas.instance.resourcePacks[46] = new SpriteSet("/hero1.main", "/hero1.minor");
					this.sprites[1] = new AnimationPlayer(46);
					break;
				}
			}
            // The data file starts with a signed short row count, followed by bytes read three per
            // row.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/hero").append(this.heroType).append(".date").toString()));
			ActionData.frameData = new byte[dataInputStream.readShort()][3];
			this.moveValid = new boolean[this.comboMoves[this.heroType].length];
			this.resetCombo();
			// The loop fills count / 3 rows. For example, a count of 90 allocates 90 rows and
			// reads the first 30; the rest stay zero.
			for (int i = 0; i < ActionData.frameData.length / 3; ++i) {
                ActionData.frameData[i][0] = dataInputStream.readByte();
                ActionData.frameData[i][1] = dataInputStream.readByte();
                ActionData.frameData[i][2] = dataInputStream.readByte();
			}
            dataInputStream.close();
			for (int j = 0; j < this.comboMoves[this.heroType].length; ++j) {
				this.moveValid[j] = true;
			}
		}
		catch (Exception ex) {
			// a failed reload keeps whatever was loaded so far
		}
	}

	/**
	 * Loads the stats and starting life only when `stats` is still null, so a later hero keeps the
	 * shared values. Packs for heroes 0 and 1 are created only if missing.
	 */
	private void initResources() {
        this.resetSkills();
        if (ActionData.stats == null) {
            ActionData.stats = GraphicsUtil.statsForLevel(this.level);
            for (int i = 0; i < 4; ++i) {
                ActionData.life[i] = ActionData.stats[3];
                this.energy[i] = 0;
            }
        }
		try {
            // Pack 33 holds the switch effect. `render` plays its animation 0 and then 1 while
            // GameCanvas.inChapterCard is set.
            GameCanvas.instance.resourcePacks[33] = new SpriteSet("/swith.main", "/switch1.minor");
            this.effectSprite = new AnimationPlayer(33);
			switch (this.heroType) {
				case 0: {
					if (GameCanvas.instance.resourcePacks[45] == null) {
                        GameCanvas.instance.resourcePacks[45] = new SpriteSet("/hero0.main", "/hero0.minor");
					}
					this.sprites[0] = new AnimationPlayer(45);
					break;
				}
				case 1: {
					if (GameCanvas.instance.resourcePacks[46] == null) {
                        GameCanvas.instance.resourcePacks[46] = new SpriteSet("/hero1.main", "/hero1.minor");
					}
					this.sprites[1] = new AnimationPlayer(46);
					break;
				}
				case 2: {
					if (this.heroType == 2) {
                        GameCanvas.instance.resourcePacks[47] = new SpriteSet("/hero2.main", "/hero2.minor");
						this.sprites[2] = new AnimationPlayer(47);
					}
					break;
				}
			}
            // Same frame-table load as in `reloadSprites`. It must run after heroType is set,
            // because the file name includes the hero number.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/hero").append(this.heroType).append(".date").toString()));
			ActionData.frameData = new byte[dataInputStream.readShort()][3];
			this.moveValid = new boolean[this.comboMoves[this.heroType].length];
			this.resetCombo();
			for (int i = 0; i < ActionData.frameData.length / 3; ++i) {
                ActionData.frameData[i][0] = dataInputStream.readByte();
                ActionData.frameData[i][1] = dataInputStream.readByte();
                ActionData.frameData[i][2] = dataInputStream.readByte();
			}
            dataInputStream.close();
			for (int j = 0; j < this.comboMoves[this.heroType].length; ++j) {
				this.moveValid[j] = true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
            System.out.println("initEnemy Error");
		}
	}

	// 换地图前停止脚本安排的走动
	public final void resetPosition() {
		this.autoMoving = false;
		this.targetX = -1;
		this.targetY = -1;
	}

	/**
	 * Checks whether the current attack reaches map tile (column, row). The test point lies 25
	 * pixels in front of the hero in world pixels and must be within one tile size of the tile
	 * origin on both axes.
	 */
	public final boolean isHitBy(final int column, final int row) {
        if (this.action == -5 || this.action == 53) {
			// Example with tileSize 16, cameraX 0, x 120 and facing right: the point is at 145,
			// and column 9 gives 144, a difference of 1, so the tile is hit.
			if (Math.abs(this.x + (this.facingLeft ? -25 : 25) + GameMap.cameraX - column * GameMap.tileSize) < GameMap.tileSize && Math.abs(this.y + GameMap.cameraY - row * GameMap.tileSize) < GameMap.tileSize) {
                // Consumes the attack input, so one press reports a hit on one tile.
                this.action = -100;
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs one frame of hero logic, in order: timers, scripted walking, key input, regeneration,
	 * then hit checks. Every path returns true.
	 */
	public final boolean update() {
		--this.actionTimer;
        if (this.actionTimer < 0 && this.heroType != 2) {
            this.resetCombo();
        }
		// recoveryTimer is set to 20 when an attack lands. Once it goes below zero, the hit
		// streak, skill tier and hints are cleared.
		if (this.recoveryTimer < 0) {
			ActionData.comboHits = 0;
            this.comboStage = 0;
            GameCanvas.showHints = false;
        }
		else if (!GameCanvas.instance.inChapterCard) {
			// The countdown pauses while the hero-switch effect is showing, so the streak survives
			// the switch.
			--this.recoveryTimer;
		}
		if (this.inComboMove) {
			if (this.recoveryTimer % 2 == 0) {
                GameMap.whiteScreen = true;
			}
			else {
                GameMap.whiteScreen = false;
            }
		}
        // Scripted walking runs only while the hero is alive. It steps on each axis until the hero
        // is within 3 pixels of the target. For example, a 10-pixel gap at speed 3 closes in 3
        // steps, to within 1 pixel.
        if (this.autoMoving && ActionData.life[this.heroType] > 0) {
			boolean moving = false;
            if (Math.abs(this.x + GameMap.cameraX - this.targetX) > 3) {
                if (this.x + GameMap.cameraX > this.targetX) {
                    this.move(this.doubleSpeed ? (-ActionData.speed << 1) : (-ActionData.speed), 0, true, true);
                }
                else {
                    this.move(this.doubleSpeed ? (ActionData.speed << 1) : ActionData.speed, 0, true, true);
                }
				moving = true;
			}
            if (Math.abs(this.y + GameMap.cameraY - this.targetY) > 3) {
                if (this.y + GameMap.cameraY > this.targetY) {
                    this.move(0, this.doubleSpeed ? (-ActionData.speed << 1) : (-ActionData.speed), true, true);
                }
                else {
                    this.move(0, this.doubleSpeed ? (ActionData.speed << 1) : ActionData.speed, true, true);
                }
				moving = true;
			}
			// Once both axes are within 3 pixels, the hero goes idle and control returns to key
			// input on the next frame.
			if (!moving) {
                this.state = 0;
                this.autoMoving = false;
                GameMap.needRedraw = false;
			}
			// Returns early, so key input, regeneration and hit checks are skipped while walking.
			return true;
		}
        final int action = this.action;
		// the current input code selects the hero's reaction this frame
		if ((this.state <= 2 || action <= -90) && !GameMap.cameraMoving && !this.dead) {
			switch (this.action) {
				case -2:
				// 56 and 50 are the MIDP codes for keys 8 and 2. Here they move down and up. In
				// landscape the hero moves 4 pixels within x from 0 to 320, with no collision
				// test.
				case 56: {
					if (GameCanvas.landscape) {
						if (this.x < 320) {
                            this.x += 4;
						}
					}
					else {
						this.move(0, this.doubleSpeed ? (ActionData.speed << 1) : ActionData.speed, true, true);
					}
					break;
				}
				case -1:
				case 50: {
					if (GameCanvas.landscape) {
						if (this.x > 0) {
                            this.x -= 4;
						}
					}
					else {
						this.move(0, this.doubleSpeed ? (-ActionData.speed << 1) : (-ActionData.speed), true, true);
					}
					break;
				}
				case -3:
				case 52: {
					if (GameCanvas.landscape) {
						if (this.y < 220) {
                            this.y += 2;
						}
					}
					else {
						// Horizontal steps are 2 pixels faster than vertical ones: 5 at speed 3,
						// or 8 when doubled. `move` turns these into walk or run states.
						this.move(this.doubleSpeed ? (-((ActionData.speed << 1) + 2)) : (-(ActionData.speed + 2)), 0, true, true);
					}
					break;
				}
				case -4:
				case 54: {
					if (GameCanvas.landscape) {
						if (this.y > 144) {
                            this.y -= 2;
						}
					}
					else {
						this.move(this.doubleSpeed ? ((ActionData.speed << 1) + 2) : (ActionData.speed + 2), 0, true, true);
					}
					break;
				}
				// Key 42 (star) starts the special move. It costs 50 energy and is refused without
				// changing anything when energy is 50 or less.
				case 42: {
					if (!GameCanvas.landscape) {
						if (this.heroType == 0) {
							if (this.changeEnergy(-50) && this.state != 7) {
                                this.pendingAction = 1;
                                this.specialActive = true;
                                this.state = 7;
							}
						}
						else if (this.heroType == 1 && this.changeEnergy(-50) && this.state != 39) {
                            this.pendingAction = 1;
                            this.specialActive = true;
                            this.state = 39;
                        }
					}
					break;
				}
				// A release returns a moving hero to the resting state: 0 in portrait and 2 in
				// landscape.
				case -99:
				case -100: {
					if (this.state < 3) {
						if (GameCanvas.landscape) {
                            this.state = 2;
						}
						else {
                            this.state = 0;
                        }
					}
					break;
				}
				// 53 is the MIDP code for key 5. In portrait it asks `chooseMove` for the next
				// combo state and, outside states 10 and 7, switches to it at once.
				case -5:
				case 53: {
					if (GameCanvas.landscape) {
                        this.state = 3;
                        this.action = -100;
					}
					else if (this.heroType == 0) {
						if (this.state == 10) {
                            if (!this.moveChosen) {
                                this.nextState = this.chooseMove(1);
                                this.moveChosen = true;
							}
						}
						else {
                            this.state = this.chooseMove(1);
                        }
					}
					else if (this.heroType == 1) {
						if (this.state == 7) {
                            if (!this.moveChosen) {
                                this.nextState = this.chooseMove(1);
                                this.moveChosen = true;
							}
						}
						else {
                            this.state = this.chooseMove(1);
                        }
					}
					break;
				}
				// Key 1 fires a skill tier matched to the hit streak and comboStage. Tiers 1, 2
				// and 3 cost 30, 40 and 50 energy, and tiers 2 and 3 need hasCharm to be false.
				// For example, with comboHits 6, comboStage 1 and 60 energy, hero 0 drops to 20
				// energy, enters state 20 and reaches tier 2.
				case 49: {
					if (!GameCanvas.landscape) {
						if (this.heroType == 0) {
							if (ActionData.comboHits > 4 && this.comboStage == 0) {
                                // When energy is refused, the break skips the reset of action to
                                // -100, so the same skill is tried again on the next frame.
                                if (!this.changeEnergy(-30)) {
                                    break;
                                }
								if (this.state != 13) {
                                    this.state = 13;
                                    this.comboStage = 1;
                                    this.pendingAction = 1;
                                    GameCanvas.showTutorial = true;
                                    // Setting inChapterCard makes `render` play the switch effect
                                    // and then swap heroes. It also pauses the recoveryTimer
                                    // countdown.
                                    GameCanvas.instance.inChapterCard = true;
								}
							}
							else if (ActionData.comboHits > 5 && this.comboStage == 1 && !GameCanvas.hasCharm) {
								if (!this.changeEnergy(-40)) {
                                    break;
                                }
								if (this.state != 20) {
                                    this.state = 20;
                                    this.comboStage = 2;
                                    this.pendingAction = 1;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
								}
							}
							else if (ActionData.comboHits > 10 && this.comboStage == 2 && !GameCanvas.hasCharm) {
                                if (!this.changeEnergy(-50)) {
                                    break;
                                }
								// The third tier keeps comboStage at 2, so it can be used again
								// while the streak lasts.
								if (this.state != 32) {
                                    this.state = 32;
                                    this.pendingAction = 1;
                                    this.comboStage = 2;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
                                }
                            }
                        } else if (this.heroType == 1) {
                            if (ActionData.comboHits > 4 && this.comboStage == 0) {
                                if (!this.changeEnergy(-30)) {
                                    break;
                                }
                                if (this.state != 10) {
                                    this.state = 10;
                                    this.comboStage = 1;
                                    this.pendingAction = 1;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
                                }
                            }
                            else if (ActionData.comboHits > 5 && this.comboStage == 1 && !GameCanvas.hasCharm) {
                                if (!this.changeEnergy(-40)) {
                                    break;
                                }
                                if (this.state != 25) {
                                    this.state = 25;
                                    this.comboStage = 2;
                                    this.pendingAction = 1;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
                                }
                            }
                            else if (ActionData.comboHits > 10 && this.comboStage == 2 && !GameCanvas.hasCharm) {
                                if (!this.changeEnergy(-50)) {
                                    break;
                                }
                                if (this.state != 37) {
                                    this.state = 37;
                                    this.pendingAction = 1;
                                    this.comboStage = 2;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
                                }
                            }
                        } else if (this.heroType == 2 && ActionData.comboHits > 4 && this.state != 11) {
                            this.state = 11;
                            this.pendingAction = 1;
                            GameCanvas.showTutorial = true;
                            GameCanvas.instance.inChapterCard = true;
                        }
                        this.action = -100;
					}
					break;
				}
				// Key 3 works like key 1 with different target states. For hero 0, tiers 2 and 3
				// test with >= 5 and >= 10 rather than > 5 and > 10.
				case 51: {
					if (!GameCanvas.landscape) {
						if (this.heroType == 0) {
							if (ActionData.comboHits > 4 && this.comboStage == 0) {
                                if (!this.changeEnergy(-30)) {
                                    break;
                                }
								if (this.state != 14) {
                                    this.state = 14;
                                    this.pendingAction = 1;
                                    this.comboStage = 1;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
								}
							}
							else if (ActionData.comboHits >= 5 && this.comboStage == 1 && !GameCanvas.hasCharm) {
								if (!this.changeEnergy(-40)) {
                                    break;
                                }
								if (this.state != 22) {
                                    this.state = 22;
                                    this.pendingAction = 1;
                                    this.comboStage = 2;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
								}
							}
							else if (ActionData.comboHits >= 10 && this.comboStage == 2 && !GameCanvas.hasCharm) {
                                if (!this.changeEnergy(-50)) {
                                    break;
                                }
								if (this.state != 37) {
                                    this.state = 37;
                                    this.pendingAction = 1;
                                    this.comboStage = 2;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
                                }
                            }
                        } else if (this.heroType == 1) {
                            if (ActionData.comboHits > 4 && this.comboStage == 0) {
                                if (!this.changeEnergy(-30)) {
                                    break;
                                }
                                if (this.state != 11) {
                                    this.state = 11;
                                    this.pendingAction = 1;
                                    this.comboStage = 1;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
                                }
                            }
                            else if (ActionData.comboHits > 5 && this.comboStage == 1 && !GameCanvas.hasCharm) {
                                if (!this.changeEnergy(-40)) {
                                    break;
                                }
                                if (this.state != 28) {
                                    this.state = 28;
                                    this.pendingAction = 1;
                                    this.comboStage = 2;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
                                }
                            }
                            else if (ActionData.comboHits > 10 && this.comboStage == 2 && !GameCanvas.hasCharm) {
                                if (!this.changeEnergy(-50)) {
                                    break;
                                }
                                if (this.state != 40) {
                                    this.state = 40;
                                    this.pendingAction = 1;
                                    this.comboStage = 2;
                                    GameCanvas.showTutorial = true;
                                    GameCanvas.instance.inChapterCard = true;
                                }
                            }
                        } else if (this.heroType == 2 && ActionData.comboHits > 4 && this.state != 10) {
                            this.state = 10;
                            this.pendingAction = 1;
                            GameCanvas.showTutorial = true;
                            GameCanvas.instance.inChapterCard = true;
                        }
                        this.action = -100;
					}
					break;
				}
				case 35: {
					// Key 35 (hash) requests a hero switch, except on map 1 of stage 1, and on map
					// 1 of stage 2 while scene sprites remain. With hasRelic set, the key is only
					// consumed.
					if (!GameCanvas.landscape && (GameCanvas.instance.stageId != 1 || GameCanvas.instance.mapNo != 1) && (GameCanvas.instance.stageId != 2 || GameCanvas.instance.mapNo != 1 || GameCanvas.instance.sceneSprites.size() == 0)) {
						if (!GameCanvas.hasRelic) {
                            GameCanvas.instance.inChapterCard = true;
						}
                        this.action = -100;
					}
					break;
				}
			}
		}
		switch (this.heroType) {
			case 0:
			case 1: {
				// actionTimer counts down from 30 after each attack press, so this first heals 30
				// frames after a press and then every 100 frames.
				if (this.actionTimer % 100 == 0) {
                    this.heal(ActionData.stats[9]);
				}
				break;
			}
			case 2: {
				if (this.actionTimer % 100 == 0) {
                    this.heal(ActionData.stats[9]);
				}
				break;
			}
		}
		// In landscape every colliding scene sprite takes attack damage on every frame, doubled
		// when a roll below stats[8] succeeds. No attack needs to be in progress.
		if (GameCanvas.landscape) {
			for (int size = GameCanvas.instance.sceneSprites.size(), i = 0; i < size; ++i) {
				final Sprite sprite = (Sprite)GameCanvas.instance.sceneSprites.elementAt(i);
				if (this.sprites[this.heroType].collidesWith(sprite.sprite)) {
					sprite.takeHit((GraphicsUtil.randomRange(0, 100) < ActionData.stats[8]) ? (ActionData.stats[5] << 1) : ActionData.stats[5], 1);
				}
			}
			return true;
		}
		switch (this.pendingAction) {
			case 1: {
				if (this.sprites[this.heroType] != null) {
                    int j = 0;
					for (int size = GameCanvas.instance.sceneSprites.size(); j < size; ++j) {
						final Sprite sprite;
						if ((sprite = (Sprite)GameCanvas.instance.sceneSprites.elementAt(j)).onScreen && sprite.active) {
                            if (this.sprites[this.heroType].collidesWith(sprite.sprite)) {
                                // Damage is stats[5] + state, or stats[5] doubled on a crit, times
                                // comboStage + 1. For example, attack 10 in state 11 at tier 1
                                // gives (10 + 11) * 2 = 42. The hit type is the tens digit of the
                                // state's byte 0.
                                sprite.takeHit((GraphicsUtil.randomRange(0, 100) < ActionData.stats[8] ? ActionData.stats[5] << 1 : ActionData.stats[5] + this.state) * (this.comboStage + 1),
										(ActionData.frameData[this.state][0] & 0xFF) % 100 / 10);
							}
						}
					}
					return true;
				}
				return true;
			}
			default: {
				return true;
			}
		}
	}

	/**
	 * Draws the hero and advances its state whenever the current animation reports its end by
	 * returning -1.
	 */
	public final void render(final Graphics graphics, final int drawX, final int drawY) {
		this.drawX = drawX;
		this.drawY = drawY;
		if (GameCanvas.landscape) {
			// In landscape, a finished animation returns the hero to state 2, or to state 6 once
			// dead.
			if (this.sprites[this.heroType].drawAnimation(graphics, this.state, drawX, drawY, false, false) == -1) {
                this.hitStunned = false;
				if (this.dead) {
                    this.hitStunned = true;
					this.state = 6;
					return;
				}
				this.state = 2;
			}
			return;
		}
		// While GameMap.moveState is nonzero, the hero is drawn at its world position minus the
		// camera and no state advances.
		if (GameMap.moveState != 0) {
			this.sprites[this.heroType].drawAnimation(graphics, this.state, this.worldX - GameMap.cameraX, this.worldY - GameMap.cameraY, this.facingLeft, false);
			return;
		}
		if (GameCanvas.instance.inChapterCard) {
			this.effectSprite.drawAnimation(graphics, 0, drawX, drawY, false, false);
		}
		// The steps below run only on the frame the hero's animation finishes.
		if (this.sprites[this.heroType].drawAnimation(graphics, this.state, drawX, drawY, this.facingLeft, false) == -1) {
			if (this.state == 4) {
				GameCanvas.markCooldown();
			}
			if (this.hitLanded) {
                // An attack that landed opens a 20-frame window. During it comboHits keeps
                // counting; when it runs out, update() clears comboHits and comboStage. Each such
                // attack also gains 3 energy.
                this.recoveryTimer = 20;
                this.changeEnergy(3);
                if (++ActionData.comboHits > 4) {
                    GameCanvas.showHints = true;
				}
                this.hitLanded = false;
			}
            // A pending hero event triggers a repaint request once, then the flag is cleared.
            if (GameMap.heroEventActive) {
                GameCanvas.requestRepaint(0, true);
                GameMap.heroEventActive = false;
			}
			if (this.dead) {
                this.hitStunned = true;
				this.state = 6;
				return;
			}
			// State 2 loops: it has no successor, so only other states advance here.
			if (this.state != 2) {
                // State 27 of hero 1 spawns three bursts, at 130 and 70 pixels ahead and 110
                // pixels behind, turned by facing.
                if (this.heroType == 1 && this.state == 27) {
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, ((this.facingLeft ? (this.x - 130) : (this.x + 130)) + GameMap.cameraX), ((this.facingLeft ? (this.x - 10) : (this.x + 10)) + this.y + GameMap.cameraY - 30)));
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, ((this.facingLeft ? (this.x - 70) : (this.x + 70)) + GameMap.cameraX), ((this.facingLeft ? (this.x - 24) : (this.x + 24)) + this.y + GameMap.cameraY - 30)));
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, ((this.facingLeft ? (this.x + 110) : (this.x - 110)) + GameMap.cameraX), ((this.facingLeft ? (this.x + 5) : (this.x - 5)) + this.y + GameMap.cameraY - 30)));
                }
                this.hitStunned = false;
                this.moveChosen = false;
                // Byte 2 of the finished state's row names the next state. A successor of 0
                // returns to idle and hides the tutorial.
                this.nextState = ActionData.frameData[this.state][2];
                this.state = this.nextState;
                if (this.state == 0) {
                    GameCanvas.showTutorial = false;
                }
                GameMap.whiteScreen = false;
				// Byte 0 read as unsigned ranges 0 to 255, so its hundreds digit is 0, 1 or 2. For
				// example, 211 gives hundreds 2, which flags a flashing combo move.
				if (((ActionData.frameData[this.state][0] & 0xFF) / 100 == 2)) {
                    this.inComboMove = true;
				}
				else {
                    this.inComboMove = false;
                }
			}
		}
        // The special move adds one burst every 3 render calls at fixed screen spots offset by the
        // camera. After the seventh, at 21, it ends and hits can land on the hero again.
        if (this.specialActive) {
            ++this.effectTimer;
            switch (this.effectTimer) {
                case 3: {
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, 159 + GameMap.cameraX, 232 + GameMap.cameraY));
                    break;
                }
                case 6: {
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, 86 + GameMap.cameraX, 153 + GameMap.cameraY));
                    break;
                }
                case 9: {
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, 219 + GameMap.cameraX, 185 + GameMap.cameraY));
                    break;
                }
                case 12: {
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, 40 + GameMap.cameraX, 216 + GameMap.cameraY));
                    break;
                }
                case 15: {
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, 204 + GameMap.cameraX, 224 + GameMap.cameraY));
                    break;
                }
                case 18: {
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, 61 + GameMap.cameraX, 157 + GameMap.cameraY));
                    break;
                }
                case 21: {
                    GameCanvas.instance.bulletList.addElement(new BattleEffect(28, 192 + GameMap.cameraX, 165 + GameMap.cameraY));
                    this.effectTimer = 0;
                    this.specialActive = false;
                    break;
                }
            }
        }
        // When the switch effect's animation 1 ends, heroType toggles. Hero 1 becomes 0, and any
        // other value becomes 1. Sprites and frame data for the new hero are then loaded.
        if (GameCanvas.instance.inChapterCard && this.effectSprite.drawAnimation(graphics, 1, drawX, drawY, false, false) == -1) {
			if (this.heroType == 1) {
				this.heroType = 0;
			}
			else {
				this.heroType = 1;
			}
            this.reloadSprites();
            GameCanvas.instance.inChapterCard = false;
		}
	}

	/**
	 * Does nothing after death. Otherwise it adds to the current hero's life and caps it at
	 * stats[3]. For example, 95 + 10 with a cap of 100 gives 100.
	 */
	private void heal(final int amount) {
		if (this.dead) {
			return;
		}
        ActionData.life[this.heroType] += amount;
        if (ActionData.life[this.heroType] > ActionData.stats[3]) {
            ActionData.life[this.heroType] = ActionData.stats[3];
        }
	}

    /**
     * A negative amount is a cost and a positive amount is a gain. A change that would leave energy
     * at zero or below is refused and nothing changes, so a cost of 30 needs at least 31 energy and
     * leaves 1. Gains are capped at 100.
     */
    public final boolean changeEnergy(final int amount) {
        if (this.energy[this.heroType] + amount <= 0) {
			return false;
		}
        this.energy[this.heroType] += amount;
        if (this.energy[this.heroType] > 100) {
            this.energy[this.heroType] = 100;
        }
		return true;
	}

	/**
	 * -99 means release. Any other code is a press. Pressing the same code that was last released
	 * turns on doubleSpeed, and this method applies no time limit between the two presses.
	 */
	public final void setAction(final int keyCode) {
		if (keyCode != -99) {
			if (this.nextAction == keyCode) {
                this.doubleSpeed = true;
                this.nextAction = -99;
			}
            this.action = keyCode;
		}
		else {
			if (this.doubleSpeed) {
                this.nextAction = -99;
                this.doubleSpeed = false;
			}
            // After every release, the released code is remembered, so each new press of that key
            // again turns on double speed.
            this.nextAction = this.action;
            this.action = -100;
		}
	}

	/**
	 * Moves the hero by (dx, dy) in screen pixels when GameMap.isBlocked allows it, scrolling the
	 * camera instead where possible. With walk set, it also picks facing and the walk or run
	 * state.
	 */
	public final void move(final int dx, final int dy, final boolean walk, final boolean facingLeft) {
		// Drop pickup runs on every call, even when the step is then refused or blocked.
		GameCanvas.instance.collectDrops();
		final int x = this.x;
		final int y = this.y;
		// Stops leftward movement past the screen edge once the camera is within 5 pixels of the
		// map's left side.
		if (x + dx < 0 && GameMap.cameraX < 5) {
			return;
		}
		if (!GameMap.instance.isBlocked(x + dx, y + dy)) {
			// The hero holds at screen x 120 while the camera scrolls. Near a map edge, where the
			// camera cannot scroll further, the hero's own x changes instead. Example: x = 120, dx
			// = 3, and cameraX + 123 + 120 below mapPixelWidth means the camera moves by 3.
			if (x + dx > 120 && GameMap.cameraX + (x + dx) + 120 < GameMap.mapPixelWidth && dx > 0) {
				if (!GameCanvas.cameraFollows) {
					if (x + dx > 0 && x + dx < 240) {
                        this.x += dx;
					}
				}
				else {
                    GameMap.cameraX += dx;
                }
			}
			else if (x + dx < 120 && GameMap.cameraX + (x + dx) - 120 > 0 && dx < 0) {
                GameMap.cameraX += dx;
			}
			else {
                this.x += dx;
            }
			// On maps with a camera limit, the camera follows only while cameraX is below the
			// limit. Beyond it, the hero moves on screen within x from 0 to 240.
			if (GameMap.cameraLimited) {
				if (GameMap.cameraX < GameMap.cameraLimit) {
					GameCanvas.cameraFollows = true;
				}
				else {
                    GameCanvas.cameraFollows = false;
                }
			}
			// Vertical scrolling mirrors the horizontal rule around screen y 140, without a follow
			// switch.
			if (y + dy > 140 && GameMap.cameraY + (y + dy) + 140 < GameMap.mapPixelHeight && dy > 0) {
				GameMap.cameraY += dy;
			}
			else if (y + dy < 140 && GameMap.cameraY + (y + dy) - 140 > 0 && dy < 0) {
				GameMap.cameraY += dy;
			}
			else {
                this.y += dy;
            }
		}
		if (walk) {
			if (dx < 0) {
				this.facingLeft = true;
			}
			else if (dx > 0) {
				this.facingLeft = false;
			}
			// A step is a walk (state 1) when it is horizontal and shorter than twice speed, or
			// vertical and exactly speed. Anything else is a run (state 2). At speed 3, horizontal
			// 5 walks and 8 runs, and vertical 3 walks and 6 runs.
			if (Math.abs(dx) < ActionData.speed << 1 && dy == 0 || Math.abs(dy) == ActionData.speed && dx == 0) {
                this.state = 1;
			}
			else {
                this.state = 2;
            }
            // `setPose(0)` forces state 1 only when the pose changes. On later steps it returns
            // early and keeps the state chosen above.
            this.setPose(0, this.facingLeft);
		}
		else {
            this.facingLeft = facingLeft;
        }
	}

	/**
	 * Always stores facing. When the pose differs from pendingAction, it records it and sets the
	 * state: poses 0 and 3 give 1, 2 gives 2, 6 gives 0, and others change only pendingAction.
	 */
	public final void setPose(final int pose, final boolean facingLeft) {
		this.facingLeft = facingLeft;
		if (this.pendingAction == pose) {
			return;
		}
		this.pendingAction = pose;
		switch (pose) {
			case 0: {
                this.state = 1;
				break;
			}
			case 2: {
                this.state = 2;
				break;
			}
			default: {
				if (pose == 3) {
                    this.state = 1;
					break;
				}
				if (pose != 6) {
					break;
				}
                this.state = 0;
				break;
			}
		}
	}

	/**
	 * Maps a hit reaction to a state: 10 is a light flinch (state 3, or 4 in landscape), 11 is a
	 * heavy knockdown (state 4) that resets the light-hit count, and 12 is state 6.
	 */
	private void handleEvent(final int state) {
		switch (state) {
			case 10: {
				if (GameCanvas.landscape) {
                    this.state = 4;
                    this.nextState = 0;
					return;
				}
                this.state = 3;
                this.nextState = 0;
				return;
			}
			case 12: {
                this.state = 6;
				return;
			}
			case 11: {
                this.state = 4;
                this.attackCount = 0;
				return;
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Applies an incoming hit at the given effect position. No damage is taken during a cooldown,
	 * the special move, a stun, state 4, or once life is 0 or below.
	 */
	public final void takeDamage(int damage, final int hitType, final int effectX, final int effectY) {
		if (GameCanvas.cooldownActive || this.specialActive) {
			this.attackCount = 0;
			return;
		}
		// hitStunned stays set until `render` finishes the reaction animation, so further hits are
		// ignored until then.
		if (!this.hitStunned && 4 != this.state) {
			if (ActionData.life[this.heroType] <= 0) {
				return;
			}
			GameCanvas.instance.addEffect(effectX, effectY, 5, 5, 0);
			// Half the defence stat is subtracted, and every hit deals at least 1. Example:
			// damage = 20 with stats[6] = 10 gives 15, and damage = 4 with the same defence
			// gives 1.
			int lost = damage - ActionData.stats[6] / 2;
			if (lost <= 0) {
				lost = 1;
			}
            // damageTaken accumulates as a negative running total of life lost.
            this.damageTaken -= lost;
            this.resetCombo();
            ActionData.life[this.heroType] -= lost;
            if (ActionData.life[this.heroType] > ActionData.life[3]) {
                ActionData.life[this.heroType] = ActionData.life[3];
			}
            // Each hit taken gains 5 energy before the death check.
            this.changeEnergy(5);
            if (ActionData.life[this.heroType] <= 0) {
                this.dead = true;
				return;
			}
            this.hitStunned = true;
			switch (hitType) {
				case 0: {
					// Light hits: the first three in a row give the flinch, and the fourth gives
					// the knockdown. For example, counts 0, 1 and 2 each flinch and rise to 3,
					// then the next hit knocks down and resets the count to 0.
					if (this.attackCount < 3) {
                        this.handleEvent(10);
						++this.attackCount;
						return;
					}
                    this.handleEvent(11);
					return;
				}
				case 1: {
                    this.handleEvent(11);
					return;
				}
			}
		}
	}

	/**
	 * Builds a one-line status text: current life over stats[3], energy over stats[10], then stats
	 * 5, 6, 7, 8, 1 and 2, each after its label.
	 */
	public final String toString() {
        return new StringBuffer().append("生命:").append(ActionData.life[this.heroType]).append(" / ").append(ActionData.stats[3]).append("|真气").append(this.energy[this.heroType]).append(" / ").append(ActionData.stats[10]).append("|攻击:")
                .append(ActionData.stats[5]).append("|防御:").append(ActionData.stats[6]).append("|法术伤害:").append(ActionData.stats[7]).append("|暴击:").append(ActionData.stats[8])
                .append(" |体质:").append(ActionData.stats[1]).append("|元神:").append(ActionData.stats[2]).toString();
    }

    /**
     * At tier 0 the skill is always usable. Tiers 1 and 2 read flags 0 and 2.
     */
    public final boolean canUseSkill1() {
        switch (this.comboStage) {
            case 1: { return skillUnlocked[0]; }
            case 2: { return skillUnlocked[2]; }
        }
        return true;
    }

    /**
     * At tier 0 the skill is always usable. Tiers 1 and 2 read flags 1 and 3.
     */
    public final boolean canUseSkill2() {
        switch (this.comboStage) {
            case 1: { return skillUnlocked[1]; }
            case 2: { return skillUnlocked[3]; }
        }
        return true;
    }

    /**
     * Without the charm, all four flags are set. With it, heroes 0 and 1 get all four set, and
     * other hero types leave the flags as they are.
     */
    public final void resetSkills() {
        if (GameCanvas.hasCharm) {
            switch(heroType) {
                case 0:
                    skillUnlocked[0] = true;
                    skillUnlocked[1] = true;
                    skillUnlocked[2] = true;
                    skillUnlocked[3] = true;
                    break;
                case 1:
                    skillUnlocked[0] = true;
                    skillUnlocked[1] = true;
                    skillUnlocked[2] = true;
                    skillUnlocked[3] = true;
                    break;
            }
        } else {
            for(int i=0;i < skillUnlocked.length; i++) skillUnlocked[i] = true;
        }
    }

	/**
	 * The field order here must match `readState` exactly. The stats array is written at its
	 * current length, so reading needs an array of the same length.
	 */
	public final void writeState(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeByte(this.heroType);
        for (int i = 0; i < ActionData.life.length; ++i) {
            dataOutputStream.writeInt(ActionData.life[i]);
            dataOutputStream.writeInt(this.energy[i]);
		}
        dataOutputStream.writeInt(this.coins);
        dataOutputStream.writeInt(this.level);
        dataOutputStream.writeBoolean(this.facingLeft);
        for (int j = 0; j < ActionData.stats.length; ++j) {
            dataOutputStream.writeInt(ActionData.stats[j]);
		}
        dataOutputStream.writeBoolean(this.autoMoving);
        dataOutputStream.writeInt(this.targetX);
        dataOutputStream.writeInt(this.targetY);
        dataOutputStream.writeInt(this.x);
        dataOutputStream.writeInt(this.y);
        dataOutputStream.writeInt(this.drawX);
        dataOutputStream.writeInt(this.drawY);
	}

	/**
	 * Builds a new hero, which loads sprites and frame data and becomes `instance`, then
	 * overwrites the saved fields. It depends on `stats` being non-null, which the constructor
	 * guarantees through `initResources`.
	 */
	public static final ActionData readState(final DataInputStream dataInputStream) throws IOException {
        final int heroType = dataInputStream.readByte();
        final ActionData actionData;
        (actionData = new ActionData(heroType)).heroType = (byte)heroType;
        for (int i = 0; i < ActionData.life.length; ++i) {
            ActionData.life[i] = dataInputStream.readInt();
            actionData.energy[i] = dataInputStream.readInt();
		}
        actionData.coins = dataInputStream.readInt();
        actionData.level = dataInputStream.readInt();
        actionData.facingLeft = dataInputStream.readBoolean();
        // Reads as many stats as the in-memory array holds. A save written with a different stats
        // length would misalign every later field.
        for (int j = 0; j < ActionData.stats.length; ++j) {
            ActionData.stats[j] = dataInputStream.readInt();
		}
        actionData.autoMoving = dataInputStream.readBoolean();
        actionData.targetX = dataInputStream.readInt();
        actionData.targetY = dataInputStream.readInt();
        actionData.x = dataInputStream.readInt();
        actionData.y = dataInputStream.readInt();
        actionData.drawX = dataInputStream.readInt();
        actionData.drawY = dataInputStream.readInt();
		return actionData;
	}
}
