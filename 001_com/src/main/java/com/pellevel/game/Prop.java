/*
 * Holds drawable content in an array and paints it at the node's origin. paintObject draws a
 * TileSet tile, an Image at its top-left or a Sprite through its own paint, walks arrays
 * recursively with the same tile, and ignores any other type. The base paintSelf draws only
 * content[0] with tile 0, while AnimatedSprite picks other entries and tiles by key.
 */
package com.pellevel.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Prop extends SpriteGroup
{
    /**
     * 场景静皮
     *
     */

    protected Object[] content;

    /**
     * 设置静皮的内容
     * @param _content 新的内容，可以是图片图块对象TileSet、图片Image、精灵Sprite
     * 或是它们构成的数组。
     */
    public final void setContent(Object _content)
    {
        // An array becomes the content entries that an AnimatedSprite key picks from; anything
        // else is wrapped in a one-element array.
        if (_content instanceof Object[])
        {
            content = (Object[]) _content;
            return;
        }
        content = new Object[1];
        content[0] = _content;
    }

    protected final void paintObject(Graphics g, Object obj, int tile)
    {
        if (obj instanceof TileSet)
        {
            ((TileSet)obj).drawTile(g, tile, 0, 0);
        }
        else if (obj instanceof Image)
        {
            g.drawImage((Image)obj, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if (obj instanceof Sprite)
        {
            ((Sprite)obj).paint(g);
        }
        else if (obj instanceof Object[])
        {
            Object[] subobjs = (Object[]) obj;
            for (int i = 0; i < subobjs.length; ++i)
            {
                paintObject(g, subobjs[i], tile);
            }
        }
    }

    protected void paintSelf(Graphics g) throws NullPointerException
    {
        // Nothing is drawn until setContent has been called.
        if (content != null)
        {
            paintObject(g, content[0], 0);
        }
    }
}
