import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Two tables of the five best values, highest first: 0 the dive scores, 1 the best photos. Both
 * are kept in the record store "scores".
 */
public class HighScores
{

    private int values[][] = new int[2][0];

    HighScores()
    {
        try
        {
            DataInputStream datainputstream = Storage.openInput("scores");
            for(int i = 0; i < values.length; i++)
            {
                values[i] = new int[datainputstream.readInt()];
                for(int j = 0; j < values[i].length; j++)
                    values[i][j] = datainputstream.readInt();

            }

            Storage.closeRecord();
        }
        catch(Exception _ex) { }
    }

    /**
     * Enters ai[0] into table i and returns the 1-based rank it took, or 6 where it took none.
     */
    public int submit(int i, int ai[], String s)
    {
        int ai1[] = values[i];
        int j = 0;
        while(j < ai1.length && ai1[j] >= ai[0])
            j++;
        if(j >= 5)
            return 6;
        int ai2[] = new int[ai1.length < 5 ? ai1.length + 1 : 5];
        System.arraycopy(ai1, 0, ai2, 0, j);
        ai2[j] = ai[0];
        System.arraycopy(ai1, j, ai2, j + 1, ai2.length - j - 1);
        values[i] = ai2;
        try
        {
            DataOutputStream dataoutputstream = Storage.openOutput("scores");
            for(int k = 0; k < values.length; k++)
            {
                dataoutputstream.writeInt(values[k].length);
                for(int l = 0; l < values[k].length; l++)
                    dataoutputstream.writeInt(values[k][l]);

            }

            Storage.closeRecord();
        }
        catch(Exception _ex) { }
        return j + 1;
    }

    final int[] getValues(int i)
    {
        return values[i];
    }
}
