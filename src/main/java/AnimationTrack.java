/*
 * Loads one animation track from a binary stream and then drives per-actor instances of it: the
 * kind read first decides which fields are filled and which branch reset, advance and draw take. A
 * track must be loaded before use, and reset must run on an ActorState before advance or draw,
 * because reset stores the source, the saved offset and the randomised per-group values those
 * calls read. Advance steps time and reports whether the track is still running; draw renders only
 * on the track's own layer. The three static scratch vectors are shared by every track, so each
 * result is consumed before the next prepare call overwrites it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationTrack
{
	/**
	 * Holds one of the KIND_ constants; picks which field group below load reads and which branch
	 * reset, advance and draw take.
	 */
	private byte kind;
	private byte layer;
	/**
	 * Only 0 and 1 are handled by prepare and reset; a LINK track's draw temporarily writes its
	 * own mode into its parent.
	 */
	byte mode;
	/**
	 * Advance clamps its step so elapsed never passes this, and CYCLE draw divides elapsed by it
	 * to choose a frame.
	 */
	int duration;
	
	// CYCLE
	private short[][] frames;
	
	// EFFECTS
	private int[][] segments; // x, y, z, effectType, period
	
	// LINK
	private AnimationTrack parent;
	private int[] indices; // type, arg1, offset1, offset2
	private int[][] groups; // value, random
	
	// CIRCLE, SEGMENT, LASER, DISK
	private int color;
	
	// CIRCLE, DISK
	private int size;
	
	// SEGMENT, DISK
	private int offset;
	
	// DISK
	private int count;
	
	// DISK
	private int step;
	
	// DISK
	private int[][] samples;
	
	AnimationTrack()
	{
	}
	
	final void load(DataInputStream stream) throws IOException
	{
		// Each header field is stored as a full int in the stream and truncated to a byte here.
		kind = (byte)stream.readInt();
		layer = (byte)stream.readInt();
		mode = (byte)stream.readInt();
		duration = stream.readUnsignedShort();
		
		switch (kind) {
			case KIND_CYCLE:
				// Draw only ever uses the first row of this clip.
				frames = GameScreen.getTiledClip(stream.readInt());
			break;
			case KIND_EFFECTS:
				// Stream order differs from the array layout: effect type and period come first,
				// then the three offset components.
				segments = new int[stream.readShort()][];
				for (int i = 0; i < segments.length; i++) {
					segments[i] = new int[5];
					segments[i][3] = stream.readInt();
					segments[i][4] = stream.readUnsignedShort();

					// Vector offset
					segments[i][0] = stream.readInt();
					segments[i][1] = stream.readInt();
					segments[i][2] = stream.readInt();
				}
			break;
			case KIND_LINK:
				// The parent is looked up by index, so ChapterGame.effectTypes must already hold
				// that entry.
				parent = ChapterGame.effectTypes[stream.readInt()];
				groups = new int[stream.readShort()][];
				// Four ints per group at i << 2, so group 2 uses indices 8 to 11.
				indices = new int[4 * groups.length];
				for (int i = 0; i < groups.length; i++) {
					indices[i << 2] = stream.readInt();
					indices[(i << 2) + 1] = stream.readInt();
					indices[(i << 2) + 2] = stream.readInt();
					indices[(i << 2) + 3] = stream.readInt();
					// The short is a pair count, so a count of 3 gives 6 ints of alternating value
					// and random spread.
					groups[i] = new int[2 * stream.readShort()];
					for (int j = 0; j < groups[i].length; j++) {
						groups[i][j] = stream.readInt();
					}
				}
			break;
			case KIND_CIRCLE:
				color = stream.readInt();
				size = stream.readUnsignedByte();
			break;
			case KIND_SEGMENT:
				color = stream.readInt();
				offset = stream.readInt();
			break;
			case KIND_LASER:
				color = stream.readInt();
			break;
			case KIND_DISK:
				color = stream.readInt();
				// DISK reuses step, offset and size with the meanings given in these comments.
				step = stream.readInt(); // second color
				offset = stream.readInt(); // thickness
				size = stream.readInt(); // scale offset
				count = stream.readUnsignedByte();
				// Draw fills only the first count rows.
				samples = new int[count + 1][3];
			break;
		}
	}

	final void reset(ActorState dst, int[] srcVec, Object owner)
	{
		dst.source = owner;
		// Starting from the current position means a null srcVec leaves that position as the saved
		// offset.
		GameScreen.copyVec3(dst.savedOffset, dst.currentValues()); // reset position
		if (null != srcVec) {
			switch (mode) {
				// Mode 0 stores a value derived from srcVec and the current position, which
				// prepare's mode 0 later adds back to currentValues; mode 1 stores srcVec itself.
				case 0: GameScreen.subVec3(dst.savedOffset, srcVec, dst.currentValues()); break;
				case 1: GameScreen.copyVec3(dst.savedOffset, srcVec); break;
			}
		}
		
		// BaseOffset is the fixed origin that LASER, SEGMENT and DISK draws measure from.
		prepare(dst, dst.baseOffset);

		switch (kind) {
			case KIND_LINK:
				for (int i = 0; i < groups.length; i++) {
					int[] group = groups[i];
					int[] values = dst.frames[i];
					for (int j = 0; j < group.length; j += 2) {
						int random = group[j + 1];
						// Pair k of a group fills values[k], so a group with three pairs fills
						// values[0] to values[2].
						values[j / 2] = group[j] + GameScreen.randomInt(random << 1) - random; // group[j + 1] == 0? => group[j] : random from group[j] - group[j + 1] to group[j] + group[j + 1] 
					}
					switch (indices[i << 2]) {
						case 2:
							// Storing the negated starting step makes advance's type 2 output 0
							// when elapsedAdjusted is 0.
							values[3] = -GameScreen.computeAngleStep(values[2], values[0], values[1]);
						break;
					}
				}
			break;
		}
	}

	final boolean advance(ActorState cell, int deltaTime)
	{
		int dt;
		// With duration 500, elapsed 450 and deltaTime 100, dt is 50, so the track stops exactly
		// at its end.
		dt = Math.min(duration - cell.elapsed, deltaTime);
		switch (kind) {
			case KIND_EFFECTS: {
				// ScratchA is the emitter position this step; each segment offset is added to it
				// in scratchB.
				prepare(cell, scratchA);
				for (int i = 0; i < segments.length; i++) {
					int[] timers = cell.timers;
					int[] segment = segments[i];
					GameScreen.addVec3(scratchB, scratchA, segment);
					timers[i] -= dt;
					// Emits one effect per whole period that has passed: timer 10, dt 50, period
					// 15 gives -40, then three effects, ending at 5.
					while (timers[i] < 0) {
						ChapterGame.createEffect(segment[3], scratchB, cell.source);
						timers[i] += segment[4];
					}
				}
			} break;
			case KIND_LINK: {
				int elapsed = cell.elapsed + dt;
				for (int i = 0; i < groups.length; i++) {
					int dtAdjust = indices[(i << 2) + 1];
					// Arg1 shifts each group's clock, so groups can run out of phase.
					int elapsedAdjusted = elapsed + dtAdjust;
					int type = indices[i << 2];
					int indexOffset1 = indices[(i << 2) + 2];
					int indexOffset2 = indices[(i << 2) + 3];
					int[] values = cell.frames[i];
					int value1 = 0, value2 = 0;
					switch (type) {
						case 0:
							// Linear in seconds: rate 200 at 250 ms adds 50 to the start value in
							// values[1].
							value1 = values[0] * elapsedAdjusted / 1000 + values[1];
						break;
						case 1:
							GameScreen.computePoint(values[0], values[1] * elapsedAdjusted / 1000);
							value1 = GameScreen.pointX;
							value2 = GameScreen.pointY;
						break;
						case 2:
							// Elapsed milliseconds become 16.16 seconds here, so 500 ms adds
							// 32768.
							value1 = values[3] + GameScreen.computeAngleStep(values[2] + (elapsedAdjusted << 16) / 1000, values[0], values[1]);
						break;
						case 3:
							// E * |sin(fL * dt / 1000)| * square(ht * dt / 1000)
							value1 = GameScreen.fixedMul(GameScreen.fixedMul(values[1], Math.abs(GameScreen.sinFixed(values[0] * elapsedAdjusted / 1000))), GameScreen.fixedPolynomial(values[2] * elapsedAdjusted / 1000));
						break;
					}
					// Both targets are always written; value2 stays 0 unless type 1 set it.
					cell.setValue(indexOffset1, value1);
					cell.setValue(indexOffset2, value2);
				}
				// The parent runs on elapsed wrapped to its own duration so it loops, then this
				// track's unwrapped elapsed is restored over the parent's update.
				cell.elapsed %= parent.duration;
				parent.advance(cell, dt);
				cell.elapsed = elapsed;
				return cell.elapsed < duration;
			}
		}
		cell.elapsed += dt;
		return cell.elapsed < duration;
	}

	final void draw(ActorState cell, Canvas2 canvas, byte layer)
	{
		// Callers pass the layer of the current pass, so each track draws only once per frame.
		if (layer != this.layer) {
			return;
		}
		switch (kind) {
			case KIND_CYCLE:
				if ((null == frames) || (0 == frames.length)) {
					return;
				}
				prepare(cell, scratchA);
				// Positions with negative z are not drawn; the other kinds apply the same test.
				if (scratchA[2] >= 0) {
					short[] frameIndices = frames[0];
					// With 8 frames, elapsed 250 and duration 1000 the index is 2; max keeps a
					// negative elapsed at frame 0.
					ChapterGame.queueDraw(canvas, frameIndices[(frameIndices.length * Math.max(0, cell.elapsed)) / duration], ChapterGame.screenX(scratchA), ChapterGame.screenY(scratchA));
				}
			break;
			case KIND_LINK: {
				int elapsed = cell.elapsed;
				// The parent is drawn with this track's mode and its own layer, then its mode and
				// the cell's elapsed are put back.
				byte prevMode = parent.mode;
				cell.elapsed %= parent.duration;
				parent.mode = mode;
				parent.draw(cell, canvas, parent.layer);
				parent.mode = prevMode;
				cell.elapsed = elapsed;
			} break;
			case KIND_CIRCLE: {
				prepare(cell, scratchA);
				if (scratchA[2] >= 0) {
					canvas.setColor(color);
					// A square of side size centred on the screen point.
					canvas.fillRect(ChapterGame.screenX(scratchA) - size / 2, ChapterGame.screenY(scratchA) - size / 2, size, size);
				}
			} break;
			case KIND_LASER: {
				prepare(cell, scratchA);
				if (scratchA[2] >= 0) {
					canvas.setColor(color);
					canvas.drawLine(ChapterGame.screenX(cell.baseOffset), ChapterGame.screenY(cell.baseOffset), ChapterGame.screenX(scratchA), ChapterGame.screenY(scratchA));
				}
			} break;
			case KIND_SEGMENT: {
				prepare(cell, scratchA);
				if (scratchA[2] >= 0) {
					int dist;
					dist = GameScreen.approxDist3D(scratchA[0] - cell.baseOffset[0], scratchA[1] - cell.baseOffset[1], scratchA[2] - cell.baseOffset[2]);
					GameScreen.lerpVec3(scratchB, cell.baseOffset, scratchA, -dist, 0, -offset);
					// Once the head is more than 65 units from baseOffset, baseOffset jumps to the
					// head, so later frames measure from there.
					if (dist > 65) {
						GameScreen.copyVec3(cell.baseOffset, scratchA);
					}
					canvas.setColor(color);
					canvas.drawLine(ChapterGame.screenX(scratchB), ChapterGame.screenY(scratchB), ChapterGame.screenX(scratchA), ChapterGame.screenY(scratchA));
				}
			} break;
			case KIND_DISK: {
				prepare(cell, scratchA);
				if (scratchA[2] >= 0) {
					GameScreen.subVec3(scratchB, scratchA, cell.baseOffset);
					int angle = GameScreen.angleOf(scratchB[0], scratchB[1]) + 102944;	// rotation
					for (int i = 0; i < count; i++) {
						int[] sample = samples[i];
						// Spreads the count samples over evenly spaced steps of the same range.
						GameScreen.computePoint(i * 411776 / count, 65536);
						int r = GameScreen.fixedMul(cell.scale[1], GameScreen.pointX); // scale
						sample[0] = GameScreen.fixedMul(r, GameScreen.cosFixed(angle)); // angle
						sample[1] = GameScreen.fixedMul(r, GameScreen.sinFixed(angle)); // angle
						sample[2] = GameScreen.fixedMul(cell.scale[2], GameScreen.pointY); // scale
					}
					int steps = GameScreen.approxLengthVec3(scratchB);
					// Thickness scaled by scale[0] and split across count points, at least 1 so
					// the walk always advances; 12 with count 4 gives 3.
					int stepSize = Math.max(1, GameScreen.fixedMul(cell.scale[0], offset) / count); // thickness
					int maxsize = size;	// scale offset
					// u walks from origin to head in steps of stepSize, at least 1.
					// Scale falls linearly from size to 0, and the sample pattern and colour
					// repeat every count points.
					for (int i = 0, u = 0; u < steps; u += stepSize, i++) {
						GameScreen.lerpVec3(scratchC, cell.baseOffset, scratchA, 0, steps, u);
						int scale = GameScreen.fixedDiv(GameScreen.fixedMul(steps - u, maxsize), steps);
						GameScreen.mulVec3(scratchB, samples[i % count], scale);
						GameScreen.addVec3(scratchC, scratchC, scratchB);
						// Colour moves from color toward the second colour in step as i % count
						// rises.
						canvas.setColor(GameScreen.lerpColor(color, step, 0, count, i % count));
						canvas.fillRect(ChapterGame.screenX(scratchC), ChapterGame.screenY(scratchC), 2, 2);
					}
				}
			} break;
		}
	}
	
	/**
	 * Shared by all tracks; prepare writes positions into these.
	 */
	private static int[] scratchA = new int[3];
	private static int[] scratchB = new int[3];
	private static int[] scratchC = new int[3]; // for draw
	
	/**
	 * Mode 0 adds savedOffset to the source origin, mode 1 uses savedOffset as is. The result plus
	 * cell.offset goes into positionOut. Other modes use the current contents of scratchC.
	 */
	private void prepare(ActorState cell, int[] positionOut)
	{
		int[] vec = scratchC; // use this as result for options
		switch (mode) {
			case 0: GameScreen.addVec3(vec, cell.savedOffset, cell.currentValues()); break;
			case 1: vec = cell.savedOffset; break;
		}
		
		// Cell.offset is added last, on top of whichever base the mode chose.
		GameScreen.addVec3(positionOut, vec, cell.offset);
	}

	/**
	 * Stream kind codes 0 to 6 map to these; any other code loads no kind-specific data.
	 */
	private final static byte KIND_CYCLE = 0;
	private final static byte KIND_EFFECTS = KIND_CYCLE + 1;
	private final static byte KIND_LINK = KIND_EFFECTS + 1;
	private final static byte KIND_CIRCLE = KIND_LINK + 1;
	private final static byte KIND_SEGMENT = KIND_CIRCLE + 1;
	private final static byte KIND_LASER = KIND_SEGMENT + 1;
	private final static byte KIND_DISK = KIND_LASER + 1;

}
