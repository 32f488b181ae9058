/*
 * Boots the PMM MIDlet in a headless MicroEmulator, takes the SplashCanvas it puts on the display,
 * and checks the splash sequence by painting the canvas into an off-screen image and sampling
 * pixels down its centre column. Tests a to d run in name order and share one canvas, so each
 * starts on the splash the previous test left showing. Test e instead loads its own copy of
 * SplashCanvas through a class loader that hands resources over in reads of at most 100 bytes.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Starts PMM in MicroEmulator, headless, and walks through its splashes in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PMMTest {
    /**
     * Opaque ARGB colours expected at sampled pixels: the white background and the fill of each of
     * the three splashes.
     */
    private static final int WHITE = 0xffffffff, L_BIN = 0xff9e805a, C_BIN = 0xff2040c0, E_BIN = 0xff20a040;
    private static SplashCanvas splash;
    private static Image screen;
    
    @BeforeClass
    public static void startPhone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "PMM"});
        // Polls up to 100 times at 100 ms, about ten seconds, until the MIDlet's own thread has
        // set the display and shown a SplashCanvas.
        for (int i = 0; i < 100 && (PMM.display == null || !(PMM.display.getCurrent() instanceof SplashCanvas)); i++)
            Thread.sleep(100);
        splash = (SplashCanvas) PMM.display.getCurrent();
        // A mutable image the size of the canvas, repainted on every sample so each reading
        // reflects the canvas's current state.
        screen = Image.createImage(splash.getWidth(), splash.getHeight());
    }
    
    private static int pixel(int y) {
        splash.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, splash.getWidth() / 2, y, 1, 1);
        return rgb[0];
    }
    
    // Lets the emulator end its paints, presses a key and waits, without painting, until it has painted
    // the next splash.
    private static void pressKeyAndWait() throws Exception {
        // The field is private and is read by reflection; the loop below stops once it turns false
        // or after about ten seconds.
        Field dismissed = SplashCanvas.class.getDeclaredField("dismissed");
        dismissed.setAccessible(true);
        Thread.sleep(300);
        splash.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 100 && dismissed.getBoolean(splash); i++)
            Thread.sleep(100);
    }
    
    @Test
    public void a_startShowsFirstSplashCentredOnWhite() {
        // The first splash is 190 px tall and centred, so on a 320 px canvas top is 65: rows 65
        // and 254 carry the splash colour, while rows 64 and 255 are white.
        int top = (splash.getHeight() - 190) / 2;
        assertEquals(WHITE, pixel(top - 1));
        assertEquals(L_BIN, pixel(top));
        assertEquals(L_BIN, pixel(top + 189));
        assertEquals(WHITE, pixel(top + 190));
    }
    
    @Test
    public void b_keyBeforeLatestPaintDoesNotDismiss() throws Exception {
        Graphics g = screen.getGraphics();
        // The key comes before the latest paint, so it must not count; half a second later the
        // first splash still shows.
        splash.keyPressed(Canvas.KEY_NUM5);
        splash.paint(g);
        Thread.sleep(500);
        assertEquals(L_BIN, pixel(100));
    }
    
    @Test
    public void c_keyMovesToSecondSplash() throws Exception {
        pressKeyAndWait();
        assertEquals(C_BIN, pixel(100));
    }
    
    @Test
    public void d_keyMovesToFinalSplashAndNextKeyEndsMIDlet() throws Exception {
        pressKeyAndWait();
        assertEquals(E_BIN, pixel(100));
        // The MIDlet context exists while the MIDlet runs and is gone once the key on the final
        // splash destroys it.
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(PMM.midlet));
        splash.keyPressed(Canvas.KEY_NUM5);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(PMM.midlet));
    }
    
    // l.bin comes 100 bytes a read, as a stream may hand it over
    @Test
    public void e_firstSplashReadsAllOfLBinThatComesInPieces() throws Exception {
        byte[] code = Files.readAllBytes(Paths.get("target/classes/SplashCanvas.class"));
        // Defines SplashCanvas afresh from its class file so that its resource lookups go through
        // this loader's stream override.
        Class<?> canvas = new ClassLoader(PMMTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals("SplashCanvas") ? defineClass(name, code, 0, code.length)
                    : super.loadClass(name, resolve);
            }
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Caps each bulk read at 100 bytes, so code that expects a single read to
                        // fill its buffer would get only part of the image.
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        }.loadClass("SplashCanvas");
        Object first = canvas.getConstructor().newInstance();
        Method load = canvas.getDeclaredMethod("loadStreamedImage");
        load.setAccessible(true);
        load.invoke(first);
        Field image = canvas.getDeclaredField("image");
        image.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) image.get(first)).getRGB(rgb, 0, 1, 88, 189, 1, 1);
        assertEquals(L_BIN, rgb[0]);
    }
}
