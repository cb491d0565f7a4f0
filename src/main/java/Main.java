/*
 * MIDlet that shows one FightCanvas, runs it on its own thread at first start, and saves its
 * record before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	private Display display;
	private static FightCanvas game;
	private boolean firstStart = true;

	public Main() {
		display = Display.getDisplay(this);
		game = new FightCanvas(this);
	}

	public void startApp() {

		// The platform calls startApp again on each resume, so this flag keeps a second game
		// thread from starting.
		if (firstStart) {
			display.setCurrent(game);

			Thread r = new Thread(game);
			r.start();

			firstStart = false;
		}

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {

	}

	public final void exitApp() {
	        System.out.println("A");
		game.saveRecord();
		System.out.println("destroy");
		destroyApp(false);
		notifyDestroyed();
	}

}
