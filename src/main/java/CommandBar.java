import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The soft-key bar: at most one command on each soft key, BACK commands on the left (-6) and the
 * others on the right (-7), each painted as its label, or its icon, at the bottom corner.
 */
public class CommandBar
{

    private Command left;
    private Command right;
    private Image leftIcon;
    private Image rightIcon;
    static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * A second BACK command replaces the first, and its icon with it. Any other command type takes
     * the right key, whatever was there before.
     */
    public void add(Command command, Image image)
    {
        if(command.getCommandType() == Command.BACK)
        {
            left = command;
            leftIcon = image;
        } else
        {
            right = command;
            rightIcon = image;
        }
    }

    /**
     * Matching is by identity. The icon field is left set, but paint skips a side whose command is
     * null, so nothing shows for it.
     */
    public void remove(Command command)
    {
        if(left == command)
            left = null;
        if(right == command)
            right = null;
    }

    /**
     * -6 is the left soft key and -7 the right one. Any other code gives null.
     */
    final Command getCommand(int keyCode)
    {
        if(keyCode == -6)
            return left;
        if(keyCode == -7)
            return right;
        return null;
    }

    final void paint(Graphics graphics)
    {
        if(left != null)
            paintSoftKey(graphics, left.getLabel(), leftIcon, true);
        if(right != null)
            paintSoftKey(graphics, right.getLabel(), rightIcon, false);
    }

    /**
     * Draws a soft key's icon, or its label on a dark plate, in the bottom left or right corner.
     */
    static final void paintSoftKey(Graphics graphics, String label, Image icon, boolean onLeft)
    {
        int w = GameMIDlet.screenWidth;
        int h = GameMIDlet.screenHeight;
        int anchor = Graphics.BOTTOM | (onLeft ? Graphics.LEFT : Graphics.RIGHT);
        int x = onLeft ? 2 : w - 2;
        if(icon != null)
        {
            graphics.drawImage(icon, x, h - 2, anchor);
            return;
        }
        // Padding is 3 px on each side, matching the 3 px text inset below. A 40 px label gives a
        // 46 px plate, spanning x 0 to 46 on the left.
        int width = font.stringWidth(label) + 6;
        int height = font.getHeight() + 2;
        graphics.setColor(0x102040);
        graphics.fillRect(onLeft ? 0 : w - width, h - height, width, height);
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        // The text sits 1 px above the screen bottom, inside a plate that is 2 px taller than the
        // font.
        graphics.drawString(label, onLeft ? 3 : w - 3, h - 1, anchor);
    }
}
