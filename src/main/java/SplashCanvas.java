import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen for PMM.display; each show method loads one image and makes this canvas current,
 * and the blocking ones poll until a key press.
 */
public final class SplashCanvas extends Canvas {
    // Start of a PNG file; the rest of the image data is read from l.bin
    private static final byte[] pngHeader = {
        (byte)0x89, 0x50, 0x4E, 0x47, // magick bytes
        0x0D, 0x0A, 0x1A, 0x0A, // magick bytes CR,LF,EOF,LF
        0x00, 0x00, 0x00, 0x0D, // DataLength
        0x49, 0x48, 0x44, 0x52, // ChunkType (IHDR)
        0x00, 0x00, 0x00, (byte)0xB0, // Width
        0x00, 0x00, 0x00, (byte)0xBE, // Height
        0x08, // BitDepth
        0x03, // ColorType (use palette index)
        0x00, // CompressionMethod (standard allowed only)
        0x00, // FilterMethod (standard allowed only)
        0x00, // InterlaceMethod
        (byte)0xA2, 0x63, 0x75, 0x1C, // CRC
        // start of PLTE section
        0x00, 0x00, 0x01, 0x53, // DataLength
        0x50, 0x4C, 0x54, 0x45, // ChunkType (PLTE)
        // palette bytes:
        0x00, 0x00, 0x00, (byte)0x9E,
        (byte)0x80, 0x5A, (byte)0xCA, (byte)0xC9,
        (byte)0xC7,
    };
    
    private Image image;
    private volatile boolean dismissed = false;
    private volatile boolean finished = false;
    
    public SplashCanvas() {
    	this.setFullScreenMode(true);
    }
    
    private void loadStreamedImage() {
        image = null;

        InputStream inputStream;
        if((inputStream = this.getClass().getResourceAsStream("l.bin")) == null)
            PMM.midlet.destroyApp(true);
        
        // Prepend the PNG header to the stored image data
        byte[] imageData = new byte[19773];
        System.arraycopy(pngHeader, 0, imageData, 0, pngHeader.length);
        
        try {
        	int length = pngHeader.length, count;
        	while ((count = inputStream.read(imageData, length, 19773 - length)) > 0)
        	    length += count;
        	inputStream.close();
            image = Image.createImage(imageData, 0, 19773);
            return;
        } catch (Exception ex) {
        	PMM.midlet.destroyApp(true);
        }
    }
    
    private void loadSecondImage() {
        image = null;

        try {
            image = Image.createImage("/c.bin");
        } catch (Exception ex) {
            // On a load failure the image stays null.
            image = null;
        }
    }
    
    private void loadFinalImage() {
        image = null;

        try {
            image = Image.createImage("/e.bin");
        } catch (Exception ex) {
            image = null;
        }
    }
    
    public final void paint(Graphics g) {
        // A key press counts only after the latest paint, so one pressed before the image is drawn
        // does not dismiss it.
        dismissed = false;

        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        
        return;
    }
    
    public final void showSplash() throws InterruptedException {
        loadStreamedImage();
        repaint();
        PMM.display.setCurrent(this);
        // Polls every 100 ms on the calling thread; keyPressed on the event thread sets the flag.
        do {
            Thread.sleep(100);
        } while (dismissed == false);
        // Drop the reference so the image can be reclaimed after dismissal.
        image = null;
    }
    
    public final void showSplashUntilKey() throws InterruptedException {
        loadSecondImage();
        repaint();
        PMM.display.setCurrent(this);
        do {
            Thread.sleep(100);
        } while (dismissed == false);
    }
    
    // Final splash; any key press afterwards exits the application
    public final void showFinalSplash() throws InterruptedException {
        loadFinalImage();
        repaint();
        PMM.display.setCurrent(this);
        // Set after the canvas is made current; this method returns at once without waiting for a
        // key.
        finished = true;
    }

    public final void keyPressed(int keyCode) {
    	// Once the final splash is shown, a key press quits
    	if (finished == true) {
	    	PMM.midlet.destroyApp(true);
	    	return;
    	}
    	
        dismissed = true;
    }
}
