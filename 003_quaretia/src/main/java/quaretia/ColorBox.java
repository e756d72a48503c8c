/*
 * A Layer that paints itself either as one cell of an ImageSet at its position or, when colorIndex
 * is negative, as a rectangle of its own size filled with a palette colour.
 */
package quaretia;

import com.pellevel.game.ImageSet;
import com.pellevel.game.Layer;
import javax.microedition.lcdui.Graphics;

final class ColorBox extends Layer {
    public static final int[] palette;
    public int colorIndex;
    public ImageSet renderer;
    public ColorBox(int colorIndex, ImageSet sprite, int width, int height) {
        this.colorIndex = colorIndex;
        this.renderer = sprite;
        this.m_width = width;
        this.m_height = height;
    }

    public final void paint(Graphics g) {
        if(this.colorIndex >= 0) {
            this.renderer.drawCell(g, this.colorIndex, this.m_x, this.m_y);
        }else {
            // negative indices select a solid fill colour
            g.setColor(palette[-this.colorIndex - 1]);
            g.fillRect(this.m_x, this.m_y, this.m_width, this.m_height);
        }
    }

    static {
        // Index -1 uses the first entry, -2 the second and -3 the third; no other negative index
        // has a colour.
        palette = new int[]{2980824, 3983088, 0};
    }
}
