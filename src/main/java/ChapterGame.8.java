import java.util.Stack;
import java.util.Vector;

public final class ChapterGame extends GameScreen
{
	public static ChapterGame instance;
	private static int[] tmpPoint = new int[3];
	private static int[] spareVector = new int[3];
	private static int[] spareQuad = new int[4];
	private int drawFlags;
	protected Layer layer;
	private int levelState;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int fillWidth;
	private int fillHeight;
	private static boolean drawingScene;
	private static boolean depthSorted;
	// Queued sprite draws, 9 ints each: sprite, x, y, sort key, tint, clip x, clip y, clip width, clip height
	private static IntList drawQueue = new IntList();
	protected static int gameState = 16;
	private Vector pendingObjects = new Vector();
	public Entity player;
	private Vector entities = new Vector();
	private String[][] menuItems;
	private static int menuIndex;
	private boolean menuConfirmed;
	private static SpriteSlot[] effectSlots;
	private int[][] markers;
	private static int[] audioMenu = { 21, 23, 25, 40 };
	private static int[][] menuScreens = { audioMenu, secondMenu, thirdMenu, fourthMenu, fifthMenu };
	private static int[][] menuSounds = { { 0, 14, 10 }, { 0, -1, 10 }, { 0, -1, -1 }, { 0, -1, -1 }, { 0, -1, 10 } };
	private Stack itemStack = new Stack();
	private Stack menuStack = new Stack();
	private int menuCursor = 0;
	private int selectedItem = -1;
	private int blockCounter;
	private boolean menuOpen;
	private boolean inputLocked;
	private StringBuffer textInput;
	private int lastKey;
	private long lastKeyTime;
	private int maxInputLength;
	private char pendingChar;
	// Compared by reference with projection to select the perspective formulas
	private static int[] perspectiveProjection = { 39321600, 11141120, 216268800, 139 };
	private static int sortKey = -1;
	/**
	 * The default is affine: entries 0..3 feed projectX/projectY, and entries 4..7 feed
	 * worldX/worldY.
	 */
	private static int[] projection = defaultProjection = new int[] { 1048576, 0, 0, 1048576, 4096, 0, 0, 4096 };

