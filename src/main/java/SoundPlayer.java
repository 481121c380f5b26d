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
     * Stops what is playing, then, while enabled, plays resource i loops times (-1 for ever).
     */
    public void play(int i, int j)
    {
        stop();
        if(!enabled)
            return;
        try
        {
            player = Manager.createPlayer(TableLoader.openStream(i), "audio/midi");
            player.setLoopCount(j);
            player.start();
        }
        catch(Exception _ex)
        {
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

    public void setEnabled(boolean flag)
    {
        enabled = flag;
        if(!flag)
            stop();
    }
}
