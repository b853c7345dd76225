/*
 * Wraps a MIDP game Sprite so callers never touch it directly. Both constructors build the Sprite,
 * and the frame, size, position and paint calls pass straight to it. When the Sprite field is
 * null, the frame and size methods instead read the local animFrame, frameCount, frameBounds and
 * frameMap fields, and setReferencePixel stores the point in refX and refY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This class is just a wrapper to the Sprite class. Same methods as in Sprite.
 * The purpose of this class is to encapsulate the sprite rendering engine.
 *
 */
public final class AnimatedSprite {

    private int animFrame, frameCount, refX, refY;
    private Image sourceImage = null;
    private Sprite s = null;

    public AnimatedSprite(String name, int columns, int rows) throws Exception {
        //create the sprite
        sourceImage = Image.createImage(name);
        // Frame size is the image size divided by the grid with integer division, so a 64x32 strip
        // with 4 columns and 2 rows gives 16x16 frames, and any leftover pixels are dropped.
        s = new Sprite(sourceImage, sourceImage.getWidth() / columns, sourceImage.getHeight() / rows);

        //RELEASE BUFFER
        sourceImage = null;
    }

    public AnimatedSprite(Image img, int w, int h) {
        s = new Sprite(img, w, h);
    }

    /**
     * Holds four ints per frame, with width at offset 2 and height at offset 3, so frame 2's
     * height is at index 11.
     */
    private int[] frameBounds = null;
    /**
     * Maps each animation step to an entry in frameBounds.
     */
    private int[] frameMap = null;

    public final void setReferencePixel(int x, int y) {
        if (s != null) {
            s.defineReferencePixel(x, y);
        } else {
            refX = x;
            refY = y;
        }
    }

    public final int getFrameCount() {
        if (s != null) {
            // This is the length of the frame sequence, which can differ from the number of frames
            // in the image.
            return s.getFrameSequenceLength();
        } else {
            return frameCount;
        }
    }

    public final int getHeight() {
        if (s != null) {
            return s.getHeight();
        } else {
            return frameBounds[(frameMap[animFrame] * 4) + 3];
        }
    }

    public final int getWidth() {
        if (s != null) {
            return s.getWidth();
        } else {
            return frameBounds[(frameMap[animFrame] * 4) + 2];
        }
    }

    public final void nextFrame() {
        if (s != null) {
            s.nextFrame();
        } else {
            // Wraps back to step 0 once the step reaches frameCount.
            if (++animFrame >= frameCount) {
                animFrame = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        if (s != null) {
            s.paint(g);
        }
    }

    public final void setFrame(int n) {
        if (s != null) {
            s.setFrame(n);
        } else {
            animFrame = n;
        }
    }

    public final void setPosition(int x, int y) {
        if (s != null) {
            s.setPosition(x, y);
        }
    }

    public final void setRefPixelPosition(int x, int y) {
        if (s != null) {
            s.setRefPixelPosition(x, y);
        }
    }
}
