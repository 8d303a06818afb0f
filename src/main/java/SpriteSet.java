/*
 * Loads one sprite pack from two resource streams: a frame file describing modules, frames, boxes
 * and actions, then an image file that maps modules to images. The constructor reads them in that
 * order, and AnimationPlayer reads the package fields directly afterwards. Module rectangles point
 * into images through moduleImageIndex, frames list module parts with offsets, and actions list
 * frames with hold durations.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSet
{
    /**
     * Four values per module: x, y, width and height within its image, each 0 to 255.
     */
    short[] moduleRects;
    
    /**
     * Per frame, four bytes per part, in the layout drawFrame reads.
     */
    byte[][] frameParts;
    
    /**
     * Per action, a pair of bytes per step: frame id and hold duration.
     */
    byte[][] actionFrames;
    
    /**
     * Step count per action, half the length of the matching actionFrames row.
     */
    byte[] actionFrameCounts;
    
    Image[] images;
    
    /**
     * Per module, the position in images holding its pixels.
     */
    short[] moduleImageIndex;
    
    /**
     * Lookup table addressed by position from the image file, so entries must keep their order;
     * some paths repeat at different positions. Positions are read as signed bytes, so only 0
     * through 127 can be reached.
     */
    private String[] imagePaths;
    
    /**
     * Per frame, four signed edge offsets (left, top, right, bottom) from the sprite origin; A
     * serves as the hit box and B as the frame box.
     */
    byte[] frameBoxA;
    
    byte[] frameBoxB;
    
    public SpriteSet(final String framePath, final String imagePath) {
        this.imagePaths = new String[] { "/png0.png", "/png1.png", "/png2.png", "/png3.png", "/shihou.png", "/ice.png", "/fire0.png", "/wood.png", "/png4.png", "/png5.png", "/duwu.png", "/huoyanyu.png", "/xue.png", "/hero0.png", "/heroFire.png", "/tiger.png", "/wolf1.png", "/duwu.png", "/fire2.png", "/huoyanyu1.png", "/ice1.png", "/shihou1.png", "/wood1.png", "/wood2.png", "/hero1.png", "/horse.png", "/png37.png", "/fire0.png", "/tigerKing.png", "/tigerKing1.png", "/wolfKing.png", "/wolfKing1.png", "/img0.png", "/img1.png", "/img2.png", "/img3.png", "/img4.png", "/img5.png", "/img6.png", "/img7.png", "/heroIce.png", "/qingGong.png", "/Shield.png", "/heroFire1.png", "/heroSmallQG.png", "/png11.png", "/png11.png", "/png15.png", "/png12.png", "/png13.png", "/png14.png", "/png16.png", "/png6.png", "/png10.png", "/png8.png", "/png9.png", "/png7.png", "/hero2.png", "/ding.png", "/fire.png", "/png18.png", "/npc/npc23.png", "/npc/npc25.png", "/npc/npc26.png", "/bang.png", "/png19.png", "/png20.png", "/png21.png", "/tiger1.png", "/wolf1.png", "/png32.png", "/png33.png", "/png34.png", "/png35.png", "/png36.png", "/png37.png", "/png7.png", "/png39.png", "/png40.png", "/png41.png", "/png42.png", "/png43.png", "/png44.png", "/png45.png", "/png46.png", "/png47.png", "/png48.png", "/swith.png", "/heroFire2.png", "/png17.png", "/good.png", "/ui.png", "/blood.png" };
        // Any read or load failure is printed and swallowed, leaving the fields read so far in
        // place and the rest null.
        try {
            final DataInputStream frameStream = new DataInputStream(this.getClass().getResourceAsStream(framePath));
            this.loadFrames(frameStream);
            frameStream.close();
            final DataInputStream imageStream = new DataInputStream(this.getClass().getResourceAsStream(imagePath));
            this.loadImages(imageStream);
            imageStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void loadFrames(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readByte();
        final int moduleCount = dataInputStream.readUnsignedShort();
        this.moduleRects = new short[moduleCount << 2];
        for (int j = 0; j < moduleCount; ++j) {
            for (int k = 0; k < 4; ++k) {
                // Read signed, then lifted into 0 to 255 by adding 256; the short field keeps the
                // result, so byte -1 becomes 255.
                this.moduleRects[j * 4 + k] = dataInputStream.readByte();
                if (this.moduleRects[j * 4 + k] < 0) {
                    this.moduleRects[j * 4 + k] += 256;
                }
            }
        }
        final int frameCount = dataInputStream.readUnsignedShort();
        this.frameParts = new byte[frameCount][];
        this.frameBoxA = new byte[frameCount << 2];
        this.frameBoxB = new byte[frameCount << 2];
        // Each frame record is a part-count byte, four bytes per part, then four bytes of box A
        // and four of box B, read straight into the shared arrays at frame times four.
        for (int frame = 0; frame < frameCount; ++frame) {
            final int partCount = dataInputStream.readUnsignedByte();
            this.frameParts[frame] = new byte[partCount << 2];
            dataInputStream.readFully(this.frameParts[frame], 0, partCount << 2);
            dataInputStream.readFully(this.frameBoxA, frame << 2, 4);
            dataInputStream.readFully(this.frameBoxB, frame << 2, 4);
        }
        // Each action record is a step-count byte followed by two bytes per step.
        final int actionCount = dataInputStream.readUnsignedShort();
        this.actionFrameCounts = new byte[actionCount];
        this.actionFrames = new byte[actionCount][];
        for (int action = 0; action < actionCount; ++action) {
            final int length = dataInputStream.readUnsignedByte();
            this.actionFrameCounts[action] = (byte)length;
            this.actionFrames[action] = new byte[length << 1];
            dataInputStream.readFully(this.actionFrames[action], 0, length << 1);
            for (int i = 0; i < this.actionFrames[action].length; ++i) {
                if (this.actionFrames[action][i] < 0) {
                    this.actionFrames[action][i] += 256;
                }
            }
        }
    }
    
    private void loadImages(final DataInputStream dataInputStream) throws IOException {
        final int imageCount;
        // A count of 0 selects a compact form: one path index and a module count, with every
        // module mapped to image 0. Otherwise that many path indices follow, then the module count
        // and one image index byte per module.
        if ((imageCount = dataInputStream.readByte()) == 0) {
            this.images = new Image[1];
            final byte pathIndex = dataInputStream.readByte();
            this.images[0] = GameCanvas.loadImage(this.imagePaths[pathIndex]);
            final short moduleCount = dataInputStream.readShort();
            this.moduleImageIndex = new short[moduleCount];
            for (int i = 0; i < moduleCount; ++i) {
                this.moduleImageIndex[i] = 0;
            }
        }
        else {
            this.images = new Image[imageCount];
            for (int j = 0; j < imageCount; ++j) {
                final byte pathIndex = dataInputStream.readByte();
                this.images[j] = GameCanvas.loadImage(this.imagePaths[pathIndex]);
            }
            final short moduleCount = dataInputStream.readShort();
            this.moduleImageIndex = new short[moduleCount];
            for (int n = 0; n < moduleCount; ++n) {
                // Image indices are stored as read, signed.
                this.moduleImageIndex[n] = dataInputStream.readByte();
            }
        }
    }
}
