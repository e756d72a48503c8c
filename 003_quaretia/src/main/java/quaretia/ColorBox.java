package quaretia;

import com.pellevel.game.Drawable;
import com.pellevel.game.SpriteSheet;
import javax.microedition.lcdui.Graphics;

/**
 * Paints either a sprite frame or a solid rectangle, depending on the sign of colorIndex.
 */
final class ColorBox extends Drawable {
    public static final int[] palette;
    public int colorIndex;
    public SpriteSheet renderer;
    /**
     * width and height are used only by the solid fill.
     */
    public ColorBox(int colorIndex, SpriteSheet sprite, int width, int height) {
        this.colorIndex = colorIndex;
        this.renderer = sprite;
        this.width = width;
        this.height = height;
    }

    public final void paint(Graphics g) {
        if(this.colorIndex >= 0) {
            this.renderer.drawFrame(g, this.colorIndex, this.posX, this.posY);
        }else {
            // negative indices select a solid fill colour
            g.setColor(palette[-this.colorIndex - 1]);
            g.fillRect(this.posX, this.posY, this.width, this.height);
        }
    }

    static {
        palette = new int[]{2980824, 3983088, 0};
    }
}
