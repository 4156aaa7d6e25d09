/*
 * Starts the game once and holds the Top Score table in two parallel five-slot arrays that other
 * classes rank into and then persist with saveScores. loadScores fills the arrays from the
 * "scores" record store before the canvas is built, so the canvas sees the saved table from its
 * first frame. saveScores writes all five rows back as one record. quit runs destroyApp before
 * notifyDestroyed, in the order MIDP expects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game canvas and keeps what outlives a game: the Top Score table, saved in a record
 * store, and the country picked for the Global Scorecard.
 */
public final class GameMIDlet extends MIDlet
{
    /**
     * Shared with the other screens, which switch the current displayable through it.
     */
    Display display;
    GameCanvas canvas;
    // The Top Score table, best first.
    String[] topNames = new String[5];
    int[] topScores = new int[5];
    /**
     * Null until the player picks one; MenuScreen puts it on the second line of a submitted entry.
     */
    String country;

    protected void startApp()
    {
        // startApp runs again after a pause; the game then goes on where it was.
        if (canvas == null)
        {
            display = Display.getDisplay(this);
            loadScores();
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    final void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    // Until a table is saved, each row is a placeholder name with 0.
    private void loadScores()
    {
        for (int i = 0; i < 5; i++)
        {
            topNames[i] = "---";
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            // A new store has no records; the first saved table becomes record 1, since record IDs
            // start at 1.
            if (store.getNumRecords() > 0)
            {
                // Reads the rows in the order saveScores writes them: a modified-UTF name then a
                // four-byte int, five times over.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 5; i++)
                {
                    topNames[i] = in.readUTF();
                    topScores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // The whole table is the store's one record.
    final void saveScores()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 5; i++)
            {
                out.writeUTF(topNames[i]);
                out.writeInt(topScores[i]);
            }
            byte[] record = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore("scores", true);
            // Record 1 is overwritten once it exists, so the store holds only the one table that
            // loadScores reads.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, record, 0, record.length);
            }
            else
            {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
}
