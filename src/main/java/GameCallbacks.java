import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the game hands the framework (GameMIDlet): the game screens' update, paint, keys and
 * commands, the menu's actions and the high-score layout.
 */
public interface GameCallbacks
{

    /**
     * GameMIDlet casts itself to this type, so its subclass must implement it or the first cast
     * throws ClassCastException.
     */
    public abstract void startGame();

    public abstract void showMenu();

    public abstract void paint(Graphics graphics, boolean flag);

    public abstract void onKey(int keyCode, int gameAction);

    public abstract void onKeyReleased(int keyCode, int gameAction);

    public abstract int[][] getScoreTitles();

    public abstract String formatValue(int table, int column, int value);

    public abstract void dispatchEvent(int item);

    /**
     * Runs on every GAME tick, just before showMenu.
     */
    public abstract void updateScreen(int dt, int time);

    public abstract void onCommand(Command command);
}
