/*
 * Declares the hooks a level implements: drawing, a per-frame update, key presses and, optionally,
 * releases. The constructor ignores its canvas argument.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The base of the three levels that startLevel builds. pose is the move or stance being shown.
 */
abstract class Stage
{
    int pose;

    Stage(GameCanvas canvas)
    {
    }

    abstract void draw(Graphics g);

    abstract void update();

    abstract void handleKey(int key);

    // Only levels that react to a key being let go override this.
    void handleRelease()
    {
    }
}
