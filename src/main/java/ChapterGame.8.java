import java.util.Stack;
import java.util.Vector;

public final class ChapterGame extends GameScreen
{
	private IntList drawScene(Canvas2 g, int pass, boolean unused, boolean sorted)
	{
		paused3 = true;
		dirtyPass = sorted;
		// The queue holds only the current pass.
		audioPlayer.size = 0;
		if (pass == 0 && (this.reserved & 0x100) != 0)
		{
			g.setColor(0);
			g.fillRect(this.viewX, this.viewY, this.animPhase, this.menuCount);
		}
		if (this.gameState != null)
		{
			this.gameState.paintLayer(g, (byte)pass);
		}
		Vector entities = this.actors;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			((Actor)entities.elementAt(i)).draw(g, (byte)pass);
		}
		// Markers draw only on pass 3; a marker needs both entry 6 and sprite entry 9 set to
		// something other than -1.
		if (this.bullets != null && (byte)pass == 3)
		{
			for (int i = 0; i < 32; i++)
			{
				int[] marker = this.bullets[i];
				if (marker[6] != -1 && marker[9] != -1)
				{
					queueDraw(g, marker[9], screenX(marker), screenY(marker));
				}
			}
		}
		for (int i = 0; i < 128; i++)
		{
			ActorState slot = effectSlots[i];
			if (null != slot.target)
			{
				slot.target.draw(slot, g, (byte)pass);
			}
		}
		if (sorted)
		{
			for (int i = 0; i < audioPlayer.size; i += 9)
			{
				// clipRect narrows the current clip, so the clip is saved here and restored after
				// each entry; otherwise each queued sprite would be clipped by the earlier ones as
				// well.
				int clipX = g.graphics.getClipX();
				int clipY = g.graphics.getClipY();
				int clipWidth = g.graphics.getClipWidth();
				int clipHeight = g.graphics.getClipHeight();
				g.clipRect(audioPlayer.data[i + 5], audioPlayer.data[i + 6], audioPlayer.data[i + 7], audioPlayer.data[i + 8]);
				GameScreen.setForcedPalette(audioPlayer.data[i + 4]);
				GameScreen.drawTiles(g, audioPlayer.data[i], audioPlayer.data[i + 1], audioPlayer.data[i + 2]);
				GameScreen.setForcedPalette(-1);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
		return null;
	}

	static void queueDraw(Canvas2 g, int sprite, int x, int y)
	{
		// When a scene pass is drawn unsorted, sprites go straight to the screen; otherwise they
		// are queued.
		if (paused3 && !dirtyPass)
		{
			GameScreen.drawTiles(g, sprite, x, y);
			return;
		}
		if (-1 == cachedAngle)
		{
			cachedAngle = y;
		}
		int pos = audioPlayer.size;
		if (dirtyPass)
		{
			// insert after all entries whose sort key is not greater
			for (pos = 0; pos < audioPlayer.size && audioPlayer.data[pos + 3] <= cachedAngle; pos += 9) {}
		}
		audioPlayer.insertGap(9, pos);
		audioPlayer.data[pos++] = sprite;
		audioPlayer.data[pos++] = x;
		audioPlayer.data[pos++] = y;
		audioPlayer.data[pos++] = cachedAngle;
		audioPlayer.data[pos++] = GameScreen.forcedPalette;
		// The clip and tint are captured at queue time so the replay in drawScene reproduces them.
		audioPlayer.data[pos++] = g.graphics.getClipX();
		audioPlayer.data[pos++] = g.graphics.getClipY();
		audioPlayer.data[pos++] = g.graphics.getClipWidth();
		audioPlayer.data[pos] = g.graphics.getClipHeight();
		// Resetting to -1 makes the next queued sprite sort by its own y unless a key is set
		// before the call.
		cachedAngle = -1;
	}

	public final void onMessage(Canvas2 g, String bottomText, String topText)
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

	public final Object findAt(int x, int y, int z, boolean flagA, boolean flagB, Actor exclude, int includeMask, int excludeMask)
	{
		Vector entities = this.actors;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			Actor entity = (Actor)entities.elementAt(i);
			// includeMask -1 disables the include test; entity and type flags are combined for
			// both masks, and the first match in list order wins, before the layer.
			if (entity != exclude && (includeMask == -1 || ((entity.flags | entity.kind.m_info_1) & includeMask) != 0)
					&& ((entity.flags | entity.kind.m_info_1) & excludeMask) == 0 && entity.tryAbility(x, y, z))
			{
				return entity;
			}
		}
		if (this.gameState != null && this.gameState.hitTest(x, y, z))
		{
			return this.gameState;
		}
		return null;
	}

