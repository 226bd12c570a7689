import org.microemu.MIDletBridge;

// The phone's keys and clock, for the tests
public final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static GameCanvas canvas()
    {
        return ((Startup)MIDletBridge.getCurrentMIDlet()).canvas;
    }

    static void frames(int count) throws InterruptedException
    {
        Thread.sleep(count * 50L);
    }

    // Press and release a key, a few frames each
    static void press(int keyCode) throws InterruptedException
    {
        canvas().keyPressed(keyCode);
        frames(3);
        canvas().keyReleased(keyCode);
        frames(3);
    }

    // The title screen, once the logo is over
    static void title() throws InterruptedException
    {
        while(GameCanvas.state < 1) frames(1);
        GameCanvas.showTitle();
        frames(2);
    }
}
