import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts; shows the splash screens in turn on a thread of its own.
 */
public final class PMM extends MIDlet implements Runnable {
    static PMM midlet;
    static Display display;
    
    protected void startApp() {
        midlet = this;
        display = Display.getDisplay(this);
        new Thread(this).start();
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    // The show methods block until a key press, so they run here and not on the event thread
    public void run() {
        SplashCanvas splash = new SplashCanvas();
        try {
            splash.showSplash();
            splash.showSplashUntilKey();
            splash.showFinalSplash();
        } catch (InterruptedException ex) {
        }
    }
}
