import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    TextField inputField;
	/**
	 * Type 4 is Command.OK.
	 */
	Command okCommand = new Command("确定", 4, 0);
	static final String onOffItems[] = { "开", "关"};
	static final String optionItems[] = { "音乐音效", "光影效果", "帮助提示"};
	static final String buyItems[] = { "买进", "取消"};

	static final int attrIndices[] = {3, 4, 5, 6, 7, 8, 9};
	static byte keyBytes[];
	public static int frameIndexes[];
	public static int scrollOffset;
	static byte screenState;
	byte prevMode;
	static ResourceLoader backgroundLoader;
	static ResourceLoader assetLoader;
	static ResourceLoader imageLoaderThird;
	static ResourceLoader imageLoaderFourth;
	static Image splashImage;
	public static Image birdImages[];
	public static Image arrowFrames[];
	Image backgroundImage3;
	Image backgroundAltImage;
	Image numberFont;
	Image buttonImage;
	Image bannerImage;
	Image blueImage;
	Image mapIconRight;
	Image cloudImage;
	static Image mapBuffer;
	static int monsterPixels[][];
	static int monsterMask[][];
	static int monsterWidths[];
	static int monsterHeights[];
	public static byte configData[];
	int slotX;
	int slotY2;
	int cloudX;
	int cloudY;
	int cloudPosX;
	int cloudPosY;
	int altIconX;
	int altIconY;
	/**
	 * Starting frames in birdImages for each cloudType; the sprite alternates between a frame and
	 * the next. The value 4 also draws the extra icon at altIconX/altIconY.
	 */
	int frameOffsets[] = {
			0, 2, 4
	};
	int cloudType;
	boolean attacked;
	byte mapData[];
	static Actor hero;
	static Vector actorList;
	byte bytesPerTile = 2;
	int cameraX;
	int cameraY;
	String mapNames[];
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	int blockTimer;
	int cursorIndex;
	boolean engaged;
	boolean alerted;
	int fadeTimer;
	int lastCellIndex;
	GridMenu battleSprite;
	GridMenu optionMenu;
	int dialogIndex;
	static String dialogLines[];
	public static int gameMode;
	int currentCount;
	int maxCount;
	int missionId;
	int gsValue;
	int stateValue;
	int isValue;

	/**
	 * Reads a sprite-sized block from image at (x+offsetX, y+offsetY) and tints it using the
	 * per-pixel alpha held in monsterPixels[index]. Returns null if the sprite would not lie fully
	 * on screen or the source block falls outside image. It returns a new image only when
	 * returnImage is set; otherwise it draws and returns null.
	 */
	public static final Image drawTintedRegion(Graphics graphics, Image image, Image overlay, int x, int y, int offsetX, int offsetY, int tintMode,
			int index, boolean returnImage) {
		int spriteIndex = index;
		int spriteW = monsterWidths[spriteIndex];
		int spriteH = monsterHeights[spriteIndex];
		if (x < 0 || y < 0 || x > GameCanvas.screenWidth - spriteW - 1 || y > GameCanvas.screenHeight - spriteH - 1) {
			return null;
		}
		if (x + offsetX < 0 || y + offsetY < 0 || x + offsetX + spriteW > image.getWidth() || y + offsetY + spriteH > image.getHeight()) {
			return null;
		}
		// The monsterMask[index] array is the working buffer and is overwritten on every call for
		// that sprite.
		int[] pixels = monsterMask[spriteIndex];
		// The scanlength is spriteW, so pixels is row-major with rows spriteW wide.
		image.getRGB(pixels, 0, spriteW, x + offsetX, y + offsetY, spriteW, spriteH);

		int[] mask = monsterPixels[spriteIndex];
		// unrolled by ten; pixels whose mask holds the key colour become transparent
		for (int p = 0; p < spriteW * spriteH / 10 * 10; p +=10) {
			if (mask[p] != GameCanvas.score)
				pixels[p] = tintColor(pixels[p], tintMode, mask[p] >> 16);
			else
				pixels[p] = 0;
			if (mask[p + 1] != GameCanvas.score)
				pixels[p + 1] = tintColor(pixels[p + 1], tintMode, mask[p + 1] >> 16);
			else
				pixels[p + 1] = 0;
			if (mask[p + 2] != GameCanvas.score)
				pixels[p + 2] = tintColor(pixels[p + 2], tintMode, mask[p + 2] >> 16);
			else
				pixels[p + 2] = 0;
			if (mask[p + 3] != GameCanvas.score)
				pixels[p + 3] = tintColor(pixels[p + 3], tintMode, mask[p + 3] >> 16);
			else
				pixels[p + 3] = 0;
			if (mask[p + 4] != GameCanvas.score)
				pixels[p + 4] = tintColor(pixels[p + 4], tintMode, mask[p + 4] >> 16);
			else
				pixels[p + 4] = 0;
			if (mask[p + 5] != GameCanvas.score)
				pixels[p + 5] = tintColor(pixels[p + 5], tintMode, mask[p + 5] >> 16);
			else
				pixels[p + 5] = 0;
			if (mask[p + 6] != GameCanvas.score)
				pixels[p + 6] = tintColor(pixels[p + 6], tintMode, mask[p + 6] >> 16);
			else
				pixels[p + 6] = 0;
			if (mask[p + 7] != GameCanvas.score)
				pixels[p + 7] = tintColor(pixels[p + 7], tintMode, mask[p + 7] >> 16);
			else
				pixels[p + 7] = 0;
			if (mask[p + 8] != GameCanvas.score)
				pixels[p + 8] = tintColor(pixels[p + 8], tintMode, mask[p + 8] >> 16);
			else
				pixels[p + 8] = 0;
			if (mask[p + 9] != GameCanvas.score)
				pixels[p + 9] = tintColor(pixels[p + 9], tintMode, mask[p + 9] >> 16);
			else
				pixels[p + 9] = 0;

		}

		if (returnImage)
			return Image.createRGBImage(pixels, spriteW, spriteH, true);
		else
		{
			graphics.drawRGB(pixels, 0, spriteW, x, y, spriteW, spriteH, true);
		}
		return null;
	}

	/**
	 * Draws the tinted sprite only when enabled. The source offset is the camera's position within
	 * one tile, negated. For example, cameraX = -37 and tileWidth = 16 give -37/16 = -2 (truncated
	 * toward zero), then |-32| = 32, and -(-37 + 32) = 5.
	 */
	public static final void drawCameraOffset(Graphics graphics, Image image, Image overlay, int x, int y, int tintMode, int index, boolean enabled) {
		if (enabled) {
			drawTintedRegion(graphics, image, overlay, x, y, -1 * (GameMidlet.GMidLetObj.cameraX + Math.abs(GameMidlet.GMidLetObj.cameraX / GameMidlet.GMidLetObj.tileWidth * GameMidlet.GMidLetObj.tileWidth)), -1 * (GameMidlet.GMidLetObj.cameraY + Math.abs(GameMidlet.GMidLetObj.cameraY
					/
					GameMidlet.GMidLetObj.tileHeight *
					GameMidlet.GMidLetObj.tileHeight)), tintMode, index, false);
		}
	}


	/**
	 * Brightens the colour by a fixed amount per mode, then blends it with the original by alpha.
	 * Unlisted modes leave the targets at 0, which blends toward black. For example, mode 4 with
	 * red = 100 and alpha 128 gives (180*128 + 100*127)/255 = 140.
	 */
	public static final int tintColor(int color, int mode, int alpha) {
		int red = (byte) (color >> 16) & 0xff;
		int green = (byte) (color >> 8) & 0xff;
		byte blue = (byte) (color & 0xff);
		int outBlue = 0;
		int outGreen = 0;
		int outRed = 0;
		int strength;
		// Only the low byte of alpha counts. Below 5 the result is 0, which drawRGB treats as
		// fully transparent.
		if ((strength = alpha & 0xff) < 5) {
			return 0;
		}

		switch (mode) {
		case 0:
			outRed = red + 5;
			outGreen = green + 100;
			outBlue = blue + 10;
			break;

		case 1:
			outRed = red + 5;
			outGreen = green + 80;
			outBlue = blue + 5;
			break;

		case 2:
			outRed = red + 5;
			outGreen = green + 5;
			outBlue = blue + 80;
			break;

		case 3:
			outRed = red + 30;
			outGreen = green + 10;
			outBlue = blue + 140;
			break;

		case 4:
			outRed = red + 80;
			outGreen = green + 10;
			outBlue = blue + 5;
			break;

		case 5:
			outRed = red + 80;
			outGreen = green + 80;
			outBlue = blue;
			break;

		case 6:
			outRed = red + 250;
			outGreen = green + 250;
			outBlue = blue + 250;
			break;
		}
		if (outRed > 255)
			outRed = 255;
		if (outGreen > 255)
			outGreen = 255;
		if (outBlue > 255)
			outBlue = 255;
		// Every other result is fully opaque.
		return 0xff000000 | (outRed * strength + red * (255 - strength)) / 255 << 16 | (outGreen * strength + green * (255 - strength)) / 255 << 8 | (outBlue * strength + blue * (255 - strength)) / 255;
	}


	public final void drawHud(Graphics graphics) {
		int state;
		// The birds, clouds and tinted strip are drawn only while script variable "s" is 1 to 3.
		if ((state = getVariableValue("s")) > 0 && state < 4) {
			if (frameOffsets[cloudType] == 4)
				graphics.drawImage(birdImages[fadeTimer % 2 + 4], altIconX + cameraX, altIconY + cameraY, 20);
			graphics.drawImage(birdImages[fadeTimer % 2 + frameOffsets[cloudType]], cloudPosX + cameraX, cloudPosY + cameraY, 20);
			graphics.drawImage(cloudImage, slotX + cameraX, slotY2 + cameraY, 20);
			graphics.drawImage(cloudImage, slotX + cameraX + cloudX, slotY2 + cloudY + cameraY, 20);
			drawCameraOffset(graphics, mapBuffer, null, slotX + cameraX, slotY2 + cameraY + 20, 6, 5, GameCanvas.running);
		}

		// These images load on first use, so assetLoader must be set before the first HUD draw.
		if (numberFont == null)
			numberFont = assetLoader.loadImage("/num.png");
		if (bannerImage == null)
			bannerImage = assetLoader.loadImage("/mf.png");
		if(arrowFrames==null)
			arrowFrames = splitImages(assetLoader.loadImage("/k.png"), 15, 14);
		if (attacked) {
			if (fadeTimer % 2 == 0)
				graphics.drawImage(backgroundAltImage, 0, 0, 20);
			else
				graphics.drawImage(backgroundImage3, 0, 0, 20);
		} else {
			graphics.drawImage(backgroundImage3, 0, 0, 20);
		}
		graphics.drawImage(buttonImage, 58, 8, 20);
		// Clamping keeps the cover bar from growing past its 55 px track. maxHp and maxMp must be
		// nonzero.
		if (hero.hp <= 0)
			hero.hp = 0;
		if (hero.mp <= 0)
			hero.mp = 0;
		graphics.setColor(55, 39, 40);
		// Covers the lost part of the bar. For example, hp 30 of 60 starts the cover at x = 59 and
		// makes it 28 px wide.
		graphics.fillRect(32 + (hero.hp * 55) / hero.maxHp, 14, 55 - (hero.hp * 55) / hero.maxHp, 5);
		graphics.fillRect(32 + (hero.mp * 55) / hero.maxMp, 20, 55 - (hero.mp * 55) / hero.maxMp, 5);
		drawNumber(graphics, numberFont, hero.hp + "", 38, 7, 6, 0);
		drawNumber(graphics, numberFont, hero.maxHp + "", 62, 7, 6, 0);
		drawNumber(graphics, numberFont, hero.level + "", 3, 24, 6, 0);
		graphics.drawImage(mapIconRight, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 18
				+ GameCanvas.level, 20);
		graphics.drawImage(blueImage, GameCanvas.screenWidth - 38, GameCanvas.screenHeight - 18
				+ GameCanvas.level, 20);
		drawNumber(graphics, numberFont, (countByValue(0) + countByValue(1)) + "", GameCanvas.screenWidth - 11, GameCanvas.screenHeight + GameCanvas.level - 10, 6, 0);
		drawNumber(graphics, numberFont, (countByValue(2) + countByValue(3)) + "", GameCanvas.screenWidth - 29, GameCanvas.screenHeight + GameCanvas.level - 10, 6, 0);
		graphics.drawImage(bannerImage, 3, GameCanvas.screenHeight - (18 - GameCanvas.level), 20);

		// Slots are 16 px apart; the cursor and the labels 1 to 8 share that spacing.
		graphics.drawImage(arrowFrames[fadeTimer % 2], 3 + 16 * hero.selectedSlot, GameCanvas.screenHeight - (18 - GameCanvas.level), 20);
		for (int slot = 0; slot < 8; slot++) {
			drawNumber(graphics, numberFont, (slot + 1) + "", slot * 16 + 5, GameCanvas.screenHeight - (18 - GameCanvas.level), 6, 0);
		}

	}

	/**
	 * Quadrants 1 to 4 are single-axis moves. Larger values are tried as the two poses in
	 * facingPair.
	 */
	public final void moveActor(int quadrant) {
		hero.setPose(quadrant);
		int cell = tileIndex(hero.posX + hero.hitOffsetX + hero.hitWidth / 2, hero.posY + hero.hitOffsetY + hero.hitHeight / 2), lookup;
		// The cell script fires only on entering a new cell while gameMode is 5. Switching
		// gameMode to 3 stops it from firing again at once.
		if ((lookup = findTileIndex(cell)) != -1 && lastCellIndex != cell && gameMode == 5) {
			loadScriptFile(backgroundLoader, "/" + mapNames[lookup]);
			gameMode =3;
		}
		lastCellIndex = cell;
		if (screenState == 11) {
			// Each fast step costs one intellect. Once intellect is at or below luck/5 (10 when
			// luck is 50), moveStep drops to 4.
			if (hero.intellect > 0 && hero.moveStep == 6)
				hero.intellect--;
			if (hero.intellect > hero.luck / 5)
				hero.moveStep = 6;
			else
				hero.moveStep = 4;
		}
		if (quadrant <= 4) {
			hero.speedLevel2 = quadrant;
			if (canMoveTo(hero))
				tryMoveActor(quadrant);
		} else {
			hero.speedLevel2 = quadrant;
			// Each axis is tested separately, so a block on one axis still lets the hero slide
			// along the other.
			for (int dir = 0; dir < hero.facingPair.length; dir++) {
				hero.setPose(hero.facingPair[dir]);
				if (canMoveTo(hero))
					tryMoveActor(hero.facingPair[dir]);
			}

			// Restores the combined direction that the setPose calls overwrote.
			hero.changeDirection(hero.speedLevel2);
		}
	}

	/**
	 * As side effects, cursorIndex holds the last cell probed (the blocking cell when a tile
	 * blocks), engaged marks a tile block and alerted marks a triggered script. Vertical steps are
	 * halved for quadrants above 4; horizontal steps are not.
	 */
	public final boolean canMoveTo(Actor actor) {
		cursorIndex = -1;
		engaged = false;
		alerted = false;
		int goodInt = 0;
		int left = actor.posX + actor.hitOffsetX;
		int top = actor.posY + actor.hitOffsetY;
		int baseX = actor.posX;
		int baseY = actor.posY;
		int step = actor.moveStep;
		if (actor.speedLevel2 > 4) {
			step /= 2;

		}
		switch (actor.pose) {
		case 1:
			top += step;
			baseY += step;
			break;
		case 2:
			left -= actor.moveStep;
			baseX -= actor.moveStep;
			break;
		case 3:
			top -= step;
			baseY -= step;
			break;
		case 4:
			left += actor.moveStep;
			baseX += actor.moveStep;
			break;
		}
		// The moved box must stay strictly inside the map's pixel size. For the actor whose
		// direction is 0, blockTimer becomes -1.
		if (baseX < 0 || baseY < 0 || baseX + actor.width >= mapWidth * tileWidth || baseY + actor.height >= mapHeight * tileHeight)
			if (actor.direction == 0) {
				blockTimer = -1;
				return false;
			} else {
				return false;
			}
		// probe the edges, corners and centre of the hit box against the tile map
		int midTop = tileIndex(left + actor.hitWidth / 2, top);
		cursorIndex = midTop;
		if (!isWalkable(midTop)) {
			engaged = true;
			return false;
		}
		int midBottom = tileIndex(left + actor.hitWidth / 2, top + actor.hitHeight);
		cursorIndex = midBottom;
		if (!isWalkable(midBottom)) {
			engaged = true;
			return false;
		}

		int leftMid = tileIndex(left, top + actor.hitHeight / 2);
		cursorIndex = leftMid;
		if (!isWalkable(leftMid)) {
			engaged = true;
			return false;
		}
		int rightMid = tileIndex(left + actor.hitWidth, top + actor.hitHeight / 2);
		cursorIndex = rightMid;
		if (!isWalkable(rightMid)) {
			engaged = true;
			return false;
		}

		int topLeft = tileIndex(left, top);
		cursorIndex = topLeft;
		if (!isWalkable(topLeft)) {
			engaged = true;
			return false;
		}
		int topRight = tileIndex(left + actor.hitWidth, top);
		cursorIndex = topRight;
		if (!isWalkable(topRight)) {
			engaged = true;
			return false;
		}

		int bottomRight = tileIndex(left + actor.hitWidth, top + actor.hitHeight);
		cursorIndex = bottomRight;
		if (!isWalkable(bottomRight)) {
			engaged = true;
			return false;
		}

		int bottomLeft = tileIndex(left, top + actor.hitHeight);
		cursorIndex = bottomLeft;
		if (!isWalkable(bottomLeft)) {
			engaged = true;
			return false;
		}

		int center = tileIndex(left + actor.hitWidth / 2, top + actor.hitHeight / 2);
		cursorIndex = center;
		if (!isWalkable(center)) {
			engaged = true;
			return false;
		}
		goodInt = 1;
		try {
			// Only actors with a different id (direction) within two tiles on both axes are
			// checked, against the moved box's corners and centre.
			for (int idx = 0; idx < actorList.size(); idx++) {
				Actor other;
				int dx = Math.abs((other = (Actor) actorList.elementAt(idx)).posX - actor.posX) / tileWidth;
				int dy = Math.abs(other.posY - actor.posY) / tileHeight;
				if (other.direction != actor.direction && dx < 2 && dy < 2) {
					if (other.contains(left, top))
						goodInt = 0;
					else if (other.contains(left + actor.hitWidth, top))
						goodInt = 0;
					else if (other.contains(left, top + actor.hitHeight))
						goodInt = 0;
					else if (other.contains(left + actor.hitWidth, top + actor.hitHeight))
						goodInt = 0;
					else if (other.contains(left + actor.hitWidth / 2, top + actor.hitHeight / 2))
						goodInt = 0;
					if (goodInt == 0) {
						if (actor.team != 1 && idx == 0 && actor.flipped && actor.hp > 0 && gameMode == 5) {
							alerted = true;
							blockTimer = actor.direction;
							if (hero.hp > 0)
								loadScriptFile(backgroundLoader, actor.dialogText);
							gameMode =3;
						}
						if (actor.team == 1) {
							blockTimer = ((Actor) actorList.elementAt(idx)).direction;
							if (getActorById(blockTimer) != null && gameMode ==5)
								if (getActorById(blockTimer).flipped) {
									getActorById(blockTimer).setPose(hero.pose);
									if (hero.hp > 0)
										loadScriptFile(backgroundLoader, getActorById(blockTimer).dialogText);
									gameMode =3;
									return false;
								}
						}
						return false;
					}
				}
			}

			return true;
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * A configData byte of 0 shows "off"; any other value shows "on".
	 */
	public final void updateOptionLabels() {
		String soundState = onOffItems[0];
		if (configData[0] == 0)
			soundState = onOffItems[1];
		optionMenu.labels[0] = (new StringBuffer()).append(optionItems[0]).append(soundState).toString();
		String lightState = onOffItems[0];
		if (configData[1] == 0)
			lightState = onOffItems[1];
		optionMenu.labels[1] = (new StringBuffer()).append(optionItems[1]).append(lightState).toString();
		String hintState = onOffItems[0];
		if (configData[2] == 0)
			hintState = onOffItems[1];
		optionMenu.labels[2] = (new StringBuffer()).append(optionItems[2]).append(hintState).toString();
	}

	public final void triggerRandomAction(Actor actor, int chance) {
		int action = 0;
		// chance must be nonzero. About one call in chance picks a random direction from 1 to 4;
		// otherwise direction stays unchanged.
		if (GameCanvas.random.nextInt() % chance == 0)
			action = Math.abs(GameCanvas.random.nextInt() % 4) + 1;
		switch (action) {
		case 1:
			actor.changeDirection(1);
			break;
		case 2:
			actor.changeDirection(2);
			break;
		case 3:
			actor.changeDirection(3);
			break;
		case 4:
			actor.changeDirection(4);
			break;
		}
	}

	/**
	 * Moves without any collision check. frameIndex wraps to 0 at frameCount.
	 */
	public final void advanceAnimation(Actor actor) {
		if (actor.alive && actor.clickable) {
			switch (actor.pose) {
			case 1:
				actor.posY += actor.moveStep;
				break;
			case 2:
				actor.posX -= actor.moveStep;
				break;
			case 3:
				actor.posY -= actor.moveStep;
				break;
			case 4:
				actor.posX += actor.moveStep;
				break;
			}
			if (++actor.frameIndex >= actor.frameCount)
				actor.frameIndex = 0;
		}
	}

	/**
	 * Cell data starts at byte 4, two bytes per cell. A zero first byte or any negative byte
	 * blocks the cell. An out-of-range cell throws and counts as blocked.
	 */
	public final boolean isWalkable(int cell) {
		try {
			if (mapData[cell * 2 + 4] == 0)
				return false;
			for (int layer = 0; layer < bytesPerTile; layer++) {
				if (mapData[cell * 2 + layer + 4] < 0)
					return false;
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Row-major index. For 16 px tiles and mapWidth 20, point (40, 35) gives 2*20 + 2 = 42.
	 * Division truncates toward zero, so -1 falls in column 0.
	 */
	public final int tileIndex(int x, int y) {
		return (y / tileHeight) * mapWidth + x / tileWidth;
	}

	public final boolean isOnScreen(Actor actor) {
		// The camera offsets are at most 0, so their absolute values give the visible origin in
		// map pixels.
		if (actor.posX + actor.width > Math.abs(cameraX) && actor.posY + actor.height > Math.abs(cameraY) && actor.posX < Math.abs(cameraX) + GameCanvas.screenWidth && actor.posY < Math.abs(cameraY) + GameCanvas.screenHeight)
			return true;
		else
			return false;
	}

	/**
	 * For 2 and 3 this is true once the hero's centre is at or past the screen middle; for 1 and
	 * 4, at or before it. Other values are always true.
	 */
	public final boolean isInDirection(int dir) {
		int centerX = hero.shiftX + hero.width / 2;
		int centerY = hero.shiftY + hero.height / 2;
		int halfW = GameCanvas.screenWidth / 2;
		int halfH = GameCanvas.screenHeight / 2;
		if (dir == 2) {
			if (centerX < halfW)
				return false;
			else
				return true;
		}
		if (dir == 4) {
			if (centerX > halfW)
				return false;
			else
				return true;
		}
		if (dir == 3) {
			if (centerY < halfH)
				return false;
			else
				return true;
		}
		if (dir == 1) {
			if (centerY > halfH)
				return false;
			else
				return true;
		} else {
			return true;
		}
	}

	/**
	 * Returns null when no actor has that id.
	 */
	public final Actor getActorById(int id) {
		try {
			int index = indexOfActor(id);
			return (Actor) actorList.elementAt(index);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Actors are identified by their direction field.
	 */
	public final int indexOfActor(int id) {
		for (int index = 0; index < actorList.size(); index++)
			if (((Actor) actorList.elementAt(index)).direction == id)
				return index;
		return -1;
	}

	/**
	 * The camera offsets stay at or below 0. Directions 1 and 4 move them toward 0; 2 and 3 move
	 * them toward screen size minus map size (176 - 480 = -304 for a 30-tile, 16 px map). False
	 * means the hero must move on screen instead. Unknown directions return true.
	 */
	public final boolean moveCamera(int dir, int distance) {
		int step = distance;
		if (hero.speedLevel2 > 4)
			step = distance / 2;
		switch (dir) {
		case 1:
			if (cameraY < 0) {
				cameraY += step;
				return true;
			} else {
				return false;
			}
		case 2:
			if (cameraX - distance > GameCanvas.screenWidth - mapWidth * tileWidth - distance) {
				cameraX -= distance;
				return true;
			} else {
				return false;
			}
		case 3:
			if (cameraY - step > GameCanvas.screenHeight - mapHeight * tileHeight - step) {
				cameraY -= step;
				return true;
			} else {
				return false;
			}
		case 4:
			if (cameraX < 0) {
				cameraX += distance;
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scrolls the camera when the hero is centred in that direction and the camera can still move.
	 * Otherwise the hero moves inside the screen rectangle.
	 */
	private void tryMoveActor(int dir) {
		if (isInDirection(dir)) {
			if (moveCamera(dir, hero.moveStep))
				hero.move(dir);
			else
				hero.moveWithin(dir, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		} else {
			hero.moveWithin(dir, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	/**
	 * Replays whole-tile steps with no collision checks, so tileX = 3 takes three calls. gameMode
	 * stays 4 during the replay and is 3 after it. moveStep is restored afterward.
	 */
	public final void resetMapPosition(int tileX, int tileY) {
		gameMode =4;
		cameraY = 0;
		cameraX = 0;
		hero.reset();
		hero.speedLevel2 = 1;
		int savedMoveStep = hero.moveStep;
		hero.moveStep = tileWidth;
		for (int offset = 0; offset < tileX * tileWidth; offset += hero.moveStep)
			tryMoveActor(2);

		hero.moveStep = tileHeight;
		for (int offset = 0; offset < tileY * tileHeight; offset += hero.moveStep)
			tryMoveActor(3);

		hero.moveStep = savedMoveStep;
		gameMode =3;
	}

	public final void showDialog(String text, int dialogIndex, boolean withPadding) {
		gsValue = getVariableValue("gs");
		maxCount = getVariableValue("num");
		missionId = getVariableValue("missid");
		stateValue = getVariableValue("state");
		isValue = getVariableValue("is");
		// The counter resets only when state is 2 and is is 1.
		if (stateValue == 2 && isValue == 1)
			currentCount = 0;
		this.dialogIndex = dialogIndex;
		if (withPadding)
			text = "\n\n" + text;
		dialogLines = wrapText(text, GameCanvas.screenWidth - 40);
		int length;
		// At most 4 rows are visible; longer text scrolls.
		if ((length = dialogLines.length) >= 5)
			length = 4;
		// The y position uses the full line count, e.g. (208 - 6*17)/2 = 53.
		battleSprite = new GridMenu(null, dialogLines, 8, (GameCanvas.screenHeight - dialogLines.length * 17) / 2, length, 1, GameCanvas.screenWidth - 26);
		battleSprite.enabled = false;
		battleSprite.scrolling = withPadding;
		battleSprite.setVisible(true);
		battleSprite.centerVertically();
		// prevMode keeps the screen to return to; screenState 14 and gameMode 4 hold while the
		// dialog is open.
		prevMode = screenState;
		screenState = 14;
		gameMode =4;
	}

	static final String mainMenuItems[] = { "开始游戏", "帮助信息", "游戏设置", "退出游戏"};
	static final String helpMenuItems[] = { "游戏帮助", "按键操作", "游戏关于"};
	static final String tabNames[] = { "人物", "装备", "技能", "任务", "互动论坛"};
	static final String statNames[] = { "经验", "等级", "金钱"};
	static final String attributeNames[] = { "力量", "敏捷", "活力", "能量"};
	static final String attributeItems[] = { "等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
	static final String dropItems[] = { "卸下", "丢弃"};

}
