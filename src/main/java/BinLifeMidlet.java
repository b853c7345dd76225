import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BinLifeMidlet extends MIDlet {
    private Display display;
    public GameScreen2 gameScreen;
    
    public BinLifeMidlet() {
        display = Display.getDisplay(this);
        gameScreen = new GameScreen2(this);
    }

    public void startApp() {
        display.setCurrent(gameScreen);
        gameScreen.resume();
    }

    public void destroyApp(boolean unconditional) {
    }
    public void pauseApp() {
        gameScreen.pause();

    }
}
