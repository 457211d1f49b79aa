/*
 * Checks the menus and screens around play through the headless emulator: splash, main and in-game
 * menus, the audio choice and its effect on the music player, help, about, exit, saved progress,
 * pause and the touch keypad with its layout editor. Each test starts a fresh MIDlet, sends keys
 * or pointer events, paints frames by hand and compares the canvas's scene and state fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {

	static final int UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, LEFT = GameCanvas.KEY_LEFT,
			RIGHT = GameCanvas.KEY_RIGHT, FIRE = GameCanvas.KEY_FIRE, SOFT_LEFT = GameCanvas.KEY_SOFT_LEFT,
			SOFT_RIGHT = GameCanvas.KEY_SOFT_RIGHT;

	GameCanvas game;

	@Before
	public void start() throws Exception {
		game = Emulator.start();
	}

	void menu() {
		// Twenty frames carry the splash screen through to the main menu.
		Emulator.frames(20);
		assertEquals(game.sceneMainMenu, game.scene);
	}

	@Test
	public void splashLeadsToMainMenu() {
		assertEquals(game.sceneSplash, game.scene);
		menu();
	}

	@Test
	public void mainMenuWrapsAndOpensEachItem() {
		menu();
		// Up from the first item wraps to index 4, so the main menu has five items.
		Emulator.key(UP);
		assertEquals(4, game.menuIndex);
		Emulator.key(DOWN);
		assertEquals(0, game.menuIndex);
		byte[] opens = { game.sceneStartAudio, game.sceneAudio, game.sceneHelp, game.sceneAbout };
		// Each pass starts from index 0, since opening an item resets the cursor, and counts down
		// so the start prompt, which the right softkey cannot leave, is opened last.
		for (int item = 3; item >= 0; item--) {
			for (int i = 0; i < item; i++) {
				Emulator.key(DOWN);
			}
			Emulator.key(FIRE);
			Emulator.frames(1);
			assertEquals(opens[item], game.scene);
			assertEquals(0, game.menuIndex);
			Emulator.key(SOFT_RIGHT);
		}
		assertEquals(game.sceneStartAudio, game.scene); // the audio prompt has no way back but fire
		Emulator.key(FIRE);
		assertEquals(game.sceneStory, game.scene);
	}

	@Test
	public void audioChoiceDecidesTheMusicInPlay() {
		menu();
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		assertEquals(game.sceneAudio, game.scene);
		// Each press toggles between two choices in either direction, so down or up from 0 both
		// give 1.
		Emulator.key(DOWN);
		assertEquals(1, game.audioOff);
		Emulator.key(DOWN);
		assertEquals(0, game.audioOff);
		Emulator.key(UP);
		assertEquals(1, game.audioOff);
		Emulator.key(UP);
		assertEquals(0, game.audioOff);
		Emulator.key(SOFT_RIGHT);
		assertEquals(game.sceneMainMenu, game.scene);

		assertNotNull(game.midiPlayer);
		Emulator.frames(1);
		// Music does not start in the menus, only once play begins.
		assertNotEquals(Player.STARTED, game.midiPlayer.getState());
		Emulator.play();
		Emulator.frames(1);
		assertEquals(Player.STARTED, game.midiPlayer.getState());
		Emulator.key(SOFT_LEFT);
		Emulator.frames(1);
		assertEquals(Player.PREFETCHED, game.midiPlayer.getState());

		// off from the in-game audio choice: it never plays
		Emulator.key(SOFT_LEFT);
		Emulator.key(SOFT_RIGHT);
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		Emulator.key(DOWN);
		Emulator.key(SOFT_RIGHT);
		Emulator.key(FIRE);
		assertEquals(game.scenePlaying, game.scene);
		Emulator.frames(1);
		assertEquals(Player.PREFETCHED, game.midiPlayer.getState());
	}

	@Test
	public void helpTurnsPagesAndStopsAtBothEnds() {
		menu();
		Emulator.key(DOWN);
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		Emulator.frames(1);
		assertEquals(game.sceneHelp, game.scene);
		// The current help page is kept in frame; left on page 0 stays there.
		Emulator.key(LEFT);
		assertEquals(0, game.frame);
		Emulator.key(RIGHT);
		assertEquals(1, game.frame);
		for (int i = 0; i < 20; i++) {
			Emulator.key(RIGHT);
		}
		assertEquals(game.helpPageCount - 1, game.frame);
		Emulator.frames(1);
		Emulator.key(LEFT);
		assertEquals(game.helpPageCount - 2, game.frame);
		Emulator.key(SOFT_RIGHT);
		assertEquals(game.sceneMainMenu, game.scene);
		assertEquals(0, game.frame);
	}

	@Test
	public void aboutShowsAndReturns() {
		menu();
		// Two ups from 0 wrap to index 3, the about item.
		Emulator.key(UP);
		Emulator.key(UP);
		Emulator.key(FIRE);
		Emulator.frames(1);
		assertEquals(game.sceneAbout, game.scene);
		Emulator.key(SOFT_RIGHT);
		assertEquals(game.sceneMainMenu, game.scene);
	}

	@Test
	public void exitFromMainMenuAndFromInGameMenuDestroysTheMidlet() throws Exception {
		menu();
		midlet running = midlet.instance;
		Emulator.key(UP);
		Emulator.key(FIRE);
		// The MIDlet is still alive after the key and gone once one more frame is painted.
		assertNotNull(MIDletBridge.getMIDletContext(running));
		Emulator.frames(1);
		assertNull(MIDletBridge.getMIDletContext(running));

		game = Emulator.start();
		menu();
		Emulator.play();
		running = midlet.instance;
		Emulator.key(SOFT_RIGHT);
		// In the in-game menu, up from 0 wraps to its last item, exit.
		Emulator.key(UP);
		Emulator.key(FIRE);
		Emulator.frames(1);
		assertNull(MIDletBridge.getMIDletContext(running));
	}

	@Test
	public void progressKeepsTheHighestLevelReached() throws Exception {
		game.loadProgress();
		assertEquals(1, game.unlockedLevels);
		game.saveProgress((byte) 3);
		game.loadProgress();
		assertEquals(3, game.unlockedLevels);
		game.saveProgress((byte) 2);
		game.loadProgress();
		assertEquals(3, game.unlockedLevels);

		// After the store is deleted, saving creates it again with the level in the first byte of
		// record 1.
		RecordStore.deleteRecordStore("clmx");
		game.saveProgress((byte) 5);
		RecordStore store = RecordStore.openRecordStore("clmx", false);
		assertEquals(5, store.getRecord(1)[0]);
		store.closeRecordStore();
	}

	@Test
	public void pauseFromTheLeftSoftkeyAndFromHiding() {
		menu();
		// Hiding outside play does not pause.
		game.hideNotify();
		assertEquals(game.sceneMainMenu, game.scene);
		Emulator.play();
		assertEquals(game.scenePlaying, game.scene);
		Emulator.key(SOFT_LEFT);
		Emulator.frames(1);
		assertEquals(game.scenePause, game.scene);
		Emulator.key(SOFT_LEFT);
		assertEquals(game.scenePlaying, game.scene);
		// Hiding during play pauses it, like the left softkey.
		game.hideNotify();
		assertEquals(game.scenePause, game.scene);
	}

	@Test
	public void inGameMenuContinuesSetsUpAndGoesBackToMain() {
		menu();
		Emulator.play();
		Emulator.key(SOFT_RIGHT);
		Emulator.frames(1);
		assertEquals(game.sceneGameMenu, game.scene);
		Emulator.key(UP);
		// The in-game menu has four items: up from the first wraps to 3.
		assertEquals(3, game.menuIndex);
		Emulator.key(DOWN);
		assertEquals(0, game.menuIndex);
		Emulator.key(FIRE);
		assertEquals(game.scenePlaying, game.scene);

		Emulator.key(SOFT_RIGHT);
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		Emulator.frames(1);
		assertEquals(game.sceneGameAudio, game.scene);
		Emulator.key(UP);
		assertEquals(1, game.audioOff);
		Emulator.key(SOFT_RIGHT);
		assertEquals(game.sceneGameMenu, game.scene);

		// Returning from the audio screen resets the cursor to 0, so two downs reach item 2, back
		// to the main menu.
		Emulator.key(DOWN);
		Emulator.key(DOWN);
		Emulator.key(FIRE);
		assertEquals(game.sceneMainMenu, game.scene);
	}

	@Test
	public void touchKeypadActsAsKeysAndItsLayoutIsEdited() {
		menu();
		Emulator.play();
		// Pressing the touch key acts as a held direction key, facing 3 and moving, and releasing
		// it stops the hero.
		game.pointerPressed(225, 160); // the right key
		assertEquals(3, game.hero.facing);
		assertEquals(true, game.hero.moving);
		game.pointerReleased(225, 160);
		assertEquals(false, game.hero.moving);

		Emulator.tap(200, 275); // shows the layout button
		Emulator.tap(200, 275); // and presses it
		assertEquals(0, game.sprites[19][2]);
		// Dragging the left key moves it, and dragging its corner afterwards changes its fields 4
		// and 5.
		game.pointerPressed(15, 160); // selects the left key
		game.pointerDragged(55, 200);
		game.pointerReleased(55, 200);
		assertEquals(2, game.selectedSprite);
		assertEquals(40, game.sprites[2][0]);
		assertEquals(185, game.sprites[2][1]);
		game.pointerPressed(67, 212); // its corner
		game.pointerDragged(100, 240);
		game.pointerReleased(100, 240);
		assertEquals(60, game.sprites[2][4]);
		assertEquals(55, game.sprites[2][5]);

		Emulator.tap(200, 275); // back to play
		// The point now lies on the edited left key, so the hero turns left and moves.
		game.pointerPressed(90, 230);
		assertEquals(2, game.hero.facing);
		assertEquals(true, game.hero.moving);
	}
}
