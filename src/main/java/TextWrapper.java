import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Word-wraps text into lines that fit a width in a font.
 */
public class TextWrapper
{

    /**
     * Breaks at spaces so that each line fits width, and at '\n'; a word wider than width stands
     * alone on its line.
     */
    public static String[] wrap(String s, int i, Font font)
    {
        Vector vector = new Vector();
        int j = 0;
        while(j <= s.length())
        {
            int k = s.indexOf('\n', j);
            if(k < 0)
                k = s.length();
            String s1 = "";
            int l = j;
            while(l < k)
            {
                int i1 = s.indexOf(' ', l);
                if(i1 < 0 || i1 > k)
                    i1 = k;
                String s2 = s.substring(l, i1);
                l = i1 + 1;
                if(s2.length() == 0)
                    continue;
                if(s1.length() == 0)
                {
                    s1 = s2;
                } else
                if(font.stringWidth(s1 + " " + s2) <= i)
                {
                    s1 = s1 + " " + s2;
                } else
                {
                    vector.addElement(s1);
                    s1 = s2;
                }
            }
            if(s1.length() > 0)
                vector.addElement(s1);
            j = k + 1;
        }
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }
}
