/*
 * Exercises game rules on RandomSource dives directly, apart from the menu. dive configures a
 * level and stage kind and runs load phases 2 to 5. frame then clears every fish and places chosen
 * ones at the viewfinder by writing their fixed-point positions. photo presses key 5 and runs one
 * update, and the tests read element 1 of the first saveState row as the objective's result.
 * Further tests cover fish fleeing, saved-game round trips, high-score ranking and text wrapping.
 * setUp starts a TDiver on a fresh Phone before each test, so Storage and TableLoader have their
 * data.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class RulesTest
{

    private Phone phone;

    @Before
    public void setUp() throws Exception
    {
        phone = Phone.fresh();
        phone.start();
    }

    /**
     * A loaded dive of level 1..9 in stage kind mode, as TDiver's loading steps run it.
     */
    static RandomSource dive(int level, int mode)
    {
        RandomSource dive = new RandomSource();
        dive.configure(level, mode);
        // Phases run in ascending order, 2 to 5; phase 1 is not run here.
        for(int i = 2; i <= 5; i++)
            dive.loadPhase(i);
        return dive;
    }

    /**
     * Frames the first free fish of each row given, at dx pixels right of the middle, and takes
     * the photo.
     */
    static int[] photo(RandomSource dive, int dx, int... rows) throws Exception
    {
        // No update runs between placing and the key press, so the framed fish are still where
        // frame put them when the shot is taken.
        frame(dive, dx, rows);
        dive.onKeyPressed(5);
        dive.update(40);
        return dive.saveState()[0];
    }

    /**
     * Puts away every fish, then brings the first free fish of each row given dx pixels right of
     * the middle of the viewfinder; returns the fish.
     */
    static Fish[][] frame(RandomSource dive, int dx, int... rows) throws Exception
    {
        Fish all[][] = (Fish[][])Phone.field(dive, "fish");
        // Every fish is switched off first, so only the framed ones can count in the photo.
        for(int k = 0; k < all.length; k++)
            for(int l = 0; l < all[k].length; l++)
                all[k][l].active = false;
        // Positions are in 10-bit fixed point: dx 40 becomes 40 << 10 = 40960 added to the world
        // and view offsets.
        int x = field(dive, "worldX") + field(dive, "viewX") + (dx << 10);
        int y = field(dive, "worldY") + field(dive, "viewY");
        for(int i = 0; i < rows.length; i++)
        {
            int j = 0;
            // Takes the row's first inactive slot; repeating a row, as in rows 0, 0, fills slots 0
            // and 1. A row with no free slot runs off the array and throws.
            while(all[rows[i]][j].active)
                j++;
            all[rows[i]][j].active = true;
            all[rows[i]][j].posX = x;
            all[rows[i]][j].posY = y;
        }
        return all;
    }

    /**
     * Lets the photo's results and the score count pass, so the next photo can be taken.
     */
    static void next(RandomSource dive)
    {
        dive.update(1001);
        dive.update(2001);
    }

    static int field(Object object, String name) throws Exception
    {
        return ((Integer)Phone.field(object, name)).intValue();
    }

    @Test
    public void eachObjectiveCompletesOnlyWithWhatItAsksFor() throws Exception
    {
        // For each level, the first photo misses the objective and the second meets it. Level 1
        // needs row 0, level 3 rows 1 and 2 together, level 7 two fish of row 0, and level 8 rows
        // 0 and 1.
        assertEquals(0, photo(dive(1, 0), 0, 1)[1]);
        assertEquals(1, photo(dive(1, 0), 0, 0)[1]);
        assertEquals(0, photo(dive(2, 0), 0, 1)[1]);
        assertEquals(1, photo(dive(2, 0), 0, 0)[1]);
        assertEquals(0, photo(dive(4, 0), 0, 1)[1]);
        assertEquals(1, photo(dive(4, 0), 0, 0)[1]);
        assertEquals(0, photo(dive(3, 0), 0, 1)[1]);
        assertEquals(1, photo(dive(3, 0), 0, 1, 2)[1]);
        assertEquals(0, photo(dive(7, 0), 0, 0)[1]);
        assertEquals(1, photo(dive(7, 0), 0, 0, 0)[1]);
        assertEquals(0, photo(dive(8, 0), 0, 0)[1]);
        assertEquals(1, photo(dive(8, 0), 0, 0, 1)[1]);
        RandomSource canyon = dive(5, 0);
        assertEquals(0, photo(canyon, 0, 0)[1]);
        next(canyon);
        // The same canyon shot fails at first and passes once totalScore is 900; on level 9 a
        // total of 1800 alone is not enough, but a second photo passes.
        Phone.set(canyon, "totalScore", Integer.valueOf(900));
        assertEquals(1, photo(canyon, 0, 0)[1]);
        RandomSource abyss = dive(9, 0);
        Phone.set(abyss, "totalScore", Integer.valueOf(1800));
        assertEquals(0, photo(abyss, 0, 0)[1]);
        next(abyss);
        assertEquals(1, photo(abyss, 0, 0)[1]);
        RandomSource bay = dive(6, 0);
        // Rows 0 to 4 each photographed alone leave the bay objective open; row 5 then completes
        // it.
        for(int i = 0; i < 5; i++)
        {
            assertEquals(0, photo(bay, 0, i)[1]);
            next(bay);
        }
        assertEquals(1, photo(bay, 0, 5)[1]);
        // Stage kind 1 passes with row 3 at once. Kind 2 has exactly three rows and fails on row
        // 0.
        assertEquals(1, photo(dive(1, 1), 0, 3)[1]);
        assertEquals(3, ((Fish[][])Phone.field(dive(1, 2), "fish")).length);
        assertEquals(0, photo(dive(1, 2), 0, 0)[1]);
    }

    @Test
    public void everyLevelLoadsAndPlaysWithItsKindsInEveryStageKind() throws Exception
    {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        // Collects the type id of each row's first fish across 9 levels by 4 stage kinds, 36
        // dives. The expected 0x7ffffff has bits 0 to 26 set, so every type from 0 to 26 must
        // appear.
        int kinds = 0;
        for(int level = 1; level <= 9; level++)
            for(int mode = 0; mode <= 3; mode++)
            {
                RandomSource dive = dive(level, mode);
                Fish fish[][] = (Fish[][])Phone.field(dive, "fish");
                for(int i = 0; i < fish.length; i++)
                {
                    assertTrue(fish[i][0].typeId <= 17 || mode == 1 || mode == 3);
                    kinds |= 1 << fish[i][0].typeId;
                }
                // In kinds 1 and 3 the last row is type level + 17, for example 18 on level 1 and
                // 26 on level 9; ids above 17 appear only there.
                if(mode == 1 || mode == 3)
                    assertEquals(level + 17, fish[fish.length - 1][0].typeId);
                // A hundred updates of 100 ms, each rendered into a 240 by 320 image, run every
                // dive for 10 seconds.
                for(int t = 0; t < 100; t++)
                {
                    dive.update(100);
                    dive.render(image.getGraphics());
                }
            }

        assertEquals(0x7ffffff, kinds);
        Fish plain[][] = (Fish[][])Phone.field(dive(9, 0), "fish");
        // Level 9's eight spawner slots of 7 bytes end the table: an empty slot now comes first.
        byte table[] = TableLoader.loadBytes(105);
        // System.arraycopy handles the overlapping ranges as if through a temporary copy; the
        // table's final 7 bytes are pushed out.
        System.arraycopy(table, table.length - 56, table, table.length - 49, 49);
        java.util.Arrays.fill(table, table.length - 56, table.length - 49, (byte)0);
        Fish gap[][] = (Fish[][])Phone.field(dive(9, 0), "fish");
        TableLoader.release();
        // The same row count and type ids are expected, so the empty leading slot must be skipped.
        assertEquals(plain.length, gap.length);
        for(int i = 0; i < gap.length; i++)
            assertEquals(plain[i][0].typeId, gap[i][0].typeId);
    }

    @Test
    public void aPhotoScoresEachFramedFishByItsDistanceTimesTheirNumber() throws Exception
    {
        RandomSource dive = dive(1, 0);
        photo(dive, 0, 0);
        // One fish at the middle scores 70. Two fish score each fish's points times their number,
        // (70 + 100) * 2 = 340.
        assertEquals(70, field(dive, "levelScore"));
        RandomSource two = dive(1, 0);
        photo(two, 0, 0, 1);
        assertEquals((70 + 100) * 2, field(two, "levelScore"));
        RandomSource edge = dive(1, 0);
        photo(edge, 40, 0);
        // At 40 pixels off centre: (81 - 40) * 70 / 81 = 2870 / 81 = 35 by integer division.
        assertEquals((81 - 40) * 70 / 81, field(edge, "levelScore"));
        RandomSource outside = dive(1, 0);
        photo(outside, 60, 0);
        assertEquals(0, field(outside, "levelScore"));
        // At 60 pixels nothing scores, and the second saveState row is null.
        assertNull(outside.saveState()[1]);
    }

    @Test
    public void scoreMilestonesRefillTheAirLessEachTime() throws Exception
    {
        RandomSource dive = dive(1, 0);
        // 990 plus the 70 this shot scores gives 1060, and fuel is expected to rise from 50000 to
        // 80000.
        Phone.set(dive, "totalScore", Integer.valueOf(990));
        Phone.set(dive, "fuel", Integer.valueOf(50000));
        photo(dive, 0, 0);
        dive.update(1001);
        assertEquals(80000, field(dive, "fuel"));
        assertEquals("Air bonus: 30 seconds!", ((String[])Phone.field(dive, "messageLines"))[0]);
        dive.update(2001);
        // 1950 plus the 100 row 1 scores gives 2050; fuel from 90000 is expected at 100000, with
        // fuelReward then 20000.
        Phone.set(dive, "totalScore", Integer.valueOf(1950));
        Phone.set(dive, "fuel", Integer.valueOf(90000));
        photo(dive, 0, 1);
        dive.update(1001);
        assertEquals(100000, field(dive, "fuel"));
        assertEquals(20000, field(dive, "fuelReward"));
    }

    @Test
    public void movingPlatformsStepBackAndForth() throws Exception
    {
        RandomSource dive = dive(2, 0);
        int obstacles[][] = (int[][])Phone.field(dive, "obstacles");
        int last = obstacles.length - 1;
        int x = obstacles[last][1];
        int seen = x;
        // At most 40 updates of 100 ms, 4 seconds, for element 1 of the last obstacle to change.
        for(int i = 0; i < 40 && seen == x; i++)
        {
            dive.update(100);
            seen = obstacles[last][1];
        }
        assertTrue(seen != x);
    }

    /**
     * A fish of the type alone in a 2000-pixel square world, at its middle, scared by a hero 20
     * pixels to its left; returns how far right it moves in 2 s.
     */
    private int scaredAway(int type, int obstacles[]) throws Exception
    {
        // A one-fish flock is respawned and then moved to 1000, 1000 in 10-bit fixed point, so the
        // hero at 980, 1000 is 20 pixels to its left. Fifty updates of 40 ms make 2 seconds, and
        // the shift by 10 turns the result back into pixels.
        Fish flock[] = new Fish[1];
        Fish fish = flock[0] = new Fish(type, flock, 0, 2000, 2000);
        fish.spawn(880, 840, 2, 980, 1000);
        fish.posX = 1000 << 10;
        fish.posY = 1000 << 10;
        fish.scare();
        for(int i = 0; i < 50; i++)
            fish.update(40, 880, 840, obstacles, 980, 1000);
        return (fish.posX >> 10) - 1000;
    }

    @Test
    public void fishFleeFromTheHeroOrHideBehindCover() throws Exception
    {
        assertTrue(scaredAway(0, null) > 20);
        // 2000 - 1020 = 980. With this cover, type 3 is expected to go over 40 pixels left,
        // towards the 930 mark, while type 0 still flees right.
        int cover[] = {930, 2000 - 1020, 20, 40, -1};
        assertTrue(scaredAway(3, cover) < -40);
        assertTrue(scaredAway(0, cover) > 20);
    }

    @Test
    public void aSavedGameIsReadBackAndAMissingOneStartsFresh() throws Exception
    {
        TDiver midlet = phone.midlet;
        // A fresh store gives one unlocked level, menu flag 10 set and 11 clear; after saveGame
        // and a new start, the values come back and the flags swap.
        assertEquals(1, field(midlet, "unlockedLevels"));
        assertEquals(1, Storage.menuFlags[10]);
        assertEquals(0, Storage.menuFlags[11]);
        Phone.set(midlet, "unlockedLevels", Integer.valueOf(3));
        Phone.set(midlet, "achievements", Integer.valueOf(6));
        Phone.set(midlet, "bestRecord", new int[] {1, 2, 3});
        midlet.saveGame();
        midlet = phone.start();
        assertEquals(3, field(midlet, "unlockedLevels"));
        assertEquals(6, field(midlet, "achievements"));
        assertArrayEquals(new int[] {1, 2, 3}, (int[])Phone.field(midlet, "bestRecord"));
        assertEquals(0, Storage.menuFlags[10]);
        assertEquals(1, Storage.menuFlags[11]);
    }

    @Test
    public void topFiveScoresAreRankedKeptAndAMissIsSix() throws Exception
    {
        HighScores scores = phone.midlet.scores;
        // Ranks run 1 to 5, and 6 means no place. A tie goes below the equal score: the second 100
        // ranks 4 after 300, 200 and 100. With five kept, the second 50 gets 6, and 150 then takes
        // rank 3, pushing a 50 out.
        assertEquals(1, scores.submit(1, new int[] {100}, null));
        assertEquals(1, scores.submit(1, new int[] {300}, null));
        assertEquals(2, scores.submit(1, new int[] {200}, null));
        assertEquals(4, scores.submit(1, new int[] {100}, null));
        assertEquals(5, scores.submit(1, new int[] {50}, null));
        assertEquals(6, scores.submit(1, new int[] {50}, null));
        assertEquals(3, scores.submit(1, new int[] {150}, null));
        // New HighScores objects read the tables from the record store: five values for table 1
        // and none for table 0.
        assertArrayEquals(new int[] {300, 200, 150, 100, 100}, new HighScores().getValues(1));
        assertEquals(0, new HighScores().getValues(0).length);
    }

    @Test
    public void textsWrapToTheirWidthAndEveryTextsTagsParse() throws Exception
    {
        Font font = TDiver.font;
        // The width is that of "bb ccc", so "a bb" fits while later words break singly. The
        // newline forces a break after "eeeee", and a word wider than the limit stays whole on its
        // own line.
        String lines[] = TextWrapper.wrap("a bb ccc dddd eeeee\nf " + "wwwwwwwwwwwwwwwwwwwwwwww", font.stringWidth("bb ccc"), font);
        assertArrayEquals(new String[] {"a bb", "ccc", "dddd", "eeeee", "f", "wwwwwwwwwwwwwwwwwwwwwwww"}, lines);
        TDiver midlet = phone.midlet;
        // Texts 0 to 137 are parsed in turn; every line of every non-null page must fit textWidth
        // in the same font.
        for(int i = 0; i <= 137; i++)
        {
            midlet.parsePages(TableLoader.getText(i));
            String pages[][] = (String[][])Phone.field(midlet, "pageLines");
            int width = field(midlet, "textWidth");
            for(int j = 0; j < pages.length; j++)
                for(int k = 0; pages[j] != null && k < pages[j].length; k++)
                    assertTrue(font.stringWidth(pages[j][k]) <= width);
        }
        // The tag is dropped from the text, leaving "The end:" on the first page, and the page
        // kinds are expected to be {106, 0}.
        midlet.parsePages("The end: __FLAGFLAG_");
        assertArrayEquals(new int[] {106, 0}, (int[])Phone.field(midlet, "pageKinds"));
        assertArrayEquals(new String[] {"The end:"}, ((String[][])Phone.field(midlet, "pageLines"))[0]);
    }
}
