/*
 * Runs the game as a MIDlet: the first startApp builds the GameCanvas, hands it this MIDlet, shows
 * it and starts the game, while a later startApp resumes the existing canvas instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Startup extends MIDlet
{
    // ---- Display and game canvas ----
    public Display display;
    GameCanvas canvas;

    // ================================================================
    // MIDlet lifecycle: the first start creates the game, later ones resume it
    // ================================================================
    protected final void startApp()
    {
        if(canvas != null)
        {
            canvas.resume();
            return;
        }
        try
        {
            canvas = new GameCanvas();
        }
        catch(IOException e)
        {
            System.out.println(e);
            // Canvas stays null here, so the next startApp tries to build it again.
            return;
        }
        GameCanvas.midlet = this;
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
        canvas.initGame();
    }

    protected final void pauseApp() { }

    protected final void destroyApp(boolean unconditional)
    {
        canvas.stopThread();
    }

    // ================================================================
    // Menu Quit
    // ================================================================
    public final void exitApp()
    {
        // Stops the canvas thread before telling the platform the MIDlet is done.
        destroyApp(true);
        notifyDestroyed();
    }
}
