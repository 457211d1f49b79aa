/*
 * Moves the player character over the current level's tile map and draws it, using the tile data,
 * scroll offsets and passability checks of the shared GameCanvas. update places it on the start
 * tile, and the key handlers set its facing and the moving flag. draw, run each frame, steps it,
 * then either ends the level on the exit or draws its frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主角
public class Hero {

	GameCanvas canvas;

	public byte width = 12;
	public byte height = 12;
	public int x = 0; // 地图上的位置
	public int y = 0;
	public int speed = 4; // 每帧移动的像素

	public byte facing = 1; // 朝向：0上 1下 2左 3右
	public boolean moving = false;

	private Image image; // 每个朝向一帧的精灵条
	private short[] frameRect = { 0, 0, 12, 12 };

	public Hero(GameCanvas canvas) {
		this.canvas = canvas;
		try {
			image = Image.createImage("/hero.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 把主角放到本关的起点
	public void update() {
		int columns = canvas.gameMap.levelColumns[canvas.currentLevel][1];
		for (int i = 0; i < canvas.gameMap.tiles.length; i++) {
			if (canvas.gameMap.tiles[i] == TileMap.START) {
				// Centres it in the tile: index 13 with 12 columns and 20-pixel tiles gives x = 20
				// + 4 = 24; a later START tile overrides an earlier one.
				x = (i % columns) * canvas.tileSize + (canvas.tileSize - width) / 2;
				y = (i / columns) * canvas.tileSize + (canvas.tileSize - height) / 2;
			}
		}
		moving = false;
	}

	// 方向键和对应的数字键
	private byte direction(int keyCode) {
		switch (keyCode) {
		case GameCanvas.KEY_UP:
		case '2':
			return 0;
		case GameCanvas.KEY_DOWN:
		case '8':
			return 1;
		case GameCanvas.KEY_LEFT:
		case '4':
			return 2;
		case GameCanvas.KEY_RIGHT:
		case '6':
			return 3;
		}
		return -1;
	}

	public void handleKey(int keyCode) {
		if (keyCode == '1') {
			canvas.scene = canvas.sceneLevelSelect; // 选关
		} else if (direction(keyCode) >= 0) {
			facing = direction(keyCode);
			moving = true;
		}
	}

	public void releaseKey(int keyCode) {
		// Releasing a key other than the current facing leaves the hero moving.
		if (direction(keyCode) == facing) {
			moving = false;
		}
	}

	public void draw(Graphics g) {
		if (moving) {
			int newX = x;
			int newY = y;
			if (facing == 0) {
				newY -= speed;
			} else if (facing == 1) {
				newY += speed;
			} else if (facing == 2) {
				newX -= speed;
			} else {
				newX += speed;
			}
			// All four corners must be passable, otherwise the step is dropped whole, with no
			// sliding along the wall.
			if (canvas.canMoveTo(newX, newY) && canvas.canMoveTo(newX + width - 1, newY)
					&& canvas.canMoveTo(newX, newY + height - 1) && canvas.canMoveTo(newX + width - 1, newY + height - 1)) {
				x = newX;
				y = newY;
			}
		}

		// 走到门口，过关
		if (canvas.tileAt(x + width / 2, y + height / 2) == TileMap.EXIT) {
			canvas.frame = 0;
			if (canvas.currentLevel < 10) {
				canvas.saveProgress((byte) (canvas.currentLevel + 1));
				canvas.currentLevel++;
				canvas.scene = canvas.sceneLoading;
			} else {
				canvas.scene = canvas.sceneEnding;
			}
			return;
		}

		// Picks the strip column, e.g. facing 3 starts at x 36.
		frameRect[0] = (short) (facing * width);
		canvas.drawSpriteShorts(g, image, x - canvas.scrollX, y - canvas.scrollY, frameRect, Graphics.TOP | Graphics.LEFT);
	}
}