	public final Object findColliding(Actor exclude, int paramA, int paramB)
	{
		Vector entities = this.actors;
		int count = entities.size();
		for (int i = 0; i < count; i++)
		{
			Actor entity = (Actor)entities.elementAt(i);
			if (entity != exclude)
			{
				int flags = entity.flags | entity.kind.m_info_1;
				if (entity.canInteract(exclude))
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

	public final boolean isEntityVisible(Actor entity)
	{
		entity.getRenderPos(movePos, 1);
		if (isInView(movePos[0], movePos[1]))
		{
			return true;
		}
		if (0 != (entity.abilities & 2))
		{
			// test the four corners of the entity's outline
			for (int corner = 0; corner < 4; corner++)
			{
				// The position is reloaded for every corner because the offsets are added to the
				// shared movePos in place.
				entity.getRenderPos(movePos, 0);
				int row = corner / 2;
				int column = corner % 2;
				switch (entity.kind.m_state)
				{
					// Shape 0 tests four points on the axes at distance m_val; shapes 1 and 2
					// test the rectangle corners at (±m_val, ±m_targetVal); other shapes add no
					// offset.
					case 0:
						movePos[0] += entity.kind.m_val * (1 - row) * (1 - column * 2);
						movePos[1] += entity.kind.m_val * row * (1 - column * 2);
						break;
					case 1:
					case 2:
						movePos[0] += entity.kind.m_val * (1 - row * 2);
						movePos[1] += entity.kind.m_targetVal * (1 - column * 2);
						break;
					default:
						break;
				}
				if (isPointVisible(movePos))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static int projectX(int x, int y)
	{
		if (fadeParams == defaultMatrix)
		{
			// Beyond this depth the divisor defaultMatrix[1] - y would shrink toward zero or go
			// negative; with the perspective table the smallest allowed divisor is 11141120 -
			// 10813440 = 327680, and deeper points get 32767 so they fall outside any view.
			if (y > 10813440)
			{
				return 32767;
			}
			return GameScreen.toInt(GameScreen.fixedDiv(GameScreen.fixedMul(x, defaultMatrix[0]), defaultMatrix[1] - y));
		}
		return GameScreen.toInt(GameScreen.fixedMul(x, defaultMatrix[0]) + GameScreen.fixedMul(y, defaultMatrix[2]));
	}

	public static int projectY(int x, int y, int z)
	{
		if (fadeParams == defaultMatrix)
		{
			if (y > 10813440)
			{
				return 32767;
			}
			return defaultMatrix[3] + GameScreen.toInt(GameScreen.fixedDiv(defaultMatrix[2], defaultMatrix[1] - y));
		}
		return GameScreen.toInt(GameScreen.fixedMul(x, defaultMatrix[1]) + GameScreen.fixedMul(y, defaultMatrix[3])) - (z >> 12);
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
		if (fadeParams == defaultMatrix)
		{
			// In perspective mode the depth comes from worldY first, because the horizontal scale
			// depends on it.
			return GameScreen.fixedDiv(GameScreen.fixedMul(GameScreen.toFixed(x), defaultMatrix[1] - worldY(x, y)), defaultMatrix[0]);
		}
		return GameScreen.fixedMul(GameScreen.toFixed(x), defaultMatrix[4]) + GameScreen.fixedMul(GameScreen.toFixed(y), defaultMatrix[6]);
	}

	public static int worldY(int x, int y)
	{
		if (fadeParams == defaultMatrix)
		{
			return defaultMatrix[1] - GameScreen.fixedDiv(defaultMatrix[2], GameScreen.toFixed(y - defaultMatrix[3]));
		}
		return GameScreen.fixedMul(GameScreen.toFixed(x), defaultMatrix[5]) + GameScreen.fixedMul(GameScreen.toFixed(y), defaultMatrix[7]);
	}

	public final void onSoftKey(int keyCode)
	{
		if (!topIsOverlay() && currentDialogId() != 6 && !this.inventoryOpen)
		{
			// Until a choice is confirmed, keys only move through stringTable.
			if (!this.loaded)
			{
				if (null != this.stringTable)
				{
					// game actions: 1 up, 6 down, 8 fire
					switch (getGameAction(keyCode))
					{
						case 1:
							// Up wraps: from 0 with 4 items this gives (0 - 1 + 4) % 4 = 3.
							languageIndex = (languageIndex - 1 + this.stringTable.length) % this.stringTable.length;
							return;
						case 6:
							languageIndex = (languageIndex + 1) % this.stringTable.length;
							break;
						case 8:
							this.loaded = true;
							return;
						default:
							break;
					}
				}
				return;
			}
			if (currentState == 17 || this.skipPauseOnResume || currentDialogId() == 2)
			{
				if (!this.screenStack.empty())
				{
					int[] items = (int[])this.screenStack.peek();
					if (null != items)
					{
						int previousCursor = this.historyCount;
						try
						{
							int gameAction = getGameAction(keyCode);
							if (!this.inventoryOpen)
							{
								switch (gameAction)
								{
									case 1:
										this.historyCount--;
										break;
									case 6:
										this.historyCount++;
										break;
									case 8:
										this.pendingScreen = items[this.historyCount];
										break;
									default:
										break;
								}
							}
						}
						catch (IllegalArgumentException e) {}
						if (keyCode == -8)
						{
							if (isInCurrentSet(17))
							{
								this.pendingScreen = 17;
							}
							else if (isInCurrentSet(16))
							{
								this.pendingScreen = 16;
							}
							else if (isInCurrentSet(20))
							{
								this.pendingScreen = 20;
							}
						}
						else if (keyCode == -7 && this.softKeyValues[1] == 10)
						{
							if (isInCurrentSet(17))
							{
								this.pendingScreen = 17;
							}
							else
							{
								this.pendingScreen = 20;
							}
						}
						else if (keyCode == -6 && this.softKeyValues[0] != -1)
						{
							this.pendingScreen = items[this.historyCount];
						}
						int[] currentItems = (int[])this.screenStack.peek();
						// Clamping after the move stops the cursor at the ends instead of
						// wrapping, e.g. up at 0 stays at 0.
						this.historyCount = Math.max(0, this.historyCount);
						this.historyCount = Math.min(this.historyCount, currentItems.length - 1);
						// The sound preview plays only when the cursor actually moved.
						if (previousCursor != this.historyCount)
						{
							int item = currentItems[this.historyCount];
							// preview the sound of the highlighted item
							if (keyCodesI == this.returnStack.peek())
							{
								switch (item)
								{
									case 40:
										playSound(3, 10);
										break;
									default:
										// keyCodeSetLinks rows line up with keyCodeSets, so for
										// keyCodesI this plays keyCodeSetLinks[0], i.e. playSound(14,
										// 10).
										for (int i = 0; i < keyCodeSets.length; i++)
										{
											if (keyCodesI == keyCodeSets[i])
											{
												playSound(keyCodeSetLinks[i][1], keyCodeSetLinks[i][2]);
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
			if (currentState == 19)
			{
				// multi-tap text entry on the number keys
				if (keyCode >= 48 && keyCode <= 57)
				{
					String chars = getSoftKeyText(keyCode - 48 + 60);
					if (keyCode == this.textCursor && '\0' != this.lastKeyChar && 1 < chars.length())
					{
						int index = chars.indexOf(this.lastKeyChar);
						// Pressing the same key again cycles the pending character, e.g. with
						// "abc" and pending 'c' this gives (2 + 1) % 3 = 0, so 'a'; an unknown
						// character restarts at the first one.
						this.lastKeyChar = chars.charAt(-1 == index ? 0 : (index + 1) % chars.length());
					}
					else
					{
						// A different key commits the pending character, and a new one starts only
						// while the text is below lastKeyCode.
						appendPendingChar();
						if (this.textBuffer.length() < this.lastKeyCode)
						{
							this.lastKeyChar = chars.charAt(0);
						}
					}
					this.textCursor = keyCode;
					this.lastKeyTime = GameScreen.now();
				}
			}
			if (RedFaction.cheatsEnabled)
			{
				switch (keyCode)
				{
					case 48:
						// Bit 0x10 of currentState and a nonzero loadTarget both disable the cheat
						// keys; the starting state 16 has that bit set.
						if ((currentState & 0x10) == 0 && 0 == this.loadTarget)
						{
							stopAllSounds(true);
							return;
						}
						break;
					case 49:
						if ((currentState & 0x10) == 0 && 0 == this.loadTarget && null != this.player)
						{
							this.player.hp = this.player.kind.getLevel();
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
