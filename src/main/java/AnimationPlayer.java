/*
 * Plays frame-based animations for one sprite pack held in GameCanvas.instance.resourcePacks and
 * answers box queries against the frame it drew last. drawAnimation is called once per tick with
 * an action number. It records position and flip, looks up the frame for the current frameIndex
 * through getFrameId, renders it with drawFrame, and counts how long that frame has been held
 * before stepping on. getFrameBox, getHitBox, getAttackPoint and collidesWith read the posX, posY,
 * flip and frameId left by the latest drawAnimation call, so they describe the last drawn frame
 * and are meaningful only after drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
    /**
     * Ticks the current frame has already been shown; compared with the frame's duration byte to
     * decide when to advance.
     */
    private int holdCount;
    
    /**
     * Position within the action's step list, not a frame id; kept across calls and reset whenever
     * initialized is false.
     */
    public int frameIndex;
    
    /**
     * When false, the next drawAnimation starts the action again from step 0; it is cleared when
     * an action runs past its last step.
     */
    boolean initialized;
    
    private boolean flipX;
    
    private boolean flipY;
    
    /**
     * Position and flip of the latest draw, used by the box queries.
     */
    private int posX;
    
    private int posY;
    
    /**
     * Frame id drawn last; selects which four box bytes the queries read, so before the first draw
     * they read frame 0.
     */
    private int frameId;
    
    /**
     * Index into GameCanvas.instance.resourcePacks; ids 24, 45, 47, 57 and 20 through 44 change
     * drawing or timing below.
     */
    private int spriteId;
    
    public AnimationPlayer(final int spriteId) {
        this.holdCount = 0;
        this.frameIndex = 0;
        this.initialized = false;
        this.flipX = false;
        this.flipY = false;
        this.posX = 0;
        this.posY = 0;
        this.frameId = 0;
        this.spriteId = 0;
        this.spriteId = spriteId;
    }
    
    /**
     * Reads box B as left, top, right and bottom offsets from the sprite origin, then mirrors it
     * for the current flips. Mirroring negates and swaps opposite edges so left stays at most
     * right: a box from -5 to 10 becomes -10 to 5 when flipX is set.
     */
    private int[] getFrameBox() {
        final int[] box = new int[4];
        for (int i = 0; i < 4; ++i) {
            box[i] = GameCanvas.instance.resourcePacks[this.spriteId].frameBoxB[(this.frameId << 2) + i];
        }
        if (this.flipX) {
            final int left = box[0];
            box[0] = -box[2];
            box[2] = -left;
        }
        if (this.flipY) {
            final int top = box[1];
            box[1] = -box[3];
            box[3] = -top;
        }
        return box;
    }
    
    /**
     * Same as getFrameBox but reads box A; collidesWith and getAttackPoint use this box on the
     * other player.
     */
    private int[] getHitBox() {
        final int[] box = new int[4];
        for (int i = 0; i < 4; ++i) {
            box[i] = GameCanvas.instance.resourcePacks[this.spriteId].frameBoxA[(this.frameId << 2) + i];
        }
        if (this.flipX) {
            final int left = box[0];
            box[0] = -box[2];
            box[2] = -left;
        }
        if (this.flipY) {
            final int top = box[1];
            box[1] = -box[3];
            box[3] = -top;
        }
        return box;
    }
    
    /**
     * Returns a point at this player's y. Its x is taken from this frame box's left edge when this
     * player stands right of the other, and from this player's x and the other hit box's left edge
     * otherwise, in each case stepping half the difference away from that edge.
     */
    public final int[] getAttackPoint(final AnimationPlayer animationPlayer) {
        final int[] frameBox = this.getFrameBox();
        final int[] hitBox = animationPlayer.getHitBox();
        final int[] point = { 0, 0 };
        int x;
        if (this.posX > animationPlayer.posX) {
            x = frameBox[0] - (frameBox[0] - animationPlayer.posX) / 2;
        }
        else {
            x = this.posX + (this.posX - hitBox[0]) / 2;
        }
        point[0] = x;
        point[1] = this.posY;
        return point;
    }
    
    /**
     * Tests this frame box against the other player's hit box, both moved by their positions. The
     * result is false when the players are more than 9 apart vertically, when the other sits at 0,
     * 0, or when either box has zero width and zero height. Edges are inclusive: with this at x 0
     * and box -5 to 5, a hit box -6 to 6 at x 10 spans 4 to 16 and overlaps, while at x 12 it
     * spans 6 to 18 and does not.
     */
    public final boolean collidesWith(final AnimationPlayer animationPlayer) {
        if (Math.abs(this.posY - animationPlayer.posY) > 9) {
            return false;
        }
        final int[] frameBox = this.getFrameBox();
        final int[] hitBox = animationPlayer.getHitBox();
        return (animationPlayer.posY != 0 || animationPlayer.posX != 0) && (frameBox[0] + this.posX != frameBox[2] + this.posX || frameBox[1] + this.posY != frameBox[3] + this.posY) && (hitBox[0] + animationPlayer.posY != hitBox[2] + animationPlayer.posY || hitBox[1] + animationPlayer.posY != hitBox[3] + animationPlayer.posY) && frameBox[0] + this.posX <= hitBox[2] + animationPlayer.posX && frameBox[2] + this.posX >= hitBox[0] + animationPlayer.posX && frameBox[1] + this.posY <= hitBox[3] + animationPlayer.posY && frameBox[3] + this.posY >= hitBox[1] + animationPlayer.posY;
    }
    
    /**
     * Draws the current frame of the action at x, y and advances the timing; returns the next frame
     * index, or -1 once the action has run past its last frame.
     */
    public final int drawAnimation(final Graphics graphics, final int action, final int x, final int y, final boolean flipX, final boolean ignoredFlipY) {
        // flipY is always reset to false here, so the last argument has no effect on drawing or on
        // the boxes.
        this.flipX = flipX;
        this.flipY = false;
        this.posX = x;
        this.posY = y;
        // The first call, or the first after an action finished, starts the action from its first
        // step with no hold time.
        if (!this.initialized) {
            this.holdCount = 0;
            this.frameIndex = 0;
            this.initialized = true;
        }
        // A valid id means frameIndex is still inside the action; -1 means it has run past the end
        // and the code after this block runs.
        if ((this.frameId = this.getFrameId(action, this.frameIndex)) != -1) {
            if (!this.drawFrame(graphics, x, y, flipX, false, this.frameId)) {
                System.out.println(new StringBuffer().append("[draw Error frameID]").append(this.frameId).toString());
            }
            // how many ticks the current frame is held, or -1 when out of range
            final int frameDuration = (action >= 0 && action < GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts.length)
                    ? ((this.frameIndex >= 0 && this.frameIndex < GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts[action])
                            ? (GameCanvas.instance.resourcePacks[this.spriteId].actionFrames[action][(this.frameIndex << 1) + 1] & 0xFF)
                            : -1)
                    : -1;
            // A frame is held while holdCount is below its duration, so duration 2 draws on three
            // calls (holdCount 0, 1, 2) before frameIndex advances. Sprite 45 adds 2 per call, so
            // the same frame lasts two calls (0, 2).
            if (frameDuration > this.holdCount) {
                if (this.spriteId == 45) {
                    ++this.holdCount;
                }
                ++this.holdCount;
            }
            else {
                // For sprite 45 actions above 3, each step moves ActionData by the action's second
                // frameData value, negated when flipped.
                if (this.spriteId == 45 && action > 3) {
                    ActionData.instance.move(flipX ? (-ActionData.frameData[action][1]) : ActionData.frameData[action][1], 0, false, flipX);
                }
                this.holdCount = 0;
                ++this.frameIndex;
            }
            // Sprite 47 raises the repaint flag on every call while it animates.
            if (this.spriteId == 47 && !GameCanvas.repaintNeeded) {
                GameCanvas.repaintNeeded = true;
            }
            // Resets the clip to the full 240 by 320 area before the overlay images are drawn.
            graphics.setClip(0, 0, 240, 320);
            // Anchor 3 centres the mark image horizontally and vertically on the given point, here
            // offset by 10, 4 while textState is 1.
            if (ActionData.instance.textState == 1) {
                graphics.drawImage(GameCanvas.instance.bossMarkImage, x + 10, y + 4, 3);
            }
            // Also drawn centred at x, y for every sprite id except 24, 57 and 20 through 44.
            if (24 != this.spriteId && (this.spriteId < 20 || this.spriteId >= 45) && this.spriteId != 57) {
                graphics.drawImage(GameCanvas.instance.bossMarkImage, x, y, 3);
            }
            // Returns the index of the step to draw next, which may already be past the end; the
            // following call then returns -1.
            return this.frameIndex;
        }
        // Past the end, the action's last frame is drawn again so the final pose stays visible,
        // and initialized is cleared so the next call restarts at step 0.
        this.frameId = this.getActionFrame(action);
        this.initialized = false;
        if (!this.drawFrame(graphics, x, y, flipX, false, this.frameId)) {
            System.out.println(new StringBuffer().append("[actionID]").append(action).toString());
            System.out.println(new StringBuffer().append("[draw Error getFrame(actionID,0)]").append(this.frameId).toString());
            return -1;
        }
        // A finished sprite 45 action above 3 whose first frameData byte is at least 100 turns on
        // screen shaking.
        if (this.spriteId == 45 && action > 3 && (ActionData.frameData[action][0] & 0xFF) >= 100) {
            GameCanvas.instance.shaking = true;
        }
        graphics.setClip(0, 0, 240, 320);
        if (ActionData.instance.textState == 1) {
            graphics.drawImage(GameCanvas.instance.bossMarkImage, x + 10, y + 4, 3);
        }
        if (24 != this.spriteId && (this.spriteId < 20 || this.spriteId >= 45) && this.spriteId != 57) {
            graphics.drawImage(GameCanvas.instance.bossMarkImage, x, y, 3);
        }
        return -1;
    }
    
    /**
     * Frame id of the action's last step, or -1 for an action outside the pack.
     */
    public final int getActionFrame(final int action) {
        if (action < 0 || action >= GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts.length) {
            return -1;
        }
        return this.getFrameId(action, GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts[action] - 1);
    }
    
    /**
     * Frame id at the given position of the action, or -1 when either index is out of range.
     */
    private int getFrameId(final int action, final int index) {
        if (action < 0 || action >= GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts.length) {
            return -1;
        }
        if (index < 0 || index >= GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts[action]) {
            return -1;
        }
        // Steps are pairs of frame id and duration, so step n sits at byte 2n; & 0xFF reads the id
        // as 0 to 255.
        return GameCanvas.instance.resourcePacks[this.spriteId].actionFrames[action][index << 1] & 0xFF;
    }
    
    /**
     * Draws every part of the frame with its top-left at x, y offset per part; flipX and flipY flip
     * the whole frame horizontally and vertically.
     */
    public final boolean drawFrame(final Graphics graphics, final int x, final int y, final boolean flipX, final boolean flipY, final int frame) {
        // Returns false without drawing for -1 or an id past the pack's frame list; drawAnimation
        // logs this.
        if (frame >= GameCanvas.instance.resourcePacks[this.spriteId].frameParts.length || frame == -1) {
            System.out.println(new StringBuffer().append("[index1]").append(this.spriteId).toString());
            System.out.println("draw err");
            System.out.println(new StringBuffer().append("[frameIndex]").append(frame).toString());
            return false;
        }
        // Each part takes four bytes: module index, flag bits, signed x offset and signed y
        // offset.
        final byte[] parts = GameCanvas.instance.resourcePacks[this.spriteId].frameParts[frame];
        for (int i = 0; i < parts.length; i += 4) {
            // Module index times four addresses that module's x, y, width and height in
            // moduleRects.
            final int rect = (parts[i] & 0xFF) << 2;
            final int partFlags = parts[i + 1] & 0xFF;
            final int rectX = GameCanvas.instance.resourcePacks[this.spriteId].moduleRects[rect] & 0xFF;
            final int rectY = GameCanvas.instance.resourcePacks[this.spriteId].moduleRects[rect + 1] & 0xFF;
            final int rectWidth = GameCanvas.instance.resourcePacks[this.spriteId].moduleRects[rect + 2] & 0xFF;
            final int rectHeight = GameCanvas.instance.resourcePacks[this.spriteId].moduleRects[rect + 3] & 0xFF;
            // Flag bit 2 flips a part in X and bit 1 in Y; each is combined with the frame flip by
            // XOR, so a part flipped in the data draws unflipped when the whole frame is flipped.
            final boolean partFlipX = flipX ^ (partFlags & 0x2) != 0x0;
            final boolean partFlipY = flipY ^ (partFlags & 0x1) != 0x0;
            int partX;
            // With the frame flipped, the part's offset is mirrored around x, y.
            if (flipX) {
                partX = x - parts[i + 2];
            }
            else {
                partX = x + parts[i + 2];
            }
            int partY;
            if (flipY) {
                partY = y - parts[i + 3];
            }
            else {
                partY = y + parts[i + 3];
            }
            int drawX;
            // A flipped part's anchor is its right or bottom edge, so the draw point moves back by
            // the module size. Example: x 100, offset 10, width 16, frame flipped and part flags
            // clear gives partX 90 and drawX 74, covering 74 to 90, the mirror of 110 to 126.
            if (partFlipX) {
                drawX = partX - rectWidth;
            }
            else {
                drawX = partX;
            }
            int drawY;
            if (partFlipY) {
                drawY = partY - rectHeight;
            }
            else {
                drawY = partY;
            }
            final int transform = GraphicsUtil.getTransform(partFlipX, partFlipY);
            // A part whose draw throws is logged and skipped, so the remaining parts still draw
            // and the method still returns true.
            try {
                // Anchor 20 is top-left; the image is the module's entry in moduleImageIndex, with
                // negative index bytes brought back into 0 to 255.
                graphics.drawRegion(GameCanvas.instance.resourcePacks[this.spriteId].images[GameCanvas.instance.resourcePacks[this.spriteId].moduleImageIndex[(parts[i] < 0) ? (parts[i] + 256) : parts[i]]], rectX, rectY, rectWidth, rectHeight, transform, drawX, drawY, 20);
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("frameIndex").append(frame).toString());
                System.out.println(new StringBuffer().append("index").append(this.spriteId).toString());
                System.out.println(new StringBuffer().append("parts[i]]").append(parts[i]).toString());
                System.out.println(new StringBuffer().append("[resourcePacks[spriteId].moduleImageIndex[parts[i] <0 ? parts[i]+256:parts[i]]]").append(GameCanvas.instance.resourcePacks[this.spriteId].moduleImageIndex[(parts[i] < 0) ? (parts[i] + 256) : parts[i]]).toString());
                System.out.println("draw err");
                ex.printStackTrace();
            }
        }
        return true;
    }
}
