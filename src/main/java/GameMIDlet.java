/*
 * Runs the framework side of the game: startApp builds every part once and starts the loop thread,
 * which about every 40 ms drains the key queue, advances the current state and repaints, waiting
 * for the paint to finish. The canvas's event callbacks only append triples to keyQueue under its
 * lock; tick copies and clears them, then handleKey sends each one to the menu, the command bar or
 * the game callbacks. The state moves from SPLASH to MENU when updateSplash returns false, and to
 * GAME from dispatchEvent. The concrete subclass must also implement GameCallbacks, since every
 * callback call casts this.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start and main loop: a full-screen canvas, ticked about every 40 ms by its own
 * thread, that runs the splash, then the menu over the game's background, then the game screens.
 * Keys are queued and handled on the tick thread, so the game's state changes in one place.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable
{

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    CommandBar commandBar;
    GameMenu menu;
    SoundPlayer sound;
    HighScores scores;
    private GameCanvas canvas;
    private int state;
    private boolean running;
    private boolean paused;
    /**
     * Room for 16 events of three ints each: kind, then key code (or x), then game action (or y).
     */
    private int keyQueue[] = new int[48];
    private int keyCount;
    static final int SPLASH = 0;
    static final int MENU = 1;
    static final int GAME = 2;

    protected abstract boolean updateSplash(int dt, int time);

    protected abstract void paintSplash(Graphics graphics);

    protected abstract void loadSplash();

    protected abstract void releaseSplash();

    protected abstract void initBackground();

    protected abstract void updateBackground(int dt, int time);

    protected abstract void paintUnderwater(Graphics graphics);

    protected abstract void loadGame();

    protected abstract void saveGame();

    protected abstract void onPause();

    protected abstract void onExit();

    protected abstract void collectResult();

    protected abstract void updateSound();

    protected void startApp()
    {
        // Only the first start builds; a resume after pauseApp just clears paused and shows the
        // canvas again.
        if(canvas == null)
        {
            // build sets running before the thread starts; otherwise the loop in run would end at
            // once.
            build();
            new Thread(this).start();
        }
        paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Builds the canvas and the framework's parts, then loads the settings, the sound, the saved
     * game and the splash.
     */
    final void build()
    {
        canvas = new GameCanvas();
        commandBar = new CommandBar();
        menu = new GameMenu(this);
        sound = new SoundPlayer();
        scores = new HighScores();
        // Settings load before updateSound and loadGame run, so those can read the kept values
        // rather than zeros.
        Storage.loadSettings();
        updateSound();
        loadGame();
        loadSplash();
        state = SPLASH;
        running = true;
    }

    protected void pauseApp()
    {
        collectResult();
        onPause();
        paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        collectResult();
        onExit();
        // The loop sees this on its next pass and the thread ends.
        running = false;
        sound.stop();
    }

    /**
     * The menu's action for the item: every pick counts as a menu event; 1 to 3 open a menu page, 4
     * switches the sound, 5 exits, and 8, 10 and 11 leave the menu for the game.
     */
    public void dispatchEvent(int item)
    {
        // Counted on every call, including ids that match no case.
        Storage.eventCount++;
        switch(item)
        {
        case 1:
        case 2:
        case 3:
            menu.show(item);
            break;

        case 4:
            // Flips setting 3 between 0 and 1 (0 to 1, 1 to 0); setSetting writes the settings
            // record at once.
            Storage.setSetting(3, 1 - Storage.getSetting(3));
            updateSound();
            break;

        case 5:
            // destroyApp stops the loop and the sound before the platform is told the MIDlet is
            // done.
            destroyApp(true);
            notifyDestroyed();
            break;

        case 8:
        case 10:
        case 11:
            // menuChoice keeps which of 8, 10 or 11 started the game, readable through
            // Storage.getMenuChoice.
            Storage.menuChoice = item;
            state = GAME;
            ((GameCallbacks)this).startGame();
            break;
        }
    }

    final void enterMenu()
    {
        state = MENU;
    }

    /**
     * Repaints the screen and waits until it is painted.
     */
    public final void redraw()
    {
        canvas.repaint();
        // serviceRepaints blocks until paint has run, so paintScreen never overlaps the next
        // tick's changes.
        canvas.serviceRepaints();
    }

    public void run()
    {
        long start = System.currentTimeMillis();
        long last = start;
        while(running)
        {
            long now = System.currentTimeMillis();
            if(!paused)
            {
                // dt is the time since the previous pass and time the time since the loop began,
                // both in milliseconds.
                tick((int)(now - last), (int)(now - start));
                redraw();
            }
            // last still advances while paused, so the first dt after a resume covers one pass,
            // not the whole pause.
            last = now;
            // Example: a pass that took 30 ms sleeps 10 ms; one that took 38 ms or more sleeps the
            // 5 ms floor, so the loop always yields.
            long wait = 40 - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 5 ? wait : 5);
            }
            catch(InterruptedException _ex) { }
        }
    }

    /**
     * One step of the loop: the keys queued since the last step, then the current state's update.
     */
    final void tick(int dt, int time)
    {
        int events[];
        // Copy and clear under the lock, then handle the keys outside it, so queueKey on the
        // canvas thread waits only for the copy.
        synchronized(keyQueue)
        {
            events = new int[keyCount];
            System.arraycopy(keyQueue, 0, events, 0, keyCount);
            keyCount = 0;
        }
        // Each event is three ints, so i steps by 3; keys are handled before the update, so a
        // press takes effect in the same step.
        for(int i = 0; i < events.length; i += 3)
            handleKey(events[i], events[i + 1], events[i + 2]);

        GameCallbacks callbacks = (GameCallbacks)this;
        switch(state)
        {
        case SPLASH:
            // A false return ends the splash; menu.show(2) opens the main page and, through
            // enterMenu, sets the state to MENU.
            if(!updateSplash(dt, time))
            {
                releaseSplash();
                initBackground();
                menu.show(2);
            }
            break;

        case MENU:
            updateBackground(dt, time);
            break;

        case GAME:
            callbacks.updateScreen(dt, time);
            // showMenu is called after the game update on every GAME tick.
            callbacks.showMenu();
            break;
        }
    }

    /**
     * kind 0 is a key press, 1 a key release and 2 a pointer press.
     */
    private void handleKey(int kind, int keyCode, int gameAction)
    {
        GameCallbacks callbacks = (GameCallbacks)this;
        if(kind == 1)
        {
            // In the menu, releases and pointer presses are dropped; only presses reach GameMenu.
            if(state != MENU)
                callbacks.onKeyReleased(keyCode, gameAction);
        } else
        if(kind == 2)
        {
            // A pointer press becomes key code -999 with action 0; its x and y are not passed on.
            if(state != MENU)
                callbacks.onKey(-999, 0);
        } else
        if(state == MENU)
        {
            menu.keyPressed(keyCode, gameAction);
        } else
        if(keyCode == -6 || keyCode == -7)
        {
            // During play the soft keys go only to the command bar; with no command on that side
            // the press is ignored.
            Command command = commandBar.getCommand(keyCode);
            if(command != null)
                callbacks.onCommand(command);
        } else
        {
            callbacks.onKey(keyCode, gameAction);
        }
    }

    final void queueKey(int kind, int keyCode, int gameAction)
    {
        synchronized(keyQueue)
        {
            // A full queue drops the event: with 48 ints, a 17th event before the next tick is
            // lost.
            if(keyCount + 3 <= keyQueue.length)
            {
                keyQueue[keyCount++] = kind;
                keyQueue[keyCount++] = keyCode;
                keyQueue[keyCount++] = gameAction;
            }
        }
    }

    final void paintScreen(Graphics graphics)
    {
        // The clip is reset before each layer, because a painter may leave a narrower one behind.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch(state)
        {
        case SPLASH:
            paintSplash(graphics);
            break;

        case MENU:
            paintUnderwater(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            menu.paint(graphics);
            break;

        case GAME:
            ((GameCallbacks)this).paint(graphics, true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The soft keys are painted last so that they sit over the game screen.
            commandBar.paint(graphics);
            break;
        }
    }

    final class GameCanvas extends Canvas
    {

        GameCanvas()
        {
            // Full screen, so the game paints the whole display, including the soft-key corners.
            setFullScreenMode(true);
        }

        protected void paint(Graphics graphics)
        {
            paintScreen(graphics);
        }

        protected void keyPressed(int keyCode)
        {
            queueKey(0, keyCode, gameAction(keyCode));
        }

        protected void keyReleased(int keyCode)
        {
            queueKey(1, keyCode, gameAction(keyCode));
        }

        protected void pointerPressed(int x, int y)
        {
            queueKey(2, x, y);
        }

        private int gameAction(int keyCode)
        {
            // Soft keys report action 0, so a soft key cannot also count as UP, FIRE or any other
            // game action.
            return keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        }
    }
}
