/*
 * Represents one game object: its position, hit points, animation, state and per-kind behaviour.
 * update and draw run each frame and call the subsystems chosen by bits of the abilities mask,
 * which starts as the kind's m_availableComponents. Movement can come from AI input, path or
 * leader following, momentum or constant drive, and stepTowardTarget then sweeps from prevPos to
 * pos and pulls the actor back to the last clear point. Interactions with a nearby owner actor run
 * through actionPhase, which rises from 0 through enterAction to 1000, where exitAction undoes the
 * setup. Weapon slots feed tryMoveWith, which fires bullets and schedules reloads through
 * ChapterGame events. Static fields hold shared state such as the controlled chief, the boss wave
 * counters and scratch vectors that later calls overwrite.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Actor {
    /**
     * Per-type data read throughout; changeType swaps it at runtime, which also reloads the
     * animation and resets both speeds to the new kind's m_time.
     */
    public ComponentData kind;
    /**
     * Identifier passed to scheduled events, bullets and lookups; -1 until initFromType sets it.
     */
    public int uid;
    public short hp;
    /**
     * Small value written by enterAttack, exitAttack, enterAction, handleSpecial and applyEffect
     * case 13; tickDuration restores the player's copy when its own is above 0.
     */
    public byte phase;
    /**
     * Runtime flag bits seeded from kind.m_info_1. Most checks test flags | kind.m_info_1, so a
     * bit set in the kind cannot be cleared here. Bit 0x8 is set by performDeath, and the AI,
     * targeting and input code treat it as dead.
     */
    public int flags;
    public int maxHp;
    /**
     * Draw pass this actor's body and patrol sprite belong to; draw is called with a pass byte,
     * and most layers return unless it matches.
     */
    public byte drawPass;
    /**
     * Base state set by setState; getCurrentState falls back to it when no timed override is
     * active.
     */
    private int defaultState;
    /**
     * State at the end of the previous update. advanceAnim reloads the clip when the current state
     * differs from it, and changeType zeroes it to force that reload.
     */
    private int lastState;
    /**
     * Timed override set by requestState; 0 means none, and getCurrentState prefers it when
     * non-zero.
     */
    private int currentState;
    /**
     * Counted down by update; when it reaches 0, requestState(0) drops the override.
     */
    private int overrideTimer;
    /**
     * While true, setState and requestState return without effect; forceState sets it and revive
     * clears it.
     */
    private boolean stateLocked;
    /**
     * Object type that clearEffect spawns into this actor during performDeath; -1 means none.
     */
    public byte pendingId;
    /**
     * Blink period used by draw; 0 disables blinking, and animTick counts the time since
     * applyEffect set it.
     */
    protected int statusTimer;
    protected int animTick;
    /**
     * Counted down to 0 by update. tickAim uses it as a pause between bursts, canTarget requires
     * it at 0, tickRespawn sets it on the owner, and tickPatrol waits on it.
     */
    protected int cooldown;
    /**
     * Kind speed scaled by resetSpeed; startPath copies it into pathSpeed.
     */
    protected int baseSpeed;
    /**
     * Bit n enables subsystem n (hasAbility tests 1 << n); setAbility can only turn back on bits
     * present in kind.m_availableComponents.
     */
    public int abilities;
    /**
     * Shared scratch vectors for all actors; a value left in one lasts only until the next method
     * that writes the same array.
     */
    protected static int[] tmpA;
    protected static int[] tmpB;
    protected static int[] tmpPos;
    protected static int[] tmpDir;
    protected static int[] tmpDelta;
    protected static int[] tmpVec;
    protected static int[] tmpSum;
    protected static int[] tmpVel;
    protected static int[] tmpRect;
    protected static int[] tmpRect2;
    /**
     * Shared pool that absorbDamage draws from; each absorbed hit lowers it until it reaches 0.
     */
    public static short damageBudget;
    public int angle;
    protected int lastAngle;
    /**
     * World x, y, z. tickLeader can replace this array with the leader's own array, after which
     * both actors share one position.
     */
    public int[] pos;
    /**
     * Copy of pos taken at the start of each update; stepTowardTarget sweeps from here to pos.
     */
    protected int[] prevPos;
    /**
     * Tiles of the current clip, one row per facing (chosen by frameIndex), each row being the
     * frame sequence played over frameLength.
     */
    protected short[][] frames;
    protected byte frameIndex;
    /**
     * Time into the clip, kept below frameLength; drawBody maps it onto the row proportionally.
     */
    protected int frameTick;
    protected int frameLength;
    /**
     * Sprite drawn at the actor in pass 2 regardless of drawPass; -1 means none.
     */
    protected short effectId;
    /**
     * Four diagonal directions with equal-size components, tried in order by stepTowardTarget when
     * it slides along an obstacle.
     */
    protected static final int[][] dirOffsets;
    /**
     * Actor chosen by updateAi to interact with; the action handlers act on it, and exitAction
     * clears it.
     */
    protected Actor owner;
    /**
     * Interaction progress: 0 idle, 1 to 999 running, 1000 finished. tickState clamps it to that
     * range and calls exitAction at 1000 or when it drops back to 0.
     */
    protected int actionPhase;
    /**
     * Shared by several behaviours: the rate of actionProgress in tickDuration, the balance gauge
     * in tickCharge, a use counter on the owner in tickRespawn, and the value sent on arrival by
     * tickLeader.
     */
    protected int pushVelocity;
    /**
     * Progress from 0 to 1000 for tickDuration and drawShield; on an owner, the time spent holding
     * in tickCharge.
     */
    protected int actionProgress;
    /**
     * Clip rectangle cached by drawShield the first time it draws with non-zero progress while the
     * first element is still 0.
     */
    protected int[] healthBuf;
    /**
     * Set from the state when any previous key is seen; tryRetreat uses it to request state 4 once
     * while a bullet is in view.
     */
    static boolean wasMoving;
    /**
     * Position in the target-marker cycle, 0 to 999; isSpeedReady compares it with waveLimit.
     */
    static int waveOffset;
    static int waveLimit;
    /**
     * First row of clip 94, drawn as the target marker and the deploy aim point.
     */
    static short[] beamSprites;
    /**
     * Gauge from 0 to 1000 driven by tickCharge and drawn by drawCharge.
     */
    public static int meterValue;
    /**
     * Position the attacking actor returns to in exitAttack.
     */
    protected static int[] savedPos;
    /**
     * Countdown that plays sound 9 each time it drops below 0 during an attack.
     */
    private static int fuse;
    /**
     * Deploy aiming state shared by updateAim, syncAimPos and drawDeploy: the owner's angle at the
     * start, a turn offset, a distance and the resulting aim point.
     */
    private static int savedAngle;
    private static int turnAngle;
    private static int thrust;
    private static int[] aimPos;
    /**
     * Starts at 30; tickDying lowers it on a type 53 or 63 owner, and drawNameTags draws it as a
     * fraction of 30.
     */
    private int ammo;
    /**
     * Rows of five ints: x, y, z, a segment mode (1 plain, 2 wrap around, 4 stop) and the
     * cumulative length up to that row.
     */
    public int[][] path;
    /**
     * Distance travelled along path, kept between 0 and pathLength by advancePath.
     */
    public int pathProgress;
    protected int pathLength;
    /**
     * Set when a mode 4 row is reached or by setPathDone; isPathDone then reports true and
     * advancePath stops.
     */
    protected boolean pathDone;
    /**
     * Signed speed; a negative value runs progress toward 0, and 0 counts as done.
     */
    public int pathSpeed;
    /**
     * Four ints read by readStats.
     */
    public int[] spawnPoint;
    /**
     * Bit 0x2 runs path following, 0x4 aiming, and 0x10 together with 0x2 leader following;
     * tickInput tests them.
     */
    protected int behaviorFlags;
    protected Actor leader;
    /**
     * Time left in the current firing burst of tickAim; a negative value starts the pause.
     */
    private int patience;
    /**
     * Set by markAiming; tickAim waits until the actor is visible before arming.
     */
    private boolean retargetFlag;
    /**
     * Index of the active weapon slot in kind.m_arms.
     */
    public int statIndex;
    /**
     * Reserve per slot, capped at m_arms[i][14].
     */
    public int[] statCurrent;
    /**
     * Loaded count per slot: tryMoveWith fires only while it is non-zero and lowers it by one per
     * shot, and event 19 refills it from statCurrent.
     */
    public int[] statTimer;
    /**
     * Optional slot cycle order used by cycleStat and by the empty-slot switch in tryMoveWith;
     * null means every slot in index order.
     */
    public int[] statOrder;
    /**
     * Momentum vector added by applyAdjust and damped and applied by applyMomentum.
     */
    public int[] offset;
    Actor target;
    /**
     * Last list built by findTarget(true); compared by identity and order to detect changes.
     */
    private Vector targets;
    private int targetIndex;
    /**
     * Handle of the looping effect kept alive by updateHome; -1 until one is created.
     */
    int effectHandle;
    /**
     * Player phase and ability 3 saved by handleSpecial and restored by tickDuration; being
     * static, only one saved copy exists at a time.
     */
    protected static byte savedState;
    protected static boolean savedFlag;
    /**
     * Whether randomizePatrol has placed this actor for the current pass.
     */
    protected boolean ready;
    /**
     * Offsets tried in order by endCharge when looking for a free spot for the player.
     */
    private static final int[] placementAngles;
    /**
     * Actor currently driven by the player through startCharge, or null.
     */
    protected static Actor chief;
    /**
     * Heading the chief turns toward; moveTowardAnchor closes the gap.
     */
    private static int baseAngle;
    /**
     * Aim direction of the chief: toward its target, or its facing when it has none.
     */
    private static int spawnAngle;
    /**
     * Counted down after the chief fires; drawAura swaps to clip 105 while it is positive.
     */
    private static int spawnTimer;
    /**
     * Helper actor of type 45 spawned by initGlobals; tickChief fires through it while the chief's
     * own weapon is locked.
     */
    private static Actor special;
    /**
     * Cycles from 0 to 999 while the chief is at low health.
     */
    public static int speedMeter;
    /**
     * Per-actor timer for the low-health effect in tickChief.
     */
    private int cooldownL;
    /**
     * Damage needed to trigger state 14, indexed by chargeStages - 1.
     */
    private static final int[] thresholds;
    /**
     * Actor set up by initSpawns; tickDying calls its onHit.
     */
    protected static Actor wizard;
    /**
     * Rally point and remaining path saved by initSpawns for the wave cycle.
     */
    private static int pathStartX;
    private static int pathStartY;
    private static int[][] tailPath;
    /**
     * Progress along tailPath saved by beginRally and resumed by launchCharge and beginReturn.
     */
    private static int savedProgress;
    /**
     * Drains during patrol; tickChargeMeter refills it up to 10000 * chargeStages / 4.
     */
    public static int chargeLeft;
    /**
     * Wave mode: 0 gathering, 3 heading back to the path, 1 patrolling, 2 returning to the rally
     * point, 4 final stage.
     */
    private static int chargeMode;
    /**
     * Stages left; onHit lowers it, and 0 switches to mode 4.
     */
    private static int chargeStages;
    /**
     * Gathering time from 0 to 2000; reaching 2000 launches the next run.
     */
    private static int chargeProgress;
    /**
     * Boss hp at the last check and the damage counted since the last stage threshold.
     */
    private static int recordedHp;
    private static int damageTaken;
    /**
     * Time an actor may stay in state 1 before tickTimer moves it on; also the full width of
     * drawTimerBar.
     */
    public static int timeLimit;
    private int timer;
    
    /**
     * Sets prevPos equal to pos so the next collision sweep starts at the new spot instead of the
     * old one.
     */
    public final void loadPosition(final int[] array) {
        this.setPositionFromArray(array);
        GameScreen.copyVec3(this.prevPos, this.pos);
    }
    
    /**
     * Mode 0 copies the world position. Mode 1 writes only screen x and y and leaves array[2] as
     * it was, because that case falls into the default return. Mode 2 uses a point at distance
     * 278528 along the facing for special kinds, otherwise the plain position. Any other mode
     * writes nothing.
     */
    protected final void getRenderPos(final int[] array, final int n) {
        switch (n) {
            case 0: {
                break;
            }
            case 1: {
                array[0] = ChapterGame.screenX(this.pos);
                array[1] = ChapterGame.screenY(this.pos);
            }
            default: {
                return;
            }
            case 2: {
                if (this.kind.isSpecial()) {
                    GameScreen.computePoint(this.angle, 278528);
                    array[0] = this.pos[0] + GameScreen.pointX;
                    array[1] = this.pos[1] + GameScreen.pointY;
                    array[2] = this.pos[2];
                    return;
                }
                break;
            }
        }
        array[0] = this.pos[0];
        array[1] = this.pos[1];
        array[2] = this.pos[2];
    }
    
    public final void setPositionFromArray(final int[] array) {
        this.setPosition(array[0], array[1], array[2]);
    }
    
    public final void setPosition(final int n, final int n2, final int n3) {
        this.pos[0] = n;
        this.pos[1] = n2;
        this.pos[2] = n3;
    }
    
    public final void setAngle(final int n) {
        // Stores the angle after GameScreen.wrapAngle, so callers may pass sums that run past the
        // range.
        this.angle = GameScreen.wrapAngle(n);
    }
    
    public final int distanceTo(final Actor actor) {
        // Chebyshev distance on x and y (the larger axis difference); z is ignored.
        return Math.max(Math.abs(actor.pos[0] - this.pos[0]), Math.abs(actor.pos[1] - this.pos[1]));
    }
    
    public final int distanceToPoint(final int[] array) {
        return Math.max(Math.abs(array[0] - this.pos[0]), Math.abs(array[1] - this.pos[1]));
    }
    
    public final int angleTo(final Actor actor) {
        // Returns GameScreen.approxHypot of the x/y difference; applyPush and pushBack use the
        // result as a distance.
        return GameScreen.approxHypot(actor.pos[0] - this.pos[0], actor.pos[1] - this.pos[1]);
    }
    
    public final void updateFrame() {
        this.advanceAnim(0);
    }
    
    /**
     * When the state has changed since the last update, loads the m_views row whose first value
     * matches: clip id, length and effect sprite, with the tick restarted. If no row matches, the
     * old clip stays. Otherwise it advances by ComponentData.m_items[state]: 0 loops, 1 holds, 2
     * plays once. For example, with length 600, tick 550 and i 100, mode 0 gives 50 and mode 2
     * gives 599.
     */
    public final void advanceAnim(final int i) {
        if (0 == this.kind.m_views.length) {
            return;
        }
        int n;
        if ((n = this.getCurrentState()) != this.lastState) {
            for (int j = 0; j < this.kind.m_views.length; ++j) {
                final int[] array2;
                if ((array2 = this.kind.m_views[j])[0] == n) {
                    this.frames = GameScreen.getTiledClip(array2[1]);
                    this.frameTick = 0;
                    this.frameLength = array2[2];
                    this.effectId = (short)array2[3];
                    break;
                }
            }
        }
        else {
            switch (ComponentData.m_items[n]) {
                case 0: {
                    this.frameTick += i;
                    this.frameTick %= this.frameLength;
                    break;
                }
                case 1: {
                    this.frameTick %= this.frameLength;
                    break;
                }
                case 2: {
                    this.frameTick = Math.min(this.frameTick + i, this.frameLength - 1);
                    break;
                }
            }
        }
        // Facing is recomputed only when the angle or state changed since the last update, because
        // update records lastAngle and lastState at its end.
        if (null != this.frames && 0 != this.frames.length) {
            if (this.angle != this.lastAngle || n != this.lastState) {
                this.frameIndex = (byte)GameScreen.interpolateAngle(this.angle, this.frames.length, (this.kind.m_info_2 & 0x8) != 0x0);
            }
            return;
        }
    }
    
    protected final void drawBody(final Canvas2 painter, final byte b) {
        // The effect sprite goes out in pass 2 even when drawPass is another pass.
        if (b == 2 && this.effectId != -1) {
            this.getRenderPos(Actor.tmpPos, 1);
            ChapterGame.queueDraw(painter, this.effectId, Actor.tmpPos[0], Actor.tmpPos[1]);
        }
        if (b != this.drawPass) {
            return;
        }
        if (null != this.frames && 0 != this.frames.length) {
            final short[] array;
            if ((array = this.frames[this.frameIndex]).length == 0) {
                return;
            }
            // Maps time onto the row proportionally: 4 frames, length 600 and tick 450 give frame
            // 3.
            final short n = array[this.frameTick * array.length / this.frameLength];
            this.getRenderPos(Actor.tmpPos, 1);
            int n2;
            // Below ground (negative z), the clip is narrowed to the tile rectangle shifted by
            // pos[2] >> 12; the earlier clip is kept in tmpRect and restored after drawing.
            if ((n2 = ((this.pos[2] < 0) ? 1 : 0)) != 0) {
                GameScreen.getClipRect(painter, Actor.tmpRect);
                GameScreen.getTileRect(n, Actor.tmpPos[0], Actor.tmpPos[1] + (this.pos[2] >> 12), Actor.tmpRect2, 0);
                GameScreen.applyClipRect(painter, Actor.tmpRect2);
            }
            GameScreen.setForcedPalette(this.kind.m_actionC);
            ChapterGame.queueDraw(painter, n, Actor.tmpPos[0], Actor.tmpPos[1]);
            GameScreen.setForcedPalette(-1);
            if (n2 != 0) {
                GameScreen.setClipRect(painter, Actor.tmpRect);
            }
            return;
        }
    }
    
    /**
     * Returns the length column (third value) of the m_views row for state n, or 0 when there is
     * none. Callers use it as a duration: requestState timers, death delays, tickTimer limits and
     * cooldowns.
     */
    public final int getStatFor(final int n) {
        if (null == this.kind.m_views) {
            return 0;
        }
        for (int i = 0; i < this.kind.m_views.length; ++i) {
            if (n == this.kind.m_views[i][0]) {
                return this.kind.m_views[i][2];
            }
        }
        return 0;
    }
    
    /**
     * Writes the screen rectangle of the tile now showing into array; returns false without
     * writing when no clip is loaded.
     */
    protected final boolean drawCurrentFrame(final int[] array) {
        if (null != this.frames && 0 != this.frames.length) {
            final short n = this.frames[this.frameIndex][this.frameTick * this.frames[this.frameIndex].length / this.frameLength];
            this.getRenderPos(Actor.tmpPos, 1);
            GameScreen.getTileRect(n, Actor.tmpPos[0], Actor.tmpPos[1], array, 0);
            return true;
        }
        return false;
    }
    
    /**
     * Sweeps from prevPos to pos. If the way is clear it returns true. Otherwise it moves back to
     * the last clear point and keeps the blocked remainder in tmpVel. For m_loop kinds it then
     * tries each diagonal with a positive dot product against that remainder, and a diagonal that
     * is fully clear ends the search without a state reset. Partial or failed slides end in
     * resetState.
     */
    public final boolean stepTowardTarget(final int n) {
        int n2;
        if ((n2 = this.maxClearDistance(this.prevPos, this.pos, Actor.tmpDir, -1)) <= 0) {
            return true;
        }
        GameScreen.subVec3(Actor.tmpVel, this.pos, Actor.tmpDir);
        this.setPositionFromArray(Actor.tmpDir);
        int n3 = 1;
        if (this.kind.m_loop) {
            int n4 = Integer.MAX_VALUE;
            for (int i = 0; i < Actor.dirOffsets.length; ++i) {
                int n5;
                if ((n5 = GameScreen.dotVec2(Actor.dirOffsets[i], Actor.tmpVel)) > 0) {
                    GameScreen.mulVec2(Actor.tmpVec, Actor.dirOffsets[i], n5);
                    GameScreen.addVec2(Actor.tmpSum, Actor.tmpDir, Actor.tmpVec);
                    final int maxClearDistance;
                    // A fully clear slide returns 0, which passes both tests and sets n4 to 0; a
                    // partly blocked slide keeps the shortest remaining distance found so far.
                    if ((maxClearDistance = this.maxClearDistance(Actor.tmpDir, Actor.tmpSum, Actor.tmpVec, -1)) < n5 && maxClearDistance < n4) {
                        this.setPositionFromArray(Actor.tmpVec);
                        if (0 == (n4 = maxClearDistance)) {
                            n3 = 0;
                            break;
                        }
                    }
                }
            }
        }
        if (n3 != 0) {
            this.resetState();
        }
        return false;
    }
    
    /**
     * Samples the segment at steps no longer than the smaller of the current game's m_PlayerWorldX
     * and m_PlayerWorldY. For a length of 100000 and a step of 40000 that gives 3 samples. array3
     * holds the last clear sample. On a hit, it returns the distance left from the previous
     * sample: a hit at sample 2 returns 100000 - 100000/3 = 66667. It returns 0 when the way is
     * clear or the endpoints coincide.
     */
    public final int maxClearDistance(final int[] array, final int[] array2, final int[] array3, final int n) {
        if (array[0] == array2[0] && array[1] == array2[1]) {
            return 0;
        }
        final int approxLength = GameScreen.approxHypot(array[0] - array2[0], array[1] - array2[1]);
        final int min = Math.min(ChapterGame.current.m_PlayerWorldX, ChapterGame.current.m_PlayerWorldY);
        final int i = (approxLength + min - 1) / min;
        GameScreen.copyVec3(array3, array);
        for (int j = 1; j <= i; ++j) {
            GameScreen.lerpVec3(Actor.tmpPos, array, array2, 0, i, j);
            // Hit-test mode follows m_loop only for this query and is reset to 0 at once.
            Level.setMode(this.kind.m_loop ? 1 : 0);
            Object hitTestAt = ChapterGame.current.findAt(Actor.tmpPos[0], Actor.tmpPos[1], this.kind.m_val, true, true, this, n, this.kind.m_delay);
            Level.setMode(0);
            // A Level hit is ignored when the bit for the current Level.state is set in
            // kind.m_angle.
            if (null != hitTestAt && hitTestAt instanceof Level && 0 != (this.kind.m_angle & 1 << Level.state)) {
                hitTestAt = null;
            }
            if (null != hitTestAt) {
                return approxLength - (j - 1) * approxLength / i;
            }
            GameScreen.copyVec3(array3, Actor.tmpPos);
        }
        return 0;
    }
    
    protected final void resetState() {
        // Actors with ability bit 5 or 7 (mask 0xA0) leave their input behaviour through
        // stopInput; the rest go idle in state 1.
        if (0 != (this.abilities & 0xA0)) {
            this.stopInput();
            return;
        }
        this.setState(1);
    }
    
    /**
     * Runs once, on the first tick of the action. It counts uses on the owner, reports the count
     * modulo m_idle[0] in event 17 (5 uses with m_idle[0] of 3 send 2), and when m_idle[1] is not
     * negative spawns that object at the owner. The owner's cooldown becomes the spawned object's
     * current state duration, and canTarget refuses the owner until that runs out.
     */
    protected final void tickRespawn(final int n) {
        if (1 == this.actionPhase) {
            ++this.owner.pushVelocity;
            final int n2 = this.owner.pushVelocity % this.owner.kind.m_idle[0];
            ChapterGame.current.scheduleEvent(0, -1, 17, this.owner.uid, n2);
            final int n3;
            if ((n3 = this.owner.kind.m_idle[1]) >= 0) {
                final Actor spawnAndPlace = ChapterGame.current.spawnObjectWithCoords(n3, false, 0, this.owner.pos);
                this.owner.cooldown = spawnAndPlace.getStatFor(spawnAndPlace.getCurrentState());
            }
            this.actionPhase = 1000;
        }
    }
    
    /**
     * Coordinates are ignored; the blinking label is drawn at this actor.
     */
    protected final void drawIdle(final Canvas2 painter, final int n, final int n2) {
        this.drawLabel(painter, 4, true);
    }
    
    /**
     * Snaps onto the owner's angle and position with prevPos matched, so the next sweep does not
     * run from the old spot; event 17 with 1 here is paired with 0 in exitSpawn.
     */
    protected final void enterSpawn() {
        this.setAngle(this.owner.angle);
        this.setPositionFromArray(this.owner.pos);
        GameScreen.copyVec3(this.prevPos, this.pos);
        ChapterGame.current.scheduleEvent(0, -1, 17, this.owner.uid, 1);
    }
    
    protected final void exitSpawn() {
        ChapterGame.current.scheduleEvent(0, -1, 17, this.owner.uid, 0);
    }
    
    protected final void checkTargetLost(final int n) {
        if (this.actionPhase > 0) {
            // Integer.MIN_VALUE means no direction is held; any held direction other than the
            // owner's facing ends the action.
            final int aimAngle = GameScreen.heldDirectionAngle();
            if (Integer.MIN_VALUE != aimAngle && aimAngle != this.owner.angle) {
                this.actionPhase = 1000;
            }
        }
    }
    
    /**
     * Keeps this actor on the owner and in state 11 while tickMovement runs with firing allowed.
     * Flag bit 0x2 stays set only while no timed override (such as a firing state) replaces state
     * 11.
     */
    protected final void tickChase(final int n) {
        if (this.actionPhase > 0) {
            this.setPositionFromArray(this.owner.pos);
            this.setState(11);
            this.tickMovement(n, true);
            if (11 == this.getCurrentState()) {
                this.flags |= 2;
                return;
            }
            this.flags &= 0xFFFFFFFD;
        }
    }
    
    protected final void drawPrep(final Canvas2 painter, final int n, final int n2) {
        if (this.actionPhase == 0) {
            this.drawLabel(painter, 4, true);
        }
    }
    
    /**
     * Hides this actor inside the owner: the owner draws in pass 4, animation (ability 0) and the
     * collision sweep (ability 2) stop, and flag bit 0x1, which makes adjustHp ignore damage, is
     * set. The own position goes to savedPos. Zeroing fuse makes tickFuse sound on the first
     * active tick.
     */
    protected final void enterAttack() {
        this.owner.setState(2);
        this.owner.drawPass = 4;
        Actor.fuse = 0;
        this.setAbility(0, false);
        this.flags |= 0x1;
        this.setAbility(2, false);
        this.getRenderPos(Actor.savedPos, 0);
        this.setPositionFromArray(this.owner.pos);
        this.phase = 0;
        this.owner.phase = 2;
        ChapterGame.current.frameCounter = 3;
        ChapterGame.current.scheduleEvent(0, -1, 17, this.owner.uid, 1);
    }
    
    /**
     * The position is restored before ability 2 is re-enabled, so setAbility copies the restored
     * spot into prevPos and the next sweep does not start from the owner.
     */
    protected final void exitAttack() {
        this.owner.setState(1);
        this.owner.drawPass = 3;
        this.setAbility(0, true);
        this.flags &= 0xFFFFFFFE;
        this.setPositionFromArray(Actor.savedPos);
        this.setAbility(2, true);
        this.owner.phase = 0;
        this.phase = 2;
        ChapterGame.current.frameCounter = 1;
        ChapterGame.current.scheduleEvent(0, -1, 17, this.owner.uid, 0);
        this.setState(1);
    }
    
    /**
     * Phase 1, while action 8 is held: the owner runs its path at full speed, and when it reaches
     * the end the path is reversed and the gauge starts at 500. Phase 2 is a balance gauge. Phase
     * 3 runs the owner back, then returns to phase 1 if the owner's progress was reset, or
     * finishes with 1000.
     */
    protected final void tickCharge(final int n) {
        if (this.actionPhase == 1 && GameScreen.isGameActionHeld(8)) {
            this.owner.resetSpeed(100);
            if (this.owner.advancePath(n)) {
                this.owner.reversePath();
                ++this.actionPhase;
                final int n2 = 500;
                Actor.meterValue = n2;
                this.pushVelocity = n2;
            }
            this.setPositionFromArray(this.owner.pos);
            return;
        }
        if (this.actionPhase == 2) {
            // The gauge decays each tick, and holding action 8 adds twice the decay rate; both
            // rates are scaled by difficulty setting 7.
            this.pushVelocity -= GameScreen.fixedMul(ChapterGame.current.getDifficultySetting(7), 300 * n / 1000);
            int max = Integer.MAX_VALUE;
            if (GameScreen.isGameActionHeld(8)) {
                this.pushVelocity += GameScreen.fixedMul(ChapterGame.current.getDifficultySetting(7), 600 * n / 1000);
                this.owner.actionProgress += n;
                // Percentage of the owner's maxHp still unspent: maxHp 2000 with progress 500
                // gives 75; it stays Integer.MAX_VALUE when the key is not held, so only the meter
                // can end the phase then.
                max = Math.max(0, 100 * (this.owner.maxHp - this.owner.actionProgress) / this.owner.maxHp);
                ChapterGame.current.scheduleEvent(0, -1, 28, this.owner.uid, max);
                ChapterGame.current.cameraOffsetX = GameScreen.randomInt(32768) - 16384;
                ChapterGame.current.cameraOffsetY = GameScreen.randomInt(32768) - 16384;
                this.owner.updateHome(n, this.owner.kind.m_defRate);
            }
            else {
                ChapterGame.current.cameraOffsetX = (ChapterGame.current.cameraOffsetY = 0);
            }
            this.pushVelocity = Math.min(1000, Math.max(0, this.pushVelocity));
            if (max == 0) {
                ++this.actionPhase;
            }
            else {
                // The meter moves by how far the gauge sits from 500: gauge 800 and n 100 add 30.
                // Leaving 0 to 1000 in either direction resets the owner's progress, which sends
                // phase 3 back to phase 1.
                Actor.meterValue += (this.pushVelocity - 500) * n / 1000;
                if (Actor.meterValue < 0) {
                    this.owner.actionProgress = 0;
                    Actor.meterValue = 0;
                    ++this.actionPhase;
                }
                else if (Actor.meterValue > 1000) {
                    this.owner.actionProgress = 0;
                    Actor.meterValue = 1000;
                    ++this.actionPhase;
                }
            }
            return;
        }
        if (this.actionPhase == 3) {
            this.owner.resetSpeed(100);
            if (this.owner.advancePath(n)) {
                this.owner.reversePath();
                // A reset progress (meter ran out) retries from phase 1; a progress left over
                // after the percentage hit 0 finishes the action.
                this.actionPhase = ((this.owner.actionProgress == 0) ? 1 : 1000);
                Actor.meterValue = 0;
            }
            this.setPositionFromArray(this.owner.pos);
        }
    }
    
    /**
     * Plays sound 9 each time the countdown passes below 0, then rearms it at 1000.
     */
    protected final void tickFuse(final int n) {
        if (this.actionPhase == 0) {
            return;
        }
        Actor.fuse -= n;
        if (Actor.fuse < 0) {
            GameScreen.requestSound(9);
            Actor.fuse = 1000;
        }
    }
    
    protected final void drawCharge(final Canvas2 painter, final int n, final int n2) {
        if (this.actionPhase > 0) {
            // The owner is projected with the camera shake offsets added, so the gauge shakes with
            // the view.
            final int tileX = ChapterGame.projectX(this.owner.pos[0] + ChapterGame.current.cameraOffsetX, this.owner.pos[1] + ChapterGame.current.cameraOffsetY);
            final int tileY = ChapterGame.projectY(this.owner.pos[0] + ChapterGame.current.cameraOffsetX, this.owner.pos[1] + ChapterGame.current.cameraOffsetY, 0);
            if (this.actionPhase == 2) {
                GameScreen.drawTiles(painter, 367, tileX, tileY);
                // The slider moves across 54 pixels with the gauge: 500 places it 12 + 27 pixels
                // from the left.
                GameScreen.drawTiles(painter, 368, tileX + 12 + 54 * this.pushVelocity / 1000, tileY);
                GameScreen.drawTiles(painter, 366, 40 + tileX, 15 + tileY);
                // Covers the unfilled part of a 51-pixel bar: meter 400 gives 20 filled, so the
                // rectangle starts 35 pixels in and is 31 wide.
                final int n3 = 51 * Actor.meterValue / 1000;
                painter.setColor(1325063);
                painter.fillRect(15 + n3 + tileX, 16 + tileY, 51 - n3, 5);
            }
            if (this.actionPhase != 3) {
                ChapterGame.current.paintPanel(painter, tileX, tileY, 4, 1);
            }
        }
        else {
            this.drawLabel(painter, 4, true);
        }
    }
    
    /**
     * The owner's angle is saved for endDeploy. The turn offset starts at 0 and the distance at
     * 425984, inside the 196608 to 655360 clamp of updateAim. Animation, the collision sweep and
     * momentum (abilities 0, 2 and 12) stop while this actor sits behind the owner.
     */
    protected final void beginDeploy() {
        Actor.savedAngle = this.owner.angle;
        Actor.turnAngle = 0;
        Actor.thrust = 425984;
        this.updateAim(0);
        this.syncAimPos();
        this.setAbility(0, false);
        this.setAbility(2, false);
        this.setAbility(12, false);
        this.owner.setState(6);
        ChapterGame.current.scheduleEvent(0, -1, 17, this.owner.uid, 1);
    }
    
    protected final void endDeploy() {
        ChapterGame.current.scheduleEvent(0, -1, 17, this.owner.uid, 0);
        this.owner.angle = Actor.savedAngle;
        this.setAbility(0, true);
        this.setAbility(2, true);
        this.setAbility(12, true);
        this.owner.setState(1);
        this.setState(1);
    }
    
    /**
     * tryMoveWith turns the owner toward the aim point, so syncAimPos runs after it to keep this
     * actor behind the new facing; bullets carry this actor's uid.
     */
    protected final void tickDeploy(final int n) {
        if (this.actionPhase == 0) {
            return;
        }
        this.updateAim(n);
        this.owner.tryMoveWith(Actor.aimPos, 6881, this.uid);
        this.syncAimPos();
    }
    
    protected final void tickWait(final int n) {
        if (this.actionPhase == 0) {
            return;
        }
        // Clears every key before finishing, which consumes the press that ended the action.
        if (GameScreen.isGameActionHeld(8)) {
            GameScreen.clearAllKeys();
            this.actionPhase = 1000;
        }
    }
    
    protected final void drawDeploy(final Canvas2 painter) {
        if (this.actionPhase == 0) {
            this.drawLabel(painter, 4, true);
            return;
        }
        // Before the action starts only the label shows; afterwards the first marker sprite marks
        // where the owner will fire.
        GameScreen.drawTiles(painter, Actor.beamSprites[0], ChapterGame.screenX(Actor.aimPos), ChapterGame.screenY(Actor.aimPos));
    }
    
    private final void updateAim(final int n) {
        // Controls are mirrored when the deploy angle is in the lower half
        final boolean mirrored = Actor.savedAngle < 205888;
        // Turning speed is 34275 per 1000 of n (n 100 gives 3427), clamped to plus or minus 34471.
        // Holding action 2 alone turns the opposite way to action 5, and when both are held action
        // 2 wins.
        if (GameScreen.isGameActionHeld(2) || GameScreen.isGameActionHeld(5)) {
            int n3 = 34275 * n / 1000;
            if (GameScreen.isGameActionHeld(2) ^ mirrored) {
                n3 = -n3;
            }
            Actor.turnAngle += n3;
            Actor.turnAngle = Math.min(Actor.turnAngle, 34471);
            Actor.turnAngle = Math.max(Actor.turnAngle, -34471);
        }
        // Distance changes by 327680 per 1000 of n (n 100 gives 32768); action 6 shortens it and
        // action 1 lengthens it, both swapped when mirrored.
        if (GameScreen.isGameActionHeld(1) || GameScreen.isGameActionHeld(6)) {
            int n5 = 327680 * n / 1000;
            if (GameScreen.isGameActionHeld(6) ^ mirrored) {
                n5 = -n5;
            }
            Actor.thrust += n5;
            Actor.thrust = Math.min(Actor.thrust, 655360);
            Actor.thrust = Math.max(Actor.thrust, 196608);
        }
        GameScreen.computePoint(Actor.savedAngle + Actor.turnAngle, Actor.thrust);
        Actor.aimPos[0] = this.owner.pos[0] + GameScreen.pointX;
        Actor.aimPos[1] = this.owner.pos[1] + GameScreen.pointY;
        // Height comes from the owner's first weapon slot, m_arms[0][6].
        Actor.aimPos[2] = this.owner.kind.m_arms[0][6];
    }
    
    /**
     * Places this actor behind the owner along its facing, at the sum of both m_val radii, keeping
     * its own z.
     */
    private final void syncAimPos() {
        this.setAngle(this.owner.angle);
        final int n = this.kind.m_val + this.owner.kind.m_val;
        GameScreen.computePoint(this.angle, n);
        this.setPosition(this.owner.pos[0] - GameScreen.pointX, this.owner.pos[1] - GameScreen.pointY, this.pos[2]);
    }
    
    protected final boolean withinRange(final Actor actor) {
        // Builds the point in front of the other actor at the sum of both radii; this actor counts
        // as in range when within 65536 of it on both axes.
        GameScreen.setPointFromAngle(Actor.tmpA, actor.angle, actor.kind.m_val + this.kind.m_val);
        GameScreen.addVec2(Actor.tmpA, Actor.tmpA, actor.pos);
        if (this.distanceToPoint(Actor.tmpA) < 65536) {
            return true;
        }
        return false;
    }
    
    /**
     * Each action on a type 53 or 63 owner uses one of its 30 units: at 15 the owner becomes type
     * 63, at 0 type 64 and the wizard advances a stage through onHit. It then finishes at once.
     */
    protected final void tickDying() {
        if (this.actionPhase == 0) {
            return;
        }
        --this.owner.ammo;
        if (this.owner.ammo == 15) {
            this.owner.changeType(63);
        }
        else if (this.owner.ammo == 0) {
            this.owner.changeType(64);
            Actor.wizard.onHit();
        }
        this.actionPhase = 1000;
    }
    
    public final void updateAi(final int n) {
        // A dead or inactive actor only closes a running action and does nothing else.
        if (((this.flags | this.kind.m_info_1) & 0x8) != 0x0) {
            if (this.owner != null && this.actionPhase != 0) {
                this.exitAction();
            }
            return;
        }
        boolean tryRetreat = false;
        if (0 == this.actionPhase) {
            // tryRetreat moves the actor by the held direction and reports whether it moved. The
            // owner is the first object in getObjects order that canTarget accepts, not the
            // nearest.
            tryRetreat = this.tryRetreat(n);
            this.owner = null;
            final Vector visibleObjects = ChapterGame.current.getObjects();
            for (int size = visibleObjects.size(), i = 0; i < size; ++i) {
                final Actor owner;
                if ((owner = (Actor)visibleObjects.elementAt(i)) != this && this.canTarget(owner)) {
                    this.owner = owner;
                    break;
                }
            }
        }
        if (null != this.owner) {
            this.tickState(n);
        }
        if (this.actionPhase == 0) {
            if (tryRetreat) {
                this.findTarget(true);
                return;
            }
            // Free movement may fire only when no interactable owner was found this tick.
            this.tickMovement(n, this.owner == null);
        }
    }
    
    protected final void tickMovement(final int n, final boolean b) {
        // Input is ignored while the game has a selection open.
        if (ChapterGame.current.hasSelection()) {
            return;
        }
        this.findTarget(true);
        if (GameScreen.wasKeyPressed(42)) {
            this.cycleTargets();
        }
        // Without a target the shot goes 65536 ahead along the facing. When the marker wave is in
        // its last slice, the target is tagged with flag 0x20000, which tickDamage handles by
        // changing the target's type and killing it, and the shot has no spread.
        if (GameScreen.isGameActionHeld(8) && b) {
            if (null == this.target) {
                Actor.tmpVec[2] = 0;
                GameScreen.setPointFromAngle(Actor.tmpVec, this.angle, 65536);
                GameScreen.addVec3(Actor.tmpVec, Actor.tmpVec, this.pos);
            }
            else {
                GameScreen.copyVec3(Actor.tmpVec, this.target.pos);
                if (this.isSpeedReady()) {
                    final Actor target = this.target;
                    target.flags |= 131072;
                }
            }
            final int targetable = this.isSpeedReady() ? 0 : 6881;
            this.tryMove(Actor.tmpVec, targetable);
        }
        // Key 35 switches weapon slot and requests state 9 unless the actor is in state 11.
        if (GameScreen.wasKeyPressed(35)) {
            this.cycleStat();
            if (this.getCurrentState() != 11) {
                this.requestState(9);
            }
        }
        this.tickStep(n);
    }
    
    protected final boolean tryRetreat(final int n) {
        // Runs only for kinds that move (m_time non-zero), not held by flag 0x80, and with no
        // selection open.
        if (0 != this.kind.m_time && ((this.flags | this.kind.m_info_1) & 0x80) == 0x0 && !ChapterGame.current.hasSelection()) {
            if (GameScreen.anyPreviousKey()) {
                Actor.wasMoving = (this.getCurrentState() != 4);
            }
            final int n2 = GameScreen.heldDirectionAngle();
            if (Integer.MIN_VALUE != n2) {
                this.setAngle(n2);
                // Steps m_time per 1000 of n in the held direction; state 4 is requested once per
                // fresh key press while a bullet is visible.
                GameScreen.computePoint(n2, this.kind.m_time * n / 1000);
                this.setPosition(this.pos[0] + GameScreen.pointX, this.pos[1] + GameScreen.pointY, this.pos[2]);
                this.setState(2);
                if (Actor.wasMoving && ChapterGame.current.isBulletInView()) {
                    Actor.wasMoving = false;
                    this.requestState(4);
                }
                return true;
            }
            this.setState(1);
            return false;
        }
        return false;
    }
    
    protected final boolean canTarget(final Actor actor) {
        // Dead actors are never targets, and flag 0x100 excludes an actor unless 0x400 is also
        // set; enterAction's type 52 branch sets 0x100 on its owner.
        if (((actor.flags | actor.kind.m_info_1) & 0x8) != 0x0) {
            return false;
        }
        if (((actor.flags | actor.kind.m_info_1) & 0x100) != 0x0 && ((actor.flags | actor.kind.m_info_1) & 0x400) == 0x0) {
            return false;
        }
        switch (actor.kind.m_type) {
            case 27: {
                // Types 27 and 4 qualify only while their actionProgress is 0 and the distance is
                // under their m_targetVal plus this actor's diameter.
                if (actor.actionProgress != 0 || this.distanceTo(actor) >= actor.kind.m_targetVal + 2 * this.kind.m_val) {
                    break;
                }
                return true;
            }
            case 12: {
                if (this.distanceTo(actor) < 98304) {
                    return true;
                }
                break;
            }
            case 4: {
                if (actor.actionProgress != 0 || this.distanceTo(actor) >= actor.kind.m_targetVal + 2 * this.kind.m_val) {
                    break;
                }
                return true;
            }
            case 36: {
                if (this.distanceTo(actor) < 2 * this.kind.m_val + actor.kind.m_val) {
                    return true;
                }
                break;
            }
            case 21: {
                if (this.distanceTo(actor) < 2 * this.kind.m_val + actor.kind.m_val) {
                    return true;
                }
                break;
            }
            case 63:
            case 53: {
                // Types 63 and 53 need this actor to stand in front of them, as tested by
                // withinRange.
                if (this.withinRange(actor)) {
                    return true;
                }
                break;
            }
            case 52: {
                if (this.distanceTo(actor) < 2 * this.kind.m_val) {
                    return true;
                }
                break;
            }
            default: {
                // Other types need ability bit 8 (0x100), a finished cooldown and a distance under
                // their radius plus 98304.
                if (0 != (actor.abilities & 0x100) && 0 == actor.cooldown && this.distanceTo(actor) < actor.kind.m_val + 98304) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    protected final void enterAction() {
        // Dispatches on the owner's type to the setup that matches exitAction; types without a
        // case do nothing here.
        switch (this.owner.kind.m_type) {
            case 4:
            case 27: {
                this.enterAttack();
                break;
            }
            case 21: {
                this.owner.startCharge();
                break;
            }
            case 36: {
                this.beginDeploy();
                break;
            }
            case 12: {
                this.enterSpawn();
                break;
            }
            case 52: {
                // The owner requests state 6 and is flagged 0x100, so canTarget ignores it
                // afterwards. Two events are timed by the owner's state 6 duration, and the second
                // carries this actor's phase before it is zeroed. The action then finishes in the
                // same tick.
                GameScreen.requestSound(10);
                this.owner.requestState(6);
                this.owner.flags |= 256;
                this.owner.phase = 1;
                final int statFor = this.owner.getStatFor(6);
                ChapterGame.current.scheduleEvent(statFor, -1, 0, this.owner.uid, 0);
                ChapterGame.current.scheduleEvent(statFor, this.uid, 13, this.phase, 0);
                this.phase = 0;
                this.actionPhase = 1000;
                break;
            }
        }
    }
    
    /**
     * Always clears the phase, the progress and the owner after the type-specific teardown; types
     * 52, 53 and 63 have no teardown step.
     */
    protected final void exitAction() {
        switch (this.owner.kind.m_type) {
            case 4:
            case 27: {
                this.exitAttack();
                break;
            }
            case 21: {
                this.owner.endCharge();
                break;
            }
            case 36: {
                this.endDeploy();
                break;
            }
            case 12: {
                this.exitSpawn();
                break;
            }
        }
        this.actionPhase = 0;
        this.actionProgress = 0;
        this.owner = null;
    }
    
    protected final void tickState(final int n) {
        // Keeps the phase from before this tick so a start (0 to positive) and an abort (positive
        // back to 0) can be detected.
        final int actionPhase = this.actionPhase;
        if (1000 != this.actionPhase) {
            this.tickBehavior(n);
            // Clamping keeps handlers inside 0 to 1000 whatever they added.
            this.actionPhase = Math.max(0, Math.min(1000, this.actionPhase));
            if (this.actionPhase > 0 && actionPhase == 0) {
                this.enterAction();
            }
        }
        if (null == this.owner) {
            return;
        }
        switch (this.owner.kind.m_type) {
            case 4:
            case 27: {
                this.tickFuse(n);
                break;
            }
            case 12: {
                this.tickChase(n);
                break;
            }
            case 36: {
                this.tickDeploy(n);
                break;
            }
        }
        // An abort back to 0 still runs exitAction, so every enterAction is matched by a teardown.
        if (this.actionPhase == 1000 || (this.actionPhase == 0 && actionPhase > 0)) {
            this.exitAction();
        }
    }
    
    protected final void tickBehavior(final int n) {
        // An action starts on a press of action 8 with no selection open, or by itself when the
        // owner has flag 0x10; keys are cleared so the press is not reused.
        if (this.actionPhase == 0 && ((this.rollPercent(8) && !ChapterGame.current.hasSelection()) || ((this.owner.flags | this.owner.kind.m_info_1) & 0x10) != 0x0)) {
            GameScreen.clearAllKeys();
            this.actionPhase = 1;
            this.actionProgress = 0;
        }
        switch (this.owner.kind.m_type) {
            case 4:
            case 27: {
                this.tickCharge(n);
                return;
            }
            case 12: {
                this.checkTargetLost(n);
                return;
            }
            case 21: {
                return;
            }
            case 36: {
                this.tickWait(n);
                return;
            }
            case 53:
            case 63: {
                this.tickDying();
                break;
            }
            default: {
                break;
            }
        }
        // Types 53 and 63 and every type without its own case also run tickRespawn when the owner
        // has ability bit 8 (0x100).
        if (0 != (this.owner.abilities & 0x100)) {
            this.tickRespawn(n);
        }
    }
    
    /**
     * Draws only in pass 4: first the target marker, then, while an action is not finished, the
     * owner-type prompt or gauge.
     */
    protected final void drawOverlay(final Canvas2 painter, final byte b) {
        if (b != 4) {
            return;
        }
        this.drawTarget(painter);
        if (null == this.owner) {
            return;
        }
        if (1000 == this.actionPhase) {
            return;
        }
        this.getRenderPos(Actor.tmpVec, 1);
        final int n = Actor.tmpVec[0];
        final int n2 = Actor.tmpVec[1];
        switch (this.owner.kind.m_type) {
            case 4:
            case 27: {
                this.drawCharge(painter, n, n2);
                return;
            }
            case 52: {
                if (this.actionPhase == 0) {
                    this.drawLabel(painter, 4, true);
                    return;
                }
                break;
            }
            case 53:
            case 63: {
                if (this.actionPhase == 0) {
                    this.drawLabel(painter, 4, true);
                    return;
                }
                break;
            }
            case 36: {
                this.drawDeploy(painter);
                return;
            }
            case 12: {
                this.drawPrep(painter, n, n2);
                return;
            }
            case 21: {
                if (this.actionPhase == 0) {
                    this.drawLabel(painter, 4, true);
                    return;
                }
                return;
            }
            default: {
                if (0 != (this.owner.abilities & 0x100)) {
                    this.drawIdle(painter, n, n2);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * The panel sits 20 pixels right of the actor. Style 1 is shown when blinking is requested and
     * the blink is on, 0 when it is requested but off, and 2 when blinking is not requested.
     */
    protected final void drawLabel(final Canvas2 painter, final int n, final boolean b) {
        this.getRenderPos(Actor.tmpVec, 1);
        final int n2 = Actor.tmpVec[0] + 20;
        final int n3 = Actor.tmpVec[1];
        final boolean b2 = b ? ChapterGame.current.isBlinkOn() : false;
        ChapterGame.current.paintPanel(painter, n2, n3, n, b2 ? 1 : (b ? 0 : 2));
    }
    
    /**
     * waveLimit marks the start of the last sprite's slice of the 0 to 999 cycle: 8 sprites give
     * 875.
     */
    static final void loadGlobals() {
        Actor.beamSprites = GameScreen.getTiledClip(94)[0];
        Actor.waveLimit = 1000 - 1000 / Actor.beamSprites.length;
    }
    
    /**
     * The marker wave advances only while canPickTarget holds and restarts from 0 otherwise, so
     * isSpeedReady needs an uninterrupted wait.
     */
    final void tickStep(final int n) {
        if (this.canPickTarget()) {
            Actor.waveOffset = (Actor.waveOffset + n) % 1000;
            return;
        }
        Actor.waveOffset = 0;
    }
    
    final void drawTarget(final Canvas2 painter) {
        // With a chief active, its target is marked instead of this actor's; targets with flag
        // 0x40000 get no marker.
        if (this.owner == null || this.owner.kind.m_type == 21 || this.owner.kind.m_type == 12) {
            Actor target;
            if (Actor.chief != null) {
                target = Actor.chief.target;
            }
            else {
                target = this.target;
            }
            if (target != null && ((target.flags | target.kind.m_info_1) & 0x40000) == 0x0) {
                target.getRenderPos(Actor.tmpVec, 1);
                final int n = Actor.tmpVec[0];
                final int n2 = Actor.tmpVec[1] - 20;
                // Sprite index follows the wave: 8 sprites at offset 900 show sprite 7.
                GameScreen.drawTiles(painter, Actor.beamSprites[Actor.beamSprites.length * Actor.waveOffset / 1000], n, n2);
            }
        }
    }
    
    final boolean canPickTarget() {
        // The wave runs only with no chief, no key down, weapon id 1 active and a target whose
        // kind gives an icon id other than -1.
        if (Actor.chief == null && !GameScreen.anyKeyDown() && this.currentStatId() == 1 && this.target != null && this.target.kind.getIconId() != -1) {
            return true;
        }
        return false;
    }
    
    final boolean isSpeedReady() {
        if (Actor.waveOffset > Actor.waveLimit) {
            return true;
        }
        return false;
    }
    
    /**
     * Every path returns true, including types no case or fallback handles.
     */
    public final boolean applyEffect(final int type, final int n, final int n2) {
        switch (type) {
            case 2: {
                // Starts blinking with period n and restarts the blink clock.
                this.statusTimer = n;
                this.animTick = 0;
                return true;
            }
            case 12: {
                this.changeType(n);
                return true;
            }
            case 16: {
                // Flag 0x200 makes adjustHp ignore damage and findTarget skip this actor; it
                // blinks with period 100 while set.
                if (n != 0) {
                    this.flags |= 512;
                    this.statusTimer = 100;
                }
                else {
                    this.flags &= 0xFFFFFDFF;
                    this.statusTimer = 0;
                }
                this.animTick = 0;
                return true;
            }
            case 4: {
                // n is a percentage of the kind's level: level 200 with n -50 changes hp by -100,
                // and a non-zero n2 also requests the hurt state.
                this.adjustHp(n * this.kind.getLevel() / 100, n2 != 0);
                return true;
            }
            case 5: {
                this.flags |= n;
                return true;
            }
            case 6: {
                this.flags &= ~n;
                return true;
            }
            case 7: {
                // Dead actors keep their state; otherwise n2 of 0 sets the base state and any
                // other value requests a timed override, and the clip is refreshed at once.
                if (((this.flags | this.kind.m_info_1) & 0x8) != 0x0) {
                    return true;
                }
                if (0 == n2) {
                    this.setState(n);
                }
                else {
                    this.requestState(n);
                }
                this.advanceAnim(0);
                return true;
            }
            case 8: {
                this.applyInput(2, n, n2);
                return true;
            }
            case 9: {
                this.setAngle(n);
                return true;
            }
            case 13: {
                this.phase = (byte)n;
                if (n2 > 0) {
                    ChapterGame.current.refreshLayout();
                }
                return true;
            }
            case 14: {
                // Moves to tile coordinates at ground level, runs trigger types 5 then 4, and
                // syncs prevPos so the jump is not swept for collisions.
                this.pos[0] = ChapterGame.worldX(n, n2);
                this.pos[1] = ChapterGame.worldY(n, n2);
                this.pos[2] = 0;
                ChapterGame.current.processTriggers((byte)5);
                ChapterGame.current.processTriggers((byte)4);
                GameScreen.copyVec3(this.prevPos, this.pos);
                ChapterGame.current.refreshLayout();
                return true;
            }
            case 15: {
                this.revive();
                return true;
            }
            case 17: {
                this.resetSpeed(n);
                return true;
            }
            case 18: {
                // Flag 0x80 holds the actor: tryRetreat and tickFollow stop; a live actor also
                // goes idle.
                if (n != 0) {
                    this.flags |= 128;
                    if (!this.hasEffect(8)) {
                        this.setState(1);
                        this.advanceAnim(0);
                    }
                }
                else {
                    this.flags &= 0xFFFFFF7F;
                }
                return true;
            }
        }
        // Types not handled above go to handleSpecial for ability 6 and to handleEvent for ability
        // 4 (mask 0x10).
        if (this.hasAbility(6) && this.handleSpecial(type, n, n2)) {
            return true;
        }
        if (0 != (this.abilities & 0x10) && this.handleEvent(type, n, n2)) {
            return true;
        }
        return true;
    }
    
    public final void readPath(final DataInputStream dataInputStream) throws IOException {
        // A count byte N gives N + 1 rows; row 0 is the current position with mode 1, and each
        // stored row holds a mode byte and two shorts converted from tile coordinates, with z left
        // at 0.
        final int[][] array = new int[dataInputStream.readByte() + 1][];
        (array[0] = new int[5])[3] = 1;
        array[0][0] = this.pos[0];
        array[0][1] = this.pos[1];
        array[0][2] = this.pos[2];
        for (int i = 1; i < array.length; ++i) {
            (array[i] = new int[5])[3] = dataInputStream.readByte();
            final short short1 = dataInputStream.readShort();
            final short short2 = dataInputStream.readShort();
            array[i][0] = ChapterGame.worldX(short1, short2);
            array[i][1] = ChapterGame.worldY(short1, short2);
            // The trailing int of each record is read and dropped so the stream stays aligned.
            dataInputStream.readInt();
        }
        // The stream is consumed even when a path already exists; only the first path read is
        // kept.
        if (this.path == null) {
            this.path = array;
            this.recomputePath();
        }
    }
    
    public final boolean isPathDone() {
        // A zero speed counts as done, as does a set pathDone.
        if (0 != this.pathSpeed && !this.pathDone) {
            return false;
        }
        return true;
    }
    
    public final void setPathDone(final boolean pathDone) {
        this.pathDone = pathDone;
    }
    
    /**
     * Writes cumulative approximate lengths into column 4 and resets progress; segments of 100 and
     * 50 give 100 and 150 with pathLength 150. Row 0's column is left as it is.
     */
    public final void recomputePath() {
        this.pathLength = (this.pathProgress = 0);
        this.pathDone = false;
        for (int i = 1; i < this.path.length; ++i) {
            GameScreen.subVec2(Actor.tmpSum, this.path[i], this.path[i - 1]);
            final int approxLengthVec2 = GameScreen.approxLengthVec2(Actor.tmpSum);
            this.pathLength += approxLengthVec2;
            this.path[i][4] = this.pathLength;
        }
    }
    
    protected final boolean reachedPathEnd() {
        if (this.pathSpeed < 0 && this.pathProgress == 0) {
            return true;
        }
        if (this.pathSpeed > 0 && this.pathProgress == this.pathLength) {
            return true;
        }
        return false;
    }
    
    /**
     * After clamping, returns the first row whose cumulative length lies after n and at or before
     * n2. With boundaries 100 and 150, from 140 to 160 returns the 150 row, and from 100 to 120
     * returns null. When n2 < n nothing matches, so segment modes fire only when moving forward.
     */
    public final int[] segmentAt(final int n, final int n2) {
        boolean b = false;
        if (null == this.path) {
            return null;
        }
        final int max = Math.max(n, 0);
        final int min = Math.min(n2, this.pathLength);
        for (int i = 1; i < this.path.length; ++i) {
            final boolean b2 = max < this.path[i][4];
            final boolean b3 = min >= this.path[i][4];
            if (b2 && b3) {
                b = true;
            }
            if (b) {
                return this.path[i];
            }
            if (min < this.path[i][4]) {
                return null;
            }
        }
        return null;
    }
    
    public final void interpolatePos(final int n, final int[] array) {
        this.interpolatePosWithOffset(n, array, 0);
    }
    
    /**
     * Lerps between the previous row and the first row whose cumulative length reaches n; past the
     * end, array is left unchanged.
     */
    public final void interpolatePosWithOffset(final int n, final int[] array, final int n2) {
        for (int i = 1; i < this.path.length; ++i) {
            if (n <= this.path[i][4]) {
                final int[] path = this.path[i - 1];
                final int[] array2 = this.path[i];
                GameScreen.lerpVec3(array, path, array2, this.path[i - 1][4], this.path[i][4], n);
                if (n2 != 0) {
                    // Shift sideways along the segment's perpendicular
                    GameScreen.subVec2(Actor.tmpPos, path, array2);
                    GameScreen.perpVec2(Actor.tmpDir, Actor.tmpPos);
                    // The perpendicular is rescaled to length n2 before being added.
                    GameScreen.mulVec2(Actor.tmpDir, Actor.tmpDir, GameScreen.fixedDiv(n2, GameScreen.fixedSqrt(GameScreen.lengthSqVec2(Actor.tmpDir))));
                    GameScreen.addVec2(array, array, Actor.tmpDir);
                }
                return;
            }
        }
    }
    
    /**
     * Returns the value GameScreen.lengthVec2 gives for the segment vector, which callers use as
     * an angle; Integer.MIN_VALUE past the end.
     */
    public final int pathAngleAt(final int n) {
        for (int i = 1; i < this.path.length; ++i) {
            if (n <= this.path[i][4]) {
                GameScreen.subVec2(Actor.tmpVec, this.path[i], this.path[i - 1]);
                return GameScreen.lengthVec2(Actor.tmpVec);
            }
        }
        return Integer.MIN_VALUE;
    }
    
    protected final boolean advancePath(final int n) {
        if (this.isPathDone()) {
            return false;
        }
        // Progress moves by pathSpeed per 1000 of n; each boundary crossed on the way applies its
        // row's mode.
        int n3 = this.pathProgress + this.pathSpeed * n / 1000;
        for (int[] array = this.segmentAt(this.pathProgress, n3); null != array && !this.pathDone; array = this.segmentAt(array[4], n3)) {
            switch (array[3]) {
                case 2: {
                    // Wrap mode: with length 150, progress 140, speed 200 and n 100 the target 160
                    // becomes 10, and the next lookup from 150 to 10 finds nothing, ending the
                    // loop.
                    n3 %= this.pathLength;
                    break;
                }
                case 4: {
                    // Stop mode pins progress to that boundary and sets pathDone, which also ends
                    // the loop.
                    n3 = (this.pathProgress = array[4]);
                    this.pathDone = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        this.pathProgress = Math.max(0, Math.min(this.pathLength, n3));
        this.interpolatePos(this.pathProgress, this.pos);
        this.setAngle(this.pathAngleAt(this.pathProgress));
        return this.reachedPathEnd();
    }
    
    /**
     * Swaps whole rows end to end, so modes and stale lengths move with them; then row 0's length
     * is zeroed and the lengths rebuilt. Paths of null or one row are left alone.
     */
    protected final void reversePath() {
        if (null == this.path) {
            return;
        }
        if (1 == this.path.length) {
            return;
        }
        for (int i = 0; i < this.path.length / 2; ++i) {
            final int n = this.path.length - 1 - i;
            for (int j = 0; j < 5; ++j) {
                final int n2 = this.path[i][j];
                this.path[i][j] = this.path[n][j];
                this.path[n][j] = n2;
            }
        }
        this.path[0][4] = 0;
        this.recomputePath();
    }
    
    /**
     * Reads four ints in order into a new spawnPoint array.
     */
    public final void readStats(final DataInputStream dataInputStream) throws IOException {
        (this.spawnPoint = new int[4])[0] = dataInputStream.readInt();
        this.spawnPoint[1] = dataInputStream.readInt();
        this.spawnPoint[2] = dataInputStream.readInt();
        this.spawnPoint[3] = dataInputStream.readInt();
    }
    
    final void addFlag(final int n) {
        this.behaviorFlags |= n;
        switch (n) {
            // Bit 2 starts following the current path at baseSpeed; bit 4 arms aiming.
            case 2: {
                this.startPath();
                break;
            }
            case 4: {
                this.markAiming();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    final void applyInput(final int i, final int n, final int n2) {
        this.behaviorFlags |= i;
        // A new move happens only when behaviorFlags is exactly 2 afterwards; with other bits
        // present (4 plus 2 gives 6) it falls back to addFlag, which restarts the existing path
        // instead.
        switch (this.behaviorFlags) {
            case 2: {
                this.moveTo(ChapterGame.worldX(n, n2), ChapterGame.worldY(n, n2));
                break;
            }
            default: {
                this.addFlag(i);
                break;
            }
        }
    }
    
    final void tickInput(final int n) {
        if (((this.flags | this.kind.m_info_1) & 0x8) != 0x0) {
            return;
        }
        // Leader following needs both 0x10 and 0x2 and runs before tickFollow, so the endpoints
        // are refreshed before the step.
        if (18 == (this.behaviorFlags & 0x12)) {
            this.tickLeader(n);
        }
        if (2 == (this.behaviorFlags & 0x2)) {
            this.tickFollow(n);
        }
        if (4 == (this.behaviorFlags & 0x4)) {
            this.tickAim(n);
        }
    }
    
    final void stopInput() {
        if (0 != (this.behaviorFlags & 0x2)) {
            this.setState(1);
        }
        if (0 != (this.behaviorFlags & 0x4)) {
            this.stopAim();
        }
    }
    
    final void tickInputPhase(final int n) {
        // Only when behaviorFlags is exactly 4; the n received here is passed on as a unit id.
        switch (this.behaviorFlags) {
            case 4: {
                this.tickOverride(n);
                break;
            }
        }
    }
    
    protected final void startPath() {
        this.pathSpeed = this.baseSpeed;
        this.setState(2);
    }
    
    protected final void moveTo(final int n, final int n2) {
        this.setPath(n, n2, false);
    }
    
    /**
     * Builds a path from the current position to the point, both at z 0. With b, the target row
     * gets mode 4 and a third row copies the start row. The facing follows the first segment.
     */
    protected final void setPath(final int n, final int n2, final boolean b) {
        this.path = new int[(b ? 1 : 0) + 2][];
        for (int i = 0; i < this.path.length; ++i) {
            this.path[i] = new int[5];
        }
        this.path[0][0] = this.pos[0];
        this.path[0][1] = this.pos[1];
        this.path[0][2] = 0;
        this.path[0][3] = 1;
        this.path[1][0] = n;
        this.path[1][1] = n2;
        this.path[1][2] = 0;
        this.path[1][3] = (b ? 4 : 1);
        if (b) {
            System.arraycopy(this.path[0], 0, this.path[2], 0, this.path[0].length);
        }
        this.recomputePath();
        this.setAngle(this.pathAngleAt(0));
        this.startPath();
    }
    
    protected final void tickFollow(final int n) {
        // Held actors keep their path without moving.
        if (((this.flags | this.kind.m_info_1) & 0x80) != 0x0) {
            return;
        }
        // With no path left, behaviour is cleared except that aiming (0x4) resumes for ability bit
        // 7 (0x80).
        if (null == this.path) {
            this.setState(1);
            this.behaviorFlags = 0;
            if (0 != (this.abilities & 0x80)) {
                this.behaviorFlags = 4;
            }
            return;
        }
        // Arrival drops the path, and the next tick clears the behaviour bits.
        if (this.advancePath(n)) {
            this.path = null;
            return;
        }
        this.setState(this.isPathDone() ? 1 : 2);
    }
    
    /**
     * The two path rows are refreshed from the leader by tickLeader, which runs only when
     * behaviorFlags holds both 0x10 and 0x2; this method does not set them.
     */
    protected final void followLeader(final Actor leader, final int n, final int pushVelocity) {
        this.path = new int[2][];
        this.leader = leader;
        this.path[0] = new int[5];
        this.path[0][3] = 1;
        this.path[1] = new int[5];
        this.path[1][3] = 1;
        this.path[0][2] = 0;
        this.path[1][2] = 0;
        this.startPath();
        this.pathSpeed = n;
        this.pushVelocity = pushVelocity;
    }
    
    protected final void tickLeader(final int n) {
        if (null == this.path) {
            this.setState(1);
            this.behaviorFlags &= 0xFFFFFFED;
            // On arrival, this actor takes the leader's own position array, so from then on both
            // share one position, and the stored value is sent in event 32.
            this.pos = this.leader.pos;
            ChapterGame.current.scheduleEvent(0, -1, 32, this.pushVelocity, 0);
            return;
        }
        this.path[0][0] = this.pos[0];
        this.path[0][1] = this.pos[1];
        this.path[1][0] = this.leader.pos[0];
        this.path[1][1] = this.leader.pos[1];
        // recomputePath zeroes progress each tick, so the step always starts from the current
        // position toward where the leader is now.
        this.recomputePath();
    }
    
    final void markAiming() {
        this.retargetFlag = true;
    }
    
    /**
     * Once visible, arms with patience m_stats[1] and cooldown m_stats[3]. It then fires at the
     * target every tick while patience is not negative, and after that pauses for m_stats[2].
     * Patience 1000 with n 100 gives 11 shots per burst.
     */
    final void tickAim(final int n) {
        if (this.retargetFlag) {
            if (ChapterGame.current.isEntityVisible(this)) {
                this.retargetFlag = false;
                this.patience = this.kind.m_stats[1];
                this.cooldown = this.kind.m_stats[3];
            }
            return;
        }
        if (0 != this.cooldown) {
            return;
        }
        // With no target one is sought; a dead or blocked target is dropped.
        if (null == this.target) {
            this.findTarget(false);
        }
        else if (((this.target.flags | this.target.kind.m_info_1) & 0x8) != 0x0) {
            this.target = null;
        }
        else if (!this.hasValidTarget()) {
            this.target = null;
        }
        if (null == this.target) {
            return;
        }
        final int[] fireSpec = this.kind.m_stats;
        if (this.patience < 0) {
            final int statFor;
            // A state 13 with a duration is shown between bursts, with an event of type 7 timed by
            // that duration.
            if ((statFor = this.getStatFor(13)) > 0) {
                this.setState(13);
                ChapterGame.current.scheduleEvent(statFor, this.uid, 7, 1, 0);
            }
            this.patience = fireSpec[1];
            this.cooldown = fireSpec[2];
        }
        else {
            this.patience -= n;
            // Shots are still limited by the loaded count and by the lock flag 0x1000 in
            // tryMoveWith.
            this.tryMove(this.target.pos, fireSpec[0]);
        }
    }
    
    final void stopAim() {
        this.setState(1);
    }
    
    final void tickOverride(final int n) {
        this.setTarget(ChapterGame.current.findUnitById(n));
    }
    
    /**
     * Each slot starts with its reserve cap (m_arms[i][14]) and loaded count (m_arms[i][13]).
     * Special kinds use the current chapter's link list as the order, and the first slot is the
     * order's first entry or 0.
     */
    public final void setStats(final int[] statOrder) {
        this.statCurrent = new int[this.kind.m_arms.length];
        this.statTimer = new int[this.kind.m_arms.length];
        for (int i = 0; i < this.statCurrent.length; ++i) {
            this.statCurrent[i] = this.kind.m_arms[i][14];
            this.statTimer[i] = this.kind.m_arms[i][13];
        }
        this.statOrder = statOrder;
        this.setStatIndex(null == this.statOrder ? 0 : this.statOrder[0]);
    }
    
    public final void setStatIndex(final int statIndex) {
        this.statIndex = statIndex;
        // Selecting a slot also changes the kind to m_arms[slot][1].
        this.changeType(this.kind.m_arms[this.statIndex][1]);
    }
    
    /**
     * With an order, moves to the entry after the current slot, wrapping: order {2, 0, 3} at slot
     * 3 goes to 2. A slot missing from the order stays. Without an order, slots go up by index and
     * wrap.
     */
    public final void cycleStat() {
        if (null != this.statOrder) {
            for (int i = 0; i < this.statOrder.length; ++i) {
                if (this.statIndex == this.statOrder[i]) {
                    this.setStatIndex(this.statOrder[(i + 1) % this.statOrder.length]);
                    break;
                }
            }
            return;
        }
        this.setStatIndex((this.statIndex + 1) % this.kind.m_arms.length);
    }
    
    public final int currentStatTimer() {
        return this.statTimer[this.statIndex];
    }
    
    public final int currentStat() {
        return this.statCurrent[this.statIndex];
    }
    
    public final int currentStatId() {
        return this.kind.m_arms[this.statIndex][0];
    }
    
    /**
     * Adds to the reserve up to its cap; cap 50 with 45 held and 10 added gives 50 and true. A
     * slot that had both reserve and loaded count at 0 schedules a refill.
     */
    public final boolean addStat(final int n, final int n2) {
        final int n3 = this.statCurrent[n];
        this.statCurrent[n] = Math.min(this.statCurrent[n] + n2, this.kind.m_arms[n][14]);
        if (n3 == 0 && this.statTimer[n] == 0) {
            this.triggerStat(n);
        }
        if (n3 != this.statCurrent[n]) {
            return true;
        }
        return false;
    }
    
    public final boolean tryMove(final int[] array, final int n) {
        return this.tryMoveWith(array, n, this.uid);
    }
    
    public final boolean tryMoveWith(final int[] array, final int n, final int n2) {
        // Firing needs the lock flag 0x1000 clear and a loaded shot in the active slot.
        if (0 == (this.flags & 0x1000) && 0 != this.statTimer[this.statIndex]) {
            final int[] array3 = this.kind.m_arms[this.statIndex];
            GameScreen.setAngle(array[0] - this.pos[0], array[1] - this.pos[1]);
            this.setAngle(GameScreen.wrapAngle(GameScreen.angleResult));
            this.requestState(array3[11]);
            Actor.tmpB[2] = array3[6];
            // The muzzle sits at the slot's distance m_arms[i][5] along angle + 102944 from the
            // actor, at height m_arms[i][6].
            GameScreen.setPointFromAngle(Actor.tmpB, this.angle + 102944, array3[5]);
            GameScreen.addVec3(Actor.tmpA, Actor.tmpB, this.pos);
            final int n8 = null == this.kind.m_stats ? 1 : this.kind.m_stats[4];
            for (int i = 0; i < n8; ++i) {
                // Each bullet turns by randomInt(2n) - n scaled by m_arms[i][12] / 65536: 3000
                // with 32768 gives 1500. Only the first bullet carries m_arms[i][3]; the rest get
                // -1.
                final int spread = GameScreen.randomInt(2 * n) - n;
                ChapterGame.current.fireBullet(array3[2], Actor.tmpA, GameScreen.wrapAngle(this.angle + spread * array3[12] / 65536), n2, array3[4], (i == 0) ? array3[3] : -1);
            }
            // The sound plays when the actor is visible or the game state is 42, and not while it
            // is already playing.
            if (array3[7] != -1 && (ChapterGame.current.isEntityVisible(this) || ChapterGame.currentState == 42) && !GameScreen.isPlaying(array3[7])) {
                GameScreen.requestSound(array3[7]);
            }
            --this.statTimer[this.statIndex];
            // Locks firing with flag 0x1000 and sends an event of type 6 carrying 4096 (the
            // flag-clearing type in applyEffect), timed by m_arms[i][8] scaled by difficulty
            // setting 6.
            if (array3[8] > 0) {
                this.flags |= 4096;
                ChapterGame.current.scheduleEvent(GameScreen.fixedMul(array3[8], ChapterGame.current.getDifficultySetting(6)), this.uid, 6, 4096, 0);
                if (this == Actor.chief) {
                    ChapterGame.syncPlayerHealth();
                }
            }
            // When the last loaded shot is spent and the reserve is also empty, the first slot in
            // the order that still has reserve takes over; with reserve left, a refill is
            // scheduled.
            if (0 == this.statTimer[this.statIndex]) {
                if (this.statCurrent[this.statIndex] == 0) {
                    for (int j = 0; null != this.statOrder && j < this.statOrder.length; ++j) {
                        final int n9;
                        if (this.statCurrent[n9 = this.statOrder[j]] != 0) {
                            this.setStatIndex(n9);
                            return true;
                        }
                    }
                    return true;
                }
                this.triggerStat(this.statIndex);
            }
            return true;
        }
        return false;
    }
    
    protected final void triggerStat(final int i) {
        // Event type 19 for slot i, timed by m_arms[i][9]; handleEvent performs the refill.
        ChapterGame.current.scheduleEvent(this.kind.m_arms[i][9], this.uid, 19, i, 0);
    }
    
    protected final boolean handleEvent(final int n, final int n2, final int n3) {
        // Type 3 fires at the unit with id n2 with no spread, first requesting state 4 on it when
        // n3 is 1; it returns true only if the unit exists.
        if (3 == n) {
            final Actor objectById;
            if (null != (objectById = ChapterGame.current.findUnitById(n2))) {
                int n4 = 0;
                if (1 == n3) {
                    objectById.requestState(4);
                }
                this.tryMove(objectById.pos, n4);
                return true;
            }
        }
        else if (19 == n) {
            // Type 19 moves up to the slot's capacity m_arms[i][13] from the reserve into the
            // loaded count, and still returns false.
            this.statTimer[n2] += Math.min(this.statCurrent[n2], this.kind.m_arms[n2][13]);
            this.statCurrent[n2] -= this.statTimer[n2];
        }
        return false;
    }
    
    public final void addOffset(final int[] array) {
        GameScreen.addVec3(this.offset, this.offset, array);
    }
    
    /**
     * Damps the offset by m_baseStats[1], then moves pos by the offset divided by (m_baseStats[0]
     * / n) * 1000; with 5000 and n 50 the divisor is 100000. A zero step changes nothing.
     */
    public final void applyMomentum(final int n) {
        if (0 == n) {
            return;
        }
        final int[] moveStep = this.kind.m_baseStats;
        GameScreen.mulVec3(Actor.tmpVec, this.offset, -moveStep[1]);
        GameScreen.addVec3(this.offset, this.offset, Actor.tmpVec);
        GameScreen.divVec3(Actor.tmpVec, this.offset, moveStep[0] / n * 1000);
        GameScreen.addVec3(this.pos, this.pos, Actor.tmpVec);
    }
    
    /**
     * Plays the effect m_weight[3] and the sound m_weight[4], then affects every other object
     * within radius m_weight[0]; a radius of 0 stops after the sound.
     */
    public final void applyPush() {
        final int[] chainData = this.kind.m_weight;
        if (-1 != chainData[3]) {
            ChapterGame.createEffect(chainData[3], this.pos, this);
        }
        GameScreen.requestSound(chainData[4]);
        final int n;
        if (0 == (n = chainData[0])) {
            return;
        }
        final Vector visibleObjects = ChapterGame.current.getObjects();
        for (int size = visibleObjects.size(), i = 0; i < size; ++i) {
            final Actor actor;
            int angle;
            if ((actor = (Actor)visibleObjects.elementAt(i)) != this && (angle = this.angleTo(actor)) <= n) {
                Actor.tmpVec[2] = 0;
                GameScreen.subVec2(Actor.tmpVec, actor.pos, this.pos);
                // The direction is divided by the distance, and 1 is used for an object at the
                // same spot.
                GameScreen.divVec2(Actor.tmpVec, Actor.tmpVec, (0 == angle) ? 1 : angle);
                final int n2 = n - angle;
                GameScreen.mulVec2(Actor.tmpVec, Actor.tmpVec, GameScreen.fixedMul(chainData[1], GameScreen.fixedDiv(n2, n)));
                actor.applyAdjust(Actor.tmpVec);
                // Push and damage fall off linearly: radius 100 at distance 25 with m_weight[2] 40
                // gives 30 damage, adjusted by scaleByStat; only actors with ability 12 take the
                // push.
                actor.adjustHp(-actor.scaleByStat(-1, chainData[2] * n2 / n), true);
            }
        }
    }
    
    /**
     * Kinds without m_emotes do no targeting. With b, every qualifying object on screen is
     * collected; without b, the single best is stored in target.
     */
    final void findTarget(final boolean b) {
        if (null == this.kind.m_emotes) {
            return;
        }
        Vector vector = null;
        if (b) {
            vector = new Vector();
        }
        else {
            this.target = null;
        }
        final Vector visibleObjects = ChapterGame.current.getObjects();
        final int size = visibleObjects.size();
        int bestDistance = Integer.MAX_VALUE;
        int bestPriority = Integer.MAX_VALUE;
        for (int i = 0; i < size; ++i) {
            final Actor actor;
            if ((actor = (Actor)visibleObjects.elementAt(i)) != this && ((actor.flags | actor.kind.m_info_1) & 0x208) == 0x0) {
                // Weapon id 0 means close range: fixed range 131072, and objects with flag 0x40000
                // are allowed.
                final boolean closeRange = this.currentStatId() == 0;
                final int priorityVs;
                // A lower indexOfType value means higher priority. In list mode bestPriority stays
                // at its start value, so every listed type qualifies.
                if ((closeRange || ((actor.flags | actor.kind.m_info_1) & 0x40000) == 0x0) && (priorityVs = this.kind.indexOfType(actor.kind)) < bestPriority) {
                    final int range = closeRange ? 131072 : this.kind.m_minDamage;
                    final int distanceToPoint;
                    if ((distanceToPoint = actor.distanceToPoint(this.pos)) <= range && distanceToPoint < bestDistance) {
                        GameScreen.subVec3(Actor.tmpVec, actor.pos, this.pos);
                        // Candidates must be within m_maxDamage of the facing and have a clear
                        // line.
                        if (Math.abs(GameScreen.angleDiff(GameScreen.lengthVec2(Actor.tmpVec), this.angle)) <= this.kind.m_maxDamage && this.isPathClear(actor)) {
                            if (b) {
                                if (ChapterGame.current.isPointVisible(actor.pos)) {
                                    vector.addElement(actor);
                                }
                            }
                            else {
                                // A later candidate replaces the pick only if it has both a
                                // strictly lower priority index and a strictly shorter distance.
                                this.target = actor;
                                bestDistance = distanceToPoint;
                                bestPriority = priorityVs;
                            }
                        }
                    }
                }
            }
        }
        if (!b) {
            return;
        }
        // The list and the nearest pick are replaced only when membership or order changed, so a
        // choice made with cycleTargets survives while the set is stable.
        if (this.targetsChanged(this.targets, vector)) {
            this.targets = vector;
            this.target = null;
            int n3 = Integer.MAX_VALUE;
            for (int j = 0; j < this.targets.size(); ++j) {
                final Actor target = (Actor)this.targets.elementAt(j);
                int distanceToPoint2;
                if ((distanceToPoint2 = this.distanceToPoint(target.pos)) < n3) {
                    this.targetIndex = j;
                    this.target = target;
                    n3 = distanceToPoint2;
                }
            }
        }
    }
    
    final void setTarget(final Actor actor) {
        // Accepts only types this kind lists, and only when targetAllowed permits replacing the
        // current target.
        if (this.target != actor && this.kind.indexOfType(actor.kind) != Integer.MAX_VALUE && this.targetAllowed()) {
            this.target = actor;
        }
    }
    
    /**
     * Looks up the current target's type in m_emotes rows of type and allowed; an unlisted type,
     * no list or no target allows the change.
     */
    final boolean targetAllowed() {
        if (null == this.kind.m_emotes || null == this.target) {
            return true;
        }
        for (int i = 0; i < this.kind.m_emotes.length; ++i) {
            if (this.target.kind.m_type == this.kind.m_emotes[i][0]) {
                if (this.kind.m_emotes[i][1] != 0) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }
    
    final boolean hasValidTarget() {
        return this.isPathClear(this.target);
    }
    
    final boolean isPathClear(final Actor actor) {
        if (actor == null) {
            return false;
        }
        // Clear when traceRay reports nothing between the two positions; a null actor is never
        // clear.
        if (!ChapterGame.current.gameState.traceRay(this.pos, actor.pos, null, null)) {
            return true;
        }
        return false;
    }
    
    protected final void cycleTargets() {
        // Advances through the last collected list and wraps to the start.
        if (this.targets.size() == 0) {
            return;
        }
        ++this.targetIndex;
        if (this.targetIndex >= this.targets.size()) {
            this.targetIndex = 0;
        }
        this.target = (Actor)this.targets.elementAt(this.targetIndex);
    }
    
    private final boolean targetsChanged(final Vector vector, final Vector vector2) {
        // Compares by identity and order, so a reordered list counts as changed.
        if (vector.size() != vector2.size()) {
            return true;
        }
        for (int i = 0; i < vector.size(); ++i) {
            if (vector.elementAt(i) != vector2.elementAt(i)) {
                return true;
            }
        }
        return false;
    }
    
    protected final void drawBar(final Canvas2 painter, final byte b) {
        // Picks a damage sprite by missing health. With 4 sprites and level 100, hp 30 gives
        // sprite 2 and full hp gives 0; hp is clamped to at least 1 so the index stays below the
        // length.
        if (b == this.kind.m_color && 0 != this.kind.m_trails.length) {
            final int max = Math.max(1, Math.min(this.hp, this.kind.getLevel()));
            final int n = this.kind.m_trails.length * (this.kind.getLevel() - max) / this.kind.getLevel();
            ChapterGame.queueDraw(painter, this.kind.m_trails[n], ChapterGame.screenX(this.pos), ChapterGame.screenY(this.pos));
            return;
        }
    }
    
    protected final void tickRegen(final int n) {
        // Flag 0x10000 pauses the regeneration effect.
        if (0 == (this.flags & 0x10000)) {
            this.updateHome(n, this.kind.m_defRate);
        }
    }
    
    /**
     * Reuses the effect while its channel still names this actor as source; otherwise it creates
     * effect n2 and stores the new handle.
     */
    protected final void updateHome(final int n, final int n2) {
        final ActorState channel = ChapterGame.getFont(this.effectHandle);
        if (null != channel && this == channel.source) {
            // Keep the looping channel alive by rewinding its elapsed time
            if (channel.elapsed + n >= channel.target.duration) {
                // Duration 1000, elapsed 950 and n 100 subtract one duration, leaving -50.
                channel.elapsed -= (1 + n / channel.target.duration) * channel.target.duration;
            }
            return;
        }
        this.effectHandle = ChapterGame.createEffect(n2, this.pos, this);
    }
    
    protected final void tickDuration(final int i) {
        if (0 == this.pushVelocity) {
            return;
        }
        // A negative speed waits while flag 0x2 is set, ability 1 is present and something
        // collides, and clears 0x2 once it moves; a positive speed sets 0x2.
        if (this.pushVelocity < 0) {
            if (0 != (this.flags & 0x2) && this.hasAbility(1) && null != ChapterGame.current.findColliding(this, -1, 0)) {
                return;
            }
            this.flags &= 0xFFFFFFFD;
        }
        else if (this.pushVelocity > 0) {
            this.flags |= 0x2;
        }
        // Progress moves by pushVelocity per 1000 of n: 500 with n 100 adds 50, taking 20 ticks
        // from 0 to 1000.
        this.actionProgress += this.pushVelocity * i / 1000;
        final Actor player = ChapterGame.current.player;
        if (this.actionProgress > 0 && this.actionProgress < 1000) {
            return;
        }
        this.actionProgress = Math.min(1000, Math.max(0, this.actionProgress));
        this.pushVelocity = 0;
        // At either end the player's phase and ability 3 saved by handleSpecial are restored, and
        // event 200 is sent with this uid.
        if (this.phase > 0) {
            player.phase = Actor.savedState;
            player.setAbility(3, Actor.savedFlag);
            ChapterGame.current.scheduleEvent(0, -1, 200, this.uid, this.uid);
        }
        this.phase = 0;
    }
    
    /**
     * Draws in pass 1 and hides at full progress. The two tiles of clip m_APs[2] are offset in
     * opposite directions by m_APs[0] and m_APs[1] times progress / 1000, and once progress is
     * non-zero both are clipped to their cached union.
     */
    protected final void drawShield(final Canvas2 painter, final byte b) {
        if (b != 1) {
            return;
        }
        if (1000 == this.actionProgress) {
            return;
        }
        final int[] shadowParams = this.kind.m_APs;
        final short[][] spriteDef = GameScreen.getTiledClip(shadowParams[2]);
        int n = 0;
        int n2 = 0;
        this.getRenderPos(Actor.tmpPos, 1);
        if (0 != this.actionProgress) {
            Actor.tmpDir[0] = shadowParams[0] * this.actionProgress / 1000;
            Actor.tmpDir[1] = shadowParams[1] * this.actionProgress / 1000;
            Actor.tmpDir[2] = 0;
            n = ChapterGame.screenX(Actor.tmpDir);
            n2 = ChapterGame.screenY(Actor.tmpDir);
            if (this.healthBuf[0] == 0) {
                GameScreen.getTileRect(spriteDef[0][0], Actor.tmpPos[0], Actor.tmpPos[1], this.healthBuf, 0);
                GameScreen.getTileRect(spriteDef[0][1], Actor.tmpPos[0], Actor.tmpPos[1], Actor.tmpRect, 0);
                GameScreen.expandBounds(this.healthBuf, Actor.tmpRect);
            }
            GameScreen.getClipRect(painter, Actor.tmpRect);
            GameScreen.applyClipRect(painter, this.healthBuf);
        }
        GameScreen.drawTiles(painter, spriteDef[0][0], Actor.tmpPos[0] + n, Actor.tmpPos[1] + n2);
        GameScreen.drawTiles(painter, spriteDef[0][1], Actor.tmpPos[0] - n, Actor.tmpPos[1] - n2);
        if (0 != this.actionProgress) {
            GameScreen.setClipRect(painter, Actor.tmpRect);
        }
    }
    
    protected final boolean handleSpecial(final int n, final int n2, final int n3) {
        switch (n) {
            case 1: {
                // n2 of 0 starts a positive run and anything else a negative one. A positive n3
                // saves the player's phase and ability 3 and clears them until tickDuration
                // finishes.
                this.pushVelocity = ((0 == n2) ? 500 : -500);
                this.phase = (byte)n3;
                if (this.phase > 0) {
                    final Actor player;
                    Actor.savedState = (player = ChapterGame.current.player).phase;
                    player.phase = 0;
                    Actor.savedFlag = player.hasAbility(3);
                    player.setAbility(3, false);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Recycling kinds (effect 16) wait a random cooldown below 1000 before randomizePatrol places
     * them again.
     */
    protected final void initIdle() {
        this.ready = false;
        if (this.hasEffect(16)) {
            this.cooldown = GameScreen.randomInt(1000);
        }
    }
    
    protected final void randomizePatrol() {
        if (this.hasEffect(16)) {
            // Recycling kinds start on a random side, at a random horizontal tile offset from 24
            // upward at row 100, with y from tile row 0; all get the same fixed height.
            this.pos[0] = (1 - 2 * GameScreen.randomInt(2)) * ChapterGame.worldX(24 + GameScreen.randomInt(64), 100);
            this.pos[1] = ChapterGame.worldY(0, 100);
        }
        this.pos[2] = 216268800;
        this.ready = true;
    }
    
    protected final void tickPatrol(final int n) {
        if (this.cooldown > 0) {
            return;
        }
        if (!this.ready) {
            this.randomizePatrol();
        }
        // Drifts down in y at a rate from the game's count, and past 11141120 calls onDeath, which
        // recycles or kills it.
        this.pos[1] += GameScreen.toFixed(ChapterGame.current.getCount()) * n / 1000;
        if (this.pos[1] >= 11141120) {
            this.onDeath();
        }
    }
    
    protected final void drawPatrol(final Canvas2 painter, final byte b) {
        if (0 != this.kind.m_reactions.length && this.ready && b == this.drawPass) {
            // Leaving the clip rectangle also ends the actor through onDeath, so the draw call has
            // a side effect.
            if (!this.intersectsView(painter)) {
                this.onDeath();
                return;
            }
            if (!this.hasEffect(8)) {
                this.getRenderPos(Actor.tmpPos, 1);
                GameScreen.setForcedPalette(this.kind.m_actionC);
                ChapterGame.queueDraw(painter, this.currentFrameId(), Actor.tmpPos[0], Actor.tmpPos[1]);
                GameScreen.setForcedPalette(-1);
            }
            return;
        }
    }
    
    public final short currentFrameId() {
        if (0 == this.kind.m_reactions.length) {
            return -1;
        }
        // The sprite index rises with y across the first m_odds percent of the range up to
        // 11141120 and holds the last sprite beyond it.
        final int n = 11141120 * this.kind.m_odds / 100;
        int n2;
        if (this.pos[1] < 0) {
            n2 = 0;
        }
        else if (this.pos[1] <= n) {
            n2 = GameScreen.lerpFixed(0, this.kind.m_reactions.length - 1, 0, n, this.pos[1]);
        }
        else {
            n2 = this.kind.m_reactions.length - 1;
        }
        return (short)this.kind.m_reactions[n2];
    }
    
    public final boolean isMovable() {
        if (!this.hasEffect(8)) {
            return true;
        }
        return false;
    }
    
    /**
     * Tests the current sprite's screen rectangle against the painter's clip rectangle.
     */
    public final boolean intersectsView(final Canvas2 painter) {
        this.getRenderPos(Actor.tmpA, 1);
        GameScreen.getTileRect(this.currentFrameId(), Actor.tmpA[0], Actor.tmpA[1], Actor.tmpRect, 0);
        GameScreen.getClipRect(painter, Actor.tmpRect2);
        return GameScreen.rectsIntersect(Actor.tmpRect, Actor.tmpRect2);
    }
    
    /**
     * Recycling kinds restart their idle wait. Others not yet dead are flagged 0x80000, which
     * makes updateBuffs skip the kill statistics, and then killed.
     */
    public final void onDeath() {
        if (this.hasEffect(16)) {
            this.initIdle();
            return;
        }
        if (!this.hasEffect(8)) {
            this.flags |= 524288;
            this.kill();
        }
    }
    
    static final void initGlobals() {
        // Clears any previous chief and spawns the type 45 helper that tickChief fires through.
        Actor.chief = null;
        Actor.special = ChapterGame.current.spawnObject(45, false, -1);
    }
    
    /**
     * Called on the owner: it becomes the chief, its headings start at its facing, and the player
     * is parked on it. Flags 0x1 and 0x2 are set on the player (0x1 makes adjustHp ignore damage),
     * and its animation and collision sweep stop.
     */
    protected final void startCharge() {
        GameScreen.requestSound(23);
        Actor.chief = this;
        Actor.baseAngle = this.angle;
        Actor.spawnAngle = this.angle;
        Actor.speedMeter = 0;
        final Actor player = ChapterGame.current.player;
        player.flags |= 0x3;
        player.setAbility(0, false);
        player.setAbility(2, false);
        player.setPositionFromArray(this.pos);
        player.setAngle(this.angle);
        ChapterGame.current.frameCounter = 2;
        ChapterGame.current.scheduleEvent(0, -1, 17, this.uid, 1);
    }
    
    protected final void endCharge() {
        GameScreen.requestSound(24);
        Actor.chief = null;
        // A chief still turning is snapped to one of four facings, each a multiple of 102944.
        if (Actor.baseAngle != this.angle) {
            this.angle = 102944 * GameScreen.interpolateAngle(this.angle, 4, false);
        }
        final Actor player = ChapterGame.current.player;
        // Put the player on the first free side of this actor
        for (int i = 0; i < Actor.placementAngles.length; ++i) {
            // Each offset is tried at the sum of both radii; if no spot is free, the player stays
            // where it was parked.
            GameScreen.computePoint(this.angle + Actor.placementAngles[i], this.kind.m_val + player.kind.m_val);
            Object hitTestAt;
            if ((hitTestAt = ChapterGame.current.findAt(this.pos[0] + GameScreen.pointX, this.pos[1] + GameScreen.pointY, player.kind.m_val, true, true, null, -1, player.kind.m_delay)) == null) {
                player.setAngle(this.angle + Actor.placementAngles[i]);
                player.setPosition(this.pos[0] + GameScreen.pointX, this.pos[1] + GameScreen.pointY, this.pos[2]);
                break;
            }
        }
        player.flags &= 0xFFFFFFFC;
        player.setAbility(0, true);
        player.setAbility(2, true);
        ChapterGame.current.frameCounter = 1;
        ChapterGame.current.scheduleEvent(0, -1, 17, this.uid, 0);
    }
    
    /**
     * Clears flag 0x2; a dying chief also ends the player's action, whose teardown for a type 21
     * owner is endCharge.
     */
    protected final void clearChief() {
        this.flags &= 0xFFFFFFFD;
        if (this != Actor.chief) {
            return;
        }
        ChapterGame.current.player.exitAction();
    }
    
    protected final void tickChief(final int n) {
        // Low health means hp at or below 33% of level (99 for level 300); it spawns effect 78
        // every 1000 of time even when the actor is not the chief.
        final boolean lowHealth = this.hp <= this.kind.getLevel() * 33 / 100;
        if (lowHealth) {
            this.cooldownL -= n;
            if (this.cooldownL < 0) {
                ChapterGame.createEffect(78, this.pos, this);
                this.cooldownL = 1000;
            }
        }
        if (this != Actor.chief) {
            return;
        }
        if (GameScreen.wasKeyPressed(35)) {
            ChapterGame.current.player.exitAction();
            return;
        }
        if (lowHealth) {
            Actor.speedMeter = (Actor.speedMeter + n) % 1000;
        }
        final int n2 = GameScreen.heldDirectionAngle();
        // A held direction sets the target heading; the chief drives forward only when already
        // facing it, and otherwise turns.
        if (Integer.MIN_VALUE != n2 && n2 != this.angle) {
            Actor.baseAngle = n2;
        }
        if (Actor.baseAngle == this.angle) {
            this.tickSupport(n);
        }
        else {
            this.moveTowardAnchor(n);
        }
        this.findTarget(true);
        if (GameScreen.wasKeyPressed(42)) {
            this.cycleTargets();
        }
        if (this.target == null) {
            Actor.spawnAngle = this.angle;
        }
        else {
            GameScreen.subVec2(Actor.tmpVec, this.target.pos, this.pos);
            Actor.spawnAngle = GameScreen.wrapAngle(GameScreen.lengthVec2(Actor.tmpVec));
        }
        Actor.special.setPositionFromArray(this.pos);
        Actor.tmpVec[2] = 0;
        GameScreen.setPointFromAngle(Actor.tmpVec, Actor.spawnAngle, 65536);
        GameScreen.addVec3(Actor.tmpVec, Actor.tmpVec, this.pos);
        // While flag 0x1000 from the last shot locks the chief's own weapon, the helper fires with
        // spread 6881; otherwise the chief fires with no spread, its facing is restored after
        // tryMove turned it, and spawnTimer shows the firing sprite.
        if (GameScreen.isGameActionHeld(8)) {
            if (this.hasEffect(4096)) {
                Actor.special.tryMoveWith(Actor.tmpVec, 6881, this.uid);
            }
            else {
                final int angle = this.angle;
                if (this.tryMove(Actor.tmpVec, 0)) {
                    Actor.spawnTimer = 300;
                }
                this.angle = angle;
            }
        }
        if (Actor.spawnTimer > 0) {
            Actor.spawnTimer -= n;
        }
    }
    
    private final void tickSupport(final int n) {
        // Drives forward m_time per 1000 of n, runs over every non-special living actor in
        // contact, and carries the player along.
        final int n2 = this.kind.m_time * n / 1000;
        GameScreen.computePoint(this.angle, n2);
        this.setPosition(this.pos[0] + GameScreen.pointX, this.pos[1] + GameScreen.pointY, this.pos[2]);
        final Vector visibleObjects = ChapterGame.current.getObjects();
        for (int size = visibleObjects.size(), i = 0; i < size; ++i) {
            final Actor actor;
            if ((actor = (Actor)visibleObjects.elementAt(i)) != this && !actor.kind.isSpecial() && !actor.hasEffect(8) && this.distanceTo(actor) <= this.kind.m_val + actor.kind.m_val) {
                this.pushBack(actor);
            }
        }
        ChapterGame.current.player.setPositionFromArray(this.pos);
    }
    
    private final void pushBack(final Actor actor) {
        // Removes all the actor's hp without a hurt-state request. An actor with ability 7 that is
        // now dead moves to pass 1 and is flung away, harder the closer it was.
        actor.adjustHp(-actor.hp, false);
        if (actor.hasAbility(7) && actor.hasEffect(8)) {
            actor.drawPass = 1;
            Actor.tmpVec[2] = 0;
            final int angleTo = this.angleTo(actor);
            GameScreen.subVec2(Actor.tmpVec, actor.pos, this.pos);
            GameScreen.divVec2(Actor.tmpVec, Actor.tmpVec, angleTo);
            final int n = GameScreen.fixedMul(85196800, GameScreen.fixedDiv(this.kind.m_val, angleTo));
            GameScreen.mulVec2(Actor.tmpVec, Actor.tmpVec, n);
            actor.applyAdjust(Actor.tmpVec);
        }
    }
    
    private final void moveTowardAnchor(final int n) {
        // Turns along the signed difference toward baseAngle by at most 308674 per 1000 of n
        // (30867 at n 100), never past it; the player copies the facing.
        final int angleDiff = GameScreen.angleDiff(Actor.baseAngle, this.angle);
        final int min = Math.min(308674 * n / 1000, Math.abs(angleDiff));
        this.setAngle(this.angle + ((angleDiff < 0) ? (-min) : min));
        ChapterGame.current.player.setAngle(this.angle);
    }
    
    protected final void drawAura(final Canvas2 painter, final byte b) {
        if (b != this.drawPass) {
            return;
        }
        short[][] spriteDef = GameScreen.getTiledClip(104);
        if (Actor.spawnTimer > 0) {
            spriteDef = GameScreen.getTiledClip(105);
        }
        // The chief's frame follows its aim direction; other actors use their facing.
        final int scaleDiv = GameScreen.interpolateAngle((this == Actor.chief) ? Actor.spawnAngle : this.angle, spriteDef.length, false);
        GameScreen.setForcedPalette(this.kind.m_actionC);
        ChapterGame.queueDraw(painter, spriteDef[scaleDiv][0], ChapterGame.screenX(this.pos), ChapterGame.screenY(this.pos));
        GameScreen.setForcedPalette(-1);
    }
    
    /**
     * Keeps the first path point as the rally point and the remaining rows as tailPath, rebuilding
     * their lengths from a zeroed first row. It then drops the path so nothing moves yet. Progress
     * starts full, so the first gathering tick launches at once.
     */
    public final void initSpawns() {
        if (this.path == null || this.path.length == 0) {
            return;
        }
        Actor.pathStartX = this.path[0][0];
        Actor.pathStartY = this.path[0][1];
        System.arraycopy(this.path, 1, Actor.tailPath = new int[this.path.length - 1][], 0, this.path.length - 1);
        Actor.tailPath[0][4] = 0;
        this.path = Actor.tailPath;
        this.recomputePath();
        this.path = null;
        Actor.savedProgress = 0;
        Actor.chargeLeft = 10000;
        Actor.chargeMode = 0;
        Actor.chargeStages = 4;
        Actor.chargeProgress = 2000;
        Actor.recordedHp = this.hp;
        Actor.damageTaken = 0;
        Actor.wizard = this;
    }
    
    protected final void tickSpawnWave(final int n) {
        // Skips the tick while flag bits 0x4000 or 0x8 apply.
        if (this.hasEffect(16392)) {
            return;
        }
        if (Actor.recordedHp > this.hp && Actor.chargeStages > 0) {
            Actor.damageTaken += Actor.recordedHp - this.hp;
            Actor.recordedHp = this.hp;
            // Damage is counted since the last threshold: with 4 stages left the threshold is
            // thresholds[3] = 100, and crossing it requests state 14 and restarts the count.
            if (Actor.damageTaken >= Actor.thresholds[Actor.chargeStages - 1]) {
                this.requestState(14);
                Actor.damageTaken = 0;
            }
        }
        switch (Actor.chargeMode) {
            case 0: {
                if (this.tickChargeMeter(n)) {
                    this.exitGather();
                    this.launchCharge();
                }
                return;
            }
            // Mode 3 arrives when tickFollow drops the path and then patrols; mode 2 arrives and
            // starts gathering; mode 1 heads for the rally point once chargeLeft is used up.
            case 3: {
                if (this.path == null) {
                    this.beginReturn();
                    return;
                }
                break;
            }
            case 2: {
                if (this.path == null) {
                    this.enterGather();
                }
                return;
            }
            case 1: {
                if (Actor.chargeLeft == 0) {
                    this.beginRally();
                    return;
                }
                break;
            }
        }
        if (this.hasEffect(128)) {
            return;
        }
        // In patrol modes chargeLeft drains by 500 per 1000 of n; mode 4 fires in random
        // directions instead of targeting.
        Actor.chargeLeft = Math.max(0, Actor.chargeLeft - 500 * n / 1000);
        if (Actor.chargeMode == 4) {
            GameScreen.setPointFromAngle(Actor.tmpA, GameScreen.randomInt(411776), 65536);
            GameScreen.addVec2(Actor.tmpA, Actor.tmpA, this.pos);
            this.tryMove(Actor.tmpA, 0);
            return;
        }
        this.findTarget(false);
        if (null == this.target) {
            this.setPathDone(false);
            return;
        }
        // Setting pathDone stops path movement while a target is in view, and clearing it resumes.
        this.setPathDone(true);
        this.tryMove(this.target.pos, 6881);
    }
    
    private final boolean tickChargeMeter(final int n) {
        Actor.chargeProgress = Math.min(Actor.chargeProgress + n, 2000);
        // The cap shrinks with stages: 3 stages give 7500, and progress 1000 of 2000 gives 3750;
        // it returns true once progress is full.
        final int n2 = 10000 * Actor.chargeStages / 4;
        Actor.chargeLeft = n2 * Actor.chargeProgress / 2000;
        if (Actor.chargeProgress == 2000) {
            return true;
        }
        return false;
    }
    
    /**
     * tailPath is installed only to find the point at savedProgress; moveTo then replaces it with
     * a direct path there, run through behaviour bit 2.
     */
    private final void launchCharge() {
        Actor.chargeMode = 3;
        this.path = Actor.tailPath;
        this.interpolatePos(Actor.savedProgress, Actor.tmpA);
        this.behaviorFlags |= 2;
        this.moveTo(Actor.tmpA[0], Actor.tmpA[1]);
    }
    
    private final void beginReturn() {
        Actor.chargeMode = 1;
        this.path = Actor.tailPath;
        // Restores tailPath's length directly from its last row, because no recompute runs here,
        // and resumes from the saved progress.
        this.pathLength = Actor.tailPath[Actor.tailPath.length - 1][4];
        this.pathProgress = Actor.savedProgress;
        this.addFlag(2);
    }
    
    private final void beginRally() {
        Actor.chargeMode = 2;
        Actor.savedProgress = this.pathProgress;
        this.moveTo(Actor.pathStartX, Actor.pathStartY);
    }
    
    /**
     * Flag 0x1 makes the boss ignore damage while gathering; every type 53 and 63 actor goes to
     * state 12 until exitGather.
     */
    private final void enterGather() {
        this.flags |= 0x1;
        Actor.chargeMode = 0;
        Actor.chargeProgress = 0;
        final Vector visibleObjects = ChapterGame.current.getObjects();
        for (int i = 0; i < visibleObjects.size(); ++i) {
            final Actor actor2;
            if ((actor2 = (Actor)visibleObjects.elementAt(i)).kind.m_type == 53 || actor2.kind.m_type == 63) {
                actor2.setState(12);
            }
        }
    }
    
    private final void exitGather() {
        this.flags &= 0xFFFFFFFE;
        final Vector visibleObjects = ChapterGame.current.getObjects();
        for (int i = 0; i < visibleObjects.size(); ++i) {
            final Actor actor2;
            if ((actor2 = (Actor)visibleObjects.elementAt(i)).kind.m_type == 53 || actor2.kind.m_type == 63) {
                actor2.setState(1);
            }
        }
    }
    
    /**
     * Lowers the stage count, which also lowers the chargeLeft cap, and moves to the next kind id;
     * at 0 stages the path halts and mode 4 begins.
     */
    protected final void onHit() {
        --Actor.chargeStages;
        this.changeType(this.kind.m_type + 1);
        if (Actor.chargeStages == 0) {
            this.setPathDone(true);
            Actor.chargeMode = 4;
        }
    }
    
    protected final void drawNameTag(final Canvas2 painter, final byte b) {
        if (b != 4) {
            return;
        }
        final int n = ChapterGame.screenX(this.pos) + 0;
        final int n2 = ChapterGame.screenY(this.pos) - 50;
        GameScreen.getTileRect(359, n, n2, Actor.tmpRect, 0);
        // The bar's width is the tile's width times hp / level; then each type 53 and 63 actor
        // gets a bar for its 30 units.
        ChapterGame.drawClipped(painter, n, n2, Actor.tmpRect[0], Actor.tmpRect[1], (Actor.tmpRect[2] - Actor.tmpRect[0]) * this.hp / this.kind.getLevel(), Actor.tmpRect[3] - Actor.tmpRect[1], 358, 359);
        this.drawNameTags(painter);
    }
    
    protected final void drawNameTags(final Canvas2 painter) {
        final Vector visibleObjects = ChapterGame.current.getObjects();
        for (int i = 0; i < visibleObjects.size(); ++i) {
            final Actor actor;
            if ((actor = (Actor)visibleObjects.elementAt(i)).kind.m_type == 53 || actor.kind.m_type == 63) {
                final int n = ChapterGame.screenX(actor.pos) + 0;
                final int n2 = ChapterGame.screenY(actor.pos) - 50;
                GameScreen.getTileRect(361, n, n2, Actor.tmpRect, 0);
                ChapterGame.drawClipped(painter, n, n2, Actor.tmpRect[0], Actor.tmpRect[1], (Actor.tmpRect[2] - Actor.tmpRect[0]) * actor.ammo / 30, Actor.tmpRect[3] - Actor.tmpRect[1], 360, 361);
            }
        }
    }
    
    /**
     * State 3 removes the unit after its state duration. State 1 moves to state 6 after timeLimit
     * and restarts the timer. State 6 moves to 11 after its duration.
     */
    protected final void tickTimer(final int n) {
        this.timer += n;
        switch (this.getCurrentState()) {
            case 3: {
                if (this.timer > this.getStatFor(3)) {
                    this.notifyRespawn();
                    break;
                }
                break;
            }
            case 1: {
                if (this.timer > Actor.timeLimit) {
                    this.onTimerDone();
                    break;
                }
                break;
            }
            case 6: {
                if (this.timer > this.getStatFor(6)) {
                    this.onTimerAlt();
                    break;
                }
                break;
            }
        }
    }
    
    protected final void drawTimerBar(final Canvas2 painter) {
        if (this.getCurrentState() != 1) {
            return;
        }
        if (!this.drawCurrentFrame(Actor.tmpRect)) {
            return;
        }
        // Centres the bar over the current frame, 7 pixels above its top, filled by timer /
        // timeLimit.
        final int n = (Actor.tmpRect[2] - Actor.tmpRect[0]) / 2;
        final int n2 = Actor.tmpRect[0] + n;
        final int n3 = Actor.tmpRect[1] - 7;
        GameScreen.getTileRect(1111, n2, n3, Actor.tmpRect, 0);
        ChapterGame.drawClipped(painter, n2, n3, Actor.tmpRect[0], Actor.tmpRect[1], (Actor.tmpRect[2] - Actor.tmpRect[0]) * this.timer / Actor.timeLimit, Actor.tmpRect[3] - Actor.tmpRect[1], 1110, 1111);
    }
    
    public final void resetTimer() {
        this.setState(1);
        this.timer = 0;
    }
    
    public final void knockback(final int n) {
        this.adjustHp(-n, true);
        // A dead actor restarts the timer so the state 3 countdown runs in full; a live one gets
        // timeLimit, so its next tickTimer in state 1 ends the turn.
        this.timer = (this.hasEffect(8) ? 0 : Actor.timeLimit);
    }
    
    private final void onTimerDone() {
        this.setState(6);
        this.timer = 0;
        ChapterGame.current.advanceTurn();
        GameScreen.requestSound(12);
    }
    
    private final void onTimerAlt() {
        this.setState(11);
        ChapterGame.current.resetDelay();
    }
    
    private final void notifyRespawn() {
        ChapterGame.current.removeUnit(this);
    }
    
    /**
     * Without a type, kind stays null until initFromType is called.
     */
    Actor() {
        this.uid = -1;
        this.defaultState = 1;
        this.lastState = 0;
        this.currentState = 0;
        this.overrideTimer = 0;
        this.stateLocked = false;
        this.pendingId = -1;
        this.statusTimer = 0;
        this.animTick = 0;
        this.cooldown = 0;
        this.lastAngle = Integer.MIN_VALUE;
        this.pos = new int[3];
        this.prevPos = new int[3];
        this.pushVelocity = 0;
        this.healthBuf = new int[5];
        this.ammo = 30;
        this.spawnPoint = null;
        this.behaviorFlags = 0;
        this.offset = new int[3];
        this.target = null;
        this.targets = new Vector();
        this.targetIndex = 0;
        this.effectHandle = -1;
        this.ready = false;
        this.retargetFlag = false;
        this.timer = 0;
    }
    
    Actor(final ComponentData actorKind, final int n) {
        this.uid = -1;
        this.defaultState = 1;
        this.lastState = 0;
        this.currentState = 0;
        this.overrideTimer = 0;
        this.stateLocked = false;
        this.pendingId = -1;
        this.statusTimer = 0;
        this.animTick = 0;
        this.cooldown = 0;
        this.lastAngle = Integer.MIN_VALUE;
        this.pos = new int[3];
        this.prevPos = new int[3];
        this.pushVelocity = 0;
        this.healthBuf = new int[5];
        this.ammo = 30;
        this.spawnPoint = null;
        this.behaviorFlags = 0;
        this.offset = new int[3];
        this.target = null;
        this.targets = new Vector();
        this.targetIndex = 0;
        this.effectHandle = -1;
        this.ready = false;
        this.retargetFlag = false;
        this.timer = 0;
        this.initFromType(actorKind, n);
    }
    
    static final short randomShort() {
        // Returns difficulty setting 2 scaled with 1000 through GameScreen.fixedMul; nothing here
        // is random.
        return (short)GameScreen.fixedMul(ChapterGame.current.getDifficultySetting(2), 1000);
    }
    
    /**
     * Copies per-kind values, then runs the setup for each ability bit present: 0 primes the clip,
     * 7 arms aiming, 5 with m_enabled starts the path, 11 starts the idle wait, and 4 builds the
     * weapon slots.
     */
    final void initFromType(final ComponentData kind, final int uid) {
        this.kind = kind;
        this.uid = uid;
        this.hp = (short)this.kind.getLevel();
        this.flags = this.kind.m_info_1;
        this.drawPass = this.kind.m_spawnC;
        this.baseSpeed = this.kind.m_time;
        this.abilities = this.kind.m_availableComponents;
        if (this.hasAbility(0)) {
            this.updateFrame();
        }
        if (this.hasAbility(7)) {
            this.addFlag(4);
        }
        if (this.hasAbility(5) && this.kind.m_enabled) {
            this.addFlag(2);
        }
        if (this.hasAbility(11)) {
            this.initIdle();
        }
        if (this.hasAbility(4)) {
            this.setStats(this.kind.isSpecial() ? ChapterGame.chapterLinks[ChapterGame.current.currentChapter] : null);
        }
    }
    
    public final String toString() {
        return "m_iUID: " + this.uid + " m_stats: " + this.kind.toString();
    }
    
    protected final boolean rollPercent(final int n) {
        // Reports a fresh press of game action n.
        return GameScreen.isGameActionPressed(n);
    }
    
    protected final boolean hasAbility(final int n) {
        if (0 != (this.abilities & 1 << n)) {
            return true;
        }
        return false;
    }
    
    public final void setAbility(final int n, final boolean b) {
        if (b) {
            // A bit is restored only if the kind allows it. Re-enabling the sweep (bit 2) runs
            // trigger type 4 and syncs prevPos so the next sweep starts here.
            this.abilities |= (this.kind.m_availableComponents & 1 << n);
            if (n == 2) {
                ChapterGame.current.processTriggers((byte)4);
                GameScreen.copyVec3(this.prevPos, this.pos);
            }
        }
        else {
            this.abilities &= ~(1 << n);
        }
    }
    
    final boolean hasEffect(final int n) {
        // -1 always matches; otherwise any overlap of n with the flags, or the kind's own flag
        // test, counts.
        if (-1 == n) {
            return true;
        }
        if (0 != (this.flags & n) || this.kind.hasFlagA(n)) {
            return true;
        }
        return false;
    }
    
    final void changeType(final int typeId) {
        final ComponentData levelDef;
        // Unknown ids and the current kind are ignored. Zeroing lastState forces advanceAnim to
        // load the new kind's clip, and both speeds reset to the new m_time, dropping any
        // resetSpeed scaling.
        if (null != (levelDef = ChapterGame.current.getUnitType(typeId)) && levelDef != this.kind) {
            this.kind = levelDef;
            this.lastState = 0;
            this.advanceAnim(0);
            this.baseSpeed = this.kind.m_time;
            this.pathSpeed = this.kind.m_time;
        }
    }
    
    final boolean adjustHp(int n, final boolean b) {
        final short hp = this.hp;
        // Kinds with flag 0x800 pass the change through absorbDamage first.
        if ((this.kind.m_info_1 & 0x800) != 0x0) {
            n = this.absorbDamage(n);
        }
        // Healing is capped at the kind's level. Damage applies only to a living actor without
        // flag 0x1 or 0x200; with b it requests hurt state 5, and hp at or below 0 triggers kill
        // (hp 20 taking 25 ends at -5).
        if (n >= 0) {
            this.hp = (short)Math.min(this.hp + n, this.kind.getLevel());
        }
        else if (this.hp > 0 && ((this.flags | this.kind.m_info_1) & 0x1) == 0x0 && ((this.flags | this.kind.m_info_1) & 0x200) == 0x0) {
            if (b && 5 != this.getCurrentState()) {
                this.requestState(5);
            }
            this.hp += n;
            if (this.hp <= 0) {
                this.kill();
            }
        }
        // Ability 17 shakes the screen for any non-zero change, even one that was ignored; the
        // return value reports whether hp actually changed.
        if (this.hasAbility(17) && 0 != n) {
            ChapterGame.current.startShake(500, 16384);
        }
        if (hp != this.hp) {
            return true;
        }
        return false;
    }
    
    final int absorbDamage(int n) {
        // During a deploy action with a type 36 owner, damage drops to 10%.
        if (this.owner != null && this.owner.kind.m_type == 36 && this.actionPhase != 0) {
            n = n * 10 / 100;
        }
        // Up to 66% of a hit comes from the shared pool: n -100 with 40 left takes 40, empties the
        // pool and returns -60. Healing passes through unchanged.
        final int min = Math.min(0, Math.max(-Actor.damageBudget, n * 66 / 100));
        Actor.damageBudget += (short)min;
        return n - min;
    }
    
    final void resetSpeed(final int n) {
        // n is a percentage of the kind's speed and sets both speeds.
        this.pathSpeed = (this.baseSpeed = n * this.kind.m_time / 100);
    }
    
    final void clearEffect() {
        if (-1 != this.pendingId) {
            ChapterGame.current.spawnObjectInto(this.pendingId, false, 0, this);
            this.pendingId = -1;
        }
    }
    
    final void revive() {
        this.hp = (short)this.kind.getLevel();
        this.stateLocked = false;
        this.setState(1);
        if (!this.kind.isSpecial()) {
            return;
        }
        ChapterGame.current.scheduleEvent(0, this.uid, 16, 1, 0);
        ChapterGame.current.scheduleEvent(2500, this.uid, 16, 0, 0);
    }
    
    final void kill() {
        int deathEffect;
        final int n = deathEffect = this.getStatFor(3);
        // Ability bit 7 (0x80) halves the delay of the blink event while the second event keeps
        // the full state 3 duration.
        if (0 != (this.abilities & 0x80)) {
            deathEffect /= 2;
        }
        this.performDeath(n, deathEffect);
    }
    
    /**
     * Zeroes hp and locks state 3. Flags 0x8 and 0x2 are set, the pending object spawns, and a
     * blink event and a second event are scheduled. A chief also ends the player's action.
     */
    final void performDeath(final int n, final int n2) {
        this.hp = 0;
        this.forceState(3);
        this.flags |= 0x8;
        this.flags |= 0x2;
        this.clearEffect();
        ChapterGame.current.scheduleEvent(n2, this.uid, 2, 100, 0);
        ChapterGame.current.scheduleEvent(n, -1, 0, this.uid, 0);
        if (this.hasAbility(14)) {
            this.clearChief();
        }
        ChapterGame.current.collectFlag(this);
    }
    
    final void updateBuffs() {
        // Ability bit 13 (0x2000) runs the blast first; the statistics are then counted only when
        // flag 0x80000 is absent.
        if (0 != (this.abilities & 0x2000)) {
            this.applyPush();
        }
        if (((this.flags | this.kind.m_info_1) & 0x80000) != 0x0) {
            return;
        }
        if ((this.kind.m_info_2 & 0x100) != 0x0) {
            ChapterGame.current.stats[3]++;
        }
        if ((this.kind.m_info_2 & 0x80) != 0x0) {
            ChapterGame.current.stats[2]++;
        }
    }
    
    final void tickDamage(final int n) {
        // Flag 0x20000, set by tickMovement on a marked target, changes the kind to its icon id,
        // removes all hp and counts statistic 4.
        if (((this.flags | this.kind.m_info_1) & 0x20000) != 0x0) {
            this.changeType(this.kind.getIconId());
            this.adjustHp(-this.hp, true);
            ChapterGame.current.stats[4]++;
            return;
        }
        this.tickInputPhase(n);
        if (this.hasAbility(19)) {
            this.requestState(5);
        }
    }
    
    public final void applyAdjust(final int[] array) {
        // Only actors with ability bit 12 (0x1000) take pushes.
        if (0 != (this.abilities & 0x1000)) {
            this.addOffset(array);
        }
    }
    
    public final void update(final int n) {
        // prevPos is saved first so the sweep later in this tick covers every move made by the
        // steps before it.
        GameScreen.copyVec3(this.prevPos, this.pos);
        this.cooldown = Math.max(0, this.cooldown - n);
        // An expired override is dropped through requestState(0), which sets no new timer.
        if (this.overrideTimer > 0) {
            this.overrideTimer = Math.max(0, this.overrideTimer - n);
            if (0 == this.overrideTimer) {
                this.requestState(0);
            }
        }
        if (0 != this.statusTimer) {
            this.animTick += n;
        }
        // Flag 0x2000 drives the actor forward along its facing in state 2.
        if (((this.flags | this.kind.m_info_1) & 0x2000) != 0x0) {
            GameScreen.computePoint(this.angle, this.kind.m_time * n / 1000);
            this.setPosition(this.pos[0] + GameScreen.pointX, this.pos[1] + GameScreen.pointY, this.pos[2]);
            this.setState(2);
        }
        if (0 != (this.abilities & 0x8)) {
            this.updateAi(n);
        }
        if (this.hasAbility(14)) {
            this.tickChief(n);
        }
        if (this.hasAbility(19)) {
            this.tickSpawnWave(n);
        }
        if (0 != (this.abilities & 0x10000)) {
            this.tickTimer(n);
        }
        if (0 != (this.abilities & 0xA0)) {
            this.tickInput(n);
        }
        if (0 != (this.abilities & 0x1000)) {
            this.applyMomentum(n);
        }
        // The sweep runs after AI, input and momentum, so the whole displacement of the tick is
        // checked; animation runs after it so the final state picks the clip.
        if (0 != (this.abilities & 0x4)) {
            this.stepTowardTarget(n);
        }
        if (this.hasAbility(6)) {
            this.tickDuration(n);
        }
        if (0 != (this.abilities & 0x1)) {
            this.advanceAnim(n);
        }
        if (this.hasAbility(10)) {
            this.tickRegen(n);
        }
        if (this.hasAbility(11)) {
            this.tickPatrol(n);
        }
        // Recorded last so the next advanceAnim can detect a changed state or facing.
        this.lastState = this.getCurrentState();
        this.lastAngle = this.angle;
    }
    
    public final void draw(final Canvas2 painter, final byte b) {
        // Flag 0x20 on the actor or its kind hides it entirely.
        if (0 != (this.flags & 0x20) || (this.kind.m_info_1 & 0x20) != 0x0) {
            return;
        }
        // Blinking hides the actor in even periods: with period 100 it is hidden for animTick 0 to
        // 99 and shown for 100 to 199.
        if (0 != this.statusTimer && 0 == this.animTick / this.statusTimer % 2) {
            return;
        }
        if (this.hasAbility(11)) {
            this.drawPatrol(painter, b);
        }
        if (0 != (this.abilities & 0x1)) {
            this.drawBody(painter, b);
        }
        if (this.hasAbility(17)) {
            this.drawBar(painter, b);
        }
        if (0 != (this.abilities & 0x8)) {
            this.drawOverlay(painter, b);
        }
        if (this.hasAbility(6)) {
            this.drawShield(painter, b);
        }
        if (this.hasAbility(14)) {
            this.drawAura(painter, b);
        }
        if (0 != (this.abilities & 0x10000)) {
            this.drawTimerBar(painter);
        }
        if (this.hasAbility(19)) {
            this.drawNameTag(painter, b);
        }
    }
    
    public final int getCurrentState() {
        if (0 != this.currentState) {
            return this.currentState;
        }
        return this.defaultState;
    }
    
    /**
     * Locks the state so later setState and requestState calls are ignored until revive unlocks it.
     */
    public final void forceState(final int n) {
        // Drops the lock and any timed override first, so the forced state takes effect and
        // getCurrentState reports it at once.
        this.stateLocked = false;
        this.requestState(0);
        this.setState(n);
        this.stateLocked = true;
    }
    
    /**
     * Ignored when the state is unchanged or locked. The old state's response bits from
     * ComponentData.m_responses are removed from flags and the new state's bits added; state 0
     * adds none.
     */
    public final void setState(final int n) {
        if (n == this.defaultState || this.stateLocked) {
            return;
        }
        if (0 != this.defaultState) {
            this.flags &= ~ComponentData.m_responses[this.defaultState];
        }
        this.defaultState = n;
        if (0 == this.defaultState) {
            return;
        }
        this.flags |= ComponentData.m_responses[this.defaultState];
    }
    
    public final void requestState(final int state) {
        if (this.stateLocked) {
            return;
        }
        if (0 != state) {
            final int statFor;
            // A non-zero state needs a positive duration from getStatFor, else the request is
            // ignored; a repeat of the current state only restarts its timer.
            if ((statFor = this.getStatFor(state)) <= 0) {
                return;
            }
            this.overrideTimer = statFor;
        }
        if (state != this.currentState) {
            if (0 != this.currentState) {
                this.flags &= ~ComponentData.m_responses[this.currentState];
            }
            this.currentState = state;
            if (0 == this.currentState) {
                return;
            }
            this.flags |= ComponentData.m_responses[this.currentState];
        }
    }
    
    public final boolean tryAbility(final int n, final int n2, final int n3) {
        // Needs ability bit 1 (0x2). The three arguments go into tmpB as given, and the shape
        // follows kind.m_state: 0 is a circle of radius m_val, 1 and 2 a box of half-size m_val by
        // m_targetVal. Other shapes never overlap.
        if (0 == (this.abilities & 0x2)) {
            return false;
        }
        Actor.tmpB[0] = n;
        Actor.tmpB[1] = n2;
        Actor.tmpB[2] = n3;
        switch (this.kind.m_state) {
            case 0: {
                Actor.tmpA[0] = this.pos[0];
                Actor.tmpA[1] = this.pos[1];
                Actor.tmpA[2] = this.kind.m_val;
                return GameScreen.circleOverlaps(Actor.tmpA, Actor.tmpB);
            }
            case 1:
            case 2: {
                Actor.tmpRect[0] = this.pos[0] - this.kind.m_val;
                Actor.tmpRect[2] = this.pos[0] + this.kind.m_val;
                Actor.tmpRect[1] = this.pos[1] - this.kind.m_targetVal;
                Actor.tmpRect[3] = this.pos[1] + this.kind.m_targetVal;
                return GameScreen.rectOverlaps(Actor.tmpRect, Actor.tmpB);
            }
            default: {
                return false;
            }
        }
    }
    
    public final boolean canInteract(final Actor actor) {
        if (null == actor) {
            return false;
        }
        if (0 == (this.abilities & 0x2) || 0 == (actor.abilities & 0x2)) {
            return false;
        }
        // Both actors need ability bit 1. n records which shapes are boxes, 2 for this actor and 1
        // for the other, and picks the test: circles, box against circle, or two boxes.
        int n = 0;
        for (int i = 0; i < 2; ++i) {
            final Actor actor2 = (0 == i) ? this : actor;
            final int[] array = (0 == i) ? Actor.tmpA : Actor.tmpB;
            final int[] array2 = (0 == i) ? Actor.tmpRect : Actor.tmpRect2;
            switch (actor2.kind.m_state) {
                case 0: {
                    array[0] = actor2.pos[0];
                    array[1] = actor2.pos[1];
                    array[2] = actor2.kind.m_val;
                    break;
                }
                case 1:
                case 2: {
                    array2[0] = actor2.pos[0] - actor2.kind.m_val;
                    array2[2] = actor2.pos[0] + actor2.kind.m_val;
                    array2[1] = actor2.pos[1] - actor2.kind.m_targetVal;
                    array2[3] = actor2.pos[1] + actor2.kind.m_targetVal;
                    n += ((0 == i) ? 2 : 1);
                    break;
                }
            }
        }
        switch (n) {
            case 0: {
                return GameScreen.circleOverlaps(Actor.tmpA, Actor.tmpB);
            }
            case 1: {
                return GameScreen.rectOverlaps(Actor.tmpRect2, Actor.tmpA);
            }
            case 2: {
                return GameScreen.rectOverlaps(Actor.tmpRect, Actor.tmpB);
            }
            case 3: {
                return GameScreen.rectsIntersect(Actor.tmpRect, Actor.tmpRect2);
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Tests the segment from array to array2 against a circle of radius m_val around this actor; a
     * zero radius never hits, and both ends must lie within 11862016.
     */
    public final boolean sweepCollide(final int[] array, final int[] array2, final int[] array3, final int[] array4) {
        if (0 == this.kind.m_val) {
            return false;
        }
        GameScreen.subVec2(Actor.tmpDir, array2, array);
        GameScreen.subVec2(Actor.tmpPos, this.pos, array);
        GameScreen.subVec2(Actor.tmpDelta, this.pos, array2);
        final int approxLength = GameScreen.approxHypot(Actor.tmpPos[0], Actor.tmpPos[1]);
        final int approxLength2 = GameScreen.approxHypot(Actor.tmpDelta[0], Actor.tmpDelta[1]);
        if (approxLength < 11862016 && approxLength2 < 11862016) {
            final int dotVec2 = GameScreen.dotVec2(Actor.tmpPos, Actor.tmpPos);
            final int dotVec3 = GameScreen.dotVec2(Actor.tmpDelta, Actor.tmpDelta);
            final int n11 = GameScreen.dotVec2(Actor.tmpDir, Actor.tmpDir);
            final int n9 = GameScreen.fixedMul(this.kind.m_val, this.kind.m_val);
            // Quick rejection from the squared distances of both ends and the squared segment
            // length, before any square root.
            if (dotVec2 + dotVec3 - 2 * n9 > n11) {
                return false;
            }
            // With no outputs requested, passing the quick test is enough.
            if (null == array4 && null == array3) {
                return true;
            }
            if (n11 == 0) {
                return false;
            }
            // Segment starts inside the circle
            if (dotVec2 < n9) {
                GameScreen.copyVec3(array3, array);
                return true;
            }
            final int dotVec4 = GameScreen.dotVec2(Actor.tmpPos, Actor.tmpDir);
            if (dotVec4 < 0) {
                return false;
            }
            final int n12;
            final int n13;
            // Computes an entry value n13 from the projection and a square root and accepts it
            // only between 0 and the squared length. The contact point is lerped on that scale,
            // and array4 gets the offset from the centre divided by the radius.
            if ((n12 = n9 - dotVec2 + GameScreen.fixedMul(dotVec4, GameScreen.fixedDiv(dotVec4, n11))) > 0 && (n13 = dotVec4 - GameScreen.fixedSqrt(n12)) >= 0 && n13 <= n11) {
                if (null != array3) {
                    GameScreen.lerpVec3(array3, array, array2, 0, n11, n13);
                    if (null != array4) {
                        GameScreen.subVec2(array4, array3, this.pos);
                        GameScreen.divVec2(array4, array4, this.kind.m_val);
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }
    
    public final int scaleByStat(final int n, final int n2) {
        // Ability bit 18 (0x40000) scales n2 by the kind's percentage for n: 150 turns 40 into 60.
        if (0 != (this.abilities & 0x40000)) {
            return n2 * this.kind.statScale(n) / 100;
        }
        return n2;
    }
    
    static {
        Actor.tmpA = new int[3];
        Actor.tmpB = new int[3];
        Actor.tmpPos = new int[3];
        Actor.tmpDir = new int[3];
        Actor.tmpDelta = new int[3];
        Actor.tmpVec = new int[3];
        Actor.tmpSum = new int[3];
        Actor.tmpVel = new int[3];
        // Rectangle scratch arrays hold five ints, matching the rectangles GameScreen fills.
        Actor.tmpRect = new int[5];
        Actor.tmpRect2 = new int[5];
        dirOffsets = new int[][] { { 46340, 46340, 0 }, { 46340, -46340, 0 }, { -46340, 46340, 0 }, { -46340, -46340, 0 } };
        Actor.savedPos = new int[3];
        Actor.aimPos = new int[3];
        placementAngles = new int[] { 205888, 308832, 102944, 0 };
        thresholds = new int[] { 400, 300, 200, 100 };
    }
}