	private IntList drawScene(GfxContext g, int pass, boolean unused, boolean sorted)
	{
		drawingScene = true;
		depthSorted = sorted;
		// The queue holds only the current pass.
		drawQueue.size = 0;
		if (pass == 0 && (this.drawFlags & 0x100) != 0)
		{
			g.setColor(0);
			g.fillRect(this.viewX, this.viewY, this.fillWidth, this.fillHeight);
		}
		if (this.layer != null)
		{
			this.layer.draw(g, (byte)pass);
		}
		Vector entities = this.entities;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			((Entity)entities.elementAt(i)).draw(g, (byte)pass);
		}
		// Markers draw only on pass 3; a marker needs both entry 6 and sprite entry 9 set to
		// something other than -1.
		if (this.markers != null && (byte)pass == 3)
		{
			for (int i = 0; i < 32; i++)
			{
				int[] marker = this.markers[i];
				if (marker[6] != -1 && marker[9] != -1)
				{
					queueDraw(g, marker[9], screenX(marker), screenY(marker));
				}
			}
		}
		for (int i = 0; i < 128; i++)
		{
			SpriteSlot slot = effectSlots[i];
			if (null != slot.handler)
			{
				slot.handler.draw(slot, g, (byte)pass);
			}
		}
		if (sorted)
		{
			for (int i = 0; i < drawQueue.size; i += 9)
			{
				// clipRect narrows the current clip, so the clip is saved here and restored after
				// each entry; otherwise each queued sprite would be clipped by the earlier ones as
				// well.
				int clipX = g.graphics.getClipX();
				int clipY = g.graphics.getClipY();
				int clipWidth = g.graphics.getClipWidth();
				int clipHeight = g.graphics.getClipHeight();
				g.clipRect(drawQueue.data[i + 5], drawQueue.data[i + 6], drawQueue.data[i + 7], drawQueue.data[i + 8]);
				GameScreen.setTint(drawQueue.data[i + 4]);
				GameScreen.drawSprite(g, drawQueue.data[i], drawQueue.data[i + 1], drawQueue.data[i + 2]);
				GameScreen.setTint(-1);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		return null;
	}

	static void queueDraw(GfxContext g, int sprite, int x, int y)
	{
		// When a scene pass is drawn unsorted, sprites go straight to the screen; otherwise they
		// are queued.
		if (drawingScene && !depthSorted)
		{
			GameScreen.drawSprite(g, sprite, x, y);
			return;
		}
		if (-1 == sortKey)
		{
			sortKey = y;
		}
		int pos = drawQueue.size;
		if (depthSorted)
		{
			// insert after all entries whose sort key is not greater
			for (pos = 0; pos < drawQueue.size && drawQueue.data[pos + 3] <= sortKey; pos += 9) {}
		}
		drawQueue.insert(9, pos);
		drawQueue.data[pos++] = sprite;
		drawQueue.data[pos++] = x;
		drawQueue.data[pos++] = y;
		drawQueue.data[pos++] = sortKey;
		drawQueue.data[pos++] = GameScreen.tint;
		// The clip and tint are captured at queue time so the replay in drawScene reproduces them.
		drawQueue.data[pos++] = g.graphics.getClipX();
		drawQueue.data[pos++] = g.graphics.getClipY();
		drawQueue.data[pos++] = g.graphics.getClipWidth();
		drawQueue.data[pos] = g.graphics.getClipHeight();
		// Resetting to -1 makes the next queued sprite sort by its own y unless a key is set
		// before the call.
		sortKey = -1;
	}

	public final void drawCaptions(GfxContext g, String bottomText, String topText)
	{
		if (null != topText)
		{
			GameScreen.drawText(g, topText, 2, 2, 321, 36, 16291075);
		}
		if (null != bottomText)
		{
			GameScreen.drawText(g, bottomText, 2, 238, 321, 40, 16291075);
		}
	}

	/**
	 * Formats as mm:ss, e.g. 65000 gives "01:05"; minutes are not capped, so 6000000 gives
	 * "100:00".
	 */
	private static String formatTime(int millis, boolean flagA, boolean flagB, boolean flagC, boolean flagD)
	{
		String text = "";
		int minutes = millis / 60000;
		if (minutes < 10)
		{
			text = text + "0";
		}
		text = text + minutes + ":";
		int seconds = millis % 60000 / 1000;
		if (seconds < 10)
		{
			text = text + "0";
		}
		return text + seconds;
	}

	public final Object findAt(int x, int y, int z, boolean flagA, boolean flagB, Entity exclude, int includeMask, int excludeMask)
	{
		Vector entities = this.entities;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			Entity entity = (Entity)entities.elementAt(i);
			// includeMask -1 disables the include test; entity and type flags are combined for
			// both masks, and the first match in list order wins, before the layer.
			if (entity != exclude && (includeMask == -1 || ((entity.flags | entity.type.flags) & includeMask) != 0)
					&& ((entity.flags | entity.type.flags) & excludeMask) == 0 && entity.containsPoint(x, y, z))
			{
				return entity;
			}
		}
		if (this.layer != null && this.layer.containsPoint(x, y, z))
		{
			return this.layer;
		}
		return null;
	}

