/*
 * Records itself in a static field at construction, then on each start shows one GameCanvas,
 * created on the first start only.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口
public class midlet extends MIDlet {

	public static midlet instance;

	GameCanvas canvas;

	public midlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after a pause, so the existing canvas is reused rather than
		// replaced.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
