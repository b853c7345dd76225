/*
 * MIDlet entry point: it creates the canvas once, shows and resumes it on every start, and pauses
 * it whenever the platform pauses the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BinLifeMidlet extends MIDlet {
    private Display display;
    public MainCanvas mainCanvas;
    
    public BinLifeMidlet() {
        display = Display.getDisplay(this);
        mainCanvas = new MainCanvas(this);
    }

    public void startApp() {
        display.setCurrent(mainCanvas);
        mainCanvas.resume();
    }

    public void destroyApp(boolean unconditional) {
    }
    public void pauseApp() {
        mainCanvas.pause();

    }
}
