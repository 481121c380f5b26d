import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Two tables of the five best values, highest first: 0 the dive scores, 1 the best photos. Both
 * are kept in the record store "scores".
 */
public class HighScores
{

    /**
     * With no stored record, both tables stay empty.
     */
    private int values[][] = new int[2][0];

    HighScores()
    {
        try
        {
            DataInputStream in = Storage.openInput("scores");
            for(int i = 0; i < values.length; i++)
            {
                values[i] = new int[in.readInt()];
                for(int j = 0; j < values[i].length; j++)
                    values[i][j] = in.readInt();

            }

            Storage.closeRecord();
        }
        catch(Exception _ex) { }
    }

    /**
     * Enters entry[0] into the table and returns the 1-based rank it took, or 6 where it took none.
     */
    public int submit(int table, int entry[], String name)
    {
        int old[] = values[table];
        int rank = 0;
        // A value equal to one already stored ranks below it: [90, 70, 70] with 70 gives rank 3,
        // returned as 4.
        while(rank < old.length && old[rank] >= entry[0])
            rank++;
        if(rank >= 5)
            return 6;
        // The table grows to at most five and the lowest value drops. [90, 70, 50, 40, 30] with 60
        // becomes [90, 70, 60, 50, 40] and returns 3.
        int grown[] = new int[old.length < 5 ? old.length + 1 : 5];
        System.arraycopy(old, 0, grown, 0, rank);
        grown[rank] = entry[0];
        System.arraycopy(old, rank, grown, rank + 1, grown.length - rank - 1);
        values[table] = grown;
        try
        {
            DataOutputStream out = Storage.openOutput("scores");
            for(int k = 0; k < values.length; k++)
            {
                out.writeInt(values[k].length);
                for(int l = 0; l < values[k].length; l++)
                    out.writeInt(values[k][l]);

            }

            Storage.closeRecord();
        }
        catch(Exception _ex) { }
        return rank + 1;
    }

    final int[] getValues(int table)
    {
        return values[table];
    }
}
