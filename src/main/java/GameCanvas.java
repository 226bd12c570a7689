/*
 * Runs a side-scrolling shooter on a MIDP full-screen canvas. A background thread repaints at a
 * fixed pace, and each paint call both advances and draws the game, switching on the static state
 * byte between the playing frame and the logo, title, help, world-select, name-entry and game-over
 * screens. Key callbacks only set flags or change state. All data lives in static fields shared by
 * the paint path and the static update helpers. initGame must run first; the logo screen then
 * loads the images, texts and screen layout that every later state relies on.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable,
                                                 CommandListener
{
    // ---- Localized string table ----
    public static final StringBuffer[] texts = new StringBuffer[30];
    /**
     * Default font, set in loadImages; drawWrappedText uses it to measure and draw word-wrapped
     * text, while drawText uses the bitmap font sheet instead.
     */
    public static Font font;
    static int scrollY;             // Vertical camera offset; title screen cycle timer
    static int timer;               // Title blink timer
    public static boolean tiledBackground = false; // Tiled background option

    // ---- Menu selection ----
    public static byte minSelection;
    /**
     * Index of the highlighted entry. On the title it runs from minSelection to maxSelection (0
     * continue/resume, 1 new game, 2 endless, 3 help, 4 background, 5 quit). On world select it
     * runs from 0 (back) to the highest selectable world.
     */
    public static byte selection;
    public static byte maxSelection;
    static boolean upLatched = false;    // Debounce up key on menu
    static boolean downLatched = false;  // Debounce down key on menu

    /**
     * Used to exit the application and to swap the displayed screen between this canvas and the
     * name form.
     */
    static Startup midlet;      // Main MIDlet reference
    static Graphics graphics = null;

    // ---- High score data ----
    public static int[] highScores;
    /**
     * Parallel to highScores: entry i holds the name for score i, and index 0 is the top score.
     * The two arrays are always shifted and saved together.
     */
    public static String[] highScoreNames;
    /**
     * Row of the newest high score entry, which blinks in the table. checkHighScore sets it to 10
     * when the score does not qualify, so no row matches it.
     */
    public static int nameSlot;
    /**
     * Text of the newly entered high score, drawn under the game-over message while the player has
     * no lives left.
     */
    public static StringBuffer scoreText;

    // ---- Game thread ----
    private static Thread gameThread;

    // ---- Resource loader ----
    public static ResourceLoader loader;

    // ---- Screen geometry ----
    public static int screenWidth;
    public static int screenHeight;
    public static int viewHeight;    // Playfield height (may differ from screenHeight for status bar)
    public static int topMargin;
    public static int hudY;          // Y position of HUD/status bar

    // ---- Rendering flags ----
    public static boolean redrawNeeded;
    /**
     * Set when a full-screen background must be repainted on the next frame. The title header,
     * world select and game-over screens clear it after drawing so they do not redraw every frame.
     */
    public static boolean redrawBackground;

    // ---- Key state ----
    public static boolean leftKey = false;
    public static boolean rightKey = false;
    public static boolean upKey = false;
    public static boolean fireKey = false;
    public static boolean downKey = false;
    public static boolean softKey1Held = false;
    public static boolean softKey2Held = false;

    // ---- Thread control ----
    public static boolean running = false;
    /**
     * Set when a fire press has been consumed. It is cleared only in keyReleased, so one press
     * triggers one action even if the key is held across several frames.
     */
    public static boolean fireLatched = false;  // Debounce fire button

    // ---- FPS timing ----
    public static long frameStartMs;
    /**
     * Time the last frame finished painting. The logo screen also compares it with startTimeMs to
     * decide when to move on.
     */
    public static long frameEndMs;
    public static long fpsWindowStartMs;
    /**
     * Frames counted in the current window of about one second; the count restarts each time the
     * window ends.
     */
    public static int frameCount;

    // ---- Game state ----
    public static byte state;
    public static boolean gameActive;
    static Image shipImage;
    static Image spriteImage;
    static Image fontImage;
    static Image effectImage;
    static Image statusImage;
    public static long startTimeMs;

    // ---- Level rendering ----
    static Image[] tileImages;
    static Image[] shotImages;
    static Image groundTile;
    static Image screenImage;
    public static int scrollColumn;
    public static int visibleColumns;
    public static int visibleRows;
    public static int bgWrapWidth;
    static int animFrame;
    static int scrollOffset;
    static int scrollFine; // Pixel-level scroll for background
    static int bgOffset;

    // ---- Level data ----
    static byte world;
    public static int[] tileMap;  // Indexed as column + (row << 8); 128 columns per row are used
    static byte stage;
    static boolean endlessMode;    // True when maps are played in random order
    /**
     * Number of worlds offered on the world-select screen. It is loaded from and saved to the save
     * record and raised by saveScores or by clearing a world.
     */
    static int unlockedWorlds;
    static int maxStage;       // Highest stage reached in the highest unlocked world
    static int bestWorld;      // World to resume from
    static int bestStage;      // Stage to resume from
    static boolean mapReloaded; // Forces a graphics reload when continuing a saved game

    // ---- Game entities ----
    public static Player player;
    public static ObjectList enemies;
    public static ObjectList bullets;
    public static ObjectList particles;
    /**
     * Seeded with the construction time. It chooses map sections in endless mode and scatters
     * particles.
     */
    static Random random;

    // ---- Name entry ----
    private static NameForm nameForm;
    /**
     * Name-entry helper. State 4 polls its finished flag and then reads the static TextInput.text.
     */
    private static TextInput nameEntry;
    static String playerName;

    // ---- Soft key detection ----
    public static int softKey1Code;
    /**
     * Key code of the right soft key; 0 means none was found. The game-over screen then falls back
     * to the pound key, just as it uses the star key when the left soft-key code is 0.
     */
    public static int softKey2Code;
    /**
     * Frame divider for sprite animation. It counts 3, 2, 1, 0, and on the next frame it resets to
     * 3 and advances animFrame. animFrame therefore steps once every four frames, and a value of 3
     * marks the frame on which it just stepped.
     */
    static byte blinkCounter;

    // ================================================================
    // Constructor
    // ================================================================
    public GameCanvas() throws IOException
    {
        // Start on the logo screen. The start time feeds both the logo delay and the random seed.
        state = 0;
        redrawBackground = true;
        startTimeMs = System.currentTimeMillis();
        random = new Random(startTimeMs);
        graphics = null;
        gameThread = null;
    }

    // ================================================================
    // MIDP Canvas callback: paint
    // ================================================================
    public final void paint(Graphics graphics)
    {
        // The Graphics object is kept in a static field so the static drawing helpers can use it.
        // It is only valid while this paint call runs, and all game logic runs inside this call.
        this.graphics = graphics;
        if(state == 3)
        {
            drawPlaying();
            return;
        }
        drawState();
    }

    // ================================================================
    // Initialize all game data
    // ================================================================
    final synchronized void initGame()
    {
        // Order matters: the lists and the player must exist before the thread starts painting,
        // and loadScores fills the progress fields that the title menu reads. Images are loaded
        // later, on the logo screen.
        screenWidth = getWidth();
        screenHeight = getHeight();
        player = new Player();
        enemies = new ObjectList();
        bullets = new ObjectList();
        particles = new ObjectList();
        gameActive = false;
        maxSelection = 5;
        loader = new ResourceLoader("/pal");
        nameEntry = new TextInput();
        TextInput.setMode(1);
        TextInput.setKeys("qwerty");
        TextInput.setLength(27);
        loadScores();
        startThread();
    }

    // ================================================================
    // Start the game thread
    // ================================================================
    public final void startThread()
    {
        // Only one game thread is created; running must be true before start so the loop does not
        // exit at once.
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            running = true;
            redrawBackground = true;
            gameThread.start();
        }
    }

    // ================================================================
    // Game thread entry: about 46 ms per frame with frame pacing
    // ================================================================
    public final void run()
    {
        // Each frame is driven by repaint plus serviceRepaints, which waits until paint has
        // finished, so the update and draw code never runs twice at the same time from this
        // thread.
        fpsWindowStartMs = System.currentTimeMillis();
        while(running)
        {
            frameStartMs = System.currentTimeMillis();
            // Repaint and flush - blocks until canvas finishes rendering
            repaint();
            serviceRepaints();
            frameEndMs = System.currentTimeMillis();
            if(frameEndMs - fpsWindowStartMs > 1000L)
            {
                fpsWindowStartMs = System.currentTimeMillis();
                frameCount = 0;
            } else
            {
                frameCount++;
            }
            int sleepMs;
            // Pads each frame to about 46 ms. A 10 ms frame sleeps 36 ms. At 44 ms or more the
            // thread sleeps only 2 ms, so a 50 ms frame yields a 52 ms cycle.
            if(frameEndMs - frameStartMs < 44L)
            {
                sleepMs = 46 - (int)(frameEndMs - frameStartMs);
            } else
            {
                sleepMs = 2;
            }
            try
            {
                Thread.sleep(sleepMs);
            }
            catch(InterruptedException ignore) { }
        }
    }

    // ================================================================
    // State machine for all non-playing states
    // ================================================================
    public final void drawState()
    {
        int nx;

        // Handles every state except playing (3): 0 logo, 1 title menu, 2 stage setup, 4 name
        // entry, 5 help, 7 world select, 8 return to title, 9 game over. Each case draws one
        // frame, reads the key flags and may change the state for the next frame.
        switch(state)
        {
        // ---- State 0: Logo screen ----
        case 0:
            // The logo uses its own white background, and the image is centred by subtracting
            // fixed half sizes from the screen centre.
            screenWidth = getWidth();
            screenHeight = getHeight();
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            try
            {
                graphics.drawImage(Image.createImage("/lg"),
                    (screenWidth >> 1) - 36, (screenHeight >> 1) - 22, 0);
            }
            catch(IOException ignore) { }
            // After 1.5 s since construction, the soft keys are detected, every image and text is
            // loaded and the layout is computed; showTitle then leaves this state for good.
            if(frameEndMs - startTimeMs > 1500L)
            {
                detectSoftKeys();
                loadImages();
                showTitle();
            }
            return;

        // ---- State 1: Title screen with menu ----
        case 1:
            // scrollY and timer act as countdown timers here. scrollY runs from 400 down to 0:
            // above 150 the tile header is shown, and from 150 down the high score table. timer
            // cycles 24 to 0 and drives the blink in drawScores.
            nx = screenWidth >> 1;
            // Title screen cycle timers
            if(scrollY > 0)
            {
                scrollY--;
            } else
            {
                scrollY = 400;
            }
            if(timer > 0)
            {
                timer--;
            } else
            {
                timer = 24;
            }
            // Draw the tile header strip at top
            if(scrollY > 150)
            {
                if(redrawBackground)
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(15, 45, 82);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // The header strip is built from 8-pixel-wide slices of screenImage drawn
                    // across the screen width, then the 116-pixel centre part is drawn once more
                    // over the middle.
                    int tilesPerScreen = (screenWidth >> 3) + 1;
                    int tx = tilesPerScreen - 1;
                    do
                    {
                        if(tx < 0) break;
                        graphics.setClip(tx << 3, 0, 8, 58);
                        graphics.drawImage(screenImage, tx << 3, 0, 20);
                        tx--;
                    } while(true);
                    clipTo(nx - 58, 0, 116, 58);
                    graphics.drawImage(screenImage, nx - 58, 0, 20);
                    clipTo(0, 0, screenWidth, screenHeight);
                    redrawBackground = false;
                }
            } else
            {
                // Show the high score table
                clipTo(0, 0, screenWidth, screenHeight);
                // The score table is drawn every frame, and the background is marked so the header
                // is repainted in full when the countdown goes back above 150.
                drawScores();
                redrawBackground = true;
            }
            // Glyphs from the font sheet above and below the menu bar
            clipTo(nx - 4, 69, 8, 8);
            // Clipping an 8x8 window and drawing the whole sheet offset places one chosen cell of
            // the font sheet in that window; the same trick cuts every sprite in this class.
            graphics.drawImage(fontImage, nx - 36, 69, 20);
            clipTo(nx - 4, 84, 8, 8);
            graphics.drawImage(fontImage, nx - 44, 84, 20);
            // Scrolling ground strip at bottom
            for(int x = visibleColumns + 1; --x >= 0;)
            {
                // Two ground layers: the back row moves at half the scroll speed (scrollOffset >>
                // 1), while the front row follows scrollOffset directly, which gives a parallax
                // effect.
                clipTo((x << 4) + (scrollOffset >> 1), screenHeight - 32, 32, 16);
                graphics.drawImage(screenImage, (x << 4) - 80 + (scrollOffset >> 1), screenHeight - 96, 20);
                clipTo((x << 4) + scrollOffset, screenHeight - 16, 16, 16);
                graphics.drawImage(screenImage, (x << 4) + scrollOffset, screenHeight - 80, 20);
            }
            // scrollOffset goes from 0 down to -32 and then wraps by adding 32. This is a whole
            // number of 16-pixel tiles, so the strip repeats without a visible jump.
            scrollOffset--;
            if(scrollOffset < -32)
            {
                scrollOffset += 32;
            }
            // Update and draw player on title
            player.update();
            // The ship is drawn in two clipped parts: the exhaust picked by thrustFrame in 8-pixel
            // rows, and the body picked by bankFrame in 16-pixel rows of the ship sheet.
            int shipDrawY = screenHeight - 32;
            clipTo(8, shipDrawY + 3, 16, 8);
            graphics.drawImage(shipImage, 8, shipDrawY + 3 - (player.thrustFrame << 3), 20);
            clipTo(24, shipDrawY, 26, 16);
            graphics.drawImage(shipImage, 8, shipDrawY - (player.bankFrame << 4), 20);

            // Menu bar
            clipTo(0, 0, screenWidth, screenHeight);
            graphics.setColor(15, 45, 82);
            graphics.fillRect(0, 76, screenWidth, 12);
            String menuText;
            // Only the highlighted entry's label is drawn, centred in the menu bar; entry 0 reads
            // Resume or Play depending on whether a game is still active.
            switch(selection)
            {
            case 0: // Play or Resume
                if(gameActive) {
                    menuText = texts[11].toString();
                    drawText(menuText, -1, 78);
                } else {
                    menuText = texts[12].toString();
                    drawText(menuText, -1, 78);
                }
                break;
            case 1: // New Game
                menuText = texts[13].toString();
                drawText(menuText, -1, 78);
                break;
            case 2: // Endless mode
                menuText = texts[3].toString();
                drawText(menuText, -1, 78);
                break;
            case 3: // Help
                menuText = texts[14].toString();
                drawText(menuText, -1, 78);
                break;
            case 4: // Background Image
                if(tiledBackground) {
                    menuText = texts[15].toString();
                } else {
                    menuText = texts[16].toString();
                }
                drawText(menuText, -1, 78);
                break;
            default: // Quit
                menuText = texts[17].toString();
                drawText(menuText, -1, 78);
                break;
            }
            // Menu navigation with key debounce
            if(upKey)
            {
                // Each press moves the selection by one step. The latch keeps a held key from
                // repeating every frame until it is released.
                if(!upLatched)
                {
                    if(selection > minSelection)
                    {
                        selection--;
                    }
                    upLatched = true;
                }
            } else
            {
                upLatched = false;
            }
            if(downKey)
            {
                if(!downLatched)
                {
                    if(selection < maxSelection)
                    {
                        selection++;
                    }
                    downLatched = true;
                }
            } else
            {
                downLatched = false;
            }
            // The fire latch is set before acting, so the action runs once per press, whatever
            // state it switches to.
            if(fireKey && !fireLatched)
            {
                fireLatched = true;
                switch(selection)
                {
                case 0: // Play or Resume
                    // Resume returns straight to the playing state. The HUD strip is cleared and
                    // the borders redrawn, because the title screen painted over the whole
                    // display.
                    if(gameActive) {
                        // Resume: force GC then redraw the borders
                        System.gc();
                        graphics.setColor(0);
                        clipTo(0, hudY, screenWidth, 16);
                        graphics.fillRect(0, hudY, screenWidth, 16);
                        drawBorders();
                        redrawNeeded = true;
                        // Boss stage graphics are reloaded
                        if(stage == 4) {
                            // showTitle loaded the title picture into screenImage, and the boss is
                            // drawn from screenImage, so a boss stage has to reload it. Normal
                            // tiles live in their own images and survive.
                            loadLevel();
                        }
                        state = 3;
                    } else {
                        // Continue from the saved world and stage
                        endlessMode = false;
                        // Continue begins at the saved world and stage. mapReloaded makes state 2
                        // load the level graphics even for stages 2 and 3, which otherwise reuse
                        // what is already loaded.
                        world = (byte)bestWorld;
                        stage = (byte)bestStage;
                        player.reset();
                        mapReloaded = true;
                        state = 2;
                    }
                    break;
                case 1: // New Game: select starting world
                    endlessMode = false;
                    // With at least one unlocked world the player picks a world, starting with
                    // world 1 highlighted; otherwise the game starts directly at world 1, stage 1.
                    if(unlockedWorlds > 0) {
                        selection = 1; // Default to world 1
                        state = 7; // World select
                        redrawNeeded = true;
                    } else {
                        world = 1;
                        stage = 1;
                        player.reset();
                        state = 2; // Start stage
                    }
                    break;
                case 2: // Endless mode
                    endlessMode = true;
                    selection = 1;
                    state = 7;
                    redrawNeeded = true;
                    break;
                case 3: // Help screen
                    state = 5;
                    // The help screen draws some of its labels from screenImage, so the help
                    // picture is loaded into it here.
                    loader.loadInto("/info", screenImage, 0, 0);
                    break;
                case 4: // Toggle background image
                    tiledBackground = !tiledBackground;
                    break;
                default: // Quit
                    midlet.exitApp();
                    break;
                }
            }
            return;

        // ---- State 2: Set up the next stage ----
        case 2:
            // Stage setup runs for one frame: it empties the object lists, loads graphics when
            // needed, builds the map, paints the frame and then hands over to the playing state.
            clearSprites();
            System.gc();
            // Level graphics depend only on the world and on whether the stage is 4. Stage 1
            // begins each world and stage 4 loads the boss picture, so stages 2 and 3 can reuse
            // the tiles already loaded.
            if(stage == 1 || stage == 4 || mapReloaded) {
                loadLevel();
            }
            mapReloaded = false;
            generateLevel();
            clipTo(0, 0, screenWidth, screenHeight);
            graphics.setColor(190, 229, 236);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Resetting the scroll counters and the animation divider makes every stage start from
            // the same pixel offsets.
            scrollOffset = 0;
            scrollFine = 0;
            blinkCounter = 0;
            gameActive = true;
            drawBorders();
            drawStatusBar(); // Initialize status bar indicator backgrounds
            state = 3;
            return;

        // ---- State 4: Name entry (high score) ----
        case 4:
            // The name form's OK command switches here; the entered text is stored once the input
            // helper reports it is done.
            if(nameEntry.finished)
            {
                // Name entered - update high score and save
                highScoreNames[nameSlot] = TextInput.text;
                // Names longer than six characters are cut to six. For example "maxwell" is saved
                // as "maxwel".
                if(highScoreNames[nameSlot].length() > 6)
                {
                    highScoreNames[nameSlot] = highScoreNames[nameSlot].substring(0, 6);
                }
                saveScores();
                showTitle();
                return;
            }
            // Scrolling ground strip while waiting for the name entry
            clearScreen();
            // The same parallax ground as on the title, but the back row here is drawn from
            // groundTile.
            int xi = visibleColumns + 1;
            do
            {
                if(--xi < 0) break;
                clipTo((xi << 4) + (scrollOffset >> 1), screenHeight - 32, 32, 16);
                graphics.drawImage(groundTile, (xi << 4) - 16 + (scrollOffset >> 1), screenHeight - 48, 20);
                clipTo((xi << 4) + scrollOffset, screenHeight - 16, 16, 16);
                graphics.drawImage(screenImage, (xi << 4) + scrollOffset, screenHeight - 80, 20);
            } while(true);
            scrollOffset--;
            if(scrollOffset < -32)
            {
                scrollOffset += 32;
            }
            player.update();
            int shipY2 = screenHeight - 32;
            clipTo(8, shipY2 + 3, 16, 8);
            graphics.drawImage(shipImage, 8, shipY2 + 3 - (player.thrustFrame << 3), 20);
            clipTo(24, shipY2, 26, 16);
            graphics.drawImage(shipImage, 8, shipY2 - (player.bankFrame << 4), 20);
            drawText(texts[22].toString(), -1, (screenHeight >> 1) - 12);
            return;

        // ---- State 5: Help screen ----
        case 5:
            clipTo(0, 0, screenWidth, screenHeight);
            // Tiled background
            int tx2 = (screenWidth >> 5) + 2;
            // Fills the screen with 32-pixel groundTile blocks, with a few extra columns and rows
            // so partly visible edges are covered.
            do
            {
                if(--tx2 < 0) break;
                int ty = (screenHeight >> 5) + 4;
                do
                {
                    if(--ty < 0) break;
                    graphics.drawImage(groundTile, tx2 << 5, ty << 5, 20);
                } while(true);
            } while(true);
            drawText(texts[5].toString(), -1, 1); // Header
            // The help screen drives the same four-frame animation divider as the playing state,
            // so its exhaust and sprite frames cycle at the in-game speed.
            if(blinkCounter > 0)
            {
                blinkCounter--;
            } else
            {
                blinkCounter = 3;
                animFrame++;
                if(animFrame > 100)
                {
                    animFrame = 0;
                }
            }
            // Ship with exhaust animation
            nx = (screenWidth >> 1) - 64;
            // Each following pair of calls clips a small window and offsets a sheet so one sprite,
            // glyph or label lands in it; nx is reset from the screen centre for each group.
            nx += 30;
            clipToPlayfield(nx, 16, 24, 16);
            graphics.drawImage(shipImage, nx - 16, -16, 20);
            clipToPlayfield(nx - 16, 19, 16, 8);
            graphics.drawImage(shipImage, nx - 16, 19 - ((animFrame % 4) << 3), 20);
            // Enemy sprite
            nx -= 8;
            clipToPlayfield(nx, 52, 16, 16);
            graphics.drawImage(spriteImage, nx - 32, 52, 20);
            // Striped block drawn with lines
            nx += 16;
            clipToPlayfield(nx, 52, 16, 16);
            graphics.setColor(5, 176, 255);
            graphics.drawLine(nx, 54, nx + 16, 54);
            graphics.drawLine(nx, 65, nx + 16, 65);
            graphics.setColor(161, 255, 254);
            graphics.drawLine(nx, 55, nx + 16, 55);
            graphics.drawLine(nx, 64, nx + 16, 64);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(nx, 56, 16, 9);
            clipToPlayfield(nx = (screenWidth >> 1) - 32, 72, 16, 16);
            graphics.drawImage(shipImage, nx, 40, 20);
            clipToPlayfield(nx = (screenWidth >> 1) + 20, 72, 16, 16);
            graphics.drawImage(shipImage, nx, 24 - ((animFrame % 4) << 4), 20);
            clipToPlayfield((nx = screenWidth >> 1) - 20, 105, 8, 8);
            graphics.drawImage(shipImage, nx - 53, 9 - ((animFrame % 2) << 3), 20);
            clipToPlayfield((nx = (screenWidth >> 1) + 16) + 8, 16, 8, 8);
            graphics.drawImage(fontImage, nx - 40, 16, 20);
            clipToPlayfield(nx, 24, 8, 8);
            graphics.drawImage(fontImage, nx - 56, 24, 20);
            clipToPlayfield(nx + 8, 24, 8, 8);
            graphics.drawImage(fontImage, nx - 72, 24, 20);
            clipToPlayfield(nx + 16, 24, 8, 8);
            graphics.drawImage(fontImage, nx - 56, 24, 20);
            clipToPlayfield(nx + 8, 50, 8, 8);
            graphics.drawImage(fontImage, nx - 56, 50, 20);
            graphics.setColor(0xffffff);
            clipToPlayfield(0, 0, screenWidth, screenHeight);
            clipToPlayfield(nx = screenWidth >> 1, 80, 6, 5);
            graphics.drawImage(screenImage, nx - 73, 80, 20);
            clipToPlayfield(nx = (screenWidth >> 1) + 16, 32, 21, 5);
            graphics.drawImage(screenImage, nx - 25, 32, 20);
            clipToPlayfield(nx, 59, 25, 11);
            graphics.drawImage(screenImage, nx, 59, 20);
            clipToPlayfield(nx = (screenWidth >> 1) + 8, 92, 40, 5);
            graphics.drawImage(screenImage, nx - 25, 86, 20);
            clipToPlayfield(nx = (screenWidth >> 1) - 36, 92, 27, 5);
            graphics.drawImage(screenImage, nx - 46, 92, 20);
            clipToPlayfield(nx = screenWidth >> 1, 105, 28, 5);
            graphics.drawImage(screenImage, nx - 65, 99, 20);
            clipToPlayfield(nx = (screenWidth >> 1) - 46, 123, 93, 5);
            graphics.drawImage(screenImage, nx, 112, 20);
            // Fire leaves the help screen; the latch keeps the same press from also choosing a
            // title entry.
            if(fireKey && !fireLatched) {
                fireLatched = true;
                showTitle();
                return;
            }
            return;

        // ---- State 7: World select ----
        case 7:
        {
            // The world-select screen is redrawn only after a key changes the selection, not every
            // frame.
            if(redrawNeeded) {
                int cx = screenWidth >> 1;
                // Background
                clipTo(0, 0, screenWidth, screenHeight);
                graphics.setColor(15, 45, 82);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int tps = (screenWidth >> 3) + 1;
                int ti = tps - 1;
                do {
                    if(ti < 0) break;
                    graphics.setClip(ti << 3, 0, 8, 58);
                    graphics.drawImage(screenImage, ti << 3, 0, 20);
                    ti--;
                } while(true);
                clipTo(cx - 58, 0, 116, 58);
                graphics.drawImage(screenImage, cx - 58, 0, 20);
                clipTo(0, 0, screenWidth, screenHeight);
                // Header image drawn a second time
                clipTo(cx - 58, 0, 116, 58);
                graphics.drawImage(screenImage, cx - 58, 0, 20);
                clipTo(0, 0, screenWidth, screenHeight);
                drawText(texts[8].toString(), -1, 61);
                // Glyphs from the font sheet
                clipTo(cx - 4, 74, 8, 8);
                graphics.drawImage(fontImage, cx - 36, 74, 20);
                clipTo(cx - 4, 90, 8, 8);
                graphics.drawImage(fontImage, cx - 44, 90, 20);
                // Preview of the selected world, or the back entry
                if(selection != 0) {
                    // For a world selection, four 16x8 cells are cut from screenImage at a column
                    // that shifts 16 pixels per world number, alternating between two rows.
                    // Selection 0 instead shows the back label from the font sheet.
                    int hx = cx - 32;
                    for(int hc = 4; --hc >= 0;) {
                        graphics.setClip(hx, 100, 16, 8);
                        graphics.drawImage(screenImage, hx - (selection << 4), 36 - ((hc % 2) << 3), 20);
                        hx += 16;
                    }
                } else {
                    graphics.setClip(cx - 11, 82, 50, 5);
                    graphics.drawImage(fontImage, cx - 106, 50, 20);
                }
                // Each world number has its own label strip cut from the font sheet, with its own
                // width, and centred under the header.
                if(selection == 1) {
                    graphics.setClip(cx - 25, 82, 50, 5);
                    graphics.drawImage(fontImage, cx - 25, 50, 20);
                }
                if(selection == 2) {
                    graphics.setClip(cx - 22, 82, 45, 5);
                    graphics.drawImage(fontImage, cx - 72, 50, 20);
                }
                if(selection == 3) {
                    graphics.setClip(cx - 23, 82, 47, 5);
                    graphics.drawImage(fontImage, cx - 23, 45, 20);
                }
                if(selection == 4) {
                    graphics.setClip(cx - 18, 82, 37, 5);
                    graphics.drawImage(fontImage, cx - 66, 45, 20);
                }
                if(selection == 5) {
                    graphics.setClip(cx - 24, 82, 48, 5);
                    graphics.drawImage(fontImage, cx - 104, 58, 20);
                }
                redrawNeeded = false;
            }
            // Key handling for level selector
            if(downKey) {
                if(!downLatched) {
                    // Down can go one past the last unlocked world only from 0. With
                    // unlockedWorlds 2 the range is 0, 1, 2.
                    if(selection < unlockedWorlds || selection == 0) selection++;
                    downLatched = true;
                    redrawNeeded = true;
                }
            } else {
                downLatched = false;
            }
            if(upKey) {
                if(!upLatched) {
                    if(selection > 0) selection--;
                    upLatched = true;
                    redrawNeeded = true;
                }
            } else {
                upLatched = false;
            }
            if(fireKey && !fireLatched) {
                fireLatched = true;
                // Fire on entry 0 returns to the title. Any other entry starts that world at stage
                // 1 with a reset player through the setup state.
                if(selection == 0) {
                    showTitle();
                } else {
                    world = (byte)selection;
                    stage = 1;
                    player.reset();
                    state = 2;
                }
            }
            // This case ends with break rather than return; nothing follows the switch, so the
            // effect is the same.
            break;
        }

        // ---- State 8: Return to title ----
        case 8:
            // State 8 is reached when the star key is released during play; the title is shown on
            // the next paint.
            showTitle();
            return;

        // ---- State 9: Game over ----
        case 9:
            // The background and message are drawn only on the first game-over frame. Afterwards
            // the screen only polls the two soft-key flags.
            if(redrawBackground)
            {
                clipTo(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 64);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Text 23 is wrapped into a box 32 pixels tall, 8 pixels in from each side and
                // starting 32 pixels above the centre.
                drawWrappedText(8, (screenHeight >> 1) - 32, 23,
                     screenWidth - 16, 32, 0);
                drawText(texts[24].toString(), 0, screenHeight - 12); // Left soft key label
                drawText(texts[25].toString(), screenWidth - (texts[25].toString().length() << 4), screenHeight - 12); // Right soft key label
            }
            if(softKey1Held)
            {
                softKey1Held = false; // Its release goes to the name form or the title
                // The left soft key tries to enter the high score table, which opens the name form
                // or returns to the title.
                checkHighScore();
            }
            if(softKey2Held)
            {
                softKey2Held = false;
                saveScores();
                showTitle();
            }
            return;
        }
    }

    // ================================================================
    // Draw the playing state - with full scrolling, collision detection
    // ================================================================
    public final void drawPlaying()
    {
        // Smooth scroll to follow player vertically during playing: center, clamp
        scrollY = player.y - (screenHeight >> 1) - 4;
        // The camera centres the ship vertically and clamps to the 144-pixel-tall map. With a
        // 128-pixel screen and player.y 100, the raw value 32 is clamped to 16. On screens taller
        // than 144 pixels the limit is negative, so the camera stays at 0.
        if(scrollY > 144 - screenHeight)
        {
            scrollY = 144 - screenHeight;
        }
        if(scrollY < 0)
        {
            scrollY = 0;
        }
        // Clear the game area — optional tiled background
        graphics.setClip(0, topMargin, screenWidth, viewHeight);
        graphics.setColor(190, 229, 236);
        if(!tiledBackground)
        {
            graphics.fillRect(0, topMargin, screenWidth, viewHeight);
        } else
        {
            // Tiled background mode: scrolling tiled strip
            int tc = (screenWidth >> 5) + 2;
            // Tiled mode draws a grid of 32-pixel groundTile blocks five rows high, shifted by
            // half of scrollFine. Because scrollFine stays within -64 to 0, the shift stays within
            // one tile width.
            for(int bx = tc; --bx >= 0;)
            {
                int bscrX = (bx << 5) + (scrollFine >> 1);
                for(int by = 5; --by >= 0;)
                {
                    graphics.drawImage(groundTile, bscrX, topMargin + (by << 5), 20);
                }
            }
        }
        // Sprite animation timer
        if(blinkCounter > 0)
        {
            // Same four-frame divider as on the help screen; the tile and turret code below checks
            // for blinkCounter 3 to act once per step.
            blinkCounter--;
        } else
        {
            blinkCounter = 3;
            animFrame++;
            if(animFrame > 100)
            {
                animFrame = 0;
            }
        }
        // ---- Draw the map ----
        int mapX = scrollOffset + (visibleColumns << 4);
        // mapX starts one column past the right edge and drops by 16 before each column is used,
        // so column colIdx lands at scrollOffset + colIdx * 16. mapY works the same way for rows,
        // offset by the fine part of scrollY.
        int mapIndex = 0;
        int tileCol = 0;
        int tileRow = 0;
        int colIdx = visibleColumns;
        while(--colIdx >= 0)
        {
            mapX -= 16;
            tileCol = scrollColumn + colIdx;
            // Columns before the map start (negative while the stage scrolls in) or past column
            // 127 are skipped.
            if(tileCol < 0 || tileCol >= 128) continue;
            int mapY = topMargin + (visibleRows << 4) - (scrollY & 15);
            int rowIdx = visibleRows;
            while(--rowIdx >= 0)
            {
                // Row index in the map, shifted by whole 16-pixel rows of the camera; the index
                // keeps 256 entries per row.
                tileRow = rowIdx + (scrollY >> 4);
                mapIndex = tileCol + (tileRow << 8);
                int tile = tileMap[mapIndex];
                mapY -= 16;
                // Tile 0 is empty, but mapY has already moved up, so rows further up still line
                // up.
                if(tile == 0) continue;
                // Animated tiles 33-40 cycle in two groups of four
                if(tile > 32 && tile < 41 && blinkCounter == 3)
                {
                    // Tiles 33-36 and 37-40 each cycle in a loop of four, one step per animation
                    // step: 36 moves to 33 and 40 moves to 37.
                    tile++;
                    if(tile == 37) tile = 33;
                    if(tile == 41) tile = 37;
                }
                // Turrets 27-29 face the player and fire upwards
                else if(tile > 26 && tile < 30)
                {
                    // The turret picks its left, middle or right tile by comparing the player's x
                    // with its own pixel column, using a 32-pixel dead zone on each side; the side
                    // also sets the shot's horizontal speed to -2, 0 or 2.
                    int fdir = 0;
                    if(player.x < (tileCol << 4) - 32) {
                        tile = 27; fdir = -2;
                    } else if(player.x > (tileCol << 4) + 32) {
                        tile = 29; fdir = 2;
                    } else {
                        tile = 28;
                    }
                    // A shot spawns when animFrame is a multiple of 18, only on the frame where it
                    // just changed, so each visible turret fires about once per 72 frames.
                    if(animFrame % 18 == 0 && blinkCounter == 3) {
                        // Shot travels upwards from the turret
                        enemies.add(new Enemy(1, (byte)3,
                            (tileCol << 4), (tileRow << 4) - 8,
                            fdir, -2, 1));
                    }
                }
                // Turrets 30-32 face the player and fire downwards
                else if(tile > 29 && tile < 33)
                {
                    int fdir = 0;
                    if(player.x < (tileCol << 4) - 32) {
                        tile = 30; fdir = -2;
                    } else if(player.x > (tileCol << 4) + 32) {
                        tile = 32; fdir = 2;
                    } else {
                        tile = 31;
                    }
                    if(animFrame % 18 == 0 && blinkCounter == 3) {
                        // Shot travels downwards from the turret
                        enemies.add(new Enemy(1, (byte)3,
                            (tileCol << 4), (tileRow << 4) + 18,
                            fdir, 2, 1));
                    }
                }
                // Store the animated tile back in the map
                tileMap[mapIndex] = tile;
                // Tiles 33-36 blink
                if(tile > 32 && tile < 37 && animFrame % 20 < 10)
                {
                    // Only the drawn value is cleared; the map keeps the tile. While animFrame %
                    // 20 is below 10 these tiles are hidden.
                    tile = 0;
                }
                // Tiles above 40 spawn objects and are not drawn
                if(tile > 40)
                {
                    // Values above 44 are erased from the map, so each such tile spawns its object
                    // only once, the first time it is drawn. Values 41-44 stay in the map and are
                    // simply not drawn.
                    if(tile > 44) tileMap[mapIndex] = 0; // tiles above 44 are removed from the map
                    // Each spawn tile maps to one object kind; tiles 46, 49, 50 and 54 create four
                    // objects whose last argument is 0, 8, 16 and 24.
                    if(tile == 45) bullets.add(new Bullet(tileCol, tileRow, (byte)0, 0));
                    if(tile == 46) {
                        for(int ii = 4; --ii >= 0;)
                            bullets.add(new Bullet(tileCol, tileRow, (byte)1, ii << 3));
                    }
                    if(tile == 47) bullets.add(new Bullet(tileCol, tileRow, (byte)7, 32));
                    if(tile == 51) bullets.add(new Bullet(tileCol, tileRow, (byte)8, 0));
                    if(tile == 48) bullets.add(new Bullet(tileCol, tileRow, (byte)2, 24));
                    if(tile == 49) {
                        for(int ii = 4; --ii >= 0;)
                            bullets.add(new Bullet(tileCol, tileRow, (byte)3, ii << 3));
                    }
                    if(tile == 50) {
                        for(int ii = 4; --ii >= 0;)
                            bullets.add(new Bullet(tileCol, tileRow, (byte)4, ii << 3));
                    }
                    if(tile == 53) bullets.add(new Bullet(tileCol, tileRow, (byte)9, 0));
                    if(tile == 54) {
                        for(int ii = 4; --ii >= 0;)
                            bullets.add(new Bullet(tileCol, tileRow, (byte)5, ii << 3));
                    }
                    if(tile == 55) bullets.add(new Bullet(tileCol, tileRow, (byte)6, 32));
                    tile = 0;
                }
                // Tile 1 is a solid block on the tiled background, invisible otherwise
                if(tile == 1)
                {
                    // The fill uses the pale background colour set above, so in tiled mode tile 1
                    // covers the pattern with plain colour; on the plain background it shows
                    // nothing.
                    if(tiledBackground) {
                        graphics.fillRect(mapX, mapY, 16, 16);
                    }
                    continue;
                }
                if(tile != 0)
                {
                    // Tile values 2 to 40 index tileImages at value - 1; tile 1 and the spawn
                    // values never reach this call.
                    graphics.drawImage(tileImages[tile - 1], mapX, mapY, 20);
                }
            }
        }
        // ---- Update player ----
        int playerScreenX = player.x - ((scrollColumn << 4) - scrollOffset);
        // Horizontal movement with speed accumulation
        if(leftKey && playerScreenX > 4)
        {
            // Horizontal speed grows by one per frame up to maxSpeed and is held back at the
            // screen edges (x 4 and 124). With no key it eases back to 0 by one per frame.
            if(player.speedX > -player.maxSpeed)
            {
                player.speedX--;
            }
        } else
        if(rightKey && playerScreenX < 124)
        {
            if(player.speedX < player.maxSpeed)
            {
                player.speedX++;
            }
        } else
        {
            if(player.speedX > 0) player.speedX--;
            if(player.speedX < 0) player.speedX++;
        }
        // The map scrolls one pixel per frame, so the ship moves one pixel right every frame to
        // keep its screen position.
        player.x++;
        // Auto-fire when the fire timer is zero
        if(player.fireTimer == 0) player.fire(enemies);
        // Check fire button for special weapon (with debounce)
        if(fireKey && !fireLatched)
        {
            // A new special attack needs a fresh press, no special already running and a charge of
            // at least 72.
            if(!player.specialActive)
            {
                fireLatched = true;
                if(player.charge >= 72) player.useSpecial();
            }
        }
        // Horizontal: auto-scroll offset + speed-based movement
        if(playerScreenX > 100 && player.speedX > 0)
        {
            // When the ship is past x 100 and moving right, the view scrolls by speedX + 1 pixels
            // instead of 1 so the ship cannot leave the screen.
            scrollOffset -= player.speedX + 1;
            scrollFine -= player.speedX + 1;
        } else
        {
            scrollOffset--;
            scrollFine--;
        }
        // The background strip wraps every 64 pixels
        if(scrollFine < -64) {
            // Every 64 pixels of scrolling advances bgOffset by one, wrapping at bgWrapWidth.
            scrollFine += 64;
            bgOffset++;
            if(bgOffset >= bgWrapWidth) bgOffset -= bgWrapWidth;
        }
        if(scrollOffset < -16)
        {
            // When scrollOffset passes -16 one column has scrolled out: for example -15 with
            // speedX 2 becomes -18, then -2, and scrollColumn goes up by one.
            scrollOffset += 16;
            scrollColumn++;
        }
        // Vertical: accumulate speed
        if(upKey)
        {
            if(player.speedY > -player.maxSpeed)
            {
                player.speedY--;
            }
        } else
        if(downKey)
        {
            if(player.speedY < player.maxSpeed)
            {
                player.speedY++;
            }
        } else
        {
            if(player.speedY > 0) player.speedY--;
            if(player.speedY < 0) player.speedY++;
        }
        // Any exception thrown while updating or drawing the objects is caught here, so the status
        // bar and HUD below are still drawn this frame.
        try
        {
            // Shots are updated before enemies so enemy shots that spawn this frame are drawn
            // after the ship's objects.
            player.update();
            updateShots();
            updateParticles();
            updateEnemies();
            // Draw player at map position + animation
            int curScreenX = player.x - ((scrollColumn << 4) - scrollOffset);
            // Screen position is the map position minus the camera: scrollColumn * 16 -
            // scrollOffset horizontally, scrollY vertically plus the top margin.
            int curScreenY = topMargin + player.y - scrollY;
            int playerAnim = player.speedX;
            if(player.phase == 0)
            {
                // Push the ship forward while it enters from the left edge
                if(player.sliding && curScreenX - 16 < 8) {
                    // At stage start the ship is pushed 3 extra pixels per frame until it is at
                    // least 24 pixels in from the left edge; after that sliding stays off.
                    player.x += 3;
                } else {
                    player.sliding = false;
                }
                // Normal flight - just handle thrust exhaust
                if(playerAnim >= 0)
                {
                    if(playerAnim > 0)
                    {
                        clipToPlayfield(curScreenX - 16, curScreenY + 3, 16, 8);
                        graphics.drawImage(shipImage, curScreenX - 16, curScreenY + 3 - (player.thrustFrame << 3), 20);
                    } else
                    if(playerAnim == 0)
                    {
                        clipToPlayfield(curScreenX - 8, curScreenY + 3, 8, 8);
                        graphics.drawImage(shipImage, curScreenX - 8, curScreenY + 3 - (player.thrustFrame << 3), 20);
                    }
                }
            } else
            {
                // Ship destroyed: show remaining lives and spawn explosion particles
                if(player.lives > 0)
                {
                    // While the ship is destroyed, the remaining lives are shown as a row of
                    // 8-pixel icons centred under the message.
                    drawText(texts[9].toString(), -1, (screenHeight >> 1) - 8);
                    for(int li = player.lives; --li >= 0;)
                    {
                        clipTo((screenWidth >> 1) - (player.lives << 2) + (li << 3),
                            (screenHeight >> 1) + 4, 8, 8);
                        graphics.drawImage(fontImage,
                            (screenWidth >> 1) - (player.lives << 2) + (li << 3),
                            (screenHeight >> 1) + 4, 20);
                    }
                }
                // Every fifth phase value spawns an explosion particle within 16 pixels of the
                // ship. The shift pair clears the sign bit so the remainder is in 0-15.
                if(player.phase % 5 == 0)
                {
            particles.add(new Particle(
            player.x + (random.nextInt() << 1 >>> 1) % 16,
            player.y + (random.nextInt() << 1 >>> 1) % 16, (byte)0));
                }
            }
            // Draw player sprite with bank frame selection
            clipToPlayfield(curScreenX, curScreenY, 26, 16);
            // The level sprite from row 80 of the ship sheet is used while hit and on odd flicker
            // counts; otherwise the bank frame picks the row.
            if(player.hitTimer > 0 || player.flickerCounter % 2 == 1)
            {
                // Center sprite — drawn while hit or on odd flicker frames
                graphics.drawImage(shipImage, curScreenX - 16, curScreenY - 80, 20);
            } else
            {
                // Banked sprite
                graphics.drawImage(shipImage, curScreenX - 16, curScreenY - (player.bankFrame << 4), 20);
            }

            // End-of-map message, or the stage intro while the map scrolls in
            if(player.x >> 4 > 124) {
                // The end message appears once the ship is past map column 124. While the map is
                // still more than 8 columns away, the stage name or the endless label is shown
                // instead.
                drawText(texts[1].toString(), -1, (screenHeight >> 1) - 4);
            } else if(scrollColumn < -8) {
                if(endlessMode) {
                    drawText(texts[3].toString(), -1, (screenHeight >> 1) - 4);
                } else {
                    drawText(texts[4].toString() + " " + world + "." + stage, -1, (screenHeight >> 1) - 4);
                }
            }

            // Check for stage progression
            if(curScreenX > screenWidth)
            {
                // The stage ends when the ship leaves the right edge; state 2 then builds the next
                // stage. Going from stage 3 to 4 in world 4 ends the game at the title instead.
                stage++;
                state = 2;
                if(stage == 4 && world == 4)
                {
                    // Boss stage of the last world: clear the resume flag
                    gameActive = false;
                    showTitle();
                } else if(stage > 4)
                {
                    // After stage 4 the next world begins at stage 1, and world 4 wraps to world
                    // 1. From then on all four worlds and stages count as unlocked.
                    stage = 1;
                    world++;
                    if(world > 4) {
                        world = 1;
                    }
                    // All worlds become selectable
                    unlockedWorlds = 4;
                    maxStage = 4;
                }
            }
            // Game over
            if(player.lives == 0)
            {
                drawText(texts[2].toString(), -1, (screenHeight >> 1) - player.phase);
                drawText(texts[10].toString(), -1, viewHeight - 44);
                drawText(scoreText.toString(), -1, viewHeight - 30);
                // The game-over text drifts with player.phase. Once phase drops below 2 the
                // game-over screen takes over and the resume entry is removed.
                if(player.phase < 2) { redrawBackground = true; gameActive = false; state = 9; }
            }
        }
        catch(Exception ignore) { }
        // redrawNeeded is also set on resume and on new stages, and stays set every frame on short
        // screens.
        if(redrawNeeded)
        {
            drawStatusBar();
        }
        clipTo(0, 0, screenWidth, screenHeight);
        drawHud();
    }

    // ================================================================
    // HUD overlay: horizontal health bar + charge bar
    // ================================================================
    protected final void drawHud()
    {
        clipTo(0, 0, screenWidth, screenHeight);
        int hpBarY = 0;
        // One bar pixel per four health points: 100 health gives a 25-pixel bar.
        int hpWidth = player.health >> 2;
        // With a top margin the bars sit below the playfield, at 176 or 160 pixels below the
        // margin depending on whether the status bar got extra room. The strip is cleared to black
        // first, because the playfield clear does not reach it.
        if(topMargin > 0) {
            // Letterboxed: bars drawn below the playfield
            if(hudY < screenHeight - 16) {
                hpBarY = topMargin + 176;
            } else {
                hpBarY = topMargin + 160;
            }
            graphics.setColor(0);
            graphics.fillRect(2, hpBarY, screenWidth, 4);
        } else {
            hpBarY = topMargin + 5;
        }
        // Health bar - white fill
        graphics.setColor(255, 255, 255);
        graphics.fillRect(6, hpBarY + 1, hpWidth, 2);
        // Charge bar - white fill
        if(player.charge > 0)
        {
            // The charge bar starts at x 34 and is one pixel wide per charge point; 72 is the
            // level that allows the special attack.
            graphics.fillRect(34, hpBarY + 1, player.charge, 2);
        }
        // Draw borders
        graphics.setColor(5, 176, 255);
        graphics.drawRect(5, hpBarY, hpWidth + 1, 3);
        if(player.charge > 0)
        {
            graphics.drawRect(33, hpBarY, player.charge + 1, 3);
        }
    }

    // ================================================================
    // Draw power-up status bar
    // ================================================================
    protected final void drawStatusBar()
    {
        // The whole area from hudY down is cleared to the playfield colour, then five indicators
        // are cut from statusImage and placed left to right.
        graphics.setClip(0, hudY, screenWidth, screenHeight);
        graphics.setColor(190, 229, 236);
        graphics.fillRect(0, hudY, screenWidth, screenHeight);
        // The indicator widths add up to 115 pixels (31+21+28+23+12), so starting 58 pixels left
        // of centre centres the row.
        int baseX = (screenWidth >> 1) - 58;
        // Speed (31 wide)
        clipTo(baseX, hudY, 31, 5);
        // Each indicator chooses between two 5-pixel rows of statusImage, lit or unlit; the speed
        // cell is lit when maxSpeed is 2.
        if(player.maxSpeed == 2) {
            graphics.drawImage(statusImage, baseX, hudY - 5, 20);
        } else {
            graphics.drawImage(statusImage, baseX, hudY, 20);
        }
        baseX += 31;
        // Weapon level 1 (21 wide)
        clipTo(baseX, hudY, 21, 5);
        if(player.weaponLevel > 0) {
            graphics.drawImage(statusImage, baseX, hudY - 10, 20);
        } else {
            graphics.drawImage(statusImage, baseX, hudY - 15, 20);
        }
        baseX += 21;
        // Weapon level 2 (28 wide)
        clipTo(baseX, hudY, 28, 5);
        if(player.weaponLevel > 1) {
            graphics.drawImage(statusImage, baseX, hudY - 20, 20);
        } else {
            graphics.drawImage(statusImage, baseX, hudY - 25, 20);
        }
        baseX += 28;
        // Weapon level 3 (23 wide)
        clipTo(baseX, hudY, 23, 5);
        if(player.weaponLevel > 2) {
            graphics.drawImage(statusImage, baseX, hudY - 30, 20);
        } else {
            graphics.drawImage(statusImage, baseX, hudY - 35, 20);
        }
        baseX += 23;
        // Weapon level 4 (12 wide)
        clipTo(baseX, hudY, 12, 5);
        if(player.weaponLevel > 3) {
            // The fourth weapon cell reuses the art of the first cell, shifted 20 pixels left.
            graphics.drawImage(statusImage, baseX - 20, hudY - 10, 20);
        } else {
            graphics.drawImage(statusImage, baseX - 20, hudY - 15, 20);
        }
        // On screens with a playfield shorter than 144 pixels the
        // status bar is redrawn every frame.
        if(viewHeight >= 144) {
            redrawNeeded = false;
        }
    }

    // ================================================================
    // Draw letterbox borders (only when topMargin > 0)
    // ================================================================
    protected final void drawBorders()
    {
        // Borders exist only when a top margin was reserved. The top strip comes from row 40 of
        // statusImage and is tiled in 32-pixel steps.
        if(topMargin > 0)
        {
            int tx = (screenWidth >> 5) + 1;
            do
            {
                if(--tx < 0) break;
                // Top border from the status image
                clipTo(0, 0, screenWidth, 16);
                graphics.drawImage(statusImage, tx << 5, -40, 20);
                // Bottom border, only when there is room below the playfield
                clipTo(0, hudY - 16, screenWidth, 16);
                // The bottom border is drawn only when the status bar was moved 16 pixels below
                // the playfield.
                if(hudY > topMargin + viewHeight) {
                    graphics.drawImage(statusImage, tx << 5, hudY - 56, 20);
                }
            } while(true);
        }
    }

    // ================================================================
    // Stop the game thread and release resources
    // ================================================================
    public final void stopThread()
    {
        // The thread exits after its current frame once running is false; the object lists are
        // emptied first.
        clearSprites();
        System.gc();
        running = false;
    }

    // ================================================================
    // Key press handlers
    // ================================================================
    protected final void keyPressed(int keyCode)
    {
        // Keys are ignored on the logo screen, before the images and soft-key codes exist.
        if(state < 1)
        {
            return;
        }
        // On the game-over screen the soft keys only set flags that drawState polls. With no
        // detected code the star and pound keys act as the left and right soft keys.
        if(state == 9)
        {
            // Game over: soft keys enter name entry / return to title
            if(softKey1Code != 0 && keyCode == softKey1Code)
            {
                softKey1Held = true;
            } else
            if(softKey1Code == 0 && keyCode == KEY_STAR)
            {
                softKey1Held = true;
            }
            if(softKey2Code != 0 && keyCode == softKey2Code)
            {
                softKey2Held = true;
            } else
            if(softKey2Code == 0 && keyCode == KEY_POUND)
            {
                softKey2Held = true;
            }
        } else
        {
            // Other states: soft keys return to title
            if(softKey1Code != 0 && keyCode == softKey1Code)
            {
                // In every other state either soft key goes straight back to the title, including
                // during play.
                showTitle();
            }
            if(softKey2Code != 0 && keyCode == softKey2Code)
            {
                showTitle();
            }
        }
        // Game actions are mapped to direction and fire flags; the flags stay set until
        // keyReleased clears them, so holding a key keeps moving.
        switch(getGameAction(keyCode))
        {
        case UP: upKey = true; break;
        case LEFT: leftKey = true; break;
        case RIGHT: rightKey = true; break;
        case DOWN: downKey = true; break;
        case FIRE: fireKey = true; break;
        default: break;
        }
        // Number keys 1, 3, 7 and 9 set two directions at once for diagonal movement.
        if(keyCode == KEY_NUM3)
        {
            rightKey = true;
            upKey = true;
        }
        if(keyCode == KEY_NUM1)
        {
            leftKey = true;
            upKey = true;
        }
        if(keyCode == KEY_NUM7)
        {
            leftKey = true;
            downKey = true;
        }
        if(keyCode == KEY_NUM9)
        {
            rightKey = true;
            downKey = true;
        }
    }

    // ================================================================
    // Key release handler
    // ================================================================
    protected final void keyReleased(int keyCode)
    {
        if(state < 1)
        {
            return;
        }
        // Releasing the star key during play leads to the title on the next frame through state 8.
        if(keyCode == KEY_STAR && state == 3)
        {
            state = 8;
        }
        if(state == 9)
        {
            if(softKey1Code != 0 && keyCode == softKey1Code)
            {
                softKey1Held = false;
            } else
            if(softKey1Code == 0 && keyCode == KEY_STAR)
            {
                softKey1Held = false;
            }
            if(softKey2Code != 0 && keyCode == softKey2Code)
            {
                softKey2Held = false;
            } else
            if(softKey2Code == 0 && keyCode == KEY_POUND)
            {
                softKey2Held = false;
            }
        }
        switch(getGameAction(keyCode))
        {
        case UP: upKey = false; break;
        case LEFT: leftKey = false; break;
        case RIGHT: rightKey = false; break;
        case DOWN: downKey = false; break;
        // Releasing fire also clears the latch, which allows the next fire action.
        case FIRE: fireKey = false; fireLatched = false; break;
        default: break;
        }
        // Releasing a diagonal key clears both of its directions, even if another key still holds
        // one of them.
        if(keyCode == KEY_NUM3)
        {
            rightKey = false;
            upKey = false;
        }
        if(keyCode == KEY_NUM1)
        {
            leftKey = false;
            upKey = false;
        }
        if(keyCode == KEY_NUM7)
        {
            leftKey = false;
            downKey = false;
        }
        if(keyCode == KEY_NUM9)
        {
            rightKey = false;
            downKey = false;
        }
    }

    // ================================================================
    // Canvas lifecycle
    // ================================================================
    protected final void hideNotify() { }

    protected final void showNotify() { }

    /**
     * Marks both the status bar and the background for redrawing. A game in progress moves to the
     * title, where entry 0 offers resume.
     */
    public final void resume()
    {
        redrawNeeded = true;
        redrawBackground = true;
        // If we were playing, return to title
        if(state == 3) {
            showTitle();
            // Keep a held fire key from selecting a menu entry
            if(fireKey) fireLatched = true;
        }
    }

    // ================================================================
    // Update and draw all objects in the enemies list
    // ================================================================
    public static final void updateEnemies()
    {
        // Camera x in map pixels, the same value used to place the ship.
        int camX = (scrollColumn << 4) - scrollOffset;
        // The list is walked from the end so that removeAt(i) does not shift entries that have not
        // been visited yet.
        int i = enemies.size;
        Enemy enemy;
        do
        {
            if(--i < 0) break;
            if((enemy = (Enemy)enemies.get(i)) == null) continue;
            enemy.update(camX, scrollY, screenWidth, screenHeight, enemies);
            // Dead enemies are removed before collision checks or drawing.
            if(enemy.dead)
            {
                enemies.removeAt(i);
                continue;
            }
            // Check collision with player
            if(enemy.overlaps(player.x, player.y + 2, 20, 10, 1))
            {
                player.takeDamage(enemy.damage);
            }
            // The player's hit box is 20x10 pixels, starting 2 pixels below the ship's y.
            int screenX = enemy.x - camX;
            int screenY = topMargin + enemy.y - scrollY;
            // Kind 2 is drawn as a striped block
            if(enemy.kind == 2 && enemy.imageOffsetX != 32) {
                // Kind 2 is drawn with lines in orange and yellow around a white band, unless its
                // image offset is 32, in which case it uses the sprite sheet like the others.
                clipToPlayfield(screenX, screenY, 16, 16);
                graphics.setColor(254, 130, 0);
                graphics.drawLine(screenX, screenY + 2, screenX + 16, screenY + 2);
                graphics.drawLine(screenX, screenY + 13, screenX + 16, screenY + 13);
                graphics.setColor(254, 205, 5);
                graphics.drawLine(screenX, screenY + 3, screenX + 16, screenY + 3);
                graphics.drawLine(screenX, screenY + 12, screenX + 16, screenY + 12);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(screenX, screenY + 4, 16, 9);
            } else {
                clipToPlayfield(screenX, screenY, enemy.width, enemy.height);
                graphics.drawImage(spriteImage, screenX - enemy.imageOffsetX,
            screenY - enemy.imageOffsetY, 20);
            }
            // Also removes an enemy that died during this frame's update.
            if(enemy.dead)
            {
                enemies.removeAt(i);
            }
        } while(true);
    }

    // ================================================================
    // Update and draw all objects in the bullets list
    // ================================================================
    public static final void updateShots()
    {
        int camX = (scrollColumn << 4) - scrollOffset;
        int i = bullets.size;
        Bullet shot;
        do
        {
            if(--i < 0) break;
            if((shot = (Bullet)bullets.get(i)) == null) continue;
            // Objects whose update returns false are hidden but stay in the list until they report
            // done.
            if(shot.update(camX, scrollY, player))
            {
                // Check collision with the enemies list
                if(shot.kind <= 7)
                {
                    // Small objects: 16x16 hit box
                    for(int j = enemies.size; --j >= 0;)
                    {
                        Enemy enemy = (Enemy)enemies.get(j);
                        if(enemy != null && enemy.overlaps(shot.x, shot.y, 16, 16, 0))
                        {
                            // Kinds 0-7 test a 16x16 box at their map position against every
                            // enemy. Kinds 8-10 skip enemy checks.
                            shot.hit(enemy.damage);
                        }
                    }
                } else
                if(shot.kind >= 11)
                {
                    // Boss: 64 pixel wide hit area
                    for(int j = enemies.size; --j >= 0;)
                    {
                        Enemy enemy = (Enemy)enemies.get(j);
                        // Boss objects (kind 11 and up) keep their x in screen coordinates, so
                        // camX is added before testing a box 64 pixels wide and size pixels tall.
                        if(enemy != null && enemy.overlaps(shot.x + camX, shot.y + shot.hitOffsetY, 64, shot.size, 0))
                        {
                            // The boss hit also gets the enemy's screen x, y and height.
                            shot.hit(enemy.damage, enemy.x - camX, enemy.y, enemy.height);
                        }
                    }
                }
            } else
            {
                shot.visible = false;
            }
            // A finished object adds 25 to the player's gauge and is removed.
            if(shot.done)
            {
                player.addGauge(25);
                bullets.removeAt(i);
                continue;
            }
            if(shot.visible)
            {
                if(shot.kind >= 11)
                {
                    // Boss: drawn from screenImage in screen coordinates
                    int drawX = shot.x;
                    // The boss is drawn from screenImage without subtracting camX, because its x
                    // is already a screen coordinate.
                    int drawY = topMargin + shot.y - scrollY;
                    clipToPlayfield(drawX, drawY + shot.hitOffsetY, 64, shot.size);
                    graphics.drawImage(screenImage, drawX, drawY, 20);
                    // Second part from the right half of screenImage
                    if(shot.imageOffset != 0) {
                    clipToPlayfield(drawX, drawY + shot.offsetY, 64, shot.imageOffset);
                    graphics.drawImage(screenImage, drawX - 64, drawY, 20);
                    }
                    // Particle effect
                    if(shot.animCounter % 5 == 1) {
                        // Every fifth animation count the boss sheds a particle within 16 pixels
                        // across and 80 down from its corner.
                        particles.add(new Particle(
                            shot.x + camX + (random.nextInt() << 1 >>> 1) % 16,
                            shot.y + (random.nextInt() << 1 >>> 1) % 80, (byte)0));
                    }
                    continue;
                }
                int curShotX = shot.x - camX;
                int curShotY = topMargin + shot.y - scrollY;
                // Kind 9 uses an 8x8 clip
                if(shot.kind == 9) {
                    clipToPlayfield(curShotX, curShotY, 8, 8);
                } else {
                    clipToPlayfield(curShotX, curShotY, 16, 16);
                }
                // Kinds 7 and up are cut from the ship sheet using imageOffset and size as source
                // offsets. Lower kinds pick one of the 24 per-world shot images, with size +
                // imageOffset as the index.
                if(shot.kind >= 7) {
                    // Kinds 7 and above draw from the ship sheet
                    graphics.drawImage(shipImage, curShotX - shot.imageOffset, curShotY - shot.size, 20);
                } else {
                    // Other kinds use the per-world shotImages
                    graphics.drawImage(shotImages[shot.size + shot.imageOffset], curShotX, curShotY, 20);
                }
            }
        } while(true);
    }

    // ================================================================
    // Update all particle effects
    // ================================================================
    public static final void updateParticles()
    {
        int camX = (scrollColumn << 4) - scrollOffset;
        int i = particles.size;
        Particle particle;
        do
        {
            if(--i < 0) break;
            if((particle = (Particle)particles.get(i)) == null) continue;
            // A particle whose update returns false has finished and is removed at once, before it
            // is drawn.
            if(!particle.update(camX, -scrollY))
            {
                particles.removeAt(i);
                continue;
            }
            int curX = particle.x - camX;
            int curY = topMargin + particle.y - scrollY;
            clipToPlayfield(curX, curY, 16, 16);
            // Each particle frame is a 16-pixel cell of effectImage: frameX chooses the column and
            // frameY the pixel row.
            graphics.drawImage(effectImage, curX - (particle.frameX << 4), curY - particle.frameY, 20);
        } while(true);
    }

    // ================================================================
    // Clear all dynamic sprites
    // ================================================================
    public static final void clearSprites()
    {
        // Empties all three object lists so nothing from the previous stage or game remains.
        enemies.clear();
        bullets.clear();
        particles.clear();
    }

    // ================================================================
    // Draw a string using the font sheet, right to left.
    // Centers the text if x == -1
    // ================================================================
    public static final void drawText(String text, int x, int y)
    {
        // Text is drawn from the last character to the first, moving 8 pixels left each time.
        int len = text.length();
        int startX;
        if(x == -1)
        {
            // Centring: with a 128-pixel screen and 5 characters, startX is 64 + 16 - 4 = 76, so
            // the glyphs sit at 44 to 84, centred on 64.
            startX = (screenWidth >> 1) + (len - 1 << 2) - 4;
        } else
        {
            // For an explicit x the last glyph starts at x + len * 8, which is one cell to the
            // right of the end of the text, so the text begins at x + 8.
            startX = x + (len << 3);
        }
        for(int i = len; --i >= 0;)
        {
            char ch = text.charAt(i);
            // Spaces and newlines draw nothing but still take up a cell.
            if(ch != '\n' && ch != ' ')
            {
                char charIdx;
                // Characters are mapped to cells of a 16-column font sheet: '0' (48) becomes cell
                // 16 and 'A' (65) becomes cell 32. Characters above '@' move one further down, so
                // '@' and 'A' share cell 32.
                if(ch > '@')
                {
                    charIdx = (char)(ch - 33);
                } else
                {
                    charIdx = (char)(ch - 32);
                }
                graphics.setClip(startX, y, 8, 8);
                // The cell's column is index & 15 and its row is index / 16, each 8 pixels: cell
                // 32 comes from column 0, row 2, at pixel (0, 16).
                graphics.drawImage(fontImage, startX - ((charIdx & 0xf) << 3), y - ((charIdx >> 4) << 3), 20);
            }
            startX -= 8;
        }
    }

    // ================================================================
    // Draw text with word wrapping; returns the next offset or -1 at the end
    // ================================================================
    public static final int drawWrappedText(int x, int y, int textIndex, int area,
        int maxHeight, int charOffset)
    {
        // Unlike drawText this uses the default font and Graphics.drawChars, and it measures each
        // word to decide where to break lines.
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int baseY = y;
        // The first lines are indented by 24 pixels; after the text has moved more than 24 pixels
        // down, new lines start at x.
        int startX = x + 24;
        // The last index of the text; reaching it ends the text and makes the method return -1.
        int lastPos = texts[textIndex].length() - 1;
        char[] wordBuffer = new char[16];
        int scanPos = charOffset;
        int wordStart = charOffset;
        boolean done = false;
        do
        {
            if(done) break;
            // Scan to next space
            while(scanPos < lastPos && texts[textIndex].charAt(scanPos) != ' ')
            {
                scanPos++;
            }
            // A word includes its trailing space, so the measured width includes the gap before
            // the next word.
            if(scanPos <= lastPos) scanPos++;

            // Extract word
            texts[textIndex].getChars(wordStart, scanPos, wordBuffer, 0);
            // Wrap to next line if word exceeds right edge
            if(startX + font.charsWidth(wordBuffer, 0, scanPos - wordStart) > x + area)
            {
                // A word that would cross x + area starts a new line one font height lower.
                y += font.getHeight();
                if(y > baseY + 24)
                {
                    startX = x; // Lower lines start at the left edge
                } else
                {
                    startX = x + 24; // Lines in the first 24 pixels are indented
                }
            }
            // A word is drawn only if its whole line fits in maxHeight. Otherwise scanPos moves
            // back before the word so the return value points to where drawing stopped.
            if(y + font.getHeight() <= baseY + maxHeight)
            {
                // Draw the word
                graphics.drawChars(wordBuffer, 0, scanPos - wordStart, startX, y, 20);
                startX += font.charsWidth(wordBuffer, 0, scanPos - wordStart);
            } else
            {
                scanPos = wordStart - 1;
                done = true;
            }
            if(y + font.getHeight() > baseY + maxHeight || scanPos >= lastPos)
            {
                done = true;
            }
            wordStart = scanPos;
        } while(true);
        // Returns -1 when the text is finished, otherwise the offset to pass as charOffset to
        // continue the text.
        if(scanPos >= lastPos) return -1;
        return scanPos;
    }

    // ================================================================
    // Soft key detection: discover key codes for the platform
    // ================================================================
    protected final void detectSoftKeys()
    {
        // Codes of 0 mean no soft key is known. The first check that succeeds sets both codes and
        // returns.
        softKey1Code = 0;
        softKey2Code = 0;

        // Siemens: dedicated Light class
        try
        {
            // A vendor-specific class that loads identifies the platform and its fixed soft-key
            // codes; ClassNotFoundException just moves on to the next check.
            Class.forName("com.siemens.mp.game.Light");
            softKey1Code = -1;
            softKey2Code = -4;
            return;
        } catch(ClassNotFoundException t) { }

        // Motorola: dedicated PhoneBookRecord class
        try
        {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            // On this platform the codes are either negative or positive, depending on whether the
            // key name for -21 contains "SOFT".
            if(getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0)
            {
                softKey1Code = -21;
                softKey2Code = -22;
            } else
            {
                softKey1Code = 21;
                softKey2Code = 22;
            }
            return;
        } catch(ClassNotFoundException t) { }

        // Nokia: dedicated FullCanvas class
        try
        {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            softKey1Code = -6;
            softKey2Code = -7;
            return;
        } catch(ClassNotFoundException t) { }

        // Try parsing key names for "soft" keywords
        try
        {
            // Generic check: key names containing "SOFT" for the usual codes 21 or -6 set the
            // matching pair.
            if(getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
            {
                softKey1Code = 21;
                softKey2Code = 22;
            }
            if(getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0)
            {
                softKey1Code = -6;
                softKey2Code = -7;
            }
        }
        catch(Exception ignore) { }

        // Exhaustive search: scan all possible key codes
        for(int i = -127; i < 127; i++)
        {
            // Scans codes -127 to 126 for names containing "SOFT" with a "1" or "2"; a later match
            // overrides an earlier one. A failing name lookup sets the codes to -6 and -7.
            try
            {
                if(getKeyName(i).toUpperCase().indexOf("SOFT") >= 0)
                {
                    if(getKeyName(i).indexOf("1") >= 0)
                    {
                        softKey1Code = i;
                    }
                    if(getKeyName(i).indexOf("2") >= 0)
                    {
                        softKey2Code = i;
                    }
                }
            }
            catch(Exception e)
            {
                softKey1Code = -6;
                softKey2Code = -7;
            }
        }
    }

    // =============================================
    // Read one line (1-based) from a UTF-8 text resource.
    // =============================================
    public final String readTextLine(String name, int index)
    {
        // buffer stays null if the resource cannot be opened; the catch only prints the error.
        StringBuffer buffer = null;
        InputStream in = null;
        boolean lineDone = false;
        boolean inLine = false;
        int lineNumber = 1;
        try
        {
            InputStreamReader inputStreamReader;
            // Resources are looked up relative to this class, so names must begin with "/" to be
            // found from the root.
            if((in = this.getClass().getResourceAsStream(name)) == null)
            {
                throw new Exception("File Does Not Exist");
            }
            try {
                // Several spellings of the UTF-8 encoding name are tried in turn, because
                // platforms differ in which spelling they accept.
                inputStreamReader = new InputStreamReader(in, "UTF8");
            } catch (Exception ex) {
                try {
                    inputStreamReader = new InputStreamReader(in, "UTF-8");
                } catch (Exception ex2) {
                    try {
                        inputStreamReader = new InputStreamReader(in, "utf-8" );
                    } catch (Exception ex3) {
                        inputStreamReader = new InputStreamReader(in, "utf8" );
                    }
                }
            }
            buffer = new StringBuffer();
            if(--index == 0)
            {
                inLine = true;
            }
            int read;
            while((read = inputStreamReader.read()) > -1 && !lineDone)
            {
                char c = (char)read;
                // Newlines are never copied. A '\r' before a newline is kept in the result.
                if(c == '\n')
                {
                    if(inLine)
                    {
                        lineDone = true;
                    } else if(lineNumber == index)
                    {
                        inLine = true;
                    }
                    ++lineNumber;
                    continue;
                }
                // Only characters of the requested line are appended.
                if(!inLine) continue;
                buffer.append(c);
            }
            inputStreamReader.close();
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
        // An index past the last line returns an empty string.
        return buffer.toString();
    }

    // ================================================================
    // Load images and strings and compute the screen layout
    // ================================================================
    public final void loadImages()
    {
        // Forty-two blank 16x16 images receive the tiles cut from the world sheet, and 24 receive
        // the shot frames; loadLevel fills them.
        tileImages = new Image[42];
        int i = tileImages.length;
        do
        {
            if(--i < 0) break;
            tileImages[i] = Image.createImage(16, 16);
        } while(true);
        shotImages = new Image[24];
        i = shotImages.length;
        do
        {
            if(--i < 0) break;
            shotImages[i] = Image.createImage(16, 16);
        } while(true);
        // groundTile holds one 32x32 cell of the shared ground sheet; loadLevel later replaces it
        // with the cell for the current world.
        groundTile = Image.createImage(32, 32);
        shipImage = loader.loadImage("/ship");
        spriteImage = loader.loadImage("/bs");
        effectImage = loader.loadImage("/fx");
        fontImage = loader.loadImage("/ft");
        statusImage = loader.loadImage("/status");
        loader.loadInto("/p3", groundTile, 0, 0);
        // screenImage is 128x80. loadLevel cuts it into 8 columns by 5 rows of 16-pixel tiles, and
        // the title, help and boss images also use it.
        screenImage = Image.createImage(128, 80); // Shared buffer for title, help, tile and boss images
        for(int t = 1; t < 30; t++)
            texts[t] = new StringBuffer(this.readTextLine("/loc", t));
        font = Font.getDefaultFont();
        // 2560 entries give 10 rows of 256; loadMap writes 128 columns per row.
        tileMap = new int[2560];
        // Enough columns to cover the screen plus one partly visible column on each side: 176
        // pixels wide gives (192 >> 4) + 1 = 13, and 128 gives 10.
        visibleColumns = (screenWidth + 16 >> 4) + 1;
        bgWrapWidth = (screenWidth >> 5) + 1;
        // Layout example for 176x208: topMargin 16, viewHeight 144, hudY 160 + 16 = 176. For
        // 128x128: topMargin 0, viewHeight 128, hudY 128 - 5 = 123, so the status bar overlaps the
        // playfield.
        viewHeight = screenHeight;
        topMargin = 0;
        // Screens taller than 160px get a 16px top margin;
        // the playfield is at most 144px high.
        if(screenHeight > 160) {
            topMargin = 16;
        }
        if(viewHeight > 144) {
            viewHeight = 144;
        }
        // Rows cover the playfield plus one partial row, capped at 9 below.
        visibleRows = (viewHeight + 16 >> 4) + 1;

        // Status bar Y: below bottom border
        hudY = topMargin + viewHeight;
        // Moves the status bar 16 pixels lower when there is space for a bottom border;
        // drawBorders checks this same gap.
        if(hudY < screenHeight - 16) {
            hudY += 16;
        }
        // If the status bar would begin at or below the bottom edge, it moves up 5 pixels so its
        // 5-pixel row is still on screen.
        if(hudY >= screenHeight) {
            hudY -= 5;
        }

        // Limit visible rows to prevent overflow off screen
        if(visibleRows > 9) visibleRows = 9;
    }

    // ================================================================
    // Show the title screen
    // ================================================================
    public static final void showTitle()
    {
        System.gc();
        // Loads the title picture into the shared screenImage, which replaces any boss or help
        // picture held there.
        loader.loadInto("/tit", screenImage, 0, 0);
        // The title countdowns start part way, so the header shows for about 150 frames before the
        // first score table.
        scrollY = 300;
        timer = 12;
        scrollOffset = 0;
        // Hide the continue entry when there is nothing to continue
        if(bestWorld <= 1 && bestStage <= 1 && !gameActive)
            minSelection = 1;
        else
            minSelection = 0;
        // Selection 0 (continue) is skipped when there is no saved progress past world 1 stage 1
        // and no game in progress.
        redrawBackground = true;
        selection = minSelection;
        state = 1;
        System.gc();
    }

    // ================================================================
    // Name entry form handler
    // ================================================================
    public final void commandAction(Command command, Displayable displayable)
    {
        // Only the OK command is handled. The canvas is shown again and name entry starts with the
        // typed name and the new score.
        if(command == NameForm.okCommand)
        {
            midlet.display.setCurrent(this);
            playerName = NameForm.nameField.getString();
            nameForm = null;
            TextInput.setWorld(world);
            // The world is passed on before the input screen opens, so it is set up for the
            // current world.
            TextInput.start(playerName, highScores[nameSlot], Integer.toString(highScores[nameSlot]));
            nameEntry.open();
            state = 4; // Name entry screen
        }
    }

    // ================================================================
    // Load high scores and progress, creating defaults if absent
    // ================================================================
    public static final void loadScores()
    {
        // Record layout, which saveScores must write in the same order: five pairs of int score
        // and UTF name, then ints unlockedWorlds, maxStage, bestWorld, bestStage, then boolean
        // tiledBackground and UTF playerName.
        SaveStore save = new SaveStore("BParodius");
        highScores = new int[5];
        highScoreNames = new String[5];
        nameSlot = 0;
        try
        {
            if(save.exists())
            {
                for(int i = 0; i < 5; i++)
                {
                    highScores[i] = save.input.readInt();
                    // Names are lowercased on load; drawScores uppercases them again for the font
                    // sheet.
                    highScoreNames[i] = save.input.readUTF().toLowerCase();
                }
                unlockedWorlds = save.input.readInt();
                maxStage = save.input.readInt();
                bestWorld = save.input.readInt();
                bestStage = save.input.readInt();
                tiledBackground = save.input.readBoolean();
                playerName = save.input.readUTF();
            } else
            {
                // A new store gets five entries of 1000 points under a fixed name, progress at
                // world 1 stage 1, and an empty player name; these are written at once so the next
                // load finds a record.
                for(int i = 0; i < 5; i++)
                {
                    highScores[i] = 1000;
                    highScoreNames[i] = "pix";
                    save.output.writeInt(1000);
                    save.output.writeUTF("pix");
                }
                unlockedWorlds = 1;
                maxStage = 1;
                bestWorld = 1;
                bestStage = 1;
                tiledBackground = false;
                playerName = "";
                save.output.writeInt(unlockedWorlds);
                save.output.writeInt(maxStage);
                save.output.writeInt(bestWorld);
                save.output.writeInt(bestStage);
                save.output.writeBoolean(tiledBackground);
                save.output.writeUTF(playerName);
                save.close();
            }
            // An IOException while reading leaves any fields not yet read at their previous
            // values.
            return;
        }
        catch(IOException ignore) { }
    }

    // ================================================================
    // Save high scores and player progress
    // ================================================================
    public static final void saveScores()
    {
        // Save best world/stage from current game (only when NOT in endless mode)
        if(world >= unlockedWorlds && !endlessMode)
        {
            // Progress only rises: when the current world is at or past the unlocked count it
            // becomes the new count, and maxStage only grows. Endless runs never change progress.
            unlockedWorlds = world;
            if(stage > maxStage) maxStage = stage;
        }
        // Save current position as resume point
        if(!endlessMode)
        {
            // The resume point is the world and stage the run ended on, outside endless mode.
            bestWorld = world;
            bestStage = stage;
        }
        SaveStore save = new SaveStore("BParodius");
        try
        {
            // Writes the same field order that loadScores reads.
            for(int i = 0; i < 5; i++)
            {
                save.output.writeInt(highScores[i]);
                save.output.writeUTF(highScoreNames[i]);
            }
            save.output.writeInt(unlockedWorlds);
            save.output.writeInt(maxStage);
            save.output.writeInt(bestWorld);
            save.output.writeInt(bestStage);
            save.output.writeBoolean(tiledBackground);
            save.output.writeUTF(playerName);
            save.close();
        }
        catch(IOException e)
        {
            System.out.println(e);
        }
    }

    // ================================================================
    // Draw high scores on title screen
    // ================================================================
    public static final void drawScores()
    {
        // Rows are 8 pixels apart starting at y 12, with index 0 (the top score) at the top.
        drawText(texts[19].toString(), -1, 3); // Table header
        for(int i = 5; --i >= 0;)
        {
            // The new entry blinks
            if(i != nameSlot || timer < 15)
            {
                String scoreStr;
                // Scores are padded with zeros to seven digits: 1000 becomes "0001000", shown as
                // "0001000...PIX".
                for(scoreStr = Integer.toString(highScores[i]); scoreStr.length() < 7;
                    scoreStr = "0" + scoreStr) { }
                String line = scoreStr + "..." + highScoreNames[i];
                drawText(line.toUpperCase(), -1, 12 + (i << 3));
            }
        }
    }

    // ================================================================
    // Check if player earned a high score
    // ================================================================
    public final void checkHighScore()
    {
        // 10 means no slot. Clearing gameActive removes the resume option whatever the result.
        nameSlot = 10;
        boolean dirty = false;
        gameActive = false;
        // Scanning from the bottom leaves nameSlot at the highest row the score reaches. With
        // scores 5000, 4000, 3000, 2000, 1000 and a score of 3500, slot 2 is chosen; a tie ranks
        // above the existing entry.
        for(int i = 4; i >= 0; i--)
        {
            if(player.score >= highScores[i])
            {
                dirty = true;
                nameSlot = i;
            }
        }
        if(dirty)
        {
            // Entries from the slot down move one row lower and the last entry drops out, so five
            // entries are kept.
            for(int i = 3; i >= nameSlot; i--)
            {
                highScores[i + 1] = highScores[i];
                highScoreNames[i + 1] = highScoreNames[i];
            }
            highScores[nameSlot] = player.score;
            highScoreNames[nameSlot] = "";
            scrollY = 29;
            scoreText = new StringBuffer(Integer.toString(highScores[nameSlot]));
            // The system form takes over the display; commandAction brings the canvas back when OK
            // is chosen.
            nameForm = new NameForm(playerName);
            nameForm.setCommandListener(this);
            midlet.display.setCurrent(nameForm);
            // The title picture is loaded now, because the name-entry screen draws its ground
            // strip from screenImage.
            loader.loadInto("/tit", screenImage, 0, 0);
            state = 4;
        } else
        {
            saveScores();
            showTitle();
        }
    }

    // ================================================================
    // Clip to playfield area (letterbox aware)
    // ================================================================
    public static final void clipToPlayfield(int x, int y, int w, int h)
    {
        // Clips to the intersection of a rectangle with the playfield band. For viewHeight 144 and
        // topMargin 16 the band ends at 160, so a 16-pixel sprite at y 150 keeps its top 10 rows.
        int bot = viewHeight + topMargin;
        // A sprite that starts at or below the playfield is limited to a 1x1 clip at the origin
        // instead of being drawn over the status bar.
        if(y >= bot) { graphics.setClip(0, 0, 1, 1); return; }
        int top = (y < topMargin) ? topMargin : y;
        int clipH = (y + h > bot) ? (bot - y) : h;
        graphics.setClip(x, top, w, clipH);
    }

    // ================================================================
    // Utility
    // ================================================================
    public static final void clipTo(int x, int y, int w, int h)
    {
        // Plain clip, used for drawing outside the playfield.
        graphics.setClip(x, y, w, h);
    }

    public static final void clearScreen()
    {
        // Clears the whole screen to black.
        clipTo(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    // ================================================================
    // Load the tile and object images for the current world/stage
    // ================================================================
    public static final void loadLevel()
    {
        System.gc();
        // Load background image
        if(stage == 4)
        {
            // Stage 4 loads the world's boss picture into screenImage; the boss object draws from
            // it and no tiles are cut.
            loader.loadInto("/boss" + world, screenImage, 0, 0);
        } else
        {
            loader.loadInto("/t" + world, screenImage, 0, 0);
            // The world sheet is cut in row order into 16x16 tiles: 128x80 gives 40 tiles, which
            // become tile values 1 to 40 in the map.
            int tileIndex = 0;
            for(int y = 0; y < (screenImage.getHeight() >> 4); y++)
            {
                for(int x = 0; x < (screenImage.getWidth() >> 4); x++)
                {
                    tileImages[tileIndex].getGraphics().drawImage(screenImage, -(x << 4), -(y << 4), 20);
                    tileIndex++;
                }
            }
            // The world's shot sheet is then loaded into the same buffer and cut into 24 frames in
            // three rows of eight.
            loader.loadInto("/a" + world, screenImage, 0, 0);
            int shotIndex = 0;
            for(int y = 0; y < 3; y++)
            {
                for(int x = 0; x < 8; x++)
                {
                    shotImages[shotIndex].getGraphics().drawImage(screenImage, -(x << 4), -(y << 4), 20);
                    shotIndex++;
                }
            }
        }
        // The ground sheet holds one 32-pixel column per world; shifting left by (world - 1) * 32
        // selects it, so world 3 uses an offset of -64.
        loader.loadInto("/p3", groundTile, -(world - 1 << 5), 0);
        System.gc();
    }

    // ================================================================
    // Build the tile map for the current stage
    // ================================================================
    public static final void generateLevel()
    {
        // A boss stage empties the map's first nine rows and adds the boss as a single object near
        // the right edge, with kind 10 + world.
        if(stage == 4)
        {
            // Boss stage: boss spawned at screen right edge, tiles cleared
            bullets.add(new Bullet(screenWidth - 64, (screenHeight >> 1) - (40 + topMargin), (byte)(10 + world), 0));
            for(int x = 128; --x >= 0;)
            {
                int y = 9;
                do
                {
                    if(--y < 0) break;
                    tileMap[x + (y << 8)] = 0;
                } while(true);
            }
        } else
        {
            // The map is built from eight 16-column sections. Stage 1 uses them in order, stage 2
            // in this shuffled order (only the first eight entries are read), stage 3 in reverse,
            // and endless mode picks each at random.
            int[] stage2Order = new int[] {2, 4, 1, 3, 7, 0, 5, 6, 8};
            int mapX = 0;
            do
            {
                if(mapX >= 8) break;
                if(endlessMode)
                {
                    // Randomize for endless mode
                    loadMap((random.nextInt() << 1 >>> 1) % 8, mapX);
                } else
                {
                    switch(stage)
                    {
                    case 1: loadMap(mapX, mapX); break;
                    case 2: loadMap(stage2Order[mapX], mapX); break;
                    case 3: // Stage 3: reversed order
                        loadMap(7 - mapX, mapX); break;
                    }
                }
                mapX++;
            } while(true);
        }
        // Resets the background scroll and the animation counter so turret timing and tile cycling
        // start from zero each stage.
        bgOffset = 0;
        scrollFine = 0;
        animFrame = 0;
        // Start one screen width before column 0
        player.place(-visibleColumns, 4);
        // The camera and the ship both start visibleColumns columns before column 0, so the first
        // screen is empty and the map scrolls in from the right while the stage title shows.
        scrollColumn = 0 - visibleColumns;
    }

    // ================================================================
    // Copy one 16-column section of the world's map file into the tile map
    // @param sourceMap  which 16-column section of the map file (0-7)
    // @param destScreen which screen slot to place it in (0-7)
    // ================================================================
    public static final void loadMap(int sourceMap, int destScreen)
    {
        int bytePos = 0;
        int y = 0;
        // The map resource is read as rows of 128 bytes. Section n is bytes n*16 to n*16+15 of
        // each row, and it is copied to columns destScreen*16 onwards, so section 2 to slot 5
        // copies bytes 32-47 into columns 80-95.
        int sourceStartX = sourceMap << 4;
        int destStartX = destScreen << 4;
        int destX = destStartX;
        try
        {
            String string = new String();
            Class clazz = string.getClass();
            // The resource name is built from the world number followed by a fixed 1, so every
            // stage of a world reads the same file and only the section order differs.
            InputStream is = clazz.getResourceAsStream(new StringBuffer().append("/m").append(world)
                .append(1).append(".map").toString());
            int readByte;
            while((readByte = is.read()) >= 0)
            {
                if(bytePos >= sourceStartX && bytePos < sourceStartX + 16)
                {
                    // Write byte to table
                    tileMap[destX + (y << 8)] = (byte)readByte;
                    // destX returns to the section's first column after 16 bytes, ready for the
                    // next row.
                    destX++;
                    // Wrap at screen edge
                    if(destX == destStartX + 16)
                    {
                        destX = destStartX;
                    }
                }
                // After 128 bytes the next map row begins; the number of rows comes from the file
                // length.
                if(++bytePos == 128)
                {
                    bytePos = 0;
                    y++;
                }
            }
            is.close();
            return;
        }
        catch(IOException e)
        {
            System.out.println(e);
        }
    }

}
