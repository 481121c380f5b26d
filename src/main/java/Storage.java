import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings, the saved records and the menu's state. Each record store named here holds one
 * record, written whole by closeRecord after openOutput.
 */
public class Storage
{

    static int eventCount;
    static boolean dirty;
    static int menuChoice;
    static int menuFlags[] = new int[16];
    /**
     * Ten ints, read and written as one record in index order.
     */
    private static int settings[] = new int[10];
    private static ByteArrayOutputStream output;
    private static String outputName;

    /**
     * Reads the settings kept by setSetting; with none kept they stay 0.
     */
    static void loadSettings()
    {
        try
        {
            DataInputStream in = openInput("settings");
            for(int i = 0; i < settings.length; i++)
                settings[i] = in.readInt();

            closeRecord();
        }
        catch(Exception _ex) { }
    }

    public static int getSetting(int index)
    {
        return settings[index];
    }

    public static void setSetting(int index, int value)
    {
        settings[index] = value;
        try
        {
            // Every change rewrites all ten settings.
            DataOutputStream out = openOutput("settings");
            for(int i = 0; i < settings.length; i++)
                out.writeInt(settings[i]);

            closeRecord();
        }
        catch(Exception _ex) { }
    }

    public static DataOutputStream openOutput(String name)
    {
        // Only one output can be pending. A second openOutput before closeRecord drops the first
        // one's bytes.
        outputName = name;
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    /**
     * Throws where the store holds no record.
     */
    public static DataInputStream openInput(String name) throws RecordStoreException
    {
        // Clears any pending output, so a closeRecord after an input writes nothing.
        output = null;
        // false means the store is not created. A missing store throws, and callers keep their
        // defaults.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            // Record 1 is the store's only record. getRecord returns its own byte array, so
            // closing the store does not affect the stream.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /**
     * Ends the record opened last: an output's bytes become the store's record; an input has
     * nothing left to do.
     */
    public static void closeRecord() throws RecordStoreException
    {
        if(output == null)
            return;
        byte bytes[] = output.toByteArray();
        output = null;
        RecordStore store = RecordStore.openRecordStore(outputName, true);
        try
        {
            // The first write to a new store adds record 1; later writes replace it.
            if(store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(1, bytes, 0, bytes.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    public static void setMenuFlag(int index, int value)
    {
        menuFlags[index] = value;
    }

    public static int getMenuChoice()
    {
        return menuChoice;
    }
}
