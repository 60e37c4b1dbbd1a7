/*
 * Entry point: the constructor stores the instance in inst and shows a new WarCanvas. The
 * lifecycle callbacks do nothing, and quit ends the application through inst.
 */
package war;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class War1975 extends MIDlet {

	public static War1975 inst = null;

	public War1975() {
		inst = this;
		WarCanvas canvas = new WarCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		inst.destroyApp(false);
		inst.notifyDestroyed();
	}
}
