/**
 * Builds an on-screen character from a kind code and moves it around the map. The constructor maps
 * each kind to a slot in the shared GameCanvas.instance.resourcePacks array. It loads a SpriteSet
 * into that slot from resource paths only when the slot is empty, then creates an AnimationPlayer
 * for the same slot index. A sprite that fills a slot marks it as owned, and releaseSlot empties
 * only owned slots, so a pack loaded by one sprite is shared by later sprites of that kind and
 * cleared only by the sprite that loaded it. move steps x or y by speed and checks
 * GameMap.instance.isBlocked first unless ignoreCollision is set.
 */
public final class NpcSprite {
    int type;
    int kind;
    int x;
    int y;
    int action = 0;
    boolean active = false;
    /**
     * Stays null for kind 25, and for kinds 16 and 17 in the cases the constructor notes, so
     * callers must check it before use.
     */
    AnimationPlayer frame;
    boolean facingLeft = false;
    boolean enabled = true;
    int targetX = -1;
    int targetY = -1;
    /**
     * Number of pixels added to or subtracted from x or y on each move call that is not blocked.
     */
    int speed = 3;
    boolean acting = false;
    boolean ready = true;
    /**
     * Slot in resourcePacks that this sprite filled; it only has meaning when slotOwned is true.
     */
    private int slotIndex = 0;
    /**
     * True only when this constructor created the pack in slotIndex; releaseSlot clears nothing
     * unless it is set.
     */
    private boolean slotOwned = false;
    boolean ignoreCollision = false;
    int loopAction = 0;
    int pauseTicks = 0;
    boolean moving = false;
    boolean actOnce = false;

