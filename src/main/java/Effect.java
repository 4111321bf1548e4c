import java.io.DataInputStream;
import java.io.IOException;

/**
 * Data for one effect emitter, loaded from a stream; kind picks the payload layout and which draw
 * and advance routine runs.
 */
public final class Effect
{
	byte kind, trigger, space;
	// duration of this emitter
	int duration;

	// work vectors
	protected static int[] posBuf = new int[3];
	protected static int[] tmpBuf = new int[3];
	protected static int[] baseBuf = new int[3];
	short[][] frameTable;
	int[][] tracks; // 0-2: offset, 3: sound, 4: interval
	Effect parent;
	int[] params;
	int[][] segments;
	//generic values used by emitters
	int value, radius, flags, count, steps;
	int[][] points;

	Effect()
	{
	}

	final void readFrom(DataInputStream dis) throws IOException
	{
		// Stored as int but kept as a byte, so only the low 8 bits are used.
		this.kind = (byte) dis.readInt();
		this.trigger = (byte) dis.readInt();
		this.space = (byte) dis.readInt();
		this.duration = dis.readUnsignedShort();
		switch (kind)
		{
			case 0:
				{
					readFrames(dis);
					return;
				}
			case 1:
				{
					readTracks(dis);
					return;
				}
			case 2:
				{
					readSegments(dis);
					return;
				}
			case 3:
				{
					readValue(dis);
					return;
				}
			case 4:
				{
					readPair(dis);
					return;
				}
			case 5:
				{
					readTag(dis);
					return;
				}
			case 6:
				{
					readPath(dis);
					return;
				}
		}
	}

	final void apply(ActorState state, int[] offset, Object src)
	{
		// remember the source
		state.source = src;
		//remember the source's current origin point
		GameEngine.copyVec3(state.savedOffset, state.currentValues());
		//remember the passed offset point
		if ( (null != offset))
		{
			// Space 0 stores the offset relative to the source's current position, so the effect
			// follows it. Space 1 stores an absolute point.
			switch (this.space)
			{
				case 0:
					{
						//calculate the positioning vector
						GameEngine.subVec3(state.savedOffset, offset, state.currentValues());
						break;
					}

				case 1:
					{
						//copy the offset vector
						GameEngine.copyVec3(state.savedOffset, offset);
						break;
					}
			}
		}
		// Fills baseOffset with the starting point; drawLine and drawRect use it as the trail
		// anchor.
		resolveBase(state, state.baseOffset);
		switch (kind)
		{
			//segments are processed on application stage
			case 2:
				{
					updateSegments(state, offset, src);
					break;
				}
		}
	}

	final boolean advance(ActorState state, int secs)
	{
		// constrain the time delta to the remaining emitter loop time
		secs = Math.min(this.duration - state.elapsed, secs);

		//process the emitter by type
		switch (this.kind)
		{
			//calculate each track time and play sounds if necessary
			case 1:
				{
					stepTracks(state, secs);
					break;
				}

				//segments keep their own time counter
			case 2:
				// Kind 2 keeps its own time and end check, so the shared update below is skipped.
				return advanceSegments(state, secs);
		}

		// update time counter
		state.elapsed += secs;

		// check if we've reached end of loop
		return state.elapsed < this.duration;
	}

	final void render(ActorState state, Painter painter, byte trigger)
	{
		// if the trigger is not suitable
		if (trigger != this.trigger)
			return;

		//process the emitter by type
		switch (this.kind)
		{
			case 0:
				{
					drawFrame(state, painter);
					return;
				}
			case 2:
				{
					drawWithParent(state, painter);
					return;
				}
			case 3:
				{
					drawSquare(state, painter);
					return;
				}
			case 4:
				{
					drawLine(state, painter);
					return;
				}
			case 5:
				{
					drawRect(state, painter);
					return;
				}
			case 6:
				{
					drawPath(state, painter);
					// Uses break rather than return; it has the same effect as the last case.
					break;
				}
		}
	}

	final void resolveBase(ActorState state, int[] base)
	{
		//resolve the origin point
		int[] origin = baseBuf;
		switch (space)
		{
			case 0:
				{
					//add the attached offset vector to the current position if any
					GameEngine.addVec3(baseBuf, state.savedOffset, state.currentValues());
					break;
				}

			case 1:
				{
					origin = state.savedOffset;
					break;
				}
		}
		//add the resolved origin to the emitter's own offset vector
		GameEngine.addVec3(base, origin, state.offset);
	}

	final void readFrames(DataInputStream dis) throws IOException
	{
		this.frameTable = GameEngine.getSpriteDef(dis.readInt());
	}

	final void drawFrame(ActorState state, Painter painter)
	{
		// don't draw frame if no tile is present
		if (null == this.frameTable || 0 == this.frameTable.length)
			return;

		// retrieve the base position
		resolveBase(state, posBuf);

		// if it lies behind camera, don't draw
		if (posBuf[2] < 0)
			return;

		// retrieve the current tile record
		short[] tile = this.frameTable[0];

		// select the tile by the time elapsed and draw it
		GameMain.paintTile(painter, tile[ (Math.max(0, state.elapsed) * tile.length) / this.duration], GameMain.screenX(posBuf), GameMain.screenY(posBuf));
	}

