/*
 * Plays through a dive in JUnit tests: each test starts from Phone.fresh(), drives the game with
 * key codes and ticks, and checks screen ids, pixels, texts and fields read by name through
 * Phone.field. Key codes are the MIDP Canvas.KEY_NUM values, 48 to 57 for the keys 0 to 9. The
 * last two tests build a dive directly with RulesTest.dive and render it into a 240 by 320 image
 * to read single pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DiveTest
{

    @Test
    public void aLevelLoadsWithItsBarThenItsIntroShowsTheFishAskedFor() throws Exception
    {
        Phone phone = Phone.fresh();
        MapTest.toMap(phone);
        // KEY_NUM5 on the map; the screen id must already be 1 before any tick.
        phone.key(53);
        assertEquals(1, phone.screenId());
        phone.tick(2);
        assertEquals(Phone.colour(0, 0, 3), phone.pixel(31, 160));
        // until is asserted to reach screen 11, with 20 as its limit.
        assertTrue(phone.until(11, 20));
        assertEquals(1, MapTest.kindsOfPages(phone, 2));
        assertTrue(Phone.shows(phone.screen(), Phone.yellowTang()));
    }

    @Test
    public void aDiveSteersPhotographsMeetsItsObjectiveAndEndsWithTheResults() throws Exception
    {
        Phone phone = Phone.fresh();
        MapTest.toMap(phone);
        phone.key(53);
        assertTrue(phone.until(11, 20));
        phone.readPages();
        assertTrue(phone.until(3, 20));
        RandomSource dive = (RandomSource)Phone.field(phone.midlet, "diveView");
        int x = dive.cameraX;
        // Holds KEY_NUM6 for 20 ticks by queueing a press and then a release straight into the
        // MIDlet, then checks that the camera moved.
        phone.midlet.queueKey(0, 54, 0);
        phone.tick(20);
        phone.midlet.queueKey(1, 54, 0);
        phone.tick(1);
        assertTrue(dive.cameraX != x);
        Fish fish[][] = (Fish[][])Phone.field(dive, "fish");
        boolean spawned = false;
        // Ticks up to 100 times until any fish in the grid is active.
        for(int t = 0; t < 100 && !spawned; t++)
        {
            phone.tick(1);
            for(int i = 0; i < fish.length; i++)
                for(int j = 0; j < fish[i].length; j++)
                    spawned |= fish[i][j].active;
        }
        assertTrue(spawned);
        int fuel = ((Integer)Phone.field(dive, "fuel")).intValue();
        assertTrue(fuel < 100000);
        assertEquals(1, RulesTest.frame(dive, 0, 0)[0][0].typeId);
        phone.key(53);
        assertEquals(1, dive.saveState()[0][1]);
        assertTrue(phone.until(17, 20));
        assertEquals(TableLoader.getText(134), MapTest.text(phone));
        phone.readPages();
        assertTrue(phone.until(3, 20));
        phone.tick(100);
        int score = dive.saveState()[0][0];
        assertEquals(70, score);
        phone.key(48);
        // KEY_NUM0, then a wait of up to 120 for screen 12, whose result page must report the
        // score of 70.
        assertTrue(phone.until(12, 120));
        assertEquals(1, MapTest.kindsOfPages(phone, 101));
        assertTrue(MapTest.text(phone).indexOf("Dive score: 70 points. That score is in the top five!") >= 0);
        // The same score must also rank first in high-score table 0.
        assertEquals(score, phone.midlet.scores.getValues(0)[0]);
        assertEquals(2, Phone.savedProgress()[0]);
        phone.readPages();
        assertTrue(phone.until(2, 40));
        assertEquals(1 << 1, Phone.savedProgress()[1] & 1 << 1);
    }

    @Test
    public void theFuelGaugeEmptiesAndBlinksBelowTenSeconds() throws Exception
    {
        Phone.fresh().start();
        RandomSource dive = RulesTest.dive(1, 0);
        int empty = Phone.colour(80, 0, 2);
        int full = Phone.colour(80, 1, 2);
        Phone.set(dive, "fuel", Integer.valueOf(50000));
        // With fuel at 50000, the gauge column at x 8 must show empty at y 20 but full at y 50.
        assertEquals(empty, gauge(dive, 20));
        assertEquals(full, gauge(dive, 50));
        Phone.set(dive, "fuel", Integer.valueOf(5000));
        assertEquals(full, gauge(dive, 20));
        // At 5000 the row at y 20 shows full, and after update(500) it shows empty: the blink the
        // test name speaks of.
        dive.update(500);
        assertEquals(empty, gauge(dive, 20));
    }

    @Test
    public void theBonusCrossesTheSky() throws Exception
    {
        Phone.fresh().start();
        RandomSource dive = RulesTest.dive(1, 0);
        Phone.set(dive, "bonusKind", Integer.valueOf(1));
        Phone.set(dive, "bonusImage", TDiver.getImage(-2147483574));
        Phone.set(dive, "bonusSpawnTime", Integer.valueOf(0));
        // 320 - 32 - 24 - 16 - 32 + 1 = 217.
        int y = 320 - 32 - 24 - 16 - 32 + 1;
        dive.update(2500);
        // The bonus colour must be at x 41 after update(2500) and at x 121 after a further
        // update(5000).
        assertEquals(Phone.colour(74, 1, 3), pixel(dive, 40 + 1, y));
        dive.update(5000);
        assertEquals(Phone.colour(74, 1, 3), pixel(dive, 120 + 1, y));
    }

    private int gauge(RandomSource dive, int y) throws Exception
    {
        return pixel(dive, 8, y);
    }

    /**
     * A pixel of the dive as it paints, without its fish.
     */
    private int pixel(RandomSource dive, int x, int y) throws Exception
    {
        RulesTest.frame(dive, 0);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        dive.render(image.getGraphics());
        int pixel[] = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the result compares with plain RGB colours.
        return pixel[0] & 0xffffff;
    }
}
