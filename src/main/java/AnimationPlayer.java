import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of the sprite set at resourcePacks[spriteId], stepping frames on each draw and
 * keeping the last position and flip for the collision checks.
 */
public final class AnimationPlayer
{
    private int holdCount;
    
    public int frameIndex;
    
    boolean initialized;
    
    private boolean flipX;
    
    private boolean flipY;
    
    private int posX;
    
    private int posY;
    
    private int frameId;
    
    private int spriteId;
    
    public AnimationPlayer(final int n) {
        this.holdCount = 0;
        this.frameIndex = 0;
        this.initialized = false;
        this.flipX = false;
        this.flipY = false;
        this.posX = 0;
        this.posY = 0;
        this.frameId = 0;
        this.spriteId = 0;
        this.spriteId = n;
    }
    
    /**
     * Box from frameBoxB for the current frame as left, top, right, bottom relative to the
     * position; flipping mirrors it around the origin.
     */
    private int[] getFrameBox() {
        final int[] array = new int[4];
        for (int i = 0; i < 4; ++i) {
            array[i] = GameCanvas.instance.resourcePacks[this.spriteId].frameBoxB[(this.frameId << 2) + i];
        }
        if (this.flipX) {
            final int n = array[0];
            // Mirroring swaps and negates the edges, so a box of -5..12 becomes -12..5 and left
            // stays below right.
            array[0] = -array[2];
            array[2] = -n;
        }
        if (this.flipY) {
            final int n2 = array[1];
            array[1] = -array[3];
            array[3] = -n2;
        }
        return array;
    }
    
    private int[] getHitBox() {
        final int[] array = new int[4];
        for (int i = 0; i < 4; ++i) {
            array[i] = GameCanvas.instance.resourcePacks[this.spriteId].frameBoxA[(this.frameId << 2) + i];
        }
        if (this.flipX) {
            final int n = array[0];
            array[0] = -array[2];
            array[2] = -n;
        }
        if (this.flipY) {
            final int n2 = array[1];
            array[1] = -array[3];
            array[3] = -n2;
        }
        return array;
    }
    
    /**
     * The x point lies between the two sprites, halfway across the gap on the side facing the
     * other one; y is this sprite's y.
     */
    public final int[] getAttackPoint(final AnimationPlayer animationPlayer) {
        final int[] frameBox = this.getFrameBox();
        final int[] hitBox = animationPlayer.getHitBox();
        final int[] array = { 0, 0 };
        int n;
        if (this.posX > animationPlayer.posX) {
            n = frameBox[0] - (frameBox[0] - animationPlayer.posX) / 2;
        }
        else {
            n = this.posX + (this.posX - hitBox[0]) / 2;
        }
        array[0] = n;
        array[1] = this.posY;
        return array;
    }
    
    public final boolean collidesWith(final AnimationPlayer animationPlayer) {
        // Sprites whose y differs by more than 9 never collide, whatever their boxes.
        if (Math.abs(this.posY - animationPlayer.posY) > 9) {
            return false;
        }
        final int[] frameBox = this.getFrameBox();
        final int[] hitBox = animationPlayer.getHitBox();
        // Fails when the other sprite sits at 0,0 or either box has zero size; otherwise it is an
        // inclusive rectangle overlap test in screen coordinates.
        return (animationPlayer.posY != 0 || animationPlayer.posX != 0) && (frameBox[0] + this.posX != frameBox[2] + this.posX || frameBox[1] + this.posY != frameBox[3] + this.posY) && (hitBox[0] + animationPlayer.posY != hitBox[2] + animationPlayer.posY || hitBox[1] + animationPlayer.posY != hitBox[3] + animationPlayer.posY) && frameBox[0] + this.posX <= hitBox[2] + animationPlayer.posX && frameBox[2] + this.posX >= hitBox[0] + animationPlayer.posX && frameBox[1] + this.posY <= hitBox[3] + animationPlayer.posY && frameBox[3] + this.posY >= hitBox[1] + animationPlayer.posY;
    }
    
