/*
 * Drives the real game through the headless emulator to check play: starting a level, moving,
 * clearing levels, choosing a level and the shape of all ten maps. Each test starts a fresh
 * MIDlet, paints frames by hand, sends keys and then reads the canvas and hero fields directly.
 * Several tests set currentLevel and call updateCamera to jump straight to a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {

	static final int LEFT = GameCanvas.KEY_LEFT, RIGHT = GameCanvas.KEY_RIGHT, FIRE = GameCanvas.KEY_FIRE,
			SOFT_RIGHT = GameCanvas.KEY_SOFT_RIGHT;

	GameCanvas game;
	Hero hero;

	@Before
	public void start() throws Exception {
		game = Emulator.start();
		hero = game.hero;
		// Twenty painted frames take the splash screen to the main menu.
		Emulator.frames(20);
	}

	int tileUnderHero() {
		return game.tileAt(hero.x + hero.width / 2, hero.y + hero.height / 2);
	}

	// puts the hero on the exit of the level it plays
	void toExit() {
		for (int i = 0; i < game.gameMap.tiles.length; i++) {
			if (game.gameMap.tiles[i] == TileMap.EXIT) {
				// Assumes 12 columns and 20-pixel tiles; the offset 4 centres the 12-pixel hero as
				// Hero.update does.
				hero.x = i % 12 * 20 + 4;
				hero.y = i / 12 * 20 + 4;
			}
		}
	}

	@Test
	public void startGoesThroughPromptStoryAndLoadingToTheHighestLevelOpen() {
		game.saveProgress((byte) 4);
		Emulator.key(FIRE);
		assertEquals(game.sceneStartAudio, game.scene);
		Emulator.key(FIRE);
		assertEquals(game.sceneStory, game.scene);
		Emulator.frames(5);
		Emulator.key(SOFT_RIGHT);
		assertEquals(game.sceneLoading, game.scene);
		Emulator.frames(9);
		assertEquals(game.sceneTransition, game.scene);
		Emulator.frames(12);
		assertEquals(game.scenePlaying, game.scene);
		assertEquals(4, game.currentLevel);
		assertEquals(TileMap.START, tileUnderHero());
	}

	@Test
	public void heldKeysMoveTheHeroUntilAWallOrTheBorder() {
		Emulator.play();
		// level 1: the start is in the top left corner, a wall to its right, floor below
		assertEquals(24, hero.x);
		assertEquals(24, hero.y);
		game.keyPressed(RIGHT);
		Emulator.frames(4);
		// The first frame steps to 28; the next would put the right edge at 43, inside the wall in
		// column 2, so the hero stays.
		assertEquals(28, hero.x);
		game.keyReleased(RIGHT);
		game.keyPressed(LEFT);
		Emulator.frames(4);
		// Two steps reach 20, then the border column 0 stops it.
		assertEquals(20, hero.x);
		game.keyReleased(LEFT);
		game.keyPressed('8');
		Emulator.frames(2);
		assertEquals(32, hero.y);
		game.keyReleased('8');
		Emulator.frames(2);
		// Releasing the held key stops the hero, so the extra frames leave y at 32.
		assertEquals(32, hero.y);
		game.keyPressed('2');
		Emulator.frames(1);
		assertEquals(28, hero.y);
	}

	@Test
	public void reachingTheExitClearsTheLevelAndTheLastEndsTheGame() {
		Emulator.play();
		toExit();
		Emulator.frames(1);
		assertEquals(game.sceneLoading, game.scene);
		assertEquals(2, game.currentLevel);
		game.loadProgress();
		// Clearing level 1 saved 2 as the highest level reached.
		assertEquals(2, game.unlockedLevels);
		Emulator.frames(21);
		assertEquals(game.scenePlaying, game.scene);
		assertEquals(TileMap.START, tileUnderHero());

		game.currentLevel = 10;
		game.updateCamera();
		toExit();
		Emulator.frames(1);
		assertEquals(game.sceneEnding, game.scene);
		game.loadProgress();
		// The last level goes to the ending without saving, so the record keeps 2.
		assertEquals(2, game.unlockedLevels);
		for (int i = 0; i < 300 && game.scene == game.sceneEnding; i++) {
			Emulator.frames(1);
		}
		assertEquals(game.sceneMainMenu, game.scene);
	}

	@Test
	public void levelSelectOpensOnlyLevelsReached() {
		game.saveProgress((byte) 3);
		Emulator.play();
		Emulator.key('1');
		Emulator.frames(2);
		assertEquals(game.sceneLevelSelect, game.scene);
		Emulator.key(LEFT);
		assertEquals(0, game.levelCursor);
		// Twelve presses from 0 stop at 9, the tenth level, so the cursor is clamped.
		for (int i = 0; i < 12; i++) {
			Emulator.key(RIGHT);
		}
		assertEquals(9, game.levelCursor);
		Emulator.key(FIRE); // not open
		assertEquals(game.sceneLevelSelect, game.scene);
		Emulator.key(SOFT_RIGHT);
		assertEquals(game.scenePlaying, game.scene);

		Emulator.key('1');
		// Seven steps left from 9 reach 2, the third level, which is open; choosing it resets the
		// cursor to 0.
		for (int i = 0; i < 7; i++) {
			Emulator.key(LEFT);
		}
		Emulator.key(FIRE);
		assertEquals(game.sceneLoading, game.scene);
		assertEquals(0, game.levelCursor);
		Emulator.frames(21);
		assertEquals(3, game.currentLevel);
		assertEquals(TileMap.START, tileUnderHero());
	}

	@Test
	public void eachLevelIsClosedDrawnAndItsExitReachable() {
		int[] pixel = new int[1];
		for (byte level = 1; level <= 10; level++) {
			game.currentLevel = level;
			game.updateCamera();
			assertEquals(0, game.scrollX);
			assertEquals(level == 2 ? 0 : -20, game.scrollY);
			byte[] tiles = game.gameMap.tiles;
			boolean[] reached = new boolean[tiles.length];
			int[] queue = new int[tiles.length];
			int exit = -1, tail = 0;
			for (int i = 0; i < tiles.length; i++) {
				int col = i % 12, row = i / 12;
				boolean free = game.canMoveTo(col * 20 + 10, row * 20 + 10);
				// Every border tile must be 41, so no path leaves the map.
				if (col == 0 || col == 11 || row == 0 || row == 14) {
					assertEquals(41, tiles[i]);
				}
				// walls are refused, floor, start and exit let through
				assertEquals("level " + level + " tile " + i, tiles[i] == 0 || tiles[i] == TileMap.START || tiles[i] == TileMap.EXIT, free);
				if (tiles[i] == TileMap.EXIT) {
					exit = i;
				}
				if (tiles[i] == TileMap.START) {
					reached[i] = true;
					queue[tail++] = i;
				}
			}
			for (int head = 0; head < tail; head++) {
				// No bounds check is needed: border tiles are walls and never enqueued, so every
				// queued tile has all four neighbours inside the array.
				int[] next = { queue[head] - 1, queue[head] + 1, queue[head] - 12, queue[head] + 12 };
				for (int n : next) {
					if (!reached[n] && game.canMoveTo(n % 12 * 20 + 10, n / 12 * 20 + 10)) {
						reached[n] = true;
						queue[tail++] = n;
					}
				}
			}
			assertTrue("level " + level, exit >= 0 && reached[exit]);

			// the exit's red mark is drawn where the camera puts it
			game.gameMap.draw(Emulator.screen.getGraphics());
			// Reads the screen pixel at the exit tile's centre, shifted by the camera offsets.
			Emulator.screen.getRGB(pixel, 0, 1, exit % 12 * 20 + 10 - game.scrollX, exit / 12 * 20 + 10 - game.scrollY, 1, 1);
			assertEquals(0xdc0000, pixel[0] & 0xffffff);
		}

		// a start low on the map leaves the camera at its base too
		game.currentLevel = 1;
		game.gameMap = new TileMap(game) {
			public void update() {
				super.update();
				// Clears the usual start at row 1, column 1 and sets a new one at row 13, column
				// 1, so the hero's y becomes 13 * 20 + 4 = 264.
				tiles[13] = 0;
				tiles[13 * 12 + 1] = START;
			}
		};
		game.updateCamera();
		assertEquals(264, hero.y);
		assertEquals(0, game.scrollX);
		assertEquals(-20, game.scrollY);
	}
}