	final void readTracks(DataInputStream dis) throws IOException
	{
		// allocate the track record array
		this.tracks = new int[dis.readShort()][];
		// load the records
		for (int i = 0; i < this.tracks.length; ++i)
		{
			// allocate the record
			int[] tr = this.tracks[i] = new int[5];
			// sound record
			tr[3] = dis.readInt();
			// interval record
			tr[4] = dis.readUnsignedShort();
			// offset record
			tr[0] = dis.readInt();
			tr[1] = dis.readInt();
			tr[2] = dis.readInt();
		}
	}

	final boolean stepTracks(ActorState state, int secs)
	{
		// calculate the position of the origin point
		resolveBase(state, posBuf);

		// iterate through all tracks
		for (int i = 0; i < this.tracks.length; ++i)
		{
			// examine the trigger pointers
			int[] timers = state.timers;
			int[] tdata = this.tracks[i];

			// calculate origin point of this track
			GameEngine.addVec3(tmpBuf, posBuf, tdata);

			// update time counter
			timers[i] -= secs;

			// check if we can trigger the sound here
			while (timers[i] < 0)
			{
				GameMain.startChannel(tdata[3], tmpBuf, state.source);

				timers[i] += tdata[4];
			}
		}

		return true;
	}

	final void readSegments(DataInputStream dis) throws IOException
	{
		// The parent comes from GameMain.sounds, so that table must be loaded before this effect
		// is read.
		this.parent = GameMain.sounds[dis.readInt()];

		this.segments = new int[dis.readShort()][];
		this.params = new int[4 * this.segments.length];

		for (int i = 0; i < this.segments.length; ++i)
		{
			this.params[ (i) * 4 + 0] = dis.readInt();

			this.params[ (i) * 4 + 1] = dis.readInt();

			this.params[ (i) * 4 + 2] = dis.readInt();

			this.params[ (i) * 4 + 3] = dis.readInt();

			// Each generator holds pairs of center and spread values.
			this.segments[i] = new int[dis.readShort() * 2];

			for (int j = 0; j < this.segments[i].length; ++j)
				this.segments[i][j] = dis.readInt();
		}
	}

	final void updateSegments(ActorState state, int[] base, Object source)
	{
		// fill in the generators
		for (int i = 0; i < this.segments.length; ++i)
		{
			// locate the generator data
			int[] gen = this.segments[i], vals = state.frames[i];

			// generate the segments for the record
			for (int j = 0; j < gen.length; j += 2)
			{
				// randomize the value around its center
				int x = gen[j + 1];
				// Uniform value within center plus or minus spread, assuming randomInt(n) returns
				// 0..n-1. Center 10 with spread 3 gives 7..12.
				vals[j / 2] = gen[j + 0] + (GameEngine.randomInt(x * 2) - x);
			}

			switch (this.params[ (i) * 4 + 0])
			{
				case 2:
					{
						vals[3] = -GameEngine.angleMix(vals[2], vals[0], vals[1]);
						break;
					}
			}
		}
	}

	final boolean advanceSegments(ActorState state, int secs)
	{
		// the new time counter
		int elapsed = state.elapsed + secs;

		// update the segment generators
		for (int i = 0; i < this.segments.length; ++i)
		{
			// locate the generator data
			int p = i * 4;

			// set the attachment record
			interpolate(state, elapsed + this.params[p + 1], this.params[p + 0], this.params[p + 2],
						this.params[p + 3], state.frames[i]);
		}

		// advance the attached emitter
		state.elapsed %= parent.duration;
		parent.advance(state, secs);

		// update time counter
		state.elapsed = elapsed;

		// check if we've reached end of loop
		return state.elapsed < duration;
	}

	final void drawWithParent(ActorState state, Painter painter)
	{
		// set attachment mode and render models
		int old = state.elapsed;
		byte savedSpace = parent.space;
		// Renders the parent with its own wrapped time and this effect's space, then restores
		// both, because parent effects are shared.
		state.elapsed = state.elapsed % parent.duration;
		parent.space = this.space;
		parent.render(state, painter, parent.trigger);
		parent.space = savedSpace;
		state.elapsed = old;
	}

	final void interpolate(ActorState state, int time, int how, int resA, int resB, int[] origin)
	{
		// interpolate the actor's attributes
		int dx, dy;
		dx = dy = 0;
		switch (how)
		{
			case 0:
				{
					// Rates are per 1000 time units: rate 2 over time 500 adds 1.
					dx = (origin[0] * time) / 1000 + origin[1];
					break;
				}

			case 1:
				{
					GameEngine.setVector(origin[0], (origin[1] * time) / 1000);
					dx = GameEngine.vecX;
					dy = GameEngine.vecY;
					break;
				}

			case 2:
				{
					dx = GameEngine.angleMix(origin[2] + (65536 * time) / 1000, origin[0], origin[1]) + origin[3];
					break;
				}

			case 3:
				{
					dx = GameEngine.fixedMul(GameEngine.fixedMul(origin[1], Math.abs(GameEngine.sinFixed( (origin[0] * time) / 1000))), GameEngine.polySeries( (origin[2] * time) / 1000));
					break;
				}
		}

		// update the ActorState
		state.setValue(resA, dx);
		state.setValue(resB, dy);
	}

