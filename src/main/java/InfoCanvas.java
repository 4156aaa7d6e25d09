/*
 * Fetches the Global Scorecard over HTTP on a background thread and paints it as centred rows in
 * the game canvas's font. Callers set post, or leave it null for a plain GET, and then call reset,
 * which clears the rows, shows "Connecting..." and starts run on a new thread. run takes post,
 * replaces rows and title with the result or an error, then repaints. The back keys hand the
 * display back to the game canvas.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the Global Scorecard from the server named by the Scorecard-URL property. When post holds
 * an entry (name, country and score, one a line), the same request submits it, and the table
 * that comes back has it in its place.
 */
final class InfoCanvas extends FullCanvas implements Runnable
{
    GameMIDlet midlet;
    String title;
    String[] rows;
    String post;

    InfoCanvas(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }

    final void reset()
    {
        rows = new String[0];
        title = "Connecting...";
        new Thread(this).start();
        repaint();
    }

    // The server answers with one row a line, best first.
    public final void run()
    {
        // post is cleared as soon as it is taken, so a later reset with nothing new set sends a
        // plain GET instead of the same entry again.
        String entry = post;
        post = null;
        HttpConnection connection = null;
        try
        {
            connection = (HttpConnection) Connector.open(midlet.getAppProperty("Scorecard-URL"));
            // Without an entry the connection keeps HttpConnection's default GET method.
            if (entry != null)
            {
                // The method is set before the output stream is opened; the body is the UTF-8
                // bytes of the three lines.
                connection.setRequestMethod(HttpConnection.POST);
                OutputStream out = connection.openOutputStream();
                out.write(entry.getBytes("UTF-8"));
                out.close();
            }
            // Any status but 200 is turned into an exception, so it ends with the same "Connection
            // failed" title as a network error.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new Exception();
            }

            InputStream in = connection.openInputStream();
            Vector found = new Vector();
            StringBuffer line = new StringBuffer();
            // Only '\n' ends a row, so a final row with no '\n' after it is never added.
            for (int c = in.read(); c != -1; c = in.read())
            {
                if (c == '\n')
                {
                    found.addElement(line.toString());
                    line.setLength(0);
                }
                else
                {
                    line.append((char) c);
                }
            }
            in.close();

            String[] table = new String[found.size()];
            found.copyInto(table);
            // rows is swapped for a whole new array, never filled in place, so paint, which copies
            // the reference first, sees either the old table or the new one.
            rows = table;
            title = "Global Scorecard";
        }
        catch (Exception e)
        {
            // On failure rows keeps the empty array set by reset.
            title = "Connection failed";
        }
        finally
        {
            try
            {
                // If Connector.open threw, connection is still null, and the exception from this
                // call is caught as well.
                connection.close();
            }
            catch (Exception e)
            {
            }
        }
        repaint();
    }

    public final void paint(Graphics g)
    {
        GameCanvas canvas = midlet.canvas;
        String[] shown = rows;
        canvas.clearScreen(g);
        TextRenderer.drawString(g, title, canvas.width / 2, 3, canvas.font);
        // Twelve rows fit above Back.
        for (int i = 0; i < shown.length && i < 12; i++)
        {
            // Rows start 15 pixels down and 8 apart, so the twelfth row, i = 11, has its top at y
            // 103.
            TextRenderer.drawString(g, shown[i], canvas.width / 2, 15 + 8 * i, canvas.font);
        }
        TextRenderer.drawString(g, "Back(#)", canvas.width - 25, canvas.height - 12, canvas.font);
    }

    public final void keyPressed(int key)
    {
        switch (key)
        {
            default: break;

            // Either -7 or 35 goes back to the game canvas; every other key is ignored.
            case -7:
            case 35:
                midlet.display.setCurrent(midlet.canvas);
        }
    }
}
