/*
 * Sets up the app in its constructor by showing a Cv canvas and starting a thread that runs it;
 * lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class daihugou extends MIDlet {
    
    public daihugou() {
	Cv canvas = new Cv(this);
	Display.getDisplay(this).setCurrent(canvas);
	new Thread(canvas).start();
    }
    
    public void startApp() {}
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {}
}
