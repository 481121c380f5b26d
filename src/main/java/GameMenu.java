/*
 * Keeps the menu's page and cursor, rebuilds the page's item ids each time they are needed, moves
 * the cursor and dispatches the picked id on key presses, and paints a centred box with the
 * labels, the high-score lines on page 3 and the soft-key labels. show is the way in: it resets
 * the cursor and switches the MIDlet to the MENU state. Picks go back through
 * GameMIDlet.dispatchEvent, which may call show again for another page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu drawn over the game's background. Page 2 is the main page, 1 the options and 3 the
 * high scores. Each item is an id that a pick hands to GameMIDlet.dispatchEvent.
 */
public class GameMenu
{

    private final GameMIDlet midlet;
    private int page;
    private int cursor;

    GameMenu(GameMIDlet gameMidlet)
    {
        midlet = gameMidlet;
    }

    public void show(int shown)
    {
        page = shown;
        // The cursor starts on the first item of every page shown.
        cursor = 0;
        midlet.enterMenu();
        midlet.updateSound();
    }

    /**
     * The ids shown on the current page: 10 Play and 11 Continue while their flags are set, 1
     * Options, 3 High scores, 5 Exit; 4 Sound and 8 New game; 2 back to the main page.
     */
    final int[] items()
    {
        if(page == 1)
            return new int[] {
                4, 8, 2
            };
        if(page == 3)
            return new int[] {
                2
            };
        int ids[] = new int[5];
        int count = 0;
        // Example: with both flags set the main page is {10, 11, 1, 3, 5}; with neither it is {1,
        // 3, 5}.
        if(Storage.menuFlags[10] == 1)
            ids[count++] = 10;
        if(Storage.menuFlags[11] == 1)
            ids[count++] = 11;
        ids[count++] = 1;
        ids[count++] = 3;
        ids[count++] = 5;
        int shown[] = new int[count];
        System.arraycopy(ids, 0, shown, 0, count);
        return shown;
    }

    private String label(int id)
    {
        switch(id)
        {
        case 10:
            return TableLoader.getText(15);

        case 11:
            return TableLoader.getText(16);

        case 1:
            return TableLoader.getText(17);

        case 3:
            return TableLoader.getText(18);

        case 5:
            return TableLoader.getText(19);

        case 4:
            // The sound item's text follows setting 3, which dispatchEvent(4) flips.
            return TableLoader.getText(Storage.getSetting(3) == 0 ? 20 : 21);

        case 8:
            return TableLoader.getText(22);

        default:
            // Id 2, and any other unlisted id, gets text 23, the same text that paint draws on the
            // left soft key.
            return TableLoader.getText(23);
        }
    }

    final void keyPressed(int keyCode, int gameAction)
    {
        // The ids are rebuilt on every key, so the cursor wraps over the page as it is now.
        int ids[] = items();
        if(keyCode == -6)
        {
            // The left soft key returns to the main page from the other pages; on the main page it
            // does nothing.
            if(page != 2)
                midlet.dispatchEvent(2);
        } else
        if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
        {
            // Wraps upward: with 3 items, cursor 0 goes to (0 + 3 - 1) % 3 = 2.
            cursor = (cursor + ids.length - 1) % ids.length;
        } else
        if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
        {
            // Wraps downward: with 3 items, cursor 2 goes to 0.
            cursor = (cursor + 1) % ids.length;
        } else
        if(keyCode == Canvas.KEY_NUM5 || keyCode == -7 || gameAction == Canvas.FIRE)
        {
            midlet.dispatchEvent(ids[cursor]);
        }
    }

    final void paint(Graphics graphics)
    {
        int ids[] = items();
        int w = GameMIDlet.screenWidth;
        int lineHeight = CommandBar.font.getHeight() + 4;
        String lines[] = new String[0];
        if(page == 3)
            lines = scoreLines();
        int height = (lines.length + ids.length) * lineHeight + 8;
        // Centres the box: minus binds tighter than >>, so this is (screenHeight - height) / 2.
        // Example: two score tables give 14 lines plus 1 item; with a font 16 high, lineHeight is
        // 20, height 308 and y 6.
        int y = GameMIDlet.screenHeight - height >> 1;
        graphics.setFont(CommandBar.font);
        graphics.setColor(0x102040);
        graphics.fillRect(16, y, w - 32, height);
        graphics.setColor(0xa8e2e0);
        graphics.drawRect(16, y, w - 32, height);
        y += 4;
        for(int i = 0; i < lines.length; i++, y += lineHeight)
            graphics.drawString(lines[i], w >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);

        for(int i = 0; i < ids.length; i++, y += lineHeight)
        {
            if(i == cursor)
            {
                graphics.setColor(0x7c8194);
                graphics.fillRect(20, y, w - 40, lineHeight);
            }
            graphics.setColor(0xffffff);
            graphics.drawString(label(ids[i]), w >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
        }

        // The left label is drawn only where the left soft key does something, off the main page.
        if(page != 2)
            CommandBar.paintSoftKey(graphics, TableLoader.getText(23), null, true);
        CommandBar.paintSoftKey(graphics, TableLoader.getText(24), null, false);
    }

    /**
     * For each high-score table, its title, its value heading and its values, best first.
     */
    final String[] scoreLines()
    {
        GameCallbacks callbacks = (GameCallbacks)midlet;
        int titles[][] = callbacks.getScoreTitles();
        // Seven lines per table: the title, the heading and five ranks.
        String lines[] = new String[titles.length * 7];
        int line = 0;
        for(int i = 0; i < titles.length; i++)
        {
            lines[line++] = TableLoader.getText(titles[i][0]);
            lines[line++] = TableLoader.getText(titles[i][1]);
            int values[] = midlet.scores.getValues(i);
            for(int j = 0; j < 5; j++)
                lines[line++] = j < values.length ? (j + 1) + ". " + callbacks.formatValue(i, 0, values[j]) : "-";

        }

        return lines;
    }
}
