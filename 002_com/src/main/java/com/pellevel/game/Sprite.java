package com.pellevel.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class adds basic functionality to <code>Image</code>:<ul>
 *   <li>Animation <span>&#8212;</span> Basically, animation is the rapid display
 *     of a sequence of images that creates the illusion of movement. The
 *     <code>Sprite</code> class expands on this by letting you have multiple
 *     animation sequences according to the state of a character.</li>
 * </ul>
 * <h4>defineReferencePixel(...)</h4>
 * Each <code>Sprite</code> has a reference pixel that is used for specifying
 * the location of the sprite. The reference pixel
 * <code>(0, 0)</code> is located in the top-left corner of the sprite, and its
 * coordinate increase inline with the pixels of the sprite. You can set the
 * reference pixel at any location within or outside the sprite.
 */
public class Sprite extends Layer {
    /*
     * @see javax.microedition.lcdui.game.Sprite#Sprite(Image image)
     */
    public Sprite(Image image) throws NullPointerException {
        // The whole image is one frame, so the frame count comes out as 1 (image width / frame
        // width = 1 per axis).
        init(image, image.getWidth(), image.getHeight());
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#Sprite(Image image,
     *                                                    int frameWidth,
     *                                                    int frameHeight)
     */
    public Sprite(Image image, int frameWidth, int frameHeight)
            throws NullPointerException,
            IllegalArgumentException {
        init(image, frameWidth, frameHeight);
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#Sprite(Sprite s)
     */
    public Sprite(Sprite s) throws NullPointerException {
        // Plain field copies share the same frame Image object with s; only the frame sequence
        // gets its own array.
        m_width = s.m_width;
        m_height = s.m_height;
        m_x = s.m_x;
        m_y = s.m_y;
        m_visible = s.m_visible;
        this.m_rawFrameImage = s.m_rawFrameImage;
        this.m_rawFrameRowCount = s.m_rawFrameRowCount;
        this.m_rawFrameColCount = s.m_rawFrameColCount;
        this.m_rawFrameCount = s.m_rawFrameCount;
        // Must run after m_rawFrameCount is copied, because a null sequence takes its length from
        // the raw frame count.
        copyFrameSequence(s.m_frameSequence);
        this.m_frameSequenceLength = s.m_frameSequenceLength;
        this.m_frameWidth = s.m_frameWidth;
        this.m_frameHeight = s.m_frameHeight;
        this.m_curFrame = s.m_curFrame;
        this.m_refPixelX = s.m_refPixelX;
        this.m_refPixelY = s.m_refPixelY;
        this.m_collisionX = s.m_collisionX;
        this.m_collisionY = s.m_collisionY;
        this.m_collisionWidth = s.m_collisionWidth;
        this.m_collisionHeight = s.m_collisionHeight;
        this.m_transform = s.m_transform;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#defineReferencePixel
     *                                                          (int x, int y)
     */
    public void defineReferencePixel(int x, int y) {
        // No bounds check: the reference pixel may lie outside the frame.
        this.m_refPixelX = x;
        this.m_refPixelY = y;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#setRefPixelPosition
     *                                                          (int x, int y)
     */
    public void setRefPixelPosition(int x, int y) {
        // The reference pixel is an offset from the top-left corner. With reference (8,16),
        // placing it at (100,100) puts the sprite at (92,84).
        m_x = x - m_refPixelX;
        m_y = y - m_refPixelY;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#getRefPixelX()
     */
    public int getRefPixelX() {
        return m_x + m_refPixelX;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#getRefPixelY()
     */
    public int getRefPixelY() {
        return m_y + m_refPixelY;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#setFrame(int sequenceIndex)
     */
    public void setFrame(int sequenceIndex) throws IndexOutOfBoundsException {
        // The index is a position in the frame sequence, not a raw frame number.
        if (sequenceIndex < 0 || sequenceIndex >= m_frameSequenceLength) {
            throw new IndexOutOfBoundsException();
        }

        this.m_curFrame = sequenceIndex;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#getFrame()
     */
    public final int getFrame() {
        return m_curFrame;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#getRawFrameCount()
     */
    public int getRawFrameCount() {
        return m_rawFrameCount;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#getFrameSequenceLength()
     */
    public int getFrameSequenceLength() {
        return m_frameSequenceLength;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#nextFrame()
     */
    public void nextFrame() {
        // Wraps forward: with sequence length 4, frame 3 becomes 0.
        m_curFrame++;
        if (m_curFrame >= m_frameSequenceLength) {
            m_curFrame = 0;
        }
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#prevFrame()
     */
    public void prevFrame() {
        // Wraps backward: frame 0 becomes the last sequence position.
        m_curFrame--;
        if (m_curFrame < 0) {
            m_curFrame = m_frameSequenceLength - 1;
        }
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#paint(Graphics g)
     */
    public final void paint(Graphics g) throws NullPointerException {
        // A hidden sprite leaves the Graphics and its clip untouched.
        if (m_visible == false) {
            return;
        }

        // Saved so the finally block can restore the caller's clip on every exit path.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        try {
            // A null sequence is the default one, where sequence position equals raw frame number.
            int nSeqIdx = (m_frameSequence == null) ? m_curFrame
                    : m_frameSequence[m_curFrame];
            // Raw frames are numbered row by row across the image. With 4 columns, frame 6 is
            // column 2, row 1.
            int col = nSeqIdx % m_rawFrameColCount;
            int row = nSeqIdx / m_rawFrameColCount;

            // clipRect intersects with the current clip, so the clip can only shrink to the
            // frame's bounds.
            g.clipRect(m_x, m_y, m_frameWidth, m_frameHeight);
            // The frame is wholly outside the clip; the finally block still restores it.
            if (g.getClipWidth() < 1 || g.getClipHeight() < 1) {
                return;
            }

            // shift the whole strip so that only the current frame falls
            // inside the clip rectangle
            g.drawImage(m_rawFrameImage,
                    m_x - col * m_frameWidth,
                    m_y - row * m_frameHeight,
                    Graphics.LEFT | Graphics.TOP);
        } finally {
            // Restored even after the early return or an exception, so later drawing on g is not
            // cut to this frame.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#setFrameSequence(int[] sequence)
     */
    public void setFrameSequence(int[] sequence)
            throws ArrayIndexOutOfBoundsException,
            IllegalArgumentException {
        // The array is copied, so the caller may change it afterwards. Null restores the default
        // sequence. The current frame always resets to the first position.
        copyFrameSequence(sequence);
        m_curFrame = 0;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#setImage
     *                                               (Image img, int w, int h)
     */
    public void setImage(Image img, int w, int h)
            throws NullPointerException,
            IllegalArgumentException {
        // The collision rectangle resets to the full new frame only when both width and height
        // differ from the current frame size. Otherwise the existing rectangle is kept.
        if (w != m_frameWidth && h != m_frameHeight) {
            m_collisionY = 0;
            m_collisionX = 0;
            this.m_collisionWidth = w;
            this.m_collisionHeight = h;
        }

        int imageWidth = img.getWidth();
        int imageHeight = img.getHeight();
        m_width = w;
        m_height = h;
        // Kept to decide below whether the current sequence and frame can stay as they are.
        int nOldRawFrameCount = m_rawFrameCount;
        this.m_rawFrameImage = img;
        // Integer division drops partial frames. A 100x40 image with 32x20 frames gives 3 columns,
        // 2 rows, 6 raw frames.
        this.m_rawFrameColCount = imageWidth / w;
        this.m_rawFrameRowCount = imageHeight / h;
        this.m_rawFrameCount = m_rawFrameRowCount * m_rawFrameColCount;
        this.m_frameWidth = w;
        this.m_frameHeight = h;
        // If the frame count did not shrink, a custom sequence and the current frame are kept. A
        // default (null) sequence is rebuilt so its length follows the new raw count.
        if (m_rawFrameCount >= nOldRawFrameCount) {
            if (m_frameSequence == null) {
                copyFrameSequence(null);
            }
        } else {
            // With fewer raw frames, old sequence entries could point past the image, so both the
            // sequence and the frame are reset.
            m_curFrame = 0;
            copyFrameSequence(null);
        }
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#defineCollisionRectangle
     *                                               (int x, int y, int w, int h)
     */
    public void defineCollisionRectangle(int x, int y, int w, int h)
            throws IllegalArgumentException {
        this.m_collisionX = x;
        this.m_collisionY = y;
        this.m_collisionWidth = w;
        this.m_collisionHeight = h;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#setTransform(int transform)
     */
    public void setTransform(int transform)
            throws IllegalArgumentException {
        // Only the identity transform is accepted, and nothing is stored.
        if (transform != TRANS_NONE) {
            throw new IllegalArgumentException();
        }
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#collidesWith
     *                                      (Sprite s, boolean pixelLevel)
     */
    public final boolean collidesWith(Sprite s, boolean pixelLevel)
            throws NullPointerException {
        // An invisible sprite never collides. The test compares collision rectangles offset by
        // each sprite's position; pixelLevel has no effect.
        if (isVisible() == true && s.isVisible() == true) {
            return Game.isRectIntersect(
                    this.m_x + this.m_collisionX, this.m_y + this.m_collisionY,
                    this.m_collisionWidth, this.m_collisionHeight,
                    s.m_x + s.m_collisionX, s.m_y + s.m_collisionY,
                    s.m_collisionWidth, s.m_collisionHeight);
        }
        return false;
    }

    /*
     * @see javax.microedition.lcdui.game.Sprite#collidesWith
     *                             (TiledLayer tiledLayer, boolean pixelLevel)
     */
    public final boolean collidesWith(TiledLayer tiledLayer, boolean pixelLevel)
            throws NullPointerException {
        // Always false: tiled layers never report a collision.
        return false;
    }

    /**
     * @see javax.microedition.lcdui.game.Sprite#collidesWith
     *                     (Image image, int x, int y, boolean pixelLevel)
     */
    public final boolean collidesWith(Image image,
            int x, int y, boolean pixelLevel)
            throws NullPointerException {
        // Always false for images as well.
        return false;
    }

    private final void init(Image image, int width, int height) {
        // Runs first so the default sequence is built. In a new object the old raw count is 0, so
        // setImage always takes the first branch.
        setImage(image, width, height);
        m_curFrame = 0;
        m_refPixelX = m_refPixelY = m_collisionX = m_collisionY = 0;
        // Set here so the collision rectangle always covers the full frame after construction,
        // whatever setImage decided.
        this.m_collisionWidth = width;
        this.m_collisionHeight = height;
        m_transform = Sprite.TRANS_NONE;
        m_visible = true;
    }

    /**
     * Null selects the default sequence. Otherwise the values are copied into an array that is
     * reused if it is long enough, so m_frameSequenceLength, not the array length, marks the valid
     * entries.
     */
    private final void copyFrameSequence(int[] sequence) {
        if (sequence == null) {
            this.m_frameSequence = null;
            this.m_frameSequenceLength = m_rawFrameCount;
        } else {
            if (m_frameSequence == null
                    || m_frameSequence.length < sequence.length) {
                m_frameSequence = new int[sequence.length];
            }
            System.arraycopy(sequence, 0, m_frameSequence, 0, sequence.length);
            m_frameSequenceLength = sequence.length;
        }
    }

    Image m_rawFrameImage;
    int m_rawFrameRowCount;
    int m_rawFrameColCount;
    int m_rawFrameCount;
    int m_frameWidth;
    int m_frameHeight;
    int[] m_frameSequence;
    int m_frameSequenceLength;
    int m_curFrame;
    int m_refPixelX;
    int m_refPixelY;
    int m_collisionX;
    int m_collisionY;
    int m_collisionWidth;
    int m_collisionHeight;
    int m_transform;

    /**
     * The identity transform.
     */
    public static final int TRANS_NONE = 0;

    /**
     * The transform constants have the same values as the MIDP game Sprite constants; setTransform
     * accepts only TRANS_NONE.
     */
    public static final int TRANS_ROT90 = 5;

    public static final int TRANS_ROT180 = 3;

    public static final int TRANS_ROT270 = 6;

    public static final int TRANS_MIRROR = 2;

    public static final int TRANS_MIRROR_ROT90 = 7;

    public static final int TRANS_MIRROR_ROT180 = 1;

    public static final int TRANS_MIRROR_ROT270 = 4;
}
