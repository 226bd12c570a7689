import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Images are stored as PNG files without a palette; all share one PLTE chunk.
public final class ResourceLoader
{
    // ---- The shared PLTE chunk ----
    static byte[] palette;

    public ResourceLoader(String paletteName)
    {
        palette = read(paletteName);
    }

    // ================================================================
    // Load an image, putting the shared palette back after its IHDR chunk
    // ================================================================
    public final Image loadImage(String name)
    {
        byte[] png = read(name);
        byte[] data = new byte[png.length + palette.length];
        System.arraycopy(png, 0, data, 0, 33); // Signature and IHDR chunk
        System.arraycopy(palette, 0, data, 33, palette.length);
        System.arraycopy(png, 33, data, 33 + palette.length, png.length - 33);
        return Image.createImage(data, 0, data.length);
    }

    // ================================================================
    // Draw an image into a mutable image at x, y
    // ================================================================
    public final void loadInto(String name, Image target, int x, int y)
    {
        target.getGraphics().drawImage(loadImage(name), x, y, 20);
    }

    private final byte[] read(String name)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            InputStream in = getClass().getResourceAsStream(name);
            int b;
            while((b = in.read()) >= 0)
            {
                bytes.write(b);
            }
            in.close();
        }
        catch(IOException e)
        {
            System.out.println(e);
        }
        return bytes.toByteArray();
    }
}
