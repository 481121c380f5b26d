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
    public static String[] wrap(String text, int width, Font font)
    {
        Vector lines = new Vector();
        int start = 0;
        // The <= lets the text after the last '\n' run, even when it is empty. Empty text gives no
        // lines.
        while(start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            String line = "";
            // Blank segments between newlines add no line, so "a\n\nb" gives two lines.
            int at = start;
            while(at < end)
            {
                int space = text.indexOf(' ', at);
                // A space past the newline is clamped to it, so words never cross a line break.
                if(space < 0 || space > end)
                    space = end;
                String word = text.substring(at, space);
                at = space + 1;
                // Repeated spaces give empty words, which are skipped.
                if(word.length() == 0)
                    continue;
                // The first word of a line is taken whatever its width.
                if(line.length() == 0)
                {
                    line = word;
                } else
                if(font.stringWidth(line + " " + word) <= width)
                {
                    line = line + " " + word;
                } else
                {
                    lines.addElement(line);
                    line = word;
                }
            }
            if(line.length() > 0)
                lines.addElement(line);
            start = end + 1;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
