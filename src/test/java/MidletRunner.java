import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator, as the phone would, and runs each test on a copy of
// the test class loaded by the MIDlet's own class loader, where it sees the game's classes.
public final class MidletRunner extends BlockJUnit4ClassRunner
{
    private final Class<?> inMidlet;

    public MidletRunner(Class<?> test) throws Exception
    {
        super(test);
        // The class path includes the test classes, so the MIDlet's loader can load the test class
        // too.
        Headless.main(new String[] {"--appclassloader", "relaxed", "--appclasspath",
            "target/classes" + File.pathSeparator + "target/test-classes", "Startup"});
        // Loaded this way, the test's GameCanvas is the game's own class and not a second copy.
        // Every test in the class shares this one running game.
        inMidlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(test.getName());
    }

    protected Object createTest() throws Exception
    {
        return inMidlet.getConstructor().newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test)
    {
        return new Statement()
        {
            public void evaluate() throws Throwable
            {
                try
                {
                    // The method is found again by name because the FrameworkMethod belongs to the
                    // JUnit-loaded class. This allows only public methods with no arguments.
                    inMidlet.getMethod(method.getName()).invoke(test);
                }
                catch(InvocationTargetException e)
                {
                    // Unwrapped, so a failed assertion reports as itself.
                    throw e.getCause();
                }
            }
        };
    }
}