    /**
     * Remaps kind, stores the position, then picks a pack slot by kind. Kinds with no case of
     * their own, such as 8 to 13 and 27, use slot 50 + (kind - 8), so kind 8 gives slot 50 and
     * path /npcMove/0/npc.
     */
    public NpcSprite(int type, int x, int y, int kind) {
        // kinds 18 and 19 are swapped
        if (kind == 18) {
            kind = 19;
        } else if (kind == 19) {
            kind = 18;
        }

        this.type = type;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.ready = true;
        this.enabled = true;
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Example: kind 3 uses slot 19 and loads /sold19/sold.main and /sold19/sold.minor
                // if that slot is empty.
                if (GameCanvas.instance.resourcePacks[this.kind + 16] == null) {
                    this.slotOwned = true;
                    this.slotIndex = this.kind + 16;
                    GameCanvas.instance.resourcePacks[this.slotIndex] = new SpriteSet("/sold" + (this.kind + 16) + "/sold.main", "/sold" + (this.kind + 16) + "/sold.minor");
                }

                this.frame = new AnimationPlayer(this.kind + 16);
                return;
            case 14:
                // Kind 14 is drawn 20 pixels above the given y. Slot 31 is replaced on every
                // construction and is never marked owned, so releaseSlot leaves it in place.
                this.y -= 20;
                GameCanvas.instance.resourcePacks[31] = new SpriteSet("/blood.main", "/blood.minor");
                this.frame = new AnimationPlayer(31);
                return;
            case 15:
                // 50 + (15 - 16) puts kind 15 in slot 49, while its paths use /sold15/.
                if (GameCanvas.instance.resourcePacks[50 + (this.kind - 16)] == null) {
                    this.slotOwned = true;
                    this.slotIndex = 50 + (this.kind - 16);
                    GameCanvas.instance.resourcePacks[50 + (this.kind - 16)] = new SpriteSet("/sold" + this.kind + "/sold.main", "/sold" + this.kind + "/sold.minor");
                }

                this.frame = new AnimationPlayer(50 + (this.kind - 16));
                return;
            case 16:
                // Kinds 16 and 17 never load a pack. They reuse slot 45 or 46 only when it is
                // already filled. The frame stays null when the slot is empty, or when
                // ActionData.instance.heroType is 1 for kind 16 or 0 for kind 17.
                if (GameCanvas.instance.resourcePacks[45] != null ) {
                    if (ActionData.instance != null && ActionData.instance.heroType == 1) {
                        this.frame = null;
                        return;
                    }

                    this.frame = new AnimationPlayer(45);
                    return;
                }
                break;
            case 17:
                if (GameCanvas.instance.resourcePacks[46] != null ) {
                    if (ActionData.instance != null && ActionData.instance.heroType == 0) {
                        this.frame = null;
                        return;
                    }

                    this.frame = new AnimationPlayer(46);
                    return;
                }
                break;
            case 18:
            case 19:
            case 20:
                // After the swap, input kind 18 lands in slot 1, input kind 19 in slot 0, and kind
                // 20 in slot 2.
                if (GameCanvas.instance.resourcePacks[this.kind - 18] == null) {
                    this.slotOwned = true;
                    this.slotIndex = this.kind - 18;
                    GameCanvas.instance.resourcePacks[this.kind - 18] = new SpriteSet("/sold" + (this.kind - 18) + "/sold.main", "/sold" + (this.kind - 18) + "/sold.minor");
                }

                this.frame = new AnimationPlayer(this.kind - 18);
                return;
            case 21:
                if (GameCanvas.instance.resourcePacks[4] == null) {
                    this.slotOwned = true;
                    this.slotIndex = 4;
                    GameCanvas.instance.resourcePacks[4] = new SpriteSet("/sold4/sold.main", "/sold4/sold.minor");
                }

                this.frame = new AnimationPlayer(4);
                return;
            case 22:
                if (GameCanvas.instance.resourcePacks[8] == null) {
                    this.slotOwned = true;
                    this.slotIndex = 8;
                    GameCanvas.instance.resourcePacks[8] = new SpriteSet("/sold8/sold.main", "/sold8/sold.minor");
                }

                this.frame = new AnimationPlayer(8);
                return;
            case 23:
                // Kind 23 can fill slot 45, the same slot that kind 16 only reuses.
                if (GameCanvas.instance.resourcePacks[45] == null) {
                    this.slotOwned = true;
                    this.slotIndex = 45;
                    GameCanvas.instance.resourcePacks[45] = new SpriteSet("/hero0.main", "/hero0.minor");
                }

                this.frame = new AnimationPlayer(45);
                return;
            case 24:
                // Slot 9 is filled if empty but is not marked owned, so releaseSlot never clears
                // it for this sprite.
                if (GameCanvas.instance.resourcePacks[9] == null) {
                    GameCanvas.instance.resourcePacks[9] = new SpriteSet("/sold9/sold.main", "/sold9/sold.minor");
                }

                this.frame = new AnimationPlayer(9);
                return;
            case 25:
                // Kind 25 loads nothing and leaves frame null.
                return;
            case 26:
                if (GameCanvas.instance.resourcePacks[22] == null) {
                    this.slotOwned = true;
                    this.slotIndex = 22;
                    GameCanvas.instance.resourcePacks[22] = new SpriteSet("/sold22/sold.main", "/sold22/sold.minor");
                }

                this.frame = new AnimationPlayer(22);
                return;
            case 28:
            case 29:
            case 30:
                // Kinds 28 to 30 map to slots 62 to 64 and to paths /npcMove/12 to /npcMove/14.
                if (GameCanvas.instance.resourcePacks[50 + (this.kind - 16)] == null) {
                    this.slotOwned = true;
                    this.slotIndex = 50 + (this.kind - 16);
                    GameCanvas.instance.resourcePacks[50 + (this.kind - 16)] = new SpriteSet("/npcMove/" + (this.kind - 16) + "/npc", "/npcMove/" + (this.kind - 16) + "/this.minor");
                }

                this.frame = new AnimationPlayer(50 + (this.kind - 16));
                return;
            default:
                if (GameCanvas.instance.resourcePacks[50 + (this.kind - 8)] == null) {
                    this.slotOwned = true;
                    this.slotIndex = 50 + (this.kind - 8);
                    GameCanvas.instance.resourcePacks[50 + (this.kind - 8)] = new SpriteSet("/npcMove/" + (this.kind - 8) + "/npc", "/npcMove/" + (this.kind - 8) + "/this.minor");
                }

                this.frame = new AnimationPlayer(50 + (this.kind - 8));
        }
    }

    /**
     * Directions -4 and -3 move right and left and set facingLeft; -2 and -1 move down and up and
     * leave the facing unchanged. Any other value does nothing, and when the target is blocked the
     * sprite stays where it is.
     */
    public final void move(int direction) {
        switch (direction) {
            case -4:
                if (this.ignoreCollision) {
                    this.facingLeft = false;
                    this.x += this.speed;
                    return;
                }

                // The probe point is the position after the step, offset by the camera; with speed
                // 3, x 100 and cameraX 40 it tests x 63.
                if (!GameMap.instance.isBlocked(this.x + this.speed - GameMap.cameraX, this.y - GameMap.cameraY)) {
                    this.facingLeft = false;
                    this.x += this.speed;
                    return;
                }
                break;
            case -3:
                if (this.ignoreCollision) {
                    this.facingLeft = true;
                    this.x -= this.speed;
                    return;
                }

                if (!GameMap.instance.isBlocked(this.x - this.speed - GameMap.cameraX, this.y - GameMap.cameraY)) {
                    this.facingLeft = true;
                    this.x -= this.speed;
                    return;
                }
                break;
            case -2:
                if (this.ignoreCollision) {
                    this.y += this.speed;
                    return;
                }

                if (!GameMap.instance.isBlocked(this.x - GameMap.cameraX, this.y + this.speed - GameMap.cameraY)) {
                    this.y += this.speed;
                    return;
                }
                break;
            case -1:
                if (this.ignoreCollision) {
                    this.y -= this.speed;
                    return;
                }
        
                if (!GameMap.instance.isBlocked(this.x - GameMap.cameraX, this.y - this.speed - GameMap.cameraY)) {
                    this.y -= this.speed;
                }
                
                return;
        }
    }
    /**
     * Empties only a slot this sprite loaded and leaves frame as it is; a second call just writes
     * null again.
     */
    public final void releaseSlot() {
        if (this.slotOwned) {
            System.out.println("npc clear index " + slotIndex);
            GameCanvas.instance.resourcePacks[this.slotIndex] = null;
        }
    }
}