    /**
     * Draws the current frame of action n at x, y and advances the timing; returns the next frame
     * index, or -1 once the action has run past its last frame.
     */
    public final int drawAnimation(final Graphics graphics, final int n, final int n2, final int n3, final boolean flipX, final boolean b) {
        this.flipX = flipX;
        this.flipY = false;
        this.posX = n2;
        this.posY = n3;
        // The first draw after an action ends restarts it from frame 0.
        if (!this.initialized) {
            this.holdCount = 0;
            this.frameIndex = 0;
            this.initialized = true;
        }
        if ((this.frameId = this.getFrameId(n, this.frameIndex)) != -1) {
            if (!this.drawFrame(graphics, n2, n3, flipX, false, this.frameId)) {
                System.out.println(new StringBuffer().append("[draw Error frameID]").append(this.frameId).toString());
            }
            // how many ticks the current frame is held, or -1 when out of range
            final int frameDuration = (n >= 0 && n < GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts.length)
                    ? ((this.frameIndex >= 0 && this.frameIndex < GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts[n])
                            ? (GameCanvas.instance.resourcePacks[this.spriteId].actionFrames[n][(this.frameIndex << 1) + 1] & 0xFF)
                            : -1)
                    : -1;
            // A frame with duration d is drawn for d+1 ticks before the index moves on; sprite set
            // 45 counts two per tick, so it plays about twice as fast.
            if (frameDuration > this.holdCount) {
                if (this.spriteId == 45) {
                    ++this.holdCount;
                }
                ++this.holdCount;
            }
            else {
                if (this.spriteId == 45 && n > 3) {
                    // Moves the current action by the table step when a frame of set 45 ends,
                    // negated when facing the other way.
                    ActionData.instance.move(flipX ? (-ActionData.frameData[n][1]) : ActionData.frameData[n][1], 0, false, flipX);
                }
                this.holdCount = 0;
                ++this.frameIndex;
            }
            if (this.spriteId == 47 && !GameCanvas.repaintNeeded) {
                GameCanvas.repaintNeeded = true;
            }
            // Resets the clip, since drawRegion may leave it narrowed to the last module.
            graphics.setClip(0, 0, 240, 320);
            if (ActionData.instance.textState == 1) {
                graphics.drawImage(GameCanvas.instance.bossMarkImage, n2 + 10, n3 + 4, 3);
            }
            if (24 != this.spriteId && (this.spriteId < 20 || this.spriteId >= 45) && this.spriteId != 57) {
                graphics.drawImage(GameCanvas.instance.bossMarkImage, n2, n3, 3);
            }
            return this.frameIndex;
        }
        // Past the last frame the last frame is held and initialized is cleared, so the next call
        // starts the action over.
        this.frameId = this.getActionFrame(n);
        this.initialized = false;
        if (!this.drawFrame(graphics, n2, n3, flipX, false, this.frameId)) {
            System.out.println(new StringBuffer().append("[actionID]").append(n).toString());
            System.out.println(new StringBuffer().append("[draw Error getFrame(actionID,0)]").append(this.frameId).toString());
            return -1;
        }
        // Set 45 actions above 3 whose first table value, read unsigned, is at least 100 start the
        // screen shake when they finish.
        if (this.spriteId == 45 && n > 3 && (ActionData.frameData[n][0] & 0xFF) >= 100) {
            GameCanvas.instance.shaking = true;
        }
        graphics.setClip(0, 0, 240, 320);
        if (ActionData.instance.textState == 1) {
            graphics.drawImage(GameCanvas.instance.bossMarkImage, n2 + 10, n3 + 4, 3);
        }
        if (24 != this.spriteId && (this.spriteId < 20 || this.spriteId >= 45) && this.spriteId != 57) {
            graphics.drawImage(GameCanvas.instance.bossMarkImage, n2, n3, 3);
        }
        return -1;
    }
    
    /**
     * Returns the frame id of the action's last frame, or -1 for an unknown action.
     */
    public final int getActionFrame(final int n) {
        if (n < 0 || n >= GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts.length) {
            return -1;
        }
        return this.getFrameId(n, GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts[n] - 1);
    }
    
