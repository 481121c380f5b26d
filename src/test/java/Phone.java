import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator's headless device with an in-memory record store, and TDiver built
 * and ticked as GameMIDlet runs it, without its thread.
 */
public class Phone implements MicroEmulator
{

    /**
     * Created once per JVM and shared; only the record stores and the static game state are
     * renewed for each phone.
     */
    private static EmulatorContext context;
    final RecordStoreManager records = new MemoryRecordStoreManager();
    TDiver midlet;
    private int time;

    /**
     * A phone with empty record stores.
     */
    static Phone fresh() throws Exception
    {
        if(context == null)
        {
            context = new EmulatorContext() {
                final DisplayComponent component = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
        Phone phone = new Phone();
        phone.records.init(phone);
        // Each new phone becomes the emulator that MIDletBridge asks for record stores, so the
        // previous phone's stores are no longer seen.
        MIDletBridge.setMicroEmulator(phone);
        // Static game state outlives a test in the same JVM; these resets keep one test's
        // settings, flags and modes out of the next.
        for(int i = 0; i < 10; i++)
            Storage.setSetting(i, 0);
        Arrays.fill(Storage.menuFlags, 0);
        Storage.eventCount = 0;
        TDiver.cheatMode = false;
        TDiver.slowMotion = false;
        return phone;
    }

    /**
     * Starts a new TDiver on this phone's record stores, as GameMIDlet.startApp does.
     */
    TDiver start()
    {
        // No thread is started; every tick comes from the test.
        midlet = new TDiver();
        midlet.build();
        return midlet;
    }

    /**
     * Starts the MIDlet again as a new run would, with nothing in memory but the record stores.
     */
    TDiver restart() throws Exception
    {
        // Settings are cached in a static array; zeroing it means anything read after this must
        // come from the record store.
        java.lang.reflect.Field settings = Storage.class.getDeclaredField("settings");
        settings.setAccessible(true);
        Arrays.fill((int[])settings.get(null), 0);
        return start();
    }

    /**
     * Starts the MIDlet and goes past the splash to the menu.
     */
    TDiver toMenu() throws Exception
    {
        start();
        tick(1);
        // Key 53 (MIDP KEY_NUM5) is pressed until MENU shows; the cap of ten presses ends the loop
        // if it never does.
        for(int i = 0; i < 10 && state() != GameMIDlet.MENU; i++)
            key(53);
        return midlet;
    }

    void tick(int n)
    {
        for(int i = 0; i < n; i++)
            midlet.tick(40, time += 40);
    }

    /**
     * Presses and releases a key, a tick for each.
     */
    void key(int code)
    {
        // Press (0) and release (1) fall on separate ticks.
        midlet.queueKey(0, code, 0);
        tick(1);
        midlet.queueKey(1, code, 0);
        tick(1);
    }

    void keys(int... codes)
    {
        for(int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    /**
     * The screen as the canvas paints it now, as 0xRRGGBB values.
     */
    int[] screen()
    {
        Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        midlet.paintScreen(image.getGraphics());
        int pixels[] = new int[GameMIDlet.screenWidth * GameMIDlet.screenHeight];
        image.getRGB(pixels, 0, GameMIDlet.screenWidth, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        for(int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        return pixels;
    }

    int pixel(int x, int y)
    {
        return screen()[y * GameMIDlet.screenWidth + x];
    }

    static boolean shows(int pixels[], int colour)
    {
        for(int i = 0; i < pixels.length; i++)
            if(pixels[i] == colour)
                return true;
        return false;
    }

    /**
     * A private field of the object, read as the program keeps it.
     */
    static Object field(Object object, String name) throws Exception
    {
        return declared(object, name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception
    {
        declared(object, name).set(object, value);
    }

    private static java.lang.reflect.Field declared(Object object, String name) throws Exception
    {
        // Walks up the superclasses so inherited fields are found too; the NoSuchFieldException is
        // rethrown only once Object has been searched.
        for(Class type = object.getClass(); ; type = type.getSuperclass())
            try
            {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch(NoSuchFieldException e)
            {
                if(type.getSuperclass() == null)
                    throw e;
            }
    }

    int state() throws Exception
    {
        return ((Integer)field(midlet, "state")).intValue();
    }

    int screenId() throws Exception
    {
        return ((Integer)field(midlet, "screenId")).intValue();
    }

    /**
     * Ticks until the game shows screen id, at most n ticks; true when it does.
     */
    boolean until(int id, int n) throws Exception
    {
        for(int i = 0; i < n && screenId() != id; i++)
            tick(1);
        return screenId() == id;
    }

    /**
     * Presses 8 until the text pages are left for another screen.
     */
    void readPages() throws Exception
    {
        int id = screenId();
        for(int i = 0; i < 200 && screenId() == id; i++)
            key(56);
    }

    /**
     * Picks the menu item with this id from the page shown.
     */
    void pick(int id)
    {
        int items[] = midlet.menu.items();
        // Each 8 moves the selection one item down from the first; an id not on the page ends in
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; items[i] != id; i++)
            key(56);
        key(53);
    }

    /**
     * Writes the saved game as TDiver.saveGame does: levels, achievements, flags, no photo.
     */
    static void saveProgress(int levels, int achievements, int flags) throws Exception
    {
        // Three ints in this order make the record; savedProgress reads them back in the same
        // order.
        java.io.DataOutputStream out = Storage.openOutput("gamedata");
        out.writeInt(levels);
        out.writeInt(achievements);
        out.writeInt(flags);
        Storage.closeRecord();
    }

    static int[] savedProgress() throws Exception
    {
        java.io.DataInputStream in = Storage.openInput("gamedata");
        return new int[] {
            in.readInt(), in.readInt(), in.readInt()
        };
    }

    /**
     * The colour of frame f of a strip of n frames side by side in resource r.
     */
    static int colour(int r, int f, int n)
    {
        Image image = Image.createImage(TableLoader.loadBytes(r), 0, TableLoader.loadBytes(r).length);
        // Strip width over n is one frame's width, and +1 samples just inside the frame, on row 1:
        // a 90-pixel strip of 3 frames, frame 2, gives x = 61.
        return colour(image, image.getWidth() / n * f + 1);
    }

    /**
     * The colour of the Yellow tang's body (fish type 1: sprite 0, palette 1, frame 0).
     */
    static int yellowTang()
    {
        return colour((Image)TDiver.getImage(-2147483542 + 69096), 1);
    }

    private static int colour(Image image, int x)
    {
        int pixel[] = new int[1];
        image.getRGB(pixel, 0, 1, x, 1, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /**
     * Records the tunes asked for instead of playing them.
     */
    static class Tunes extends SoundPlayer
    {

        java.util.List played = new java.util.ArrayList();
        boolean enabled = true;

        public void play(int key, int loops)
        {
            // Requests made while disabled are dropped, so the size of played stays fixed while
            // sound is off.
            if(enabled)
                played.add(Integer.valueOf(key & 0xffff));
        }

        public void setEnabled(boolean flag)
        {
            enabled = flag;
        }

        int last()
        {
            // -1 when nothing has been played yet.
            return played.isEmpty() ? -1 : ((Integer)played.get(played.size() - 1)).intValue();
        }
    }

    public RecordStoreManager getRecordStoreManager() { return records; }
    public Launcher getLauncher() { return null; }
    public String getAppProperty(String key) { return null; }
    public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
    public void notifyDestroyed(MIDletContext midletContext) { }
    public void destroyMIDletContext(MIDletContext midletContext) { }
    /**
     * 1 allows every permission asked for.
     */
    public int checkPermission(String permission) { return 1; }
    public boolean platformRequest(String url) { return false; }
}