	final void readValue(DataInputStream dis) throws IOException
	{
		this.value = dis.readInt();
		this.radius = dis.readUnsignedByte();
	}

	final void drawSquare(ActorState state, Painter painter)
	{
		resolveBase(state, posBuf);
		// cull if behind camera
		if (posBuf[2] < 0)
			return;
		painter.color = (this.value);

		painter.fillRect(GameMain.screenX(posBuf) - this.radius / 2, GameMain.screenY(posBuf) - this.radius / 2, this.radius, this.radius);
	}

	final void readPair(DataInputStream dis) throws IOException
	{
		this.value = dis.readInt();
		this.flags = dis.readInt();
	}

	final void drawLine(ActorState state, Painter painter)
	{
		resolveBase(state, posBuf);
		// cull if behind camera
		if (posBuf[2] < 0)
			return;
		// measure the distance to the previous position and place the tail point
		int d = GameEngine.approxLength3(posBuf[0] - state.baseOffset[0],
								  posBuf[1] - state.baseOffset[1], posBuf[2] - state.baseOffset[2]);
		GameEngine.lerpVec3(tmpBuf, state.baseOffset, posBuf, -d, 0, -this.flags);
		// The anchor follows only after the point has moved more than 65 units, which leaves a
		// trail behind the moving point.
		if (d > 65)
			GameEngine.copyVec3(state.baseOffset, posBuf);
		// draw the line between the projected points
		painter.color = (this.value);
		painter.drawLine(GameMain.screenX(tmpBuf), GameMain.screenY(tmpBuf), GameMain.screenX(posBuf), GameMain.screenY(posBuf));
	}

	final void readTag(DataInputStream dis) throws IOException
	{
		this.value = dis.readInt();
	}

	final void drawRect(ActorState state, Painter painter)
	{
		resolveBase(state, posBuf);
		// cull if behind camera
		if (posBuf[2] < 0)
			return;
		painter.color = (this.value);
		painter.drawLine(GameMain.screenX(state.baseOffset), GameMain.screenY(state.baseOffset), GameMain.screenX(posBuf), GameMain.screenY(posBuf));
	}

	final void readPath(DataInputStream dis) throws IOException
	{
		this.value = dis.readInt();
		this.steps = dis.readInt();
		this.flags = dis.readInt();
		this.radius = dis.readInt();
		this.count = dis.readUnsignedByte();
		// One spare slot past count; drawPath uses only the first count points.
		this.points = new int[this.count + 1][3];
	}

	final void drawPath(ActorState state, Painter painter)
	{
		resolveBase(state, posBuf);
		// cull if behind camera
		if (posBuf[2] < 0)
			return;
		// recalculate the direction vector
		GameEngine.subVec3(tmpBuf, posBuf, state.baseOffset);
		// 102944 is about pi/2 in 16.16 fixed point, and 411776 is about 2*pi, so count points are
		// spread evenly around the full circle.
		int yaw = GameEngine.atan2Fixed(tmpBuf[0], tmpBuf[1]) + 102944;
		// reuse the point list to place around the circumference of the standard
		// shape
		for (int i = 0; i < this.count; ++i)
		{
			int[] p = this.points[i];
			GameEngine.setVector(i * 411776 / this.count, 65536);
			int r = GameEngine.fixedMul(state.scale[1], GameEngine.vecX);
			p[0] = GameEngine.fixedMul(r, GameEngine.cosFixed(yaw));
			p[1] = GameEngine.fixedMul(r, GameEngine.sinFixed(yaw));
			p[2] = GameEngine.fixedMul(state.scale[2], GameEngine.vecY);
		}
		// get the line length and the distance between the points
		int L = GameEngine.approxLengthVec3(tmpBuf), d = Math.max(1, GameEngine.fixedMul(state.scale[0], this.flags) / this.count);
		// step through spatial linear interpolation until line length reached
		for (int l = 0, h = 0; l < L; l += d, ++h)
		{
			// get the current point on the main line (where we'll draw the points
			// positioned in circumference)
			GameEngine.lerpVec3(baseBuf, state.baseOffset, posBuf, 0, L, l);
			// scale the circumference point
			int k = GameEngine.fixedDiv(GameEngine.fixedMul(L - l, this.radius), L);
			GameEngine.mulVec3(tmpBuf, this.points[h % this.count], k);
			GameEngine.addVec3(baseBuf, baseBuf, tmpBuf);
			// select the current color
			painter.color = (GameEngine.lerpRgb(this.value, this.steps, 0, this.count, h % this.count));
			// render the point
			painter.fillRect(GameMain.screenX(baseBuf), GameMain.screenY(baseBuf), 2, 2);
		}
	}
}