    /**
     * Frame id at position n2 of action n, or -1 when either index is out of range.
     */
    private int getFrameId(final int n, final int n2) {
        if (n < 0 || n >= GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts.length) {
            return -1;
        }
        if (n2 < 0 || n2 >= GameCanvas.instance.resourcePacks[this.spriteId].actionFrameCounts[n]) {
            return -1;
        }
        return GameCanvas.instance.resourcePacks[this.spriteId].actionFrames[n][n2 << 1] & 0xFF;
    }
    
    /**
     * Draws every part of frame n3 with its top-left at n, n2 offset per part; b and b2 flip the
     * whole frame horizontally and vertically.
     */
    public final boolean drawFrame(final Graphics graphics, final int n, final int n2, final boolean b, final boolean b2, final int n3) {
        // Only the upper bound and -1 are checked; other negative ids throw.
        if (n3 >= GameCanvas.instance.resourcePacks[this.spriteId].frameParts.length || n3 == -1) {
            System.out.println(new StringBuffer().append("[index1]").append(this.spriteId).toString());
            System.out.println("draw err");
            System.out.println(new StringBuffer().append("[frameIndex]").append(n3).toString());
            return false;
        }
        final byte[] array = GameCanvas.instance.resourcePacks[this.spriteId].frameParts[n3];
        for (int i = 0; i < array.length; i += 4) {
            final int n4 = (array[i] & 0xFF) << 2;
            final int n5 = array[i + 1] & 0xFF;
            final int n6 = GameCanvas.instance.resourcePacks[this.spriteId].frameRects[n4] & 0xFF;
            final int n7 = GameCanvas.instance.resourcePacks[this.spriteId].frameRects[n4 + 1] & 0xFF;
            final int n8 = GameCanvas.instance.resourcePacks[this.spriteId].frameRects[n4 + 2] & 0xFF;
            final int n9 = GameCanvas.instance.resourcePacks[this.spriteId].frameRects[n4 + 3] & 0xFF;
            // A part's own flip bit 2 (horizontal) or 1 (vertical) combines with the frame flip,
            // so two flips cancel.
            final boolean b3 = b ^ (n5 & 0x2) != 0x0;
            final boolean b4 = b2 ^ (n5 & 0x1) != 0x0;
            int n10 = n;
            final int n11 = n2;
            int n12;
            // The part offset is mirrored with the whole-frame flip.
            if (b) {
                n12 = n10 - array[i + 2];
            }
            else {
                n12 = n10 + array[i + 2];
            }
            n10 = n12;
            int n13;
            if (b2) {
                n13 = n11 - array[i + 3];
            }
            else {
                n13 = n11 + array[i + 3];
            }
            int n14;
            // A part flipped as a whole is shifted left by its width so it still covers the same
            // pixels.
            if (b3) {
                n14 = n10 - n8;
            }
            else {
                n14 = n10 + 0;
            }
            int n15;
            if (b4) {
                n15 = n13 - n9;
            }
            else {
                n15 = n13 + 0;
            }
            final int n16 = n14;
            final int n17 = n15;
            final int transform = GraphicsUtil.getTransform(b3, b4);
            // A failing part is reported and skipped, so the rest of the frame still draws and
            // true is still returned.
            try {
                graphics.drawRegion(GameCanvas.instance.resourcePacks[this.spriteId].images[GameCanvas.instance.resourcePacks[this.spriteId].moduleImageIndex[(int)((array[i] < 0) ? (array[i] + 256) : array[i])]], n6, n7, n8, n9, transform, n16, n17, 20);
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("frameIndex").append(n3).toString());
                System.out.println(new StringBuffer().append("index").append(this.spriteId).toString());
                System.out.println(new StringBuffer().append("s[i]]").append(array[i]).toString());
                System.out.println(new StringBuffer().append("[MainCanvas.ins.imgDate[index].m_modulesImageIndex[s[i] <0 ? s[i]+256:s[i]]]").append(GameCanvas.instance.resourcePacks[this.spriteId].moduleImageIndex[(int)((array[i] < 0) ? (array[i] + 256) : array[i])]).toString());
                System.out.println("draw err");
                ex.printStackTrace();
            }
        }
        return true;
    }
}
