/*
 * Follows the tune on each screen using a recording Tunes. After toMap, key 53 expects screen 11
 * with tune 100, the menu replays 98, and Continue expects screen 10 with 101. With sound off,
 * Continue and 20 ticks add no entries; turning it on replays 98.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest
{

    @Test
    public void eachScreenStartsItsTuneAndSoundOffSilencesThem() throws Exception
    {
        Phone phone = Phone.fresh();
        MapTest.toMap(phone);
        Phone.Tunes tunes = new Phone.Tunes();
        phone.midlet.sound = tunes;
        phone.key(53);
        assertTrue(phone.until(11, 20));
        assertEquals(100, tunes.last());
        phone.key(-6);
        phone.tick(2);
        assertEquals(GameMIDlet.MENU, phone.state());
        assertEquals(98, tunes.last());
        phone.pick(11);
        assertTrue(phone.until(10, 20));
        assertEquals(101, tunes.last());
        phone.key(-6);
        phone.tick(2);
        phone.pick(1);
        phone.pick(4);
        assertFalse(tunes.enabled);
        // The count is taken once sound is off, so any tune played afterwards would show as a
        // larger list.
        int played = tunes.played.size();
        phone.pick(2);
        phone.pick(11);
        phone.tick(20);
        assertEquals(played, tunes.played.size());
        phone.key(-6);
        phone.tick(2);
        phone.pick(1);
        phone.pick(4);
        assertTrue(tunes.enabled);
        assertEquals(98, tunes.last());
    }
}
