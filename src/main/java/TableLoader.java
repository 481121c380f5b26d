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
    public static synchronized byte[] loadBytes(int i)
    {
        i &= 0xffff;
        if(i != lastKey)
        {
            lastBytes = read("/" + i);
            lastKey = i;
        }
        return lastBytes;
    }

    public static DataInputStream openStream(int i)
    {
        return new DataInputStream(new ByteArrayInputStream(loadBytes(i)));
    }

    public static Image loadImage(int i)
    {
        byte abyte0[] = loadBytes(i);
        return Image.createImage(abyte0, 0, abyte0.length);
    }

    public static synchronized void release()
    {
        lastKey = -1;
        lastBytes = null;
    }

    public static String getText(int i)
    {
        if(texts == null)
            texts = lines(getLanguages()[Storage.getSetting(2)] + ".txt");
        return texts[i];
    }

    /**
     * The text with args[0], args[1], ... in place of {0}, {1}, ...
     */
    public static String formatText(int i, String as[])
    {
        String s = getText(i);
        for(int j = 0; j < as.length; j++)
        {
            String s1 = "{" + j + "}";
            int k;
            while((k = s.indexOf(s1)) >= 0)
                s = s.substring(0, k) + as[j] + s.substring(k + s1.length());
        }

        return s;
    }

    public static String[] getLanguages()
    {
        if(languages == null)
            languages = lines("languages.txt");
        return languages;
    }

    private static String[] lines(String s)
    {
        String s1;
        try
        {
            s1 = new String(read("/" + s), "UTF-8");
        }
        catch(Exception _ex)
        {
            return new String[0];
        }
        int i = 1;
        for(int j = 0; (j = s1.indexOf('\n', j) + 1) > 0;)
            i++;

        String as[] = new String[i];
        int k = 0;
        for(int l = 0; l < i; l++)
        {
            int i1 = s1.indexOf('\n', k);
            if(i1 < 0)
                i1 = s1.length();
            as[l] = s1.substring(k, i1 > k && s1.charAt(i1 - 1) == '\r' ? i1 - 1 : i1);
            k = i1 + 1;
        }

        return as;
    }

    private static byte[] read(String s)
    {
        InputStream inputstream = TableLoader.class.getResourceAsStream(s);
        if(inputstream == null)
            return null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte abyte0[] = new byte[1024];
            int i;
            while((i = inputstream.read(abyte0)) > 0)
                bytearrayoutputstream.write(abyte0, 0, i);

            inputstream.close();
            return bytearrayoutputstream.toByteArray();
        }
        catch(Exception _ex)
        {
            return null;
        }
    }
}
