import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes, MIDI resources, through the phone's media player. Where the phone has
 * no sound the game goes on silently.
 */
public class SoundPlayer
{

    private Player player;
    private boolean enabled = true;

    /**
     * Stops what is playing, then, while enabled, plays resource key loops times (-1 for ever).
     */
    public void play(int key, int loops)
    {
        // Stopping first keeps at most one player open.
        stop();
        if(!enabled)
            return;
        try
        {
            player = Manager.createPlayer(TableLoader.openStream(key), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        }
        catch(Exception _ex)
        {
            // Any failure leaves no player, so the game goes on without sound.
            player = null;
        }
    }

    public void stop()
    {
        if(player != null)
        {
            player.close();
            player = null;
        }
    }

    public void setEnabled(boolean on)
    {
        enabled = on;
        if(!on)
            stop();
    }
}
