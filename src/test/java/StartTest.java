/*
 * Checks the opening: one tick shows the logo, with a white corner and resource 4's colour at the
 * centre. Fifty-five more show the splash, with a black corner, resource 18's colour and tune 98,
 * and key 53 reaches the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{

    @Test
    public void logoThenLanguageSplashWithTheMenuTuneThenAKeyGoesToTheMenu() throws Exception
    {
        Phone phone = Phone.fresh();
        TDiver midlet = phone.start();
        Phone.Tunes tunes = new Phone.Tunes();
        midlet.sound = tunes;
        phone.tick(1);
        int logo[] = phone.screen();
        assertEquals(0xffffff, logo[2 * 240 + 2]);
        // Pixels are indexed y * 240 + x, so 160 * 240 + 120 is the middle of the 240 by 320
        // screen.
        assertEquals(Phone.colour(4, 0, 1), logo[160 * 240 + 120]);
        phone.tick(55);
        int splash[] = phone.screen();
        assertEquals(0x000000, splash[2 * 240 + 2]);
        assertEquals(Phone.colour(18, 0, 1), splash[160 * 240 + 120]);
        assertEquals(98, tunes.last());
        assertEquals(GameMIDlet.SPLASH, phone.state());
        phone.key(53);
        assertEquals(GameMIDlet.MENU, phone.state());
        assertArrayEquals(new int[] {10, 1, 3, 5}, midlet.menu.items());
    }
}
