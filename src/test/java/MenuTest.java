/*
 * Drives the main menu through Phone, which builds TDiver on the headless emulator and ticks it
 * with key presses. Each test starts from Phone.fresh. Where a saved game matters, the test writes
 * it with saveProgress before toMenu, so that the new TDiver reads it. Each test then picks item
 * ids and checks the state, the item ids on the page, the saved record, and private fields read by
 * reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{

    @Test
    public void playReachesTheMapAndBackReturnsToTheMenuWithContinue() throws Exception
    {
        Phone phone = Phone.fresh();
        TDiver midlet = phone.toMenu();
        phone.pick(10);
        assertEquals(GameMIDlet.GAME, phone.state());
        // Waits up to 20 ticks for screen 10, then leaves its text pages and expects screen 2
        // within 20 more ticks.
        assertTrue(phone.until(10, 20));
        phone.readPages();
        assertTrue(phone.until(2, 20));
        // Key -6 leads back to the menu after two ticks, where 11 now heads the list instead of
        // the 10 seen on a first start.
        phone.key(-6);
        phone.tick(2);
        assertEquals(GameMIDlet.MENU, phone.state());
        assertArrayEquals(new int[] {11, 1, 3, 5}, midlet.menu.items());
    }

    @Test
    public void continueStandsInPlaceOfPlayAfterARestartOnceADiveIsDone() throws Exception
    {
        Phone phone = Phone.fresh();
        // Written before toMenu, since the menu is built from what TDiver reads when it starts.
        Phone.saveProgress(2, 2, 1);
        assertArrayEquals(new int[] {11, 1, 3, 5}, phone.toMenu().menu.items());
    }

    @Test
    public void aMenuEventStartlesOneFishOfTheBackground() throws Exception
    {
        Phone phone = Phone.fresh();
        TDiver midlet = phone.toMenu();
        assertEquals(0, alarmed(midlet));
        phone.pick(3);
        phone.tick(1);
        assertTrue(alarmed(midlet) > 0);
    }

    /**
     * Counts the menuFish grid's fish whose alarmTimer is above zero; both fields are read by
     * reflection.
     */
    private int alarmed(TDiver midlet) throws Exception
    {
        Fish fish[][] = (Fish[][])Phone.field(midlet, "menuFish");
        int n = 0;
        for(int i = 0; i < fish.length; i++)
            for(int j = 0; j < fish[i].length; j++)
                if(((Integer)Phone.field(fish[i][j], "alarmTimer")).intValue() > 0)
                    n++;
        return n;
    }

    @Test
    public void soundOffIsKeptAndNewGameResetsProgressBackToTheOptions() throws Exception
    {
        Phone phone = Phone.fresh();
        Phone.saveProgress(5, 0x7f, 1);
        TDiver midlet = phone.toMenu();
        Phone.Tunes tunes = new Phone.Tunes();
        midlet.sound = tunes;
        // Pick 1 opens a page on which item 4 is expected to set setting 3 to 1 and disable the
        // tunes. Pick 8 then expects the record to become {1, 0, 0}, and pick 2 expects 10 back in
        // place of 11.
        phone.pick(1);
        phone.pick(4);
        assertEquals(1, Storage.getSetting(3));
        assertFalse(tunes.enabled);
        phone.pick(8);
        phone.tick(2);
        assertEquals(GameMIDlet.MENU, phone.state());
        assertArrayEquals(new int[] {4, 8, 2}, midlet.menu.items());
        assertArrayEquals(new int[] {1, 0, 0}, Phone.savedProgress());
        phone.pick(2);
        assertArrayEquals(new int[] {10, 1, 3, 5}, midlet.menu.items());
        // restart zeroes Storage's settings in memory, so setting 3 reading 1 afterwards means it
        // was read back from the record store.
        phone.restart();
        assertEquals(1, Storage.getSetting(3));
    }

    @Test
    public void theHighScorePageListsBothTablesBestFirst() throws Exception
    {
        Phone phone = Phone.fresh();
        TDiver midlet = phone.toMenu();
        midlet.scores.submit(0, new int[] {120}, null);
        midlet.scores.submit(0, new int[] {340}, null);
        midlet.scores.submit(1, new int[] {77}, null);
        phone.pick(3);
        String lines[] = midlet.menu.scoreLines();
        assertEquals(TableLoader.getText(3), lines[0]);
        assertEquals(TableLoader.getText(4), lines[1]);
        // Table 0 was filled 120 then 340, yet 340 is listed first.
        assertEquals("1. 340", lines[2]);
        assertEquals("2. 120", lines[3]);
        assertEquals(TableLoader.getText(5), lines[7]);
        assertEquals("1. 77", lines[9]);
    }

    @Test
    public void exitSavesAndEnds() throws Exception
    {
        Phone phone = Phone.fresh();
        Phone.saveProgress(3, 1, 1);
        TDiver midlet = phone.toMenu();
        // Achievements differ from the saved 1, so the expected record {3, 3, 1} shows exit wrote
        // the in-memory field.
        Phone.set(midlet, "achievements", Integer.valueOf(3));
        phone.pick(5);
        assertArrayEquals(new int[] {3, 3, 1}, Phone.savedProgress());
        assertEquals(Boolean.FALSE, Phone.field(midlet, "running"));
    }

    @Test
    public void aPauseReturnsToTheMenuWithProgressSavedAndContinueGoesOn() throws Exception
    {
        Phone phone = Phone.fresh();
        Phone.saveProgress(2, 2, 1);
        TDiver midlet = phone.toMenu();
        phone.pick(11);
        assertTrue(phone.until(2, 40));
        // Set after the dive starts; pauseApp is expected to save 4 alongside the loaded
        // achievements 2 and flags 1, and after startApp one tick reaches the menu.
        Phone.set(midlet, "unlockedLevels", Integer.valueOf(4));
        midlet.pauseApp();
        assertArrayEquals(new int[] {4, 2, 1}, Phone.savedProgress());
        midlet.startApp();
        phone.tick(1);
        assertEquals(GameMIDlet.MENU, phone.state());
        phone.pick(11);
        assertTrue(phone.until(2, 40));
    }
}