	public final Object findColliding(Entity exclude, int paramA, int paramB)
	{
		Vector entities = this.entities;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			Entity entity = (Entity)entities.elementAt(i);
			if (entity != exclude)
			{
				int flags = entity.flags | entity.type.flags;
				if (entity.intersects(exclude))
				{
					return entity;
				}
			}
		}
		return null;
	}

	private boolean isInView(int x, int y)
	{
		// The view is half-open: the right and bottom edges are outside.
		if (x >= this.viewX && x < this.viewX + this.viewWidth && y >= this.viewY && y < this.viewY + this.viewHeight)
		{
			return true;
		}
		return false;
	}

	public final boolean isPointVisible(int[] point)
	{
		return isInView(screenX(point), screenY(point));
	}

	public final boolean isEntityVisible(Entity entity)
	{
		entity.getPosition(tmpPoint, 1);
		if (isInView(tmpPoint[0], tmpPoint[1]))
		{
			return true;
		}
		if (0 != (entity.shapeFlags & 2))
		{
			// test the four corners of the entity's outline
			for (int corner = 0; corner < 4; corner++)
			{
				// The position is reloaded for every corner because the offsets are added to the
				// shared tmpPoint in place.
				entity.getPosition(tmpPoint, 0);
				int row = corner / 2;
				int column = corner % 2;
				switch (entity.type.shape)
				{
					// Shape 0 tests four points on the axes at distance extentX; shapes 1 and 2
					// test the rectangle corners at (±extentX, ±extentY); other shapes add no
					// offset.
					case 0:
						tmpPoint[0] += entity.type.extentX * (1 - row) * (1 - column * 2);
						tmpPoint[1] += entity.type.extentX * row * (1 - column * 2);
						break;
					case 1:
					case 2:
						tmpPoint[0] += entity.type.extentX * (1 - row * 2);
						tmpPoint[1] += entity.type.extentY * (1 - column * 2);
						break;
					default:
						break;
				}
				if (isPointVisible(tmpPoint))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static int projectX(int x, int y)
	{
		if (perspectiveProjection == projection)
		{
			// Beyond this depth the divisor projection[1] - y would shrink toward zero or go
			// negative; with the perspective table the smallest allowed divisor is 11141120 -
			// 10813440 = 327680, and deeper points get 32767 so they fall outside any view.
			if (y > 10813440)
			{
				return 32767;
			}
			return GameScreen.fromFixed(GameScreen.fixedDiv(GameScreen.fixedMul(x, projection[0]), projection[1] - y));
		}
		return GameScreen.fromFixed(GameScreen.fixedMul(x, projection[0]) + GameScreen.fixedMul(y, projection[2]));
	}

	public static int projectY(int x, int y, int z)
	{
		if (perspectiveProjection == projection)
		{
			if (y > 10813440)
			{
				return 32767;
			}
			return projection[3] + GameScreen.fromFixed(GameScreen.fixedDiv(projection[2], projection[1] - y));
		}
		return GameScreen.fromFixed(GameScreen.fixedMul(x, projection[1]) + GameScreen.fixedMul(y, projection[3])) - (z >> 12);
	}

	public static int screenX(int[] point)
	{
		return projectX(point[0], point[1]);
	}

	public static int screenY(int[] point)
	{
		return projectY(point[0], point[1], point[2]);
	}

	public static int worldX(int x, int y)
	{
		if (perspectiveProjection == projection)
		{
			// In perspective mode the depth comes from worldY first, because the horizontal scale
			// depends on it.
			return GameScreen.fixedDiv(GameScreen.fixedMul(GameScreen.toFixed(x), projection[1] - worldY(x, y)), projection[0]);
		}
		return GameScreen.fixedMul(GameScreen.toFixed(x), projection[4]) + GameScreen.fixedMul(GameScreen.toFixed(y), projection[6]);
	}

	public static int worldY(int x, int y)
	{
		if (perspectiveProjection == projection)
		{
			return projection[1] - GameScreen.fixedDiv(projection[2], GameScreen.toFixed(y - projection[3]));
		}
		return GameScreen.fixedMul(GameScreen.toFixed(x), projection[5]) + GameScreen.fixedMul(GameScreen.toFixed(y), projection[7]);
	}

	public final void handleKey(int keyCode)
	{
		if (!isBusy() && getMode() != 6 && !this.inputLocked)
		{
			// Until a choice is confirmed, keys only move through menuItems.
			if (!this.menuConfirmed)
			{
				if (null != this.menuItems)
				{
					// game actions: 1 up, 6 down, 8 fire
					switch (getGameAction(keyCode))
					{
						case 1:
							// Up wraps: from 0 with 4 items this gives (0 - 1 + 4) % 4 = 3.
							menuIndex = (menuIndex - 1 + this.menuItems.length) % this.menuItems.length;
							return;
						case 6:
							menuIndex = (menuIndex + 1) % this.menuItems.length;
							break;
						case 8:
							this.menuConfirmed = true;
							return;
						default:
							break;
					}
				}
				return;
			}
			if (gameState == 17 || this.menuOpen || getMode() == 2)
			{
				if (!this.itemStack.empty())
				{
					int[] items = (int[])this.itemStack.peek();
					if (null != items)
					{
						int previousCursor = this.menuCursor;
						try
						{
							int gameAction = getGameAction(keyCode);
							if (!this.inputLocked)
							{
								switch (gameAction)
								{
									case 1:
										this.menuCursor--;
										break;
									case 6:
										this.menuCursor++;
										break;
									case 8:
										this.selectedItem = items[this.menuCursor];
										break;
									default:
										break;
								}
							}
						}
						catch (IllegalArgumentException e) {}
						if (keyCode == -8)
						{
							if (isItemAvailable(17))
							{
								this.selectedItem = 17;
							}
							else if (isItemAvailable(16))
							{
								this.selectedItem = 16;
							}
							else if (isItemAvailable(20))
							{
								this.selectedItem = 20;
							}
						}
						else if (keyCode == -7 && this.softKeys[1] == 10)
						{
							if (isItemAvailable(17))
							{
								this.selectedItem = 17;
							}
							else
							{
								this.selectedItem = 20;
							}
						}
						else if (keyCode == -6 && this.softKeys[0] != -1)
						{
							this.selectedItem = items[this.menuCursor];
						}
						int[] currentItems = (int[])this.itemStack.peek();
						// Clamping after the move stops the cursor at the ends instead of
						// wrapping, e.g. up at 0 stays at 0.
						this.menuCursor = Math.max(0, this.menuCursor);
						this.menuCursor = Math.min(this.menuCursor, currentItems.length - 1);
						// The sound preview plays only when the cursor actually moved.
						if (previousCursor != this.menuCursor)
						{
							int item = currentItems[this.menuCursor];
							// preview the sound of the highlighted item
							if (audioMenu == this.menuStack.peek())
							{
								switch (item)
								{
									case 40:
										playSound(3, 10);
										break;
									default:
										// menuSounds rows line up with menuScreens, so for
										// audioMenu this plays menuSounds[0], i.e. playSound(14,
										// 10).
										for (int i = 0; i < menuScreens.length; i++)
										{
											if (audioMenu == menuScreens[i])
											{
												playSound(menuSounds[i][1], menuSounds[i][2]);
												break;
											}
										}
										break;
								}
							}
						}
					}
				}
			}
			if (gameState == 19)
			{
				// multi-tap text entry on the number keys
				if (keyCode >= 48 && keyCode <= 57)
				{
					String chars = getText(keyCode - 48 + 60);
					if (keyCode == this.lastKey && '\0' != this.pendingChar && 1 < chars.length())
					{
						int index = chars.indexOf(this.pendingChar);
						// Pressing the same key again cycles the pending character, e.g. with
						// "abc" and pending 'c' this gives (2 + 1) % 3 = 0, so 'a'; an unknown
						// character restarts at the first one.
						this.pendingChar = chars.charAt(-1 == index ? 0 : (index + 1) % chars.length());
					}
					else
					{
						// A different key commits the pending character, and a new one starts only
						// while the text is below maxInputLength.
						commitPendingChar();
						if (this.textInput.length() < this.maxInputLength)
						{
							this.pendingChar = chars.charAt(0);
						}
					}
					this.lastKey = keyCode;
					this.lastKeyTime = GameScreen.currentTime();
				}
			}
			if (RedFaction.cheatsEnabled)
			{
				switch (keyCode)
				{
					case 48:
						// Bit 0x10 of gameState and a nonzero blockCounter both disable the cheat
						// keys; the starting state 16 has that bit set.
						if ((gameState & 0x10) == 0 && 0 == this.blockCounter)
						{
							finishLevel(true);
							return;
						}
						break;
					case 49:
						if ((gameState & 0x10) == 0 && 0 == this.blockCounter && null != this.player)
						{
							this.player.health = this.player.type.getMaxHealth();
						}
						break;
					default:
						break;
				}
			}
			return;
		}
	}
}
