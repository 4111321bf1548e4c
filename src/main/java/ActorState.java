/**
 * Per-instance runtime state of one AnimationTrack: attachment source, offsets, scale, timers and
 * randomized segment values. The same AnimationTrack can drive many of these.
 */
public final class ActorState
{
	// offset vector added to the resolved origin
	int[] offset, savedOffset, baseOffset;
	// elapsed time of the current emitter
	int elapsed;
	// per-track countdown timers
	int[] timers;
	// per-segment generated values
	int[][] frames;
	int[] scale;
	// attachment origin, can be an int[] or an Actor object
	Object source;
	// current emitter
	AnimationTrack target;

	public ActorState()
	{
		this.offset = new int[3];
		this.savedOffset = new int[3];
		this.baseOffset = new int[3];
		this.timers = new int[8];
		this.frames = new int[8][4];
		this.scale = new int[3];
	}

	final void reset()
	{
		this.target = null;
		this.elapsed = 0;
		this.source = null;
		GameScreen.zeroVec3(this.savedOffset);
		GameScreen.zeroVec3(this.baseOffset);
		GameScreen.zeroVec3(this.offset);
		// 65536 is 1.0 in the 16.16 fixed point used by the fixedMul calls.
		this.scale[0] = 65536;
		this.scale[1] = 65536;
		this.scale[2] = 65536;
		for (int i = 0; i < this.timers.length; i++)
			this.timers[i] = 0;
		for (int i = 0; i < this.frames.length; i++)
			for (int j = 0; j < this.frames[i].length; j++)
				this.frames[i][j] = 0;
	}

	// Returns the origin of the attached source.
	final int[] currentValues()
	{
		// Without a source, the shared GameScreen.tempVector is returned; callers must not write
		// to it.
		if (null == this.source)
			return GameScreen.tempVector;
		else
		if (this.source instanceof Actor)
			return ( (Actor) this.source).pos;
		else
			return (int[]) this.source;
	}

	/**
	 * Freezes the last origin into savedOffset when the source is gone. In mode 0 savedOffset is
	 * relative to that origin, so the origin is added to it and the effect keeps its place.
	 */
	final void release()
	{
		// if not attached, exit
		if (null == this.source)
			return;

		// remember the source's last origin point
		if (null != this.target && 0 == this.target.mode)
			GameScreen.addVec3(this.savedOffset, this.savedOffset, currentValues());
		else
			GameScreen.copyVec3(this.savedOffset, currentValues());

		// clear origin pointer to indicate we're done with it
		this.source = null;
	}

	/**
	 * Operators 1-3 set the offset axes and 4-6 set the scale axes; any other value, such as 0, is
	 * ignored.
	 */
	final void setValue(int operator, int v)
	{
		switch (operator)
		{
			case 1:
				this.offset[0] = v;
				break;

			case 2:
				this.offset[1] = v;
				break;

			case 3:
				this.offset[2] = v;
				break;

			case 4:
				this.scale[0] = v;
				break;

			case 5:
				this.scale[1] = v;
				break;

			case 6:
				this.scale[2] = v;
				break;
		}
	}
}
