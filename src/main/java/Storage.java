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
            DataInputStream datainputstream = openInput("settings");
            for(int i = 0; i < settings.length; i++)
                settings[i] = datainputstream.readInt();

            closeRecord();
        }
        catch(Exception _ex) { }
    }

    public static int getSetting(int i)
    {
        return settings[i];
    }

    public static void setSetting(int i, int j)
    {
        settings[i] = j;
        try
        {
            DataOutputStream dataoutputstream = openOutput("settings");
            for(int k = 0; k < settings.length; k++)
                dataoutputstream.writeInt(settings[k]);

            closeRecord();
        }
        catch(Exception _ex) { }
    }

    public static DataOutputStream openOutput(String s)
    {
        outputName = s;
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    /**
     * Throws where the store holds no record.
     */
    public static DataInputStream openInput(String s) throws RecordStoreException
    {
        output = null;
        RecordStore recordstore = RecordStore.openRecordStore(s, false);
        try
        {
            return new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
        }
        finally
        {
            recordstore.closeRecordStore();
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
        byte abyte0[] = output.toByteArray();
        output = null;
        RecordStore recordstore = RecordStore.openRecordStore(outputName, true);
        try
        {
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
        }
        finally
        {
            recordstore.closeRecordStore();
        }
    }

    public static void setMenuFlag(int i, int j)
    {
        menuFlags[i] = j;
    }

    public static int getMenuChoice()
    {
        return menuChoice;
    }
}
