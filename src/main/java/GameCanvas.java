/*
 * Runs a small game on a 128 by 128 FullCanvas. The thread the constructor starts requests a
 * repaint on each loop of at least 60 ms. paint both draws and advances the screen chosen by the
 * screen field: intro, story, menus, loading, play, results and submission. keyPressed and
 * keyReleased route keys by the same field to MenuController, CountryPicker or the current Stage,
 * which startLevel builds for level 1, 2 or 3. Most state lives in shared fields; phase in
 * particular is a page number outside play and, during play, the score that drawScore shows and
 * setOutcome saves.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * The owning MIDlet supplies the display, quit, the top-score arrays and the country field
     * that CountryPicker writes.
     */
    GameMIDlet midlet;
    Image logoImage;
    /**
     * Fixed at 128 by 128 in the constructor; every layout constant in this class, such as the
     * centre at width / 2 = 64, assumes those values.
     */
    int width, height;
    Image scoreBox;
    /**
     * One shared text block: callers set its text and then draw it, and several screens set the
     * text again on every frame before drawing.
     */
    TextRenderer text;
    /**
     * screen picks the paint and key branch. outcome is compared with -1 by every stage to run its
     * Game Over countdown. level picks the stage and the instruction text. phase is a story or
     * instruction page outside play and the score during it. progress counts frames for the intro,
     * the story fade and loading; inside stages it is level 1's move index or level 3's meter
     * value. seconds counts unpaused whole seconds.
     */
    int screen, outcome, progress, level, phase, seconds;
    Image background;
    Image selectedFont, font;
    /**
     * Ten digit images, 0 to 9, loaded once by loadScoreAssets. drawScore indexes them by digit,
     * and level 1 also uses entries 1 to 8 to label poses 0 to 7.
     */
    Image[] digitImages;
    Image movesImage;
    Thread thread;
    /**
     * The current level's game, built by startLevel and cleared by unloadLevel. paint and both key
     * handlers call it only while screen is 3.
     */
    Stage stage;
    /**
     * While true, paint shows PAUSE instead of running the stage, and run stops adding to seconds.
     */
    boolean paused;
    /**
     * Created when a key is pressed on the results screen and set to null by unloadLevel, so it is
     * non-null from the results screen until the next level load.
     */
    MenuScreen nameEntry;
    CountryPicker countryPicker;
    MenuController menu;
    InfoCanvas infoCanvas;
    int savedScore;

    /**
     * One generator, shared by level 1's choice of moves and level 3's targets.
     */
    Random random = new Random();
    /**
     * Used only by run, to pace frames and to measure whole seconds.
     */
    long frameStart, frameTime, lastSecond;
    /**
     * Holds the last image Image.createImage returned; loadImage returns this field, so a failed
     * load yields the earlier image, or null if nothing has loaded yet.
     */
    Image loadedImage;
    /**
     * False marks that run must start a new one-second window on its next loop.
     */
    boolean timerRunning;

    public GameCanvas(GameMIDlet midlet)
    {
        // The size is assigned, not read from the canvas, so all drawing assumes a 128 by 128
        // area.
        width = 128;
        height = 128;
        this.midlet = midlet;
        text = new TextRenderer(width, height);
        infoCanvas = new InfoCanvas(midlet);
        // Screen -1 is the intro: drawIntroFade counts progress up to 106 and then switches to the
        // story screen.
        screen = -1;
        progress = 0;
        // MenuController is an inner class, so it reads and writes this canvas's phase, level,
        // screen and text directly. State 0 also gives items its first array, which later states
        // that set no items rely on.
        menu = new MenuController(0);

        // Two font images: selectedFont marks the highlighted entry, and font is used for
        // everything else.
        selectedFont = loadImage("/r/t/bNT.png");
        font = loadImage("/r/t/wNT.png");
        logoImage = loadImage("/r/l_s40.png");
        // level is still 0 here, so this only loads the score images, sets outcome to 1 and clears
        // the stage slots; the real stage is built later, from the loading screen.
        startLevel();
        // Started last, after every field that paint reads has been set.
        startThread();
    }

    /**
     * The menu state machine used while screen is 1. State 0 is the main list, 20 the level list,
     * -20 the instructions list, 99 the pause menu, 2 top scores, 4 the scorecard notice, 5 two
     * text pages and -200 one level's instructions; 10, 30, 6 and 66 are handled as well. setState
     * loads items and resets the cursor, but several key paths assign state directly and keep
     * both.
     */
    final class MenuController
    {
        int selected;  // current cursor position
        int state;  // menu the player is in
        int count;  // number of items in the current menu
        /**
         * Labels of the current list. drawItems shows them, and setState takes count from their
         * length.
         */
        String[] items;

        MenuController(int initialState)
        {
            setState(initialState);
        }

        /**
         * Sets the state, loads its items or text and moves the cursor to 0. Because the class is
         * inner, states 5 and 30 reset the canvas's page number, phase, to 1.
         */
        final void setState(int state)
        {
            this.state = state;
            switch (this.state)
            {
                default: break;

                case 20:
                    // Index i selects level i + 1 when chosen, so this order must match the level
                    // numbers startLevel handles.
                    items = new String[]{"THE CRANE'S STANCE", "THE MONKEY'S SHADOW", "THE TIGER'S PAW"};
                    break;

                case -20:
                    // Main Menu comes first in this list, so index i names level i directly; index
                    // 1 is level 1.
                    items = new String[]{"Main Menu", "THE CRANE'S STANCE", "THE MONKEY'S SHADOW", "THE TIGER'S PAW"};
                    break;

                case 0:
                    items = new String[]{"Start Game", "Instructions", "Top Score", "Global Scorecard", "About Brightwave", "Exit"};
                    break;

                case 10:
                    items = new String[]{"Main Menu", "Story Mode", "Action Mode"};
                    break;

                case 99:
                    // The pause menu; handleListKey acts on its indices: 0 Continue, 1 New Game, 2
                    // Main Menu, 3 Exit.
                    items = new String[]{"Continue", "New Game", "Main Menu", "Exit"};
                    break;

                case 4:
                    // State 4 draws the shared text block rather than a list.
                    text.setText("Retrieval of Global Scorecard depends on carrier network and handset compatibility", 20);
                    break;

                case 5:
                    // Starts the two text pages at page 1; drawPanel picks the page text from
                    // phase.
                    phase = 1;
                    break;

                case 30:
                    phase = 1;
                    break;

                case 66:
                    text.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
                    break;
            }

            // States whose case sets no items keep the previous array, so count stays that list's
            // length. The first call, with state 0, sets items, so items is not null here.
            count = items.length;
            selected = 0;
        }

        final void draw(Graphics g)
        {
            // Fills black directly and again through clearScreen, so each state draws on an empty
            // screen.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            clearScreen(g);

            switch (state)
            {
                default: break;

                case -200:
                    // -200 is entered by a direct assignment from the instructions list, so the
                    // level and phase set there choose the text.
                    drawInstructions(g);
                    break;

                case 5:
                case 6:
                case 1:
                case 30:
                    // States 5, 6, 1 and 30 draw the shared text block through drawPanel.
                    drawPanel(g);
                    break;

                case 4:
                    // The scorecard notice. Its labels match handleKey, where -6/42 (the '*' key,
                    // 42) opens the info canvas and -7/35 (the '#' key, 35) goes back.
                    text.draw(g, 7, 12, font);

                    TextRenderer.drawString(g, "Back(#)", width - 25, height - 12, font);
                    TextRenderer.drawString(g, "Continue(*)", 40, height - 12, font);
                    break;

                case -20:
                case 99:
                    // The pause menu and the instructions list start at y 5, and the other lists
                    // at 20, all on a 13 px line pitch.
                    drawItems(g, items, 5, 13);
                    break;

                case 0:
                case 10:
                case 20:
                    drawItems(g, items, 20, 13);
                    break;

                case 2:
                    // Top scores: five rows 16 px apart, each with its rank, name and score taken
                    // from the MIDlet's arrays, which must hold at least five entries.
                    TextRenderer.drawString(g, "Top Score", width / 2, 7, font);
                    TextRenderer.drawString(g, "Top 5", 25, 20, font);
                    TextRenderer.drawString(g, "Name", 60, 20, font);
                    TextRenderer.drawString(g, "Score", 96, 20, font);
                    for (int i = 0; i < 5; i++) {
                        g.setColor(255, 255, 255);
                        g.fillRect(8, 32 + 16 * i, 108, 1);
                    }

                    for (int i = 0; i < 5; i++) {
                        TextRenderer.drawString(g, (i + 1) + "", 25, 36 + 16 * i, font);
                    }

                    for (int i = 0; i < 5; i++) {
                        TextRenderer.drawString(g, midlet.topNames[i], 55, 36 + 16 * i, font);
                    }

                    for (int i = 0; i < 5; i++) {
                        TextRenderer.drawString(g, midlet.topScores[i] + "", 95, 36 + 16 * i, font);
                    }
                    break;
            }
        }

        /**
         * Draws each label centred at x 64 and y top + i * lineHeight, using selectedFont for the
         * cursor row. Only the pause menu, the instructions list and the level list get a shaded
         * strip behind each row.
         */
        private void drawItems(Graphics g, String[] items, int top, int lineHeight)
        {
            for (int i = 0; i < items.length; i++)
            {
                switch (state)
                {
                    case -20:
                    case 99:
                        g.setColor(48, 48, 48);
                        // The shaded strips are 11 px tall on the same 13 px pitch as the text.
                        g.fillRect(2, 3 + 13 * i, width - 4, 11);
                        break;
                    case 20:
                        // The level list's strips start at 18, 2 px above its first row at 20,
                        // just as the other shaded lists start at 3 for rows that begin at 5.
                        g.setColor(48, 48, 48);
                        g.fillRect(2, 18 + 13 * i, width - 4, 11);
                        break;
                    default: break;
                }

                if (i == selected)
                {
                    TextRenderer.drawString(g, items[i], width / 2, top + i * lineHeight, selectedFont);
                }
                else
                {
                    TextRenderer.drawString(g, items[i], width / 2, top + i * lineHeight, font);
                }
            }
        }

        /**
         * Draws the text states. State 5 rebuilds its text from phase on every frame, so a page
         * change made in handleKey shows on the next paint.
         */
        private void drawPanel(Graphics g)
        {
            switch (state)
            {
                case 5:
                    switch (phase)
                    {
                        default: break;

                        case 1:
                            text.setText("Did you know that Fugu is a fatal delicacy? Now  experience the same heart pounding but yet deliciously prepared menu of games ", 20);
                            // Page 1 shows a '}' marker and page 2 a '{' marker, the same pair
                            // drawStoryText uses when a following or a previous page exists.
                            TextRenderer.drawString(g, "}", width / 2, height - 10, font);
                            break;

                        case 2:
                            text.setText(" @www.brightwave.example. What r u waiting for? Get Hooked!", 20);
                            TextRenderer.drawString(g, "{", width / 2, height - 10, font);
                            break;
                    }
                    text.draw(g, 5, 12, font);
                    break;

                case 6:
                    // State 6 and every other text state draw whatever text was set last, at
                    // slightly different offsets.
                    text.draw(g, 10, 12, font);
                    break;

                default:
                    text.draw(g, 10, 15, font);
                    break;
            }
        }

        /**
         * Handles a key for the current state. The states listed here read their keys directly;
         * all other states fall through to the list keys.
         */
        final void handleKey(int key)
        {
            switch (state)
            {
                // On the instructions page, the -5/53 key returns to the instructions list. Up and
                // down change page only for levels 3 to 7, matching drawInstructions, where only
                // level 3 splits its text over two pages.
                case -200:
                    switch (key)
                    {
                        case -5:
                        case 53:
                            setState(-20);
                            break;
                        case -1:
                        case 50:
                            switch (level)
                            {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    phase = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            switch (level)
                            {
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    phase = 2;
                                    break;
                                default:
                                    break;
                            }
                    }
                    break;

                case 6:
                    // Any key here switches to the submit text state, shows the submit prompt
                    // screen and sets level to 1.
                    setState(66);
                    screen = 6;
                    level = 1;
                    break;

                case 1:
                case 2:
                    switch (key)
                    {
                        case -5:
                        case 53:
                            // state is assigned directly, so the main list's items, and the cursor
                            // reset by the last setState, stay as they were.
                            state = 0;
                            break;
                        default: break;
                    }
                    break;

                case 4:
                    switch (key)
                    {
                        case -6:
                        case 42:
                            // The info canvas is reset before it becomes the current displayable.
                            infoCanvas.reset();
                            midlet.display.setCurrent(infoCanvas);
                            break;

                        case -7:
                        case 35:
                            state = 0;
                            break;
                        default: break;
                    }
                    break;

                case 5:
                    switch (key)
                    {
                        case -5:
                        case 53:
                            // -5/53 goes back to the main list; -1/50 and -2/56 choose page 1 or
                            // page 2.
                            state = 0;
                            break;

                        case -1:
                        case 50:
                            phase = 1;
                            break;

                        case -2:
                        case 56:
                            phase = 2;
                            break;
                        default: break;
                    }
                    break;

                default:
                    handleListKey(key);
            }
        }

        /**
         * Handles navigation and selection for states with a cursor. The -5/53 key acts on the
         * selected index; -2/56 moves down and -1/50 up, both wrapping. In states 30 and -100
         * these two keys turn pages held in phase instead.
         */
        private void handleListKey(int key)
        {
            switch (key)
            {
                default: break;

                case -5:
                case 53:
                    switch (state)
                    {
                        default: break;

                        case 99:
                            switch (selected)
                            {
                                default: break;

                                // Main Menu: resets level, frees the stage and its assets, returns
                                // this controller to the main list and shows the menu screen.
                                case 2:
                                    level = 1;
                                    unloadLevel();
                                    menu.setState(0);
                                    screen = 1;
                                    break;

                                case 1:
                                    // New Game replays the current level. Screen -3 restarts the
                                    // loading count from 0, and paint calls startLevel again when
                                    // the count reaches 5, building a fresh stage.
                                    screen = -3;
                                    progress = 0;
                                    phase = 1;
                                    paused = false;
                                    break;

                                case 0:
                                    // Continue returns to play with the existing stage untouched.
                                    screen = 3;
                                    paused = false;
                                    break;

                                case 3:
                                    midlet.quit();
                            }
                            break;

                        case -30:
                            break;

                        case 0:
                            // Main list: 0 opens the level list, 1 the instructions list, 2 top
                            // scores, 3 the scorecard notice, 4 the two text pages, and 5 quits.
                            switch (selected)
                            {
                                case 0:
                                    setState(20);
                                    break;

                                case 1:
                                    setState(-20);
                                    break;

                                case 2:
                                    setState(2);
                                    break;

                                case 3:
                                    setState(4);
                                    break;

                                case 4:
                                    setState(5);
                                    break;

                                case 5:
                                    midlet.quit();
                            }
                            break;

                        case 10:
                            switch (selected)
                            {
                                case 0:
                                    setState(0);
                                    break;

                                case 1:
                                    setState(30);
                                    break;

                                case 2:
                                    setState(20);
                            }
                            break;

                        case 20:
                            // Starts a level: index 0 is level 1, progress 0 restarts the loading
                            // count, and phase 1 is the first instructions page shown while
                            // loading.
                            progress = 0;
                            level = selected + 1;
                            screen = -3;
                            paused = false;
                            phase = 1;
                            break;

                        case 30:
                            // State 30 goes straight to play with phase, the score, at 0.
                            screen = 3;
                            phase = 0;
                            break;

                        case -20:
                            // Index 0 returns to the main list, and any other index is a level
                            // number. The state is assigned directly, so the cursor survives; the
                            // -200 fire key later calls setState(-20), which puts the cursor back
                            // at 0.
                            switch (selected)
                            {
                                default:
                                    progress = 0;
                                    level = selected;
                                    phase = 1;
                                    state = -200;
                                    break;

                                case 0:
                                    setState(0);
                            }
                            break;
                    }
                    break;

                case -2:
                case 56:
                    switch (state)
                    {
                        case 30:
                            // In state 30 the down key shows page 2 and the up key page 1.
                            phase = 2;
                            break;

                        case -100:
                            // State -100 pages forward from 1 to 2 and from 2 to 3. The return
                            // after case 1 stops Java's fall-through, which would otherwise turn
                            // page 2 into page 3 on the same press.
                            switch (phase)
                            {
                                case 1:
                                    phase = 2;
                                    return;

                                case 2:
                                    phase = 3;
                            }
                            break;

                        default:
                            // Wraps past the end: with count 6, selected 5 becomes 0.
                            selected = (selected + 1) % count;
                    }
                    break;

                case -1:
                case 50:
                    switch (state)
                    {
                        case -100:
                            switch (phase)
                            {
                                case 3:
                                    // The return stops the fall-through into case 2, which would
                                    // otherwise turn page 2 straight into page 1.
                                    phase = 2;
                                    return;
                                case 2:
                                    phase = 1;
                                    break;
                                default: break;
                            }
                            break;

                        case 30:
                            phase = 1;
                            break;

                        default:
                            // Wraps past the top: with count 6, selected 0 becomes -1 and then 5.
                            selected--;
                            if (selected < 0)
                            {
                                selected += count;
                            }
                    }
            }
        }
    }

    /**
     * Lets the player pick a country by letter, then by name, before entering a name. letterIndex
     * picks one of the 26 rows and itemIndex an entry in that row. The fire key writes the choice
     * to the MIDlet and switches the display to nameEntry.
     */
    final class CountryPicker
    {
        int letterIndex, itemIndex;
        String[][] regions;
        String[] letters;

        CountryPicker()
        {
            letterIndex = 0;
            itemIndex = 0;

            // One-letter labels for the letter strip; draw indexes them with letterIndex.
            letters = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
            // This must hold exactly 26 rows, one per letter, because handleKey wraps letterIndex
            // at 25.
            regions = new String[][]{{"Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other"},
                    {"Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other"},
                    {"Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other"},
                    {"Denmark", "other"},
                    {"Ecuador", "Egypt", "Estonia", "Ethiopia", "other"},
                    {"Finland", "France", "other"},
                    {"Germany", "Ghana", "Greece", "other"},
                    {"Hong Kong", "Hungary", "other"},
                    {"India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other"},
                    {"Jamaica", "Japan", "Jordan", "other"},
                    {"Kazakhstan", "Kenya", "Kuwait", "other"},
                    {"Latvia", "Lebanon", "Libya", "Lithuania", "other"},
                    {"Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other"},
                    {"Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other"},
                    {"Oman", "other"},
                    {"Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other"},
                    {"Qatar", "other"},
                    {"Romania", "Russia", "other"},
                    {"Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other"},
                    {"Taiwan", "Tanzania", "Thailand", "Turkey", "other"},
                    {"Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other"},
                    {"Venezuela", "Vietnam", "other"},
                    {"other"},
                    {"other"},
                    {"Yemen", "other"},
                    {"Zambia", "Zimbabwe", "other"}
            };
        }

        /**
         * Draws the title, a strip of 15 letters with the current one highlighted, and the current
         * letter's names as a list on a 7 px pitch from y 23.
         */
        final void draw(Graphics g)
        {
            TextRenderer.drawString(g, "select your country", width / 2, 3, font);
            // only 15 letters fit on the line, so the row scrolls once the cursor passes the last one
            for (int i = 0; i < 15; i++)
            {
                if (letterIndex < 15)
                {
                    // While letterIndex is below 15, the strip shows letters 0 to 14 and the
                    // cursor moves within it.
                    if (i == letterIndex)
                    {
                        TextRenderer.drawString(g, letters[i], 6 + i * 8, 15, selectedFont);
                    }
                    else
                    {
                        TextRenderer.drawString(g, letters[i], 6 + i * 8, 15, font);
                    }
                }
                else
                {
                    // Past the fifteenth letter the window starts at letterIndex - 14 and the
                    // cursor stays in the last slot. letterIndex 20 shows letters 6 to 20.
                    if (i == 14)
                    {
                        TextRenderer.drawString(g, letters[(i + (letterIndex - 14))], 6 + i * 8, 15, selectedFont);
                    }
                    else
                    {
                        TextRenderer.drawString(g, letters[(i + (letterIndex - 14))], 6 + i * 8, 15, font);
                    }
                }
            }

            // Every row is drawn in full. The longest, for s, has 12 entries, and its last line
            // sits at y 23 + 11 * 7 = 100.
            for (int i = 0; i < regions[letterIndex].length; i++)
            {
                if (i == itemIndex)
                {
                    TextRenderer.drawString(g, regions[letterIndex][i], width / 2, 23 + i * 7, selectedFont);
                }
                else
                {
                    TextRenderer.drawString(g, regions[letterIndex][i], width / 2, 23 + i * 7, font);
                }
            }
        }

        /**
         * The fire key stores the highlighted name and opens the name entry. -2/56 and -1/50 move
         * within the row and wrap; -4/54 and -3/52 change the letter and wrap between z and a.
         */
        final void handleKey(int key)
        {
            switch (key)
            {
                default: break;

                case -5:
                case 53:
                    // The country is stored before the display switches to nameEntry.
                    midlet.country = regions[letterIndex][itemIndex];
                    showNameEntry();
                    break;

                case -2:
                case 56:
                    // Down wraps from the last entry to the first: in a row of 7, index 6 goes to
                    // 0.
                    itemIndex = itemIndex >= regions[letterIndex].length - 1 ? 0 : itemIndex + 1;
                    return;

                case -1:
                case 50:
                    // Up wraps from the first entry to the last: in a row of 7, index 0 goes to 6.
                    itemIndex = itemIndex <= 0 ? itemIndex + (regions[letterIndex].length - 1) : itemIndex - 1;
                    return;

                case -4:
                case 54:
                    letterIndex = letterIndex >= 25 ? 0 : letterIndex + 1;
                    // Rows differ in length, so the entry index restarts at 0: index 10 in the s
                    // row would be past the end of the 5-entry t row.
                    itemIndex = 0;
                    return;

                case -3:
                case 52:
                    // From a, letterIndex 0 becomes 25, so the strip jumps to its scrolled window
                    // ending in z.
                    letterIndex = letterIndex <= 0 ? letterIndex + 25 : letterIndex - 1;
                    itemIndex = 0;
                    return;
            }
        }
    }

    /**
     * Starts the game-loop thread, unless the caller is the thread already stored in thread; in
     * that case nothing happens.
     */
    final void startThread()
    {
        if (Thread.currentThread() != thread)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Builds the stage for level. It is called from the constructor and from paint when the
     * loading count reaches 5. The score images are ensured first, then the previous stage and its
     * images are released, and then the new anonymous Stage loads its own images in its
     * initializer. Any level other than 1, 2 or 3 leaves stage null.
     */
    private void startLevel()
    {
        loadScoreAssets();
        // unloadLevel also drops nameEntry and countryPicker; the results screen creates nameEntry
        // again.
        unloadLevel();
        switch (level)
        {
            case 1:
                // Level 1, a memory game: the stage shows a random sequence of poses, and the
                // player then repeats it with digit keys. Scoring over 80 percent lengthens the
                // next sequence by one move and shortens the delay between moves; a lower score
                // ends the game.
                stage = new Stage(this)
                {
                    Image[] frames;
                    Image[] hands;
                    Image marker;
                    // maxMoves is the sequence length; it starts at 5 and grows by one for each
                    // passed round.
                    int maxMoves;
                    // expected holds the shown poses and entered the keyed ones; resetArrays sizes
                    // both to maxMoves.
                    int[] expected, entered;
                    // state is 1 or 2 while the sequence is shown, -4 for the curtain into input,
                    // 4 during input, -5 for the curtain after a pass and -12 after a failure.
                    // counter sets the delay between moves and later counts Game Over frames.
                    // offset is the first entry drawSequence shows, and index is only a loop
                    // variable in drawLanes.
                    int ticks, counter, correct, state, offset, index;

                    {
                        // background is a canvas field that unloadLevel cleared before this
                        // initializer runs, and draw paints it first on every frame.
                        background = loadImage("/r/l1/bg1.png");
                        movesImage = loadImage("/r/moves.png");
                        marker = loadImage("/r/l1/x2.png");
                        frames = new Image[8];
                        for (int i = 0; i < frames.length; i++)
                        {
                            frames[i] = loadImage("/r/l1/" + i + ".png");
                        }
                        hands = new Image[3];
                        for (int i = 0; i < hands.length; i++)
                        {
                            hands[i] = loadImage("/r/l1/h" + i + ".png");
                        }
                        // The level opens by showing the sequence. maxMoves must be set before
                        // resetArrays, which sizes both arrays from it; counter 200 gives 22
                        // frames per shown move.
                        state = 1;
                        maxMoves = 5;
                        counter = 200;
                        resetArrays();
                        // Nulling logoImage drops the reference to the old logo before the new
                        // load.
                        logoImage = null;
                        logoImage = loadImage("/r/lv.png");
                        // The score images are loaded by this point, so this call only sets
                        // outcome to 1.
                        loadScoreAssets();
                    }

                    // Only state 4 reads keys. Codes 49 to 56, the MIDP digit keys 1 to 8, become
                    // poses 0 to 7; any other key, and every key after maxMoves entries, is
                    // ignored.
                    final void handleKey(int key)
                    {
                        switch (state)
                        {
                            default:
                                break;

                            case 4:
                                if (key < 49 || key > 56 || maxMoves == progress)
                                {
                                    return;
                                }

                                pose = key - 49; // key codes start at 49
                                entered[progress] = pose;
                                // Each correct entry counts toward the pass test in update and
                                // adds one point to the score held in phase.
                                if (expected[progress] == entered[progress])
                                {
                                    correct++;
                                    phase++;
                                }
                                if (progress < maxMoves)
                                {
                                    // Once five entries are shown, offset moves with progress so
                                    // that drawSequence keeps only the last five: entering the
                                    // sixth move makes offset 1 and shows entries 1 to 5.
                                    if (progress >= 5)
                                    {
                                        offset++;
                                    }
                                    progress++;
                                }
                        }
                    }

                    // Draws the background, the lanes and the player. drawPlayer also advances the
                    // curtain states, so state can change during a draw.
                    final void draw(Graphics g)
                    {
                        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawLanes(g);
                        drawPlayer(g);

                        switch (outcome)
                        {
                            default: break;

                            case -1:
                                // update set counter to 0 on failure, so Game Over shows for 10
                                // frames before screen 11, the results screen.
                                counter++;
                                TextRenderer.drawString(g, "Game Over", width / 2, height / 2, font);
                                if (counter == 10)
                                {
                                    screen = 11;
                                }
                        }
                    }

                    // Draws the player for the current state. States 1 to 3 and -11 show the
                    // demonstrated pose with its key digit and a hand image; state 4 shows the
                    // keyed pose. States -5 and -4 run the curtain transitions and change state
                    // when they finish.
                    private void drawPlayer(Graphics g)
                    {
                        switch (state)
                        {
                            default: break;

                            case -11:
                            case 1:
                            case 2:
                            case 3:
                                switch (pose)
                                {
                                    default: break;

                                    case 0:
                                        // Each pose has its own x offset, and the hand offsets below
                                        // must stay in step with it.
                                        g.drawImage(frames[pose], width / 2 - 33, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        // pose is 0 before any move has been chosen, so the digit
                                        // appears only once a move has been shown.
                                        if (progress != 0)
                                        {
                                            g.drawImage(digitImages[pose + 1], width / 2, height - 20 - 88, Graphics.BOTTOM | Graphics.HCENTER);
                                        }
                                        g.drawImage(hands[0], width / 2 - 33 + 18, height - 20 - 88 + 13, Graphics.TOP | Graphics.LEFT);
                                        break;

                                    case 1:
                                        g.drawImage(frames[pose], width / 2 - 28, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawImage(digitImages[pose + 1], width / 2, height - 20 + 18, Graphics.BOTTOM | Graphics.HCENTER);
                                        g.drawImage(hands[0], width / 2 - 28 + 7, height - 20 - 60, Graphics.TOP | Graphics.LEFT);
                                        break;

                                    case 2:
                                        g.drawImage(frames[pose], width / 2 - 28, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawImage(digitImages[pose + 1], 30, height - 20 - 50, Graphics.BOTTOM | Graphics.HCENTER);
                                        g.drawImage(hands[1], width / 2 - 28 + 9, height - 20 - 66, Graphics.TOP | Graphics.LEFT);
                                        break;

                                    case 3:
                                        g.drawImage(frames[pose], width / 2 - 28, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawImage(digitImages[pose + 1], width - 30, height - 20 - 50, Graphics.BOTTOM | Graphics.HCENTER);
                                        g.drawImage(hands[2], width / 2 - 28 + 21, height - 20 - 65, Graphics.TOP | Graphics.LEFT);
                                        break;

                                    case 4:
                                        g.drawImage(frames[pose], width / 2 - 40, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawImage(digitImages[pose + 1], 30, height - 20 - 50, Graphics.BOTTOM | Graphics.HCENTER);
                                        g.drawImage(hands[1], width / 2 - 40 + 29, height - 20 - 78, Graphics.TOP | Graphics.LEFT);
                                        break;

                                    case 5:
                                        g.drawImage(frames[pose], width / 2 - 40, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawImage(digitImages[pose + 1], width - 30, height - 20 - 50, Graphics.BOTTOM | Graphics.HCENTER);
                                        g.drawImage(hands[2], width / 2 - 40 + 25, height - 20 - 78, Graphics.TOP | Graphics.LEFT);
                                        break;

                                    case 6:
                                        g.drawImage(frames[pose], width / 2 - 34, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawImage(digitImages[pose + 1], 20, height - 20 - 50, Graphics.BOTTOM | Graphics.HCENTER);
                                        g.drawImage(hands[1], width / 2 - 34 + 17, height - 20 - 71, Graphics.TOP | Graphics.LEFT);
                                        break;

                                    case 7:
                                        g.drawImage(frames[pose], width / 2 - 34, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        g.drawImage(digitImages[pose + 1], width - 15, height - 20 - 49, Graphics.BOTTOM | Graphics.HCENTER);
                                        g.drawImage(hands[2], width / 2 - 34 + 25, height - 20 - 71, Graphics.TOP | Graphics.LEFT);
                                }
                                break;

                            case 4:
                                // During input the pose keyed last is drawn at the same x offsets
                                // as in the demonstration, without a digit or hand.
                                switch (pose)
                                {
                                    default: break;

                                    case 0:
                                        g.drawImage(frames[pose], width / 2 - 33, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        break;

                                    case 1:
                                        g.drawImage(frames[pose], width / 2 - 28, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        break;

                                    case 2:
                                        g.drawImage(frames[pose], width / 2 - 28, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        break;

                                    case 3:
                                        g.drawImage(frames[pose], width / 2 - 28, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        break;

                                    case 4:
                                        g.drawImage(frames[pose], width / 2 - 40, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        break;

                                    case 5:
                                        g.drawImage(frames[pose], width / 2 - 40, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        break;

                                    case 6:
                                        g.drawImage(frames[pose], width / 2 - 34, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                        break;

                                    case 7:
                                        g.drawImage(frames[pose], width / 2 - 34, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                }
                                drawSequence(g);
                                drawScore(g, 10, 10);
                                break;

                            case -5:
                                g.drawImage(frames[0], width / 2 - 33, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                g.setColor(0);
                                // The curtain after a pass. For width / 8 = 16 frames, ten black
                                // bars, 20 px apart and centred at x 10, 30 and so on, grow to
                                // ticks px wide over the old sequence; over the next 16 frames
                                // they shrink. Then the next round starts with progress and offset
                                // at 0 and arrays sized to the new maxMoves. ticks is still 0 from
                                // update.
                                if (ticks++ < width / 8)
                                {
                                    drawScore(g, 10, 10);
                                    drawSequence(g);
                                    for (int i = 0; i < 10; i++)
                                    {
                                        g.fillRect((i * 20) + 10 - ticks / 2, 0, ticks, height);
                                    }
                                }
                                else if (ticks < width / 4)
                                {
                                    g.drawImage(hands[0], width / 2 - 33 + 18, height - 20 - 88 + 13, Graphics.TOP | Graphics.LEFT);

                                    for (int i = 0; i < 10; i++)
                                    {
                                        g.fillRect((i * 20) + 10 - (width / 4 - ticks) / 2, 0, width / 4 - ticks, height);
                                    }
                                }
                                else
                                {
                                    // ticks is left at 33 here, above any counter / 10 after a
                                    // pass (at most 16), so advanceSequence picks the first move
                                    // on the next update.
                                    state = 2;
                                    progress = 0;
                                    offset = 0;
                                    resetArrays();
                                    g.drawImage(hands[0], width / 2 - 33 + 18, height - 20 - 88 + 13, Graphics.TOP | Graphics.LEFT);
                                }
                                break;

                            case -4:
                                g.drawImage(frames[0], width / 2 - 33, height - 20, Graphics.BOTTOM | Graphics.LEFT);
                                g.setColor(0);
                                // The curtain into input uses the same 16 closing and 16 opening
                                // frames, then enters state 4 with ticks 0, so update's wait after
                                // the last entry starts from zero.
                                if (ticks++ < width / 8)
                                {
                                    g.drawImage(hands[0], width / 2 - 33 + 18, height - 20 - 88 + 13, Graphics.TOP | Graphics.LEFT);
                                    for (int i = 0; i < 10; i++)
                                    {
                                        g.fillRect((i * 20) + 10 - ticks / 2, 0, ticks, height);
                                    }
                                }
                                else if (ticks < width / 4)
                                {
                                    g.drawImage(movesImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
                                    drawScore(g, 10, 10);
                                    for (int i = 0; i < 10; i++)
                                    {
                                        g.fillRect((i * 20) + 10 - (width / 4 - ticks) / 2, 0, width / 4 - ticks, height);
                                    }
                                }
                                else
                                {
                                    state = 4;
                                    ticks = 0;
                                    g.drawImage(movesImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
                                    drawScore(g, 10, 10);
                                    return;
                                }
                                break;
                        }
                    }

                    // Draws eight 7 px stripes from y 69 in alternating colours, then the floor
                    // from y 98. Five lines fan out from x 16 + 26 * i at y 100 to x 16 + 26 * i -
                    // 23 * (2 - i) at the bottom: the middle one (i = 2) is vertical at x 68, the
                    // first ends at -30 and the last at 166. Horizontal lines cross them every 8
                    // px from y 100.
                    private void drawLanes(Graphics g)
                    {
                        for (index = 0; index < 8; index++) {
                            if (index % 2 == 1) {
                                g.setColor(0x91b8a4);
                            } else {
                                g.setColor(0xd7d8ca);
                            }
                            g.fillRect(0, 69 + index * 7, width, 7);
                        }

                        g.setColor(0xd7d8ca);
                        g.fillRect(0, 98, width, 30);
                        g.setColor(0x91b8a4);
                        for (index = 0; index < 5; index++) {
                            g.drawLine(16 + index * 26, 100, 16 + index * 26 - 23 * (2 - index), height);
                            g.drawLine(0, 100 + 2 * index * 4, width, 100 + 2 * index * 4);
                        }
                    }

                    // Replaces both arrays with zeroed arrays of length maxMoves, so a new round
                    // can index 0 to maxMoves - 1. System.gc asks for the old arrays to be
                    // reclaimed.
                    private void resetArrays()
                    {
                        expected = null;
                        entered = null;
                        expected = new int[maxMoves];
                        entered = new int[maxMoves];
                        System.gc();
                    }

                    // Draws the keyed entries from offset to progress - 1 over the moves image, 12
                    // px apart from x 67, and puts a marker above each entry that differs from the
                    // shown move. With offset 1 and progress 6, five digits sit at x 67, 79, 91,
                    // 103 and 115.
                    private void drawSequence(Graphics g)
                    {
                        g.drawImage(movesImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
                        for (int i = offset, j = 0; i < progress; i++, j++)
                        {
                            g.drawImage(digitImages[entered[i] + 1], 77 + 12 * j - 10, height, Graphics.BOTTOM | Graphics.LEFT);

                            if (expected[i] != entered[i])
                            {
                                g.drawImage(marker, 77 + 12 * j - 10, height - 8, Graphics.BOTTOM | Graphics.LEFT);
                            }
                        }
                    }

                    // Advances the demonstration in states 1 to 3 and judges the round in state 4.
                    final void update()
                    {
                        switch (state)
                        {
                            default: break;

                            case 1:
                            case 2:
                            case 3:
                                advanceSequence();
                                break;

                            case 4:
                                // Judging waits until all maxMoves entries are in, then for
                                // counter / 10 + 2 more frames, so the last entry stays visible.
                                if (progress == maxMoves && ticks++ > counter / 10)
                                {
                                    // The integer percentage of correct entries must be over 80 to
                                    // pass. At 5 moves only 5 right passes, since 4 gives exactly
                                    // 80; at 6 moves, 5 right gives 83 and passes.
                                    int success = (100 * correct) / maxMoves;
                                    if (success > 80)
                                    {
                                        state = -5;
                                        maxMoves++;
                                        // After each pass counter drops by 40 until it would go
                                        // below 100, then alternates: 200, 160, 120, 80, 100, 60,
                                        // 100, 60. Each move is shown for counter / 10 + 2 frames.
                                        if (counter < 100)
                                        {
                                            counter = 100;
                                        }
                                        else
                                        {
                                            counter -= 40;
                                        }
                                        correct = 0;
                                        ticks = 0;
                                    }
                                    else
                                    {
                                        // counter restarts at 0 as the Game Over frame count in
                                        // draw. State -12 matches no drawPlayer case, so only the
                                        // background and lanes remain under the message.
                                        counter = 0;
                                        state = -12;
                                        setOutcome(-1);
                                    }
                                }
                                break;
                        }
                    }

                    // shows the next random move until the whole sequence has been played
                    private void advanceSequence()
                    {
                        // A new move is chosen once ticks has passed counter / 10: with counter
                        // 200 that happens every 22 calls, with ticks restarting at 0 after each
                        // move.
                        if (ticks++ > counter / 10)
                        {
                            // After the last move has been shown for its full delay, control
                            // passes to the input curtain, with progress, pose and ticks reset for
                            // keying.
                            if (progress == maxMoves)
                            {
                                state = -4;
                                progress = 0;
                                pose = 0;
                                ticks = 0;
                                return;
                            }

                            // Masking the sign bit keeps the remainder in 0 to 7. A repeat is
                            // replaced by the next pose, 7 wrapping to 0, so a move never equals
                            // the current pose.
                            int nextPose = (random.nextInt() & 0x7fffffff) % 8;
                            if (pose == nextPose)
                            {
                                pose = (pose + 1) % 8;
                            }
                            else
                            {
                                pose = nextPose;
                            }
                            expected[progress] = pose;
                            ticks = 0;
                            progress++;
                        }
                    }
                };
                break;

            case 2:
                // Level 2, a balancing game: barX is the position of the bar drawn on the base,
                // and the pose drawn depends on how far the bar is from the centre. Each pose
                // pushes the bar by a fixed amount, left for poses 0 to 3 and right for 4 to 6. A
                // held key pushes it the other way, and crossing either edge ends the game. swing
                // adds to every push as time passes.
                stage = new Stage(this)
                {
                    GradientPainter gradient;
                    Image[] dancers;
                    Image hat, bell, tile, base, w0, w2, w1, w4;
                    // barX is the bar's x. swing adds tenths of a pixel to every push. hold counts
                    // frames of the effect drawn after the bar enters a zone, and lastPose is the
                    // zone that count belongs to. pendingMove is 4 or 2 while a key is held and 0
                    // otherwise. counter counts Game Over frames.
                    int counter, barX, swing, hold, lastPose, pendingMove;

                    {
                        background = loadImage("/r/l2/bg.png");

                        dancers = new Image[7];
                        for (int i = 0; i < dancers.length; i++)
                        {
                            dancers[i] = loadImage("/r/l2/d" + i + ".png");
                        }

                        w0 = loadImage("/r/l2/w0.png");
                        w1 = loadImage("/r/l2/w1.png");
                        w2 = loadImage("/r/l2/w2.png");
                        w4 = loadImage("/r/l2/w4.png");

                        hat = loadImage("/r/l2/h.png");
                        bell = loadImage("/r/l2/bz.png");
                        tile = loadImage("/r/l2/t.png");
                        base = loadImage("/r/l2/b.png");

                        gradient = new GradientPainter(GameCanvas.this, null);
                        // The stored size cuts the gradient to rows 0 to 99, the sky band that
                        // draw fills.
                        gradient.setSize(width, 100);

                        // The bar starts at the centre, 64, inside pose 3's zone.
                        barX = width / 2;
                    }

                    // Keys only set pendingMove. movePlayer applies it on every update until
                    // keyReleased clears it, so holding a key keeps pushing.
                    final void handleKey(int key)
                    {
                        switch (key)
                        {
                            default:
                                break;

                            case -4:
                            case 54:
                                pendingMove = 4;
                                break;

                            case -3:
                            case 52:
                                pendingMove = 2;
                        }
                    }

                    // Order matters: drawDancers moves barX by the pose's push before drawBase
                    // checks the edges, and update then picks the next pose and applies the
                    // player's push.
                    final void draw(Graphics g)
                    {
                        gradient.drawGradient(g, 0, 0, width, 100, 0x66ccfe, 0xb7f4fe, gradient.verticalKey);
                        g.drawImage(background, 0, height, Graphics.BOTTOM | Graphics.LEFT);

                        drawScore(g, 10, 10);
                        drawDancers(g);
                        g.drawImage(hat, width / 2, 31, Graphics.TOP | Graphics.HCENTER);
                        switch (pose)
                        {
                            case 0:
                            // The bell image is drawn only in the two outermost zones, poses 0 and
                            // 6.
                            case 6: g.drawImage(bell, width / 2, 47, Graphics.TOP | Graphics.HCENTER); break;
                        }
                        drawBase(g);

                        switch (outcome)
                        {
                            default: break;
                            case -1:
                                // counter starts at 0 and is incremented only here, so Game Over
                                // shows for 25 frames before the results screen.
                                counter++;
                                TextRenderer.drawString(g, "Game Over", width / 2, height / 2, font);

                                if (counter == 25)
                                {
                                    screen = 11;
                                }
                        }
                    }

                    // Draws the base and a 6 by 19 white bar with a black core at barX. If barX
                    // has left 6 to 122, the game ends and barX is put back at 8 or 120, so the
                    // bar stays drawn near that edge.
                    private void drawBase(Graphics g)
                    {
                        g.drawImage(base, width / 2, height - 10, Graphics.BOTTOM | Graphics.HCENTER);
                        g.setColor(255, 255, 255);
                        g.fillRect(barX - 3, height - 27, 6, 19);
                        g.setColor(0, 0, 0);
                        g.fillRect(barX - 2, height - 26, 4, 17);

                        if (barX < width / 2 - 58)
                        {
                            barX = width / 2 - 56;
                            // Later frames find outcome already -1, so the loss is recorded once
                            // and savedScore keeps the score from that moment.
                            if (outcome != -1)
                            {
                                setOutcome(-1);
                                loadImage("/r/go.png");
                            }
                        }
                        else
                        {
                            if (barX > width / 2 + 58)
                            {
                                barX = width / 2 + 56;
                                if (outcome != -1)
                                {
                                    setOutcome(-1);
                                }
                            }
                        }
                    }

                    // draws the current pose and lets it push the staff towards its side
                    private void drawDancers(Graphics g)
                    {
                        switch (pose)
                        {
                            case 0:
                                g.drawImage(dancers[pose], width / 2, 39, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 - 41 + 9, 63, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 + 35 - 9, 48, Graphics.TOP | Graphics.HCENTER);

                                switch (lastPose)
                                {
                                    case 0:
                                        // update resets hold when the bar enters this zone, so the
                                        // pair of effect images shows only for the zone's first 3
                                        // frames.
                                        if (hold++ < 3)
                                        {
                                            g.drawImage(w0, width / 2 - 52 + 9, 61, Graphics.TOP | Graphics.HCENTER);
                                            g.drawImage(w0, width / 2 + 27 - 9, 41, Graphics.TOP | Graphics.HCENTER);
                                        }
                                        break;
                                }
                                // Pose 0 pushes left by 2.2 px plus swing / 10, and integer
                                // division truncates: barX 20 with swing 0 becomes (200 - 22) / 10
                                // = 17.
                                barX = (10 * barX - 22 - swing) / 10;
                                break;

                            case 1:
                                g.drawImage(dancers[pose], width / 2 + 1, 43, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 - 41 + 11, 53, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 + 39 - 9, 48, Graphics.TOP | Graphics.HCENTER);

                                switch (lastPose)
                                {
                                    case 1:
                                        if (hold++ < 3)
                                        {
                                            g.drawImage(w1, width / 2 - 48 + 11, 53, Graphics.TOP | Graphics.HCENTER);
                                            g.drawImage(w1, width / 2 + 25 - 9, 43, Graphics.TOP | Graphics.HCENTER);
                                        }
                                        break;
                                }

                                // Pose 1 pushes left by 1.8 px: barX 30 becomes (300 - 18) / 10 =
                                // 28.
                                barX = (10 * barX - 18 - swing) / 10;
                                break;

                            case 2:
                                g.drawImage(dancers[pose], width / 2 + 1, 47, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 - 41 + 10, 55, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 + 39 - 8, 50, Graphics.TOP | Graphics.HCENTER);

                                switch (lastPose)
                                {
                                    case 2:
                                        if (hold++ < 3)
                                        {
                                            g.drawImage(w1, width / 2 - 48 + 9, 53, Graphics.TOP | Graphics.HCENTER);
                                            g.drawImage(w1, width / 2 + 25 - 9, 46, Graphics.TOP | Graphics.HCENTER);
                                        }
                                        break;
                                }
                                // Pose 2 pushes left by 1.2 px: barX 50 becomes (500 - 12) / 10 =
                                // 48.
                                barX = (10 * barX - 12 - swing) / 10;
                                break;

                            case 3:
                                g.drawImage(dancers[pose], width / 2, 50, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 - 41 + 9, 53, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 + 39 - 9, 53, Graphics.TOP | Graphics.HCENTER);

                                // Even the centre pose pushes left, by 0.8 px: barX 64 becomes
                                // (640 - 8) / 10 = 63, so an unattended bar drifts out of the
                                // centre. This pose draws no effect images.
                                barX = (10 * barX - 8 - swing) / 10;
                                break;

                            case 4:
                                g.drawImage(dancers[pose], width / 2 + 1, 47, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 - 41 + 11, 51, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 + 39 - 9, 56, Graphics.TOP | Graphics.HCENTER);

                                switch (lastPose)
                                {
                                    case 4:
                                        if (hold++ < 3)
                                        {
                                            g.drawImage(w4, 19 + width / 2 - 48, 46, Graphics.TOP | Graphics.HCENTER);
                                            g.drawImage(w4, 19 + width / 2 + 25, 53, Graphics.TOP | Graphics.HCENTER);
                                        }
                                        break;
                                }

                                // The right-side poses push right by the same steps: pose 4 turns
                                // barX 70 into (700 + 12) / 10 = 71.
                                barX = (10 * barX + 12 + swing) / 10;
                                break;

                            case 5:
                                g.drawImage(dancers[pose], width / 2, 44, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 - 41 + 10, 46, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 + 39 - 10, 54, Graphics.TOP | Graphics.HCENTER);

                                switch (lastPose)
                                {
                                    case 5:
                                        if (hold++ < 3)
                                        {
                                            g.drawImage(w1, 26 + 9 + width / 2 - 48, 43, Graphics.TOP | Graphics.HCENTER);
                                            g.drawImage(w1, 30 + 25 - 9 + width / 2, 53, Graphics.TOP | Graphics.HCENTER);
                                        }
                                        break;
                                }

                                // Pose 5 pushes right by 1.8 px: barX 90 becomes (900 + 18) / 10 =
                                // 91.
                                barX = (10 * barX + 18 + swing) / 10;
                                break;

                            case 6:
                                g.drawImage(dancers[pose], width / 2 + 1, 39, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 - 37 + 9, 44, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(tile, width / 2 + 38 - 9, 59, Graphics.TOP | Graphics.HCENTER);

                                switch (lastPose)
                                {
                                    case 6:
                                        if (hold++ < 3)
                                        {
                                            g.drawImage(w2, width / 2 - 52 + 25 + 9, 41, Graphics.TOP | Graphics.HCENTER);
                                            g.drawImage(w2, width / 2 + 27 + 25 - 9, 61, Graphics.TOP | Graphics.HCENTER);
                                        }
                                        break;
                                }

                                // Pose 6 pushes right by 2.2 px: barX 110 becomes (1100 + 22) / 10
                                // = 112.
                                barX = (10 * barX + 22 + swing) / 10;
                        }
                    }

                    // Any key release stops the push, whichever key was released.
                    final void handleRelease()
                    {
                        pendingMove = 0;
                    }

                    final void update()
                    {
                        // every five seconds the staff gets harder to balance
                        if (outcome != -1 && (seconds + 1) % 5 == 0)
                        {
                            // The test passes as soon as seconds reaches 4, and seconds is then
                            // reset to 0. Each pass adds 2 to swing and one point to the score in
                            // phase. After the loss the test is skipped, which freezes both.
                            swing += 2;
                            phase++;
                            seconds = 0;
                        }

                        // Chooses the pose from barX: 60 to 68 is pose 3. The 18 px zones outward
                        // are 42 to 58 for pose 2, 24 to 40 for pose 1, up to 22 for pose 0, 70 to
                        // 86 for pose 4, 88 to 104 for pose 5 and 106 to 122 for pose 6. The
                        // values 23, 41, 59, 69, 87 and 105 match no zone and keep the previous
                        // pose.
                        if (barX > width / 2 - 5 && barX < width / 2 + 5)
                        {
                            pose = 3;
                        }
                        else
                        {
                            if (barX > width / 2 - 5 - 18 && barX < width / 2 - 5)
                            {
                                pose = 2;

                                // Entering a new zone restarts hold, so drawDancers shows that
                                // zone's effect images for its first 3 frames.
                                if (lastPose != 2)
                                {
                                    lastPose = 2;
                                    hold = 0;
                                }
                            }
                            else
                            {
                                if (barX > width / 2 - 5 - 18 * 2 && barX < width / 2 - 5 - 18)
                                {
                                    pose = 1;

                                    if (lastPose != 1)
                                    {
                                        lastPose = 1;
                                        hold = 0;
                                    }
                                }
                                else
                                {
                                    if (barX > width / -2 - 5 - 18 * 3 && barX < width / 2 - 5 - 18 * 2)
                                    {
                                        pose = 0;

                                        if (lastPose != 0)
                                        {
                                            lastPose = 0;
                                            hold = 0;
                                        }
                                    }
                                    else
                                    {
                                        if (barX > width / 2 + 5 && barX < width / 2 + 5 + 18)
                                        {
                                            pose = 4;

                                            if (lastPose != 4)
                                            {
                                                lastPose = 4;
                                                hold = 0;
                                            }
                                        }
                                        else
                                        {
                                            if (barX > width / 2 + 5 + 18 && barX < width / 2 + 5 + 18 * 2)
                                            {
                                                pose = 5;

                                                if (lastPose != 5)
                                                {
                                                    lastPose = 5;
                                                    hold = 0;
                                                }
                                            }
                                            else
                                            {
                                                if (barX > width / 2 + 5 + 18 * 2 && barX < width / 2 + 5 + 18 * 3)
                                                {
                                                    pose = 6;

                                                    if (lastPose != 6)
                                                    {
                                                        lastPose = 6;
                                                        hold = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The player's push comes after the pose is chosen, so it affects the zone
                        // read on the next frame.
                        movePlayer();
                    }

                    private void movePlayer()
                    {
                        switch (pendingMove)
                        {
                            default: break;
                            // A held -4/54 key moves the bar right by 4 px plus swing / 10: barX
                            // 64 with swing 0 becomes (640 + 20) / 10 + 2 = 68. The -3/52 key
                            // gives (640 - 20) / 10 - 2 = 60.
                            case 4: barX = (10 * barX + 20 + swing) / 10 + 2; break;
                            case 2: barX = (10 * barX - 20 - swing) / 10 - 2;
                        }
                        // These edges, below 5 or above 119, are checked after the player's push
                        // and clamp barX to 6 or 118; drawBase checks 6 and 122 after the pose's
                        // push.
                        if (barX < width / 2 - 59)
                        {
                            barX = width / 2 - 58;
                            if (outcome != -1)
                            {
                                setOutcome(-1);
                                loadImage("/r/go.png");
                            }
                        }

                        if (barX > width / 2 + 55)
                        {
                            barX = width / 2 + 54;
                            if (outcome != -1)
                            {
                                setOutcome(-1);
                                loadImage("/r/go.png");
                            }
                        }
                    }
                };
                break;

            case 3:
                // Level 3, a timing game: a power meter and then a focus meter sweep back and
                // forth, and the fire key stops each one. If both stop within one cell of their
                // random targets, the stack breaks for two points, and the next round has one more
                // piece and faster meters. Otherwise the frame image slides down and the game
                // ends.
                stage = new Stage(this)
                {
                    GradientPainter gradient;
                    Image[] hands;
                    Image[] eyes;
                    Image powerLabel, powerCell, emptyCell, focusLabel, focusCell, banner;
                    Image head;
                    Image frame, base0, base1;
                    int[] pieces;
                    // count is the number of pieces and is kept in step with pieces.length.
                    int count;
                    int powerTarget;
                    int focusTarget;
                    int power, focus;
                    // meterMode drives the meters and the crane. state is 0 in play, 1 for the
                    // closing curtain after a hit and 2 for the opening one.
                    int meterMode, state;
                    // ticks times the strike, outcome and curtain animations and is reset between
                    // them. speed sets the meter step, (speed + 10) / 10. index is only
                    // drawRails's loop variable.
                    int ticks, speed, index;

                    {
                        background = loadImage("/r/l3/bg1.png");

                        hands = new Image[3];
                        for (int i = 0; i < hands.length; i++)
                        {
                            hands[i] = loadImage("/r/l3/h" + i + ".png");
                        }

                        eyes = new Image[2];
                        for (int i = 0; i < eyes.length; i++)
                        {
                            eyes[i] = loadImage("/r/l7/s" + i + ".png");
                        }

                        powerLabel = loadImage("/r/p.png");
                        powerCell = loadImage("/r/r.png");
                        emptyCell = loadImage("/r/w.png");
                        focusLabel = loadImage("/r/e.png");
                        focusCell = loadImage("/r/g.png");

                        loadImage("/r/l2/cr.png");
                        banner = loadImage("/r/l3/zt.png");
                        head = loadImage("/r/l3/hd.png");
                        base0 = loadImage("/r/l3/s0.png");
                        base1 = loadImage("/r/l3/s1.png");
                        frame = loadImage("/r/l3/f.png");

                        // There is one piece at the start. pieces is read only for its length,
                        // which grows by one per broken stack.
                        pieces = new int[1];

                        gradient = new GradientPainter(GameCanvas.this, null);
                        // The stored height equals the 136 rows that draw asks for, so the
                        // gradient is cut only by the screen.
                        gradient.setSize(width, 136);

                        // speed 11 gives a meter step of (11 + 10) / 10 = 2 per frame.
                        speed = 11;
                        count = 1;

                        // Starts the first round with outcome 0, state 0, the power meter rising
                        // and fresh targets.
                        resetState();
                        randomizeTargets();
                    }

                    // All of this level's frame logic runs in draw and handleKey, so update and
                    // handleRelease do nothing.
                    final void update() { }

                    final void handleRelease() { }

                    // Reads only the -5/53 key, and only in state 0. Stopping the power meter
                    // stores its value and starts the focus meter from 0; stopping the focus meter
                    // stores that value and judges both. In modes 3 and -2 the key does nothing,
                    // so the strike cannot be interrupted.
                    final void handleKey(int key)
                    {
                        switch (key)
                        {
                            default:
                                break;

                            case -5:
                            case 53:
                                switch (state)
                                {
                                    case 0:
                                        switch (meterMode)
                                        {
                                            default:
                                                break;
                                            case 2:
                                            case 1:
                                                power = progress;
                                                progress = 0;
                                                meterMode = 4;
                                                break;

                                            case 5:
                                            case 4:
                                                // The stored values are raw meter positions from 0
                                                // to 118, and the test divides them by 6. power 60
                                                // gives 10, which passes for targets 9 to 11.
                                                focus = progress;
                                                meterMode = 3;

                                                // both bars must stop within one cell of their targets
                                                if (power / 6 < powerTarget - 1 || power / 6 > powerTarget + 1 || focus / 6 < focusTarget - 1 || focus / 6 > focusTarget + 1)
                                                {
                                                    // A miss records the score and leaves outcome 0 with
                                                    // meterMode 3, so drawCrane still plays the strike
                                                    // and then the falling frame before it declares the
                                                    // game lost.
                                                    setOutcome(0);
                                                    return;
                                                }
                                                // A hit sets outcome directly, leaving savedScore
                                                // untouched. drawCrane's outcome 1 branch then adds
                                                // two points.
                                                outcome = 1;
                                        }
                                }
                                return;
                        }
                    }

                    // Puts the round back to its start: outcome 0 (not yet judged), state 0 and
                    // the power meter rising.
                    private void resetState()
                    {
                        outcome = 0;
                        state = 0;
                        meterMode = 1;
                    }

                    private void randomizeTargets()
                    {
                        // Targets fall in 5 to 16. The marker at 45 + powerTarget * 5 sits on
                        // meter cell powerTarget - 1 of the 16 cells.
                        powerTarget = (random.nextInt() & 0x7fffffff) % 12 + 5;
                        focusTarget = (random.nextInt() & 0x7fffffff) % 12 + 5;
                    }

                    // Draws the sky, background, rails, meters and crane, then the banner and the
                    // score. drawMeters moves the meter values and drawCrane runs the strike and
                    // the outcome, so the state checked below may have changed during this call.
                    final void draw(Graphics g)
                    {
                        gradient.drawGradient(g, 0, 0, width, 136, 0x66ccfe, 0xb7f4fe, gradient.verticalKey);
                        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

                        drawRails(g);
                        drawMeters(g);

                        drawCrane(g);
                        g.drawImage(banner, width / 2, height - 18, Graphics.BOTTOM | Graphics.HCENTER);
                        drawScore(g, 0, height);

                        switch (state)
                        {
                            default: break;

                            case 1:
                                // The closing curtain: drawCrane leaves ticks at 21, so ticks - 20
                                // counts from 1 to 16 as the bars widen.
                                if (ticks - 20 < width / 8)
                                {
                                    // At ticks 35 the stack gains a piece and speed rises by 11,
                                    // so the meter step grows from 2 to 3 to 4 over successive
                                    // hits. outcome is set to -1 directly, so on the next frame
                                    // drawCrane draws no stack; resetState returns outcome to 0
                                    // before state 0 can read it.
                                    if (ticks - 20 == width / 8 - 1)
                                    {
                                        outcome = -1;
                                        pieces = null;
                                        pieces = new int[++count];
                                        speed += 11;
                                    }
                                    ticks++;
                                    for (int i = 0; i < 10; i++)
                                    {
                                        g.setColor(0);
                                        g.fillRect((i * 20) + 10 - (ticks - 20) / 2, 0, ticks - 20, height);
                                    }
                                    break;
                                }
                                // Once the curtain is closed the next round is prepared: an empty
                                // meter and new targets, followed by the opening curtain.
                                progress = 0;
                                ticks = 0;
                                resetState();
                                randomizeTargets();
                                state = 2;
                                return;

                            case 2:
                                // The opening curtain narrows the bars over 32 frames. The power
                                // meter already runs underneath, because resetState set meterMode
                                // 1.
                                ticks++;

                                if (ticks < width / 4)
                                {
                                    for (int i = 0; i < 10; i++)
                                    {
                                        g.setColor(0);
                                        g.fillRect((i * 20) + 10 - (width / 4 - ticks) / 2, 0, width / 4 - ticks, height);
                                    }
                                }
                                else
                                {
                                    // After 32 frames play resumes in state 0, with ticks at 0 for
                                    // the next strike animation.
                                    state = 0;
                                    seconds = 0;
                                    ticks = 0;
                                }
                                break;

                            case 0:
                                switch (outcome)
                                {
                                    default: break;

                                    case -1:
                                        power++;
                                        TextRenderer.drawString(g, "Game Over", width / 2, height / 2, font);

                                        // power was zeroed by drawCrane on the miss, so Game Over
                                        // shows for 20 frames.
                                        if (power == 20)
                                        {
                                            screen = 11;
                                        }
                                }
                        }
                    }

                    // Draws the floor from y 87 with the same fan of lines as level 1, starting at
                    // y 90.
                    private void drawRails(Graphics g)
                    {
                        g.setColor(0xd7d8ca);
                        g.fillRect(0, 87, width, 41);
                        g.setColor(0x91b8a4);
                        for (index = 0; index < 5; index++) {
                            g.drawLine(16 + index * 26, 90, 16 + index * 26 - 23 * (2 - index), height);
                            g.drawLine(0, 90 + 2 * index * 4, width, 90 + 2 * index * 4);
                        }
                    }

                    // Draws one base0 per piece, each 3 px above the previous: the first one's
                    // bottom sits at y 97, the second at 94.
                    private void drawStack(Graphics g)
                    {
                        for (int i = 0; i < pieces.length; i++)
                        {
                            g.drawImage(base0, width / 2, height - 18 - 19 - 3 * i + 6, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }

                    // Uses the same positions as drawStack with base1, for the broken stack after
                    // a hit.
                    private void drawStackHighlight(Graphics g)
                    {
                        for (int i = 0; i < pieces.length; i++)
                        {
                            g.drawImage(base1, width / 2, height - 18 - 19 - 3 * i + 6, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }

                    // Draws two rows of 16 empty cells, power at y 0 and focus at y 15, with right
                    // edges from x 50 to 125. It then fills value / 7 cells of each and finally
                    // draws the target markers. A full meter of 118 fills 16 cells.
                    private void drawMeters(Graphics g)
                    {
                        g.drawImage(powerLabel, 0, 0, Graphics.TOP | Graphics.LEFT);
                        for (int i = 0; i < 16; i++)
                        {
                            g.drawImage(emptyCell, 50 + i * 5, 0, Graphics.TOP | Graphics.RIGHT);
                        }
                        g.drawImage(focusLabel, 0, 15, Graphics.TOP | Graphics.LEFT);
                        for (int i = 0; i < 16; i++)
                        {
                            g.drawImage(emptyCell, 50 + i * 5, 15, Graphics.TOP | Graphics.RIGHT);
                        }

                        // meterMode drives the meters. 1 and 2 move power up and down. 4 and 5 move focus
                        // with power frozen. 3 and -2 show both frozen values.
                        switch (meterMode)
                        {
                            default: break;

                            case -2:
                            case 3:
                                for (int i = 0; i < focus / 7; i++)
                                {
                                    g.drawImage(focusCell, 50 + i * 5, 15, Graphics.TOP | Graphics.RIGHT);
                                }
                                for (int i = 0; i < power / 7; i++)
                                {
                                    g.drawImage(powerCell, 50 + i * 5, 0, Graphics.TOP | Graphics.RIGHT);
                                }
                                break;

                            case 1:
                                // The power value climbs by the step and turns back at 118; with
                                // step 2, a sweep from 0 to 118 takes 59 frames.
                                progress += (speed + 10) / 10;
                                if (progress > 118)
                                {
                                    meterMode = 2;
                                    progress = 118;
                                }
                                for (int i = 0; i < progress / 7; i++)
                                {
                                    g.drawImage(powerCell, 50 + i * 5, 0, Graphics.TOP | Graphics.RIGHT);
                                }
                                break;

                            case 2:
                                // Falling below 0 turns the meter upward again from 0.
                                progress -= (speed + 10) / 10;
                                if (progress < 0)
                                {
                                    meterMode = 1;
                                    progress = 0;
                                }
                                for (int i = 0; i < progress / 7; i++)
                                {
                                    g.drawImage(powerCell, 50 + i * 5, 0, Graphics.TOP | Graphics.RIGHT);
                                }
                                break;

                            case 4:
                                // The focus meter sweeps the same way while the stored power stays
                                // drawn.
                                progress += (speed + 10) / 10;
                                if (progress > 118)
                                {
                                    meterMode = 5;
                                    progress = 118;
                                }
                                for (int i = 0; i < progress / 7; i++)
                                {
                                    g.drawImage(focusCell, 50 + i * 5, 15, Graphics.TOP | Graphics.RIGHT);
                                }
                                for (int i = 0; i < power / 7; i++)
                                {
                                    g.drawImage(powerCell, 50 + i * 5, 0, Graphics.TOP | Graphics.RIGHT);
                                }
                                break;

                            case 5:
                                progress -= (speed + 10) / 10;
                                if (progress < 0)
                                {
                                    meterMode = 4;
                                    progress = 0;
                                }
                                for (int i = 0; i < progress / 7; i++)
                                {
                                    g.drawImage(focusCell, 50 + i * 5, 15, Graphics.TOP | Graphics.RIGHT);
                                }
                                for (int i = 0; i < power / 7; i++)
                                {
                                    g.drawImage(powerCell, 50 + i * 5, 0, Graphics.TOP | Graphics.RIGHT);
                                }
                                break;
                        }

                        g.drawImage(powerCell, 45 + powerTarget * 5, 0, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(focusCell, 45 + focusTarget * 5, 15, Graphics.TOP | Graphics.RIGHT);
                    }

                    // Draws the crane by meterMode: hand and head while the meters run, the strike
                    // frames in mode 3, and the result in mode -2. Hand and head rise with the
                    // stack: with 3 pieces the hand is 5 px and the head 6 px higher than with 1.
                    private void drawCrane(Graphics g)
                    {
                        switch (meterMode)
                        {
                            default: break;

                            case -2:
                                g.drawImage(hands[2], width / 2 + 8, height - 25 - 5 * (pieces.length / 2) + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                g.drawImage(head, width / 2 - 10, height - 44 - (pieces.length - 1) * 3 + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                switch (outcome)
                                {
                                    default: break;

                                    case 0:
                                        // On a miss ticks grows by 5 per frame. The frame slides
                                        // down while ticks is between 10 and 60 and rests until
                                        // 100, then the game ends. power is zeroed to count Game
                                        // Over frames.
                                        ticks += 5;
                                        if (ticks > 10 && ticks < 60)
                                        {
                                            // While ticks runs from 15 to 55, the frame's y moves
                                            // down by (ticks - 10) / 10, from 0 to 4 px. It then
                                            // rests 4 px down until ticks passes 100.
                                            g.drawImage(frame, width / 2 + 2, height - 70 - 2 * (pieces.length / 2) + (ticks - 10) / 10 + 3, Graphics.BOTTOM | Graphics.HCENTER);
                                        }
                                        else if (ticks >= 60 && ticks <= 100)
                                        {
                                            g.drawImage(frame, width / 2 + 2, height - 70 - 2 * (pieces.length / 2) + 4 + 3, Graphics.BOTTOM | Graphics.HCENTER);
                                        }
                                        else if (ticks > 100 && outcome != -1)
                                        {
                                            setOutcome(-1);
                                            power = 0;
                                        }
                                        drawStack(g);
                                        break;

                                    case 1:
                                        drawStackHighlight(g);
                                        // On a hit ticks counts from 0, the strike's reset, up to
                                        // 20. At 20 the curtain state starts and the score gains
                                        // 2; ticks ends at 21, which the curtain branch in draw
                                        // relies on.
                                        if (ticks <= 20)
                                        {
                                            switch (ticks)
                                            {
                                                default: break;
                                                case 20: state = 1; phase += 2;
                                            }
                                            ticks++;
                                        }
                                        break;
                                }
                                break;

                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                // While either meter runs, the crane holds hand frame 2 over the
                                // intact stack.
                                g.drawImage(hands[2], width / 2 + 8, height - 25 - 5 * (pieces.length / 2) + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                g.drawImage(head, width / 2 - 10, height - 44 - (pieces.length - 1) * 3 + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                drawStack(g);
                                break;

                            case 3:
                                // The strike steps through hand frames 1, 0 and 1, then switches
                                // to meterMode -2 on about the sixth frame, with ticks reset for the
                                // outcome branch.
                                if (ticks++ < 2)
                                {
                                    g.drawImage(hands[1], width / 2 + 8, height - 25 - 5 * (pieces.length / 2) + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                                else if (ticks < 4)
                                {
                                    g.drawImage(hands[0], width / 2 + 8, height - 25 - 5 * (pieces.length / 2) + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                                else if (ticks < 6)
                                {
                                    g.drawImage(hands[1], width / 2 + 8, height - 25 - 5 * (pieces.length / 2) + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                                else if (ticks < 8)
                                {
                                    g.drawImage(hands[2], width / 2 + 8, height - 25 - 5 * (pieces.length / 2) + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                    g.drawImage(head, width / 2 - 10, height - 44 - (pieces.length - 1) * 3 + 6, Graphics.BOTTOM | Graphics.HCENTER);
                                    meterMode = -2;
                                    ticks = 0;
                                }

                                drawStack(g);
                                break;
                        }
                    }
                };
                break;

            default:
                break;
        }
    }

    /**
     * Drops the stage, the name entry, the country picker and the background so their images can
     * be reclaimed, then asks for a collection. Code that needs nameEntry or countryPicker
     * afterwards creates them again, as keyPressed does on screens 11 and 6.
     */
    final void unloadLevel()
    {
        stage = null;
        nameEntry = null;
        countryPicker = null;
        background = null;

        System.gc();
    }

    /**
     * Loads the score box and digits only while they are missing, so every call after the first
     * loads nothing. Setting outcome to 1 means a stage built by startLevel does not start in a -1
     * Game Over state left by the last game.
     */
    final void loadScoreAssets()
    {
        if (scoreBox == null)
        {
            scoreBox = loadImage("/r/sc.png");
        }

        if (digitImages == null)
        {
            digitImages = new Image[10];
            for (int i = 0; i < digitImages.length; i++)
            {
                digitImages[i] = loadImage("/r/sn/" + i + ".png");
            }
        }

        outcome = 1;
    }

    /**
     * Draws the score box at x, y and the score in phase as up to three digits 12 px apart, from x
     * + 65. Score 47 draws 4 at x + 65 and 7 at x + 77; 305 draws 3, 0 and 5. From 1000 up only
     * the box is drawn.
     */
    public final void drawScore(Graphics g, int x, int y)
    {
        g.drawImage(scoreBox, x, y, Graphics.TOP | Graphics.LEFT);

        if (phase < 10)
        {
            g.drawImage(digitImages[phase], x + 65, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (phase <= 99)
        {
            g.drawImage(digitImages[phase / 10], x + 65, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(digitImages[phase % 10], x + 77, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (phase <= 999)
        {
            g.drawImage(digitImages[phase / 100], x + 65, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(digitImages[phase % 100 / 10], x + 77, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(digitImages[phase % 10], x + 89, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * savedScore keeps the score at the moment of the outcome; the submit screen passes it to
     * nameEntry.prepare.
     */
    final void setOutcome(int result)
    {
        outcome = result;
        savedScore = phase;
    }

    /**
     * run calls this once per loop; repaint only requests that paint run.
     */
    private void repaintScreen() { repaint(); }

    /**
     * Draws the current screen and also advances it: frame counters and stage updates run here,
     * once per paint. Screen -1 is the intro, -3 loading, 0 the story, 1 menus, 3 play, 6
     * submission, 10 the country picker, -10 the logo and 11 results.
     */
    public final void paint(Graphics g)
    {
        switch (screen)
        {
            case -1:
                drawIntroFade(g);
                return;

            case -3:
                // Loading counts frames. At 5, startLevel builds the stage during this paint; at
                // 11 the count is pulled back to 10, where it stays. keyPressed starts play only
                // at 10, so play cannot begin before the stage exists.
                progress++;
                switch (progress)
                {
                    default: break;

                    case 11:
                        progress--;
                        break;
                    case 5:
                        startLevel();
                }

                // The instructions stay on screen while loading; the bar shows only for counts 0
                // to 6.
                drawInstructions(g);
                drawProgressBar(g);
                return;

            case 0:
                clearScreen(g);
                // The story page comes from phase, with drawFade opening a curtain over it.
                drawStoryText(g);
                drawFade(g, width / 2, height / 2, width, height);
                return;

            case 1:
                menu.draw(g);
                return;

            case 3:
                if (!paused) {
                    // The stage draws before it updates, so in level 2 the pose's push and edge
                    // check run before the player's push. While paused neither runs, and the game
                    // stays frozen.
                    stage.draw(g);
                    stage.update();
                    return;
                }
                TextRenderer.drawString(g, "PAUSE", width / 2, height / 2 - 15, selectedFont);
                return;

            case 6:
                clearScreen(g);
                drawSubmitPrompt(g);
                return;

            case 10:
                clearScreen(g);
                countryPicker.draw(g);
                return;

            case -10:
                // Shows the image that drawIntroFade loaded into logoImage when the intro ended;
                // the fire key leaves it for the menu.
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;

            case 11:
                clearScreen(g);
                switch (outcome)
                {
                    default: break;

                    case -1:
                        g.setColor(255, 0, 0);
                }

                // The results screen titles the level just played, and drawScore below it shows
                // phase.
                switch (level)
                {
                    default: break;

                    case 1:
                        TextRenderer.drawString(g, "THE CRANE'S STANCE", width / 2, 30, selectedFont);
                        break;

                    case 2:
                        TextRenderer.drawString(g, "THE MONKEY'S SHADOW", width / 2, 30, selectedFont);
                        break;

                    case 3:
                        TextRenderer.drawString(g, "THE TIGER'S PAW", width / 2, 30, selectedFont);
                }

                drawScore(g, 15, 55);
                return;

            case 2:
            default: return;
        }
    }

    // opens a black curtain outwards from the centre
    private void drawFade(Graphics g, int centerX, int centerY, int fullWidth, int fullHeight)
    {
        // Each call widens the opening by 4 until progress reaches 100, which takes 25 frames. At
        // progress 40 the top and bottom bands are 64 - 34 = 30 px tall and the side bands 64 - 32
        // = 32 px wide. The bands reach zero or less at about 76 and 80, and fillRect draws
        // nothing for a size of zero or less.
        if (progress < 100)
        {
            progress += 4;

            g.setColor(0);
            g.fillRect(0, 0, fullWidth, fullHeight / 2 - 17 * progress / 20);
            g.fillRect(0, centerY + 17 * progress / 20, fullWidth, fullHeight / 2 - 17 * progress / 20);
            g.fillRect(0, 0, fullWidth / 2 - 16 * progress / 20, fullHeight);
            g.fillRect(centerX + 16 * progress / 20, 0, fullWidth / 2 - 16 * progress / 20, fullHeight);
        }
    }

    private void drawSubmitPrompt(Graphics g)
    {
        // The prompt text is set again on every frame before drawing. Yes is the -6/42 key and No
        // the -7/35 key in keyPressed.
        text.setText("Submit your score to compete with gamers all around the globe. (This feature will depend on carrier networks and handset compatibility)", 20);
        text.draw(g, 5, 12, font);

        TextRenderer.drawString(g, "No(#)", width - 20, height - 15, font);
        TextRenderer.drawString(g, "Yes(*)", 20, height - 15, font);
    }

    private void drawStoryText(Graphics g)
    {
        // Three story pages chosen by phase, which keyPressed moves between 1 and 3. Each page's
        // text continues the previous one, and the markers show whether a next or a previous page
        // exists.
        switch (phase)
        {
            default: break;

            case 1:
                text.setText("Master Lin, the eighteenth in the line of Lin masters has  dedicated his life to  imparting the ancient  Shaolin skills that have  been passed down his  family for generations.  Eager pupils line the gates", 25);
                TextRenderer.drawString(g, "}", width / 2, height - 5, font);
                break;

            case 2:
                text.setText(" of his academy hoping to learn the ancient arts and further  their prospects  in the Hong  Kong movie industry and maybe  one day even feature asthe  villain in a Bond movie.Master ", 25);
                TextRenderer.drawString(g, "}", width / 2, height - 5, font);
                TextRenderer.drawString(g, "{", width / 2, height - 10, font);
                break;

            case 3:
                text.setText(" Lin's mobile academy now allows  millions around the worldto do the same. Who knows, one  day you could be a Kung Fu star too....", 25);
                TextRenderer.drawString(g, "{", width / 2, height - 5, font);
        }

        text.draw(g, 10, 13, font);
    }

    /**
     * Shows the title and instructions for level; it is used by the loading screen and by menu
     * state -200. Level 3 splits its text over pages 1 and 2, chosen by phase. A level outside 1
     * to 3 draws whatever text was set last.
     */
    final void drawInstructions(Graphics g)
    {
        clearScreen(g);

        switch (level)
        {
            default: break;

            case 1:
                TextRenderer.drawString(g, "THE CRANE'S STANCE", width / 2, 7, font);
                text.setText("Master Lin says 'The  patience of a crane  for a young apprentice is must'. Memorize the  kungfu moves and hit  the right keys to  follow in the steps  of the Master.", 24);
                break;

            case 2:
                TextRenderer.drawString(g, "THE MONKEY'S SHADOW", width / 2, 7, font);
                text.setText("Master Lin says 'Study the ways of a monkey to learn respect for ancestors'.Use keys LEFT/4 and RIGHT/6 to balance yourself on the bamboo staff.", 25);
                break;

            case 3:
                TextRenderer.drawString(g, "THE TIGER'S PAW", width / 2, 7, font);
                switch (phase)
                {
                    default: break;

                    case 1:
                        text.setText("Master Lin says 'A tiger's  paw has power of a 1000 bulls'. Use the right combination of  Power and Focus to break the  tiles.Press Joystick/5 to ", 24);
                        TextRenderer.drawString(g, "}", width / 2, height - 10, font);

                        text.draw(g, 20, 11, font);
                        return;

                    case 2:
                        text.setText(" select Power and press  Joystick/5 again to select Focus.", 24);
                        TextRenderer.drawString(g, "{", width / 2, height - 10, font);
                        text.draw(g, 20, 11, font);
                        return;
                }
        }

        text.draw(g, 20, 11, font);
    }

    private void drawProgressBar(Graphics g)
    {
        // The track is width - 40 = 88 px wide, and the fill grows 8 px per count, so count 6
        // fills 48 px; from 7 on nothing is drawn.
        if (progress < 7)
        {
            g.setColor(0xffffff);
            g.fillRect(20, height - 10, width - 40, 5);
            g.setColor(0xff0000);
            g.fillRect(20, height - 10, 8 * progress, 5);
        }
    }

    /**
     * Draws the logo on white with a 100 px bar below it. Each frame progress gains one, gains one
     * more if it is then in 11 to 90, and loses one if it is then in 16 to 60. The bar therefore
     * moves two units a frame from about 10 to 15 and 60 to 90, and one elsewhere. The red fill is
     * progress - 5 wide and reaches the full 100 px at 105.
     */
    private void drawIntroFade(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.drawImage(logoImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);

        progress++;

        if (progress < 105)
        {
            g.setColor(0, 0, 0);
            g.fillRect((width - 100) / 2, height - 20, 100, 5);
        }

        if (progress <= 105 && progress >= 5)
        {
            if (progress > 10 && progress <= 90)
            {
                progress++;
            }

            if (progress > 15 && progress <= 60)
            {
                progress--;
            }
            g.setColor(0xff0000);
            g.fillRect((width - 100) / 2, height - 20, progress - 5, 5);
        }

        switch (progress)
        {
            default: break;

            // Past 90 progress rises by exactly one per frame, so it lands on 106. The story
            // screen then starts at page 1, with progress 0 for its fade, and logoImage is
            // replaced with the image screen -10 will show.
            case 106:
                screen = 0;
                progress = 0;
                logoImage = null;
                logoImage = loadImage("/r/it.png");
                phase = 1;
        }
    }

    /**
     * Routes a key by screen. Screens 4, 5 and 7 ignore keys; screen 1 passes them to the menu,
     * screen 10 to the country picker, and screen 3, apart from the pause keys, to the stage.
     */
    public final void keyPressed(int key)
    {
        switch (screen)
        {
            case -10:
                switch (key)
                {
                    default: break;
                    case -5:
                    case 53:
                        screen = 1;
                        logoImage = null;
                }
                return;

            case -3:
                switch (key)
                {
                    default: break;
                    case -5:
                    case 53:
                        // Play can start only once the loading count has settled at 10, after
                        // startLevel has built the stage. phase is set to 0 because it becomes the
                        // score, and seconds restarts level 2's timing.
                        if (progress == 10)
                        {
                            progress = 0;
                            screen = 3;
                            phase = 0;
                            seconds = 0;
                        }
                        break;

                    case -1:
                    case 50:
                        // Up and down page through the instructions only for levels 3 to 7,
                        // matching drawInstructions, where level 3 has two pages.
                        switch (level)
                        {
                            default: break;
                            case 3: case 4: case 5: case 6: case 7:
                                phase = 1;
                        }
                        break;

                    case -2:
                    case 56:
                        switch (level)
                        {
                            default: break;
                            case 3: case 4: case 5: case 6: case 7:
                                phase = 2;
                        }
                        break;
                }
                return;

            case 0:
                switch (key)
                {
                    default: break;
                    case -5:
                    case 53:
                        // The story accepts the fire key only once drawFade has finished at
                        // progress 100. progress is then reset for the next code that counts with
                        // it.
                        if (progress >= 100)
                        {
                            progress = 0;
                            screen = -10;
                        }
                        break;

                    case -1:
                    case 50:
                        // Up and down page through the three story pages and stop at 1 and 3.
                        switch (phase)
                        {
                            default: break;
                            case 2:
                                phase = 1;
                                break;
                            case 3:
                                phase = 2;
                        }
                        break;

                    case -2:
                    case 56:
                        switch (phase)
                        {
                            default: break;
                            case 1:
                                phase = 2;
                                break;
                            case 2:
                                phase = 3;
                        }
                        break;
                }
                return;

            case 1:
                menu.handleKey(key);
                return;

            case 3:
                switch (key)
                {
                    case -7:
                        // -7 toggles pause in place, so PAUSE shows over the frozen game.
                        paused = !paused;
                        return;

                    case -6:
                    case 42:
                        // -6/42 also toggles pause, and it opens the pause menu on the menu
                        // screen. Continue and New Game there set paused back to false.
                        paused = !paused;

                        if (menu == null)
                        {
                            menu = new MenuController(99);
                        }
                        else
                        {
                            menu.setState(99);
                        }

                        screen = 1;
                        return;

                    default:
                        // Every other key goes to the stage; each level's handleKey picks out the
                        // codes it uses.
                        stage.handleKey(key);
                        return;
                }

            case 4:
                return;

            case 5:
                return;

            case 6:
                switch (key)
                {
                    default: break;

                    case -7:
                    case 35:
                        // nameEntry was created on the results screen before screen 6 was entered.
                        // prepare(false, ...) declines submission and shows it at once.
                        nameEntry.prepare(false, savedScore);
                        // The score is prepared without submission, and the name entry replaces
                        // this canvas on the display.
                        midlet.display.setCurrent(nameEntry);
                        break;

                    case -6:
                    case 42:
                        if (countryPicker == null)
                        {
                            // The picker is kept across visits and starts at letter a, first
                            // entry, when created.
                            countryPicker = new CountryPicker();
                        }

                        // prepare(true, ...) is followed by the country picker, which switches to
                        // nameEntry after a country is chosen.
                        nameEntry.prepare(true, savedScore);
                        screen = 10;
                        break;
                }
                return;

            case 7:
                return;

            case 10:
                // Keys on screen 10 go only to the picker, whose fire key moves the display to
                // nameEntry.
                countryPicker.handleKey(key);
                return;

            case 11:
                // Any key on the results screen resets the menu to the main list and moves on to
                // the submit prompt. nameEntry is created here because unloadLevel clears it.
                menu.setState(0);

                if (nameEntry == null) {
                    nameEntry = new MenuScreen(midlet);
                }

                screen = 6;
                break;

            default:
                break;
        }
    }

    /**
     * Only play forwards releases, which lets level 2 stop the push its key started.
     */
    public final void keyReleased(int key)
    {
        switch (screen)
        {
            default:
                break;

            case 3:
                stage.handleRelease();
        }
    }

    /**
     * Loops forever: each pass requests a paint, sleeps out the rest of 60 ms and bumps seconds
     * when a second has passed. An InterruptedException cuts a sleep short, and the loop carries
     * on.
     */
    public final void run()
    {
        while (true)
        {
            frameStart = System.currentTimeMillis();

            if (!timerRunning)
            {
                // A new one-second window starts on the loop after the previous window ended.
                lastSecond = System.currentTimeMillis();
                timerRunning = true;
            }

            repaintScreen();

            frameTime = System.currentTimeMillis() - frameStart;

            // Pads each loop to 60 ms: a repaint request that took 5 ms is followed by a 55 ms
            // sleep, and one that took 60 ms or more gets no sleep.
            if (frameTime < 60)
            {
                try
                {
                    Thread.sleep(60 - frameTime);
                }
                catch (InterruptedException e)
                {
                }
            }

            // A second counts once at least 1000 ms have passed since the window began. This is
            // checked once per loop, so a counted second may run slightly past 1000 ms. While
            // paused the window still ends, but seconds is not increased.
            if (System.currentTimeMillis() - lastSecond >= 1000)
            {
                if (!paused)
                {
                    seconds++;
                }

                timerRunning = false;
            }
        }
    }

    /**
     * Fills the whole 128 by 128 area black.
     */
    public final void clearScreen(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
    }

    // keeps the previously loaded image when loading fails
    final Image loadImage(String path)
    {
        try
        {
            // Any exception, including a missing resource, leaves loadedImage as it was, so the
            // caller receives the last image that loaded, from any path, or null before the first
            // success.
            loadedImage = Image.createImage(path);
        }
        catch (Exception e)
        {
        }

        return loadedImage;
    }

    public final void showNameEntry()
    {
        // Called by CountryPicker after it stores the chosen country; nameEntry was created on the
        // results screen before then.
        midlet.display.setCurrent(nameEntry);
    }
}
