/*
 * Loads packaged resources by number and caches only the last one read, so repeated reads of one
 * key skip the file while a different key replaces the cache. The text table and the language list
 * are each read once, on first use, and split into lines. getText uses setting 2 as an index into
 * the language list to pick the text file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources and texts. A resource key's low 16 bits are its number, and the
 * resource is the file of that name; the text table is the file "<language>.txt", one text a
 * line, read by line number.
 */
public class TableLoader
{

    private static int lastKey = -1;
    private static byte lastBytes[];
    private static String texts[];
    private static String languages[];

    /**
     * The resource's bytes; the last one read is kept until release().
     */
    public static synchronized byte[] loadBytes(int key)
    {
        // Only the low 16 bits name the file: key 0x10005 and key 5 both read "/5" and share the
        // cache.
        key &= 0xffff;
        if(key != lastKey)
        {
            lastBytes = read("/" + key);
            lastKey = key;
        }
        // The same array is returned on each hit, so every caller shares it.
        return lastBytes;
    }

    public static DataInputStream openStream(int key)
    {
        return new DataInputStream(new ByteArrayInputStream(loadBytes(key)));
    }

    public static Image loadImage(int key)
    {
        byte bytes[] = loadBytes(key);
        return Image.createImage(bytes, 0, bytes.length);
    }

    public static synchronized void release()
    {
        lastKey = -1;
        lastBytes = null;
    }

    public static String getText(int index)
    {
        if(texts == null)
            texts = lines(getLanguages()[Storage.getSetting(2)] + ".txt");
        return texts[index];
    }

    /**
     * The text with args[0], args[1], ... in place of {0}, {1}, ...
     */
    public static String formatText(int index, String args[])
    {
        String text = getText(index);
        for(int j = 0; j < args.length; j++)
        {
            String mark = "{" + j + "}";
            int at;
            // Every occurrence is replaced. Example: "{0} of {1}" with {"1", "27"} gives "1 of
            // 27".
            while((at = text.indexOf(mark)) >= 0)
                text = text.substring(0, at) + args[j] + text.substring(at + mark.length());
        }

        return text;
    }

    public static String[] getLanguages()
    {
        if(languages == null)
            languages = lines("languages.txt");
        return languages;
    }

    private static String[] lines(String name)
    {
        String text;
        try
        {
            text = new String(read("/" + name), "UTF-8");
        }
        catch(Exception _ex)
        {
            // A missing file makes read return null, the String constructor throw, and the result
            // an empty array.
            return new String[0];
        }
        int count = 1;
        // Counts the newlines plus one, so text that ends in '\n' gets an empty last line.
        for(int j = 0; (j = text.indexOf('\n', j) + 1) > 0;)
            count++;

        String result[] = new String[count];
        int start = 0;
        for(int l = 0; l < count; l++)
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            // Drops one '\r' before each newline, so "a\r\nb" gives "a" and "b".
            result[l] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
        }

        return result;
    }

    private static byte[] read(String name)
    {
        InputStream in = TableLoader.class.getResourceAsStream(name);
        if(in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read returns 0 or -1.
            while((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);

            in.close();
            return out.toByteArray();
        }
        catch(Exception _ex)
        {
            return null;
        }
    }
}
