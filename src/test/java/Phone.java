// The phone's keys and clock, for the tests
public final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static GameCanvas canvas()
    {
        return GameCanvas.midlet.canvas;
    }

    static void frames(int count) throws InterruptedException
    {
        // One frame counts as 50 ms of wall time. This is not synchronised with the game thread.
        Thread.sleep(count * 50L);
    }

    // Wait up to ten seconds for the game to reach a state
    static void waitState(int state) throws InterruptedException
    {
        // 200 frames of 50 ms is ten seconds. A timeout returns quietly, so callers must assert
        // the state.
        for(int i = 200; --i >= 0 && GameCanvas.state != state;) frames(1);
    }

    static void press(int keyCode) throws InterruptedException
    {
        canvas().keyPressed(keyCode);
        // Held for three frames so that the game loop sees the key down.
        frames(3);
        canvas().keyReleased(keyCode);
        frames(3);
    }

    // The title screen, once the logo is over
    static void title() throws InterruptedException
    {
        while(GameCanvas.state < 1) frames(1);
        // Shows the title screen even when a game is in progress.
        GameCanvas.showTitle();
        frames(2);
    }

    // A menu entry of the title screen, then the first world
    static void play(int entry) throws InterruptedException
    {
        title();
        GameCanvas.selection = (byte)entry;
        press(FIRE);
        press(FIRE);
        waitState(3);
    }
}
