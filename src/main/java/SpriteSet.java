import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Holds one sprite resource: module rectangles, frames built from module parts, actions as frame
 * sequences, and the images the modules are cut from.
 */
public final class SpriteSet
{
    short[] frameRects;
    
    byte[][] frameParts;
    
    byte[][] actionFrames;
    
    byte[] actionFrameCounts;
    
    Image[] images;
    
    short[] moduleImageIndex;
    
    private String[] imagePaths;
    
    byte[] frameBoxA;
    
    byte[] frameBoxB;
    
    /**
     * The first stream holds frame and action data, the second the image list; if either read
     * throws, the exception is only printed and the remaining arrays stay null.
     */
    public SpriteSet(final String path, final String path2) {
        this.imagePaths = new String[] { "/png0.png", "/png1.png", "/png2.png", "/png3.png", "/shihou.png", "/ice.png", "/fire0.png", "/wood.png", "/png4.png", "/png5.png", "/duwu.png", "/huoyanyu.png", "/xue.png", "/hero0.png", "/heroFire.png", "/tiger.png", "/wolf1.png", "/duwu.png", "/fire2.png", "/huoyanyu1.png", "/ice1.png", "/shihou1.png", "/wood1.png", "/wood2.png", "/hero1.png", "/horse.png", "/png37.png", "/fire0.png", "/tigerKing.png", "/tigerKing1.png", "/wolfKing.png", "/wolfKing1.png", "/img0.png", "/img1.png", "/img2.png", "/img3.png", "/img4.png", "/img5.png", "/img6.png", "/img7.png", "/heroIce.png", "/qingGong.png", "/Shield.png", "/heroFire1.png", "/heroSmallQG.png", "/png11.png", "/png11.png", "/png15.png", "/png12.png", "/png13.png", "/png14.png", "/png16.png", "/png6.png", "/png10.png", "/png8.png", "/png9.png", "/png7.png", "/hero2.png", "/ding.png", "/fire.png", "/png18.png", "/npc/npc23.png", "/npc/npc25.png", "/npc/npc26.png", "/bang.png", "/png19.png", "/png20.png", "/png21.png", "/tiger1.png", "/wolf1.png", "/png32.png", "/png33.png", "/png34.png", "/png35.png", "/png36.png", "/png37.png", "/png7.png", "/png39.png", "/png40.png", "/png41.png", "/png42.png", "/png43.png", "/png44.png", "/png45.png", "/png46.png", "/png47.png", "/png48.png", "/swith.png", "/heroFire2.png", "/png17.png", "/good.png", "/ui.png", "/blood.png" };
        try {
            final DataInputStream frameStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.loadFrames(frameStream);
            frameStream.close();
            final DataInputStream imageStream = new DataInputStream(this.getClass().getResourceAsStream(path2));
            this.loadImages(imageStream);
            imageStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void loadFrames(final DataInputStream dataInputStream) throws IOException {
        // The leading byte is read and ignored.
        dataInputStream.readByte();
        final int unsignedShort = dataInputStream.readUnsignedShort();
        // Four entries per module: x, y, width and height, each stored as one unsigned byte.
        this.frameRects = new short[unsignedShort << 2];
        int i = 0;
        for (int j = 0; j < unsignedShort; ++j) {
            for (int k = 0; k < 4; ++k) {
                this.frameRects[j * 4 + k] = dataInputStream.readByte();
                // Bytes are signed, so 0xC8 reads as -56 and becomes 200 after adding 256.
                if (this.frameRects[j * 4 + k] < 0) {
                    final short[] frameRects = this.frameRects;
                    final int n = j * 4 + k;
                    frameRects[n] += 256;
                }
            }
        }
        final int unsignedShort2 = dataInputStream.readUnsignedShort();
        this.frameParts = new byte[unsignedShort2][];
        // Both boxes store four signed bytes per frame at offset frame*4, read right after that
        // frame's parts.
        this.frameBoxA = new byte[unsignedShort2 << 2];
        this.frameBoxB = new byte[unsignedShort2 << 2];
        for (int l = 0; l < unsignedShort2; ++l) {
            final int unsignedByte = dataInputStream.readUnsignedByte();
            // Each part is four bytes: module index, flip flags, x offset, y offset.
            this.frameParts[l] = new byte[unsignedByte << 2];
            dataInputStream.readFully(this.frameParts[l], 0, unsignedByte << 2);
            dataInputStream.readFully(this.frameBoxA, l << 2, 4);
            dataInputStream.readFully(this.frameBoxB, l << 2, 4);
        }
        final int unsignedShort3 = dataInputStream.readUnsignedShort();
        this.actionFrameCounts = new byte[unsignedShort3];
        this.actionFrames = new byte[unsignedShort3][];
        for (int n4 = 0; n4 < unsignedShort3; ++n4) {
            final int unsignedByte2 = dataInputStream.readUnsignedByte();
            this.actionFrameCounts[n4] = (byte)unsignedByte2;
            // Each action entry is a pair: frame id, then the number of ticks it is held.
            this.actionFrames[n4] = new byte[unsignedByte2 << 1];
            dataInputStream.readFully(this.actionFrames[n4], 0, unsignedByte2 << 1);
            for (int n5 = 0; n5 < this.actionFrames[n4].length; ++n5) {
                if (this.actionFrames[n4][n5] < 0) {
                    final byte[] array = this.actionFrames[n4];
                    final int n6 = n5;
                    // The byte is narrowed back, so this only reproduces the same bit pattern;
                    // readers mask with 0xFF.
                    array[n6] += 256;
                }
            }
        }
    }
    
    private void loadImages(final DataInputStream dataInputStream) throws IOException {
        final int byte1;
        // A count of zero means a single image shared by every module, so every module index maps
        // to image 0.
        if ((byte1 = dataInputStream.readByte()) == 0) {
            this.images = new Image[1];
            final byte byte2 = dataInputStream.readByte();
            this.images[0] = GameCanvas.loadImage(this.imagePaths[byte2]);
            final short short1 = dataInputStream.readShort();
            this.moduleImageIndex = new short[short1];
            for (int i = 0; i < short1; ++i) {
                this.moduleImageIndex[i] = 0;
            }
        }
        else {
            this.images = new Image[byte1];
            for (int j = 0; j < byte1; ++j) {
                final byte byte3 = dataInputStream.readByte();
                // The read byte is signed, so an index above 127 would be negative and fail on the
                // path table.
                this.images[j] = GameCanvas.loadImage(this.imagePaths[byte3]);
            }
            final short short2 = dataInputStream.readShort();
            this.moduleImageIndex = new short[short2];
            for (int n = 0; n < short2; ++n) {
                // Image indexes for each module, in module order, one byte each.
                this.moduleImageIndex[n] = dataInputStream.readByte();
            }
        }
    }
}
