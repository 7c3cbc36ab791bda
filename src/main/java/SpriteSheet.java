/*
 * Draws single frames out of one sheet image. Each frame has a source offset and size; a draw
 * clips to the frame's destination rectangle and draws the whole image shifted by that offset, so
 * only the frame shows. load keeps the arrays it is given by reference.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public Image image;
    
    public int[] offsetX;
    
    public int[] offsetY;
    
    public int[] frameWidth;
    
    public int[] frameHeight;

    public final void load(Image image, int frameCount, int[] offsetX, int[] offsetY, int[] frameWidth, int[] frameHeight)
    {
        this.image = image;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y)
    {
        g.clipRect(x, y, this.frameWidth[frame], this.frameHeight[frame]);
        g.drawImage(this.image, x - this.offsetX[frame], y - this.offsetY[frame], 20);
        g.setClip(0, 0, Resources.width, Resources.height);
    }

    /**
     * Unlike drawFrame, this leaves the clip narrowed, so callers such as drawTiles must reset it.
     */
    public final void drawFrameAt(Graphics g, int frame, int x, int y)
    {
        g.clipRect(x, y, this.frameWidth[frame], this.frameHeight[frame]);
        g.drawImage(this.image, x - this.offsetX[frame], y - this.offsetY[frame], 20);
    }

    /**
     * Places the frame's center at x, y; clipRect intersects, so the caller's clip still bounds
     * the frame.
     */
    public final void drawFrameCentered(Graphics g, int frame, int x, int y)
    {
        int halfWidth = this.frameWidth[frame] / 2;
        int halfHeight = this.frameHeight[frame] / 2;
        g.clipRect(x - halfWidth, y - halfHeight, this.frameWidth[frame], this.frameHeight[frame]);
        g.drawImage(this.image, x - this.offsetX[frame] - halfWidth, y - this.offsetY[frame] - halfHeight, 20);
        g.setClip(0, 0, Resources.width, Resources.height);
    }
}
