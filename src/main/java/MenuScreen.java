/*
 * Collects a name for the score set by prepare. On OK it ranks that score into GameMIDlet's Top
 * Score arrays, saves them, sets the game canvas to screen 1 and shows either that canvas or the
 * scorecard. prepare must run before each showing, since it clears the text from the last entry
 * and sets the score and the path that commandAction uses.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Asks the player's name for the score just played. OK ranks it in the Top Score table and, when
 * the player chose to submit it, sends it to the Global Scorecard.
 */
final class MenuScreen extends TextBox implements CommandListener
{
    GameMIDlet midlet;
    boolean submit;
    int score;

    MenuScreen(GameMIDlet midlet)
    {
        // Eight characters fit the Name column of the Top Score table.
        super("Your name", "", 8, TextField.ANY);
        this.midlet = midlet;
        addCommand(new Command("OK", Command.OK, 1));
        setCommandListener(this);
    }

    final void prepare(boolean submit, int score)
    {
        this.submit = submit;
        this.score = score;
        setString("");
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        String name = getString();
        // The score moves up past every row it beats, pushing that row down; the fifth drops out.
        for (int i = 4; i >= 0 && score > midlet.topScores[i]; i--)
        {
            if (i < 4)
            {
                midlet.topNames[i + 1] = midlet.topNames[i];
                midlet.topScores[i + 1] = midlet.topScores[i];
            }
            midlet.topNames[i] = name;
            midlet.topScores[i] = score;
        }
        // The table is saved even when the score did not place.
        midlet.saveScores();

        // The results screen has already set the menu to the main list.
        GameCanvas canvas = midlet.canvas;
        canvas.screen = 1;
        if (submit)
        {
            // Set before reset so the new thread finds it; this is the three-line body that
            // InfoCanvas.run posts.
            canvas.infoCanvas.post = name + "\n" + midlet.country + "\n" + score;
            canvas.infoCanvas.reset();
            midlet.display.setCurrent(canvas.infoCanvas);
        }
        else
        {
            midlet.display.setCurrent(canvas);
        }
    }
}
