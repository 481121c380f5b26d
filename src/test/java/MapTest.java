/*
 * Tests the map screen and the pages before it, using Phone to start fresh, seed saved progress,
 * press keys and read the screen. toMap, text and kindsOfPages are helpers that DiveTest also
 * uses; text and kindsOfPages read the MIDlet's page fields by name. The checks cover the pages on
 * first and later visits, the levels the map refuses, the soft keys, the buoy drawn for each
 * level, the album, and a key sequence that unlocks the levels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest
{

    /** Where paintMap puts the buoy of each level, as percentages of the map's width. */
    static final int buoys[] = {16, 22, 17, 31, 37, 24, 32, 34, 30, 58, 45, 50, 36, 73, 66, 66, 87, 51, 94, 25};

    /**
     * Plays from the menu and reads the map's intro pages until the map shows.
     */
    static void toMap(Phone phone) throws Exception
    {
        phone.toMenu();
        // Picks whichever item comes first on the main page: 10 or 11 when their flags are set,
        // else 1.
        phone.pick(phone.midlet.menu.items()[0]);
        assertTrue(phone.until(10, 20) || phone.screenId() == 2);
        // Reads up to five rounds of pages until the map, screen 2, shows.
        for(int i = 0; i < 5 && phone.screenId() != 2; i++)
        {
            phone.until(10, 20);
            phone.readPages();
            phone.until(2, 20);
        }
        assertEquals(2, phone.screenId());
    }

    static String text(Phone phone) throws Exception
    {
        String lines[][] = (String[][])Phone.field(phone.midlet, "pageLines");
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < lines.length; i++)
            for(int j = 0; lines[i] != null && j < lines[i].length; j++)
                text.append(text.length() > 0 ? " " : "").append(lines[i][j]);
        return text.toString();
    }

    static int kindsOfPages(Phone phone, int kind) throws Exception
    {
        int kinds[] = (int[])Phone.field(phone.midlet, "pageKinds");
        int n = 0;
        for(int i = 0; i < kinds.length; i++)
            if(kinds[i] == kind)
                n++;
        return n;
    }

    @Test
    public void firstVisitIntroThenTheMapRefusesLockedLevelsAndTheAlbumUntilADive() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.toMenu();
        // Id 10 is Play; on a fresh phone, pages of kinds 104 and 105 appear once each.
        phone.pick(10);
        assertTrue(phone.until(10, 20));
        assertEquals(1, kindsOfPages(phone, 104));
        assertEquals(1, kindsOfPages(phone, 105));
        phone.readPages();
        assertTrue(phone.until(2, 20));
        assertEquals(TableLoader.getText(33), ((String[])Phone.field(phone.midlet, "menuItems"))[1]);
        // KEY_NUM8 then KEY_NUM5 must leave the screen at 2, as must KEY_NUM2 twice then KEY_NUM5;
        // KEY_NUM8 and KEY_NUM5 once more reach screen 11.
        phone.keys(56, 53);
        phone.tick(2);
        assertEquals(2, phone.screenId());
        phone.keys(50, 50, 53);
        phone.tick(2);
        assertEquals(2, phone.screenId());
        phone.keys(56, 53);
        assertTrue(phone.until(11, 20));
    }

    @Test
    public void theMapsSoftKeysShowOkAndNextAndALevelShowsBack() throws Exception
    {
        Phone phone = Phone.fresh();
        toMap(phone);
        CommandBar bar = phone.midlet.commandBar;
        assertEquals(TableLoader.getText(10), bar.getCommand(-6).getLabel());
        assertEquals(TableLoader.getText(7), bar.getCommand(-7).getLabel());
        int screen[] = phone.screen();
        // Row 318 at columns 1 and 238 lies in both soft keys' plates, which paintSoftKey fills
        // with 0x102040.
        assertEquals(0x102040, screen[318 * 240 + 1]);
        assertEquals(0x102040, screen[318 * 240 + 238]);
        phone.key(-7);
        assertTrue(phone.until(11, 20));
        // Once the level opens, its right soft key holds no command.
        assertNull(bar.getCommand(-7));
        assertEquals(Phone.colour(3, 0, 1), phone.pixel(4, 316));
        phone = Phone.fresh();
        toMap(phone);
        phone.key(-6);
        phone.tick(2);
        // The left soft key on the map returns to the menu.
        assertEquals(GameMIDlet.MENU, phone.state());
    }

    @Test
    public void hintAndFinalePagesComeBeforeTheMap() throws Exception
    {
        Phone phone = Phone.fresh();
        // Progress is seeded before toMenu, so picking 11, Continue, starts from it.
        Phone.saveProgress(4, 0, 1);
        phone.toMenu();
        phone.pick(11);
        assertTrue(phone.until(10, 20));
        assertEquals(1, kindsOfPages(phone, 106));
        phone = Phone.fresh();
        Phone.saveProgress(10, 0x7ffffff, 1 | 4);
        phone.toMenu();
        phone.pick(11);
        assertTrue(phone.until(10, 20));
        assertEquals(TableLoader.getText(137), text(phone));
    }

    @Test
    public void eachUnlockedLevelHasABuoyInItsState() throws Exception
    {
        Phone phone = Phone.fresh();
        Phone.saveProgress(4, 1 << 19, 1 | 4);
        toMap(phone);
        int hints = ((Integer)Phone.field(phone.midlet, "hintMask")).intValue();
        int screen[] = phone.screen();
        int map = Phone.colour(84, 0, 1);
        int buoy = Phone.colour(85, 0, 5);
        int flag = Phone.colour(86, 0, 5);
        for(int level = 1; level <= 9; level++)
        {
            int x = buoys[level * 2] * 240 / 100;
            int y = buoys[level * 2 + 1] * 240 / 100;
            // Samples 10 pixels and 2 pixels above each buoy point, where the assertions expect
            // the flag or buoy top and the buoy bottom.
            int top = screen[(y - 10) * 240 + x];
            int bottom = screen[(y - 2) * 240 + x];
            // As asserted: levels above 4 show the bare map, level 4 an animated buoy frame,
            // hinted levels an animated flag over a buoy, level 2 a fixed flag and the rest a buoy
            // at both points.
            if(level > 4)
            {
                assertEquals(map, bottom);
            } else
            if(level == 4)
            {
                assertEquals(Phone.colour(85, frameOf(85, bottom), 5), bottom);
            } else
            if((hints & 1 << level) != 0)
            {
                assertEquals(buoy, bottom);
                assertEquals(Phone.colour(86, frameOf(86, top), 5), top);
            } else
            if(level == 2)
            {
                assertEquals(buoy, bottom);
                assertEquals(flag, top);
            } else
            {
                assertEquals(buoy, bottom);
                assertEquals(buoy, top);
            }
        }
    }

    private static int frameOf(int r, int colour)
    {
        // Returns the first of five frames whose colour matches, or -1 where none does, which
        // makes the assert around it fail.
        for(int f = 0; f < 5; f++)
            if(Phone.colour(r, f, 5) == colour)
                return f;
        return -1;
    }

    @Test
    public void theAlbumCountsTheKindsAndShowsEachPhotographedKindOrALock() throws Exception
    {
        Phone phone = Phone.fresh();
        Phone.saveProgress(2, 1 << 1, 1);
        toMap(phone);
        // KEY_NUM2 twice then KEY_NUM5 must open screen 14, whose text counts 1 of 27 kinds.
        phone.keys(50, 50, 53);
        assertTrue(phone.until(14, 20));
        assertTrue(text(phone).startsWith("Your album holds 1 of 27"));
        phone.readPages();
        assertTrue(phone.until(15, 20));
        // The row centred between y 32 and the screen bottom for five font lines.
        int y = (32 + 320 - TDiver.font.getHeight() * 5) / 2;
        assertEquals(Phone.colour(95, 0, 1), phone.pixel(120, y));
        phone.key(53);
        assertTrue(phone.until(16, 20));
        assertEquals(Phone.colour(90, 0, 1), phone.pixel(120, y));
        phone.keys(56, 56);
        // After KEY_NUM8 twice, the yellow tang's colour must be at x 108, 12 pixels left of
        // centre.
        assertEquals(Phone.yellowTang(), phone.pixel(120 - 14 + 2, y));
    }

    @Test
    public void cheatCodeUnlocksEveryLevelAndSlowMotionInADive() throws Exception
    {
        Phone phone = Phone.fresh();
        toMap(phone);
        // KEY_NUM 9, 2, 8, 3, 7 must leave the centre pixel black; KEY_NUM5 and KEY_NUM0 must then
        // unlock all 10 levels.
        phone.keys(57, 50, 56, 51, 55);
        assertEquals(0, phone.pixel(120, 160));
        phone.keys(53, 48);
        assertEquals(10, ((Integer)Phone.field(phone.midlet, "unlockedLevels")).intValue());
        // Nine KEY_NUM8 presses move down before KEY_NUM5 opens a level.
        for(int i = 0; i < 9; i++)
            phone.key(56);
        phone.key(53);
        assertTrue(phone.until(11, 20));
        phone.readPages();
        assertTrue(phone.until(3, 20));
        // KEY_NUM1 in the dive turns slow motion on, and the fuel must then stay put over 20
        // ticks; KEY_NUM3 turns it off.
        phone.key(49);
        assertTrue(TDiver.slowMotion);
        RandomSource dive = (RandomSource)Phone.field(phone.midlet, "diveView");
        int fuel = ((Integer)Phone.field(dive, "fuel")).intValue();
        phone.tick(20);
        assertEquals(fuel, ((Integer)Phone.field(dive, "fuel")).intValue());
        phone.key(51);
        assertFalse(TDiver.slowMotion);
    }
}
