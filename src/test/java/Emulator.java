import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless device, as the emulator starts it for a player.
// The display's event thread is then held for good, so the canvas paints only when a test paints it.
public class Emulator {

	static GameCanvas game;
	static Image screen;

	static GameCanvas start() throws Exception {
		// Cleared so the wait below waits for the new MIDlet.
		midlet.instance = null;
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "midlet" });
		while (midlet.instance == null || Display.getDisplay(midlet.instance).getCurrent() == null) {
			Thread.sleep(10);
		}
		CountDownLatch held = new CountDownLatch(1);
		Display.getDisplay(midlet.instance).callSerially(() -> {
			held.countDown();
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}
		});
		// Returns only once the event thread is taken, so from here on that thread does nothing
		// alongside a test.
		held.await();
		screen = Image.createImage(240, 320);
		return game = (GameCanvas) Display.getDisplay(midlet.instance).getCurrent();
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			game.paint(screen.getGraphics());
		}
	}

	static void key(int keyCode) {
		// Press and release come with no frame painted between them.
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
	}

	static void tap(int x, int y) {
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
	}

	// From the main menu: start, the audio prompt, the story skipped, loading, to play.
	static void play() {
		key(GameCanvas.KEY_FIRE);
		key(GameCanvas.KEY_FIRE);
		key(GameCanvas.KEY_SOFT_RIGHT);
		// 21 frames: 9 of loading and 12 of the transition.
		frames(21);
	}
}
