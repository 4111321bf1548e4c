/*
 * Models one in-world entity whose behaviour is switched on by bits of its abilities mask: sprite
 * animation, hit shapes, collision, player input and interaction, path following, automatic turret
 * fire, weapon slots with ammo, physics impulses and explosions. tick advances these once per
 * frame in a fixed order, ending with collision resolution and animation, and draw renders the
 * result. handleCommand applies numbered commands, and the ids and parameters this class passes to
 * GameCanvas2.instance2.interpolate (reload, clearing the fire-delay flag, blinking after death)
 * match its cases. Per-instance state lives in fields, while the scratch vectors, the alarm meter
 * and the damage budget are static and shared by every entity.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameObject
{
 /**
  * Stays -1 until the two-argument constructor sets it; it is the id passed to interpolate so that
  * requests refer back to this object.
  */
 public int uid;
 /**
  * Type data for the current form. changeStats replaces it, including on every weapon slot switch,
  * so reads of stats can change meaning after selectSlot.
  */
 public ActorType  stats;
 public short     health;
 public byte      baseFlags;
 /**
  * Runtime flag bits. Most checks OR them with stats.baseFlags, so a bit set in either counts.
  * Both state setters add and remove their ActorType.stateFlags bits here.
  */
 public int    flags;
 private byte   animId;
 /**
  * State in effect unless overrideState is nonzero. setPrimaryState changes it only while dead is
  * false.
  */
 private int   primaryState;
 /**
  * State seen at the end of the last tick. updateAnimation reloads frames when the current state
  * differs, and changeStats sets it to 0 to force that reload.
  */
 private int   prevState;
 /**
  * Temporary state that masks primaryState until overrideTimer, loaded from the state's table
  * duration, counts down to 0 in tick.
  */
 private int   overrideState;
 private int   overrideTimer;
 /**
  * Set once health reaches 0. After that both state setters ignore calls, which freezes the death
  * state.
  */
 private boolean    dead;
 /**
  * -1 means no slot. On death the slot is released through assignSlot and reset to -1.
  */
 public byte linkedSlot;
 /**
  * While flashLength is nonzero, draw blinks the object: it is hidden whenever flashCounter /
  * flashLength is even.
  */
 private int   flashLength;
 private int   flashCounter;
 /**
  * Counted down to 0 by tick. While positive it blocks interaction with this object and turret
  * fire.
  */
 private int   cooldown;
 /**
  * Speed used when movement starts. Command 17 sets it as a percentage of stats.speed.
  */
 private int    speedLimit;
 /**
  * Bit n is tested by hasAbility(n). For example, bit 4 (16) enables weapons both in the
  * constructor and in handleCommand's default branch.
  */
 public int abilities;

 /**
  * Scratch vectors shared by every instance. Each method overwrites them, so a value must be used
  * before calling another method that writes the same array.
  */
 private static  int[] boundsTmp;

 private static  int[] offsetTmp;

 private static  int[] posTmp;

 private static  int[] dirTmp;

 private static  int[] deltaTmp;

 private static   int[] vecTmp;

 private static  int[] rectTmp;

 private static  int[] normalTmp;

 /**
  * Five-element scratch rectangles. draw saves and sets the graphics clip with them, and
  * containsPoint reuses clipRect as a bounds rectangle.
  */
 private static int[] clipRect;
 private static int[] clipRectOut;

 /**
  * Static damage pool drawn down by adjustHealth for types with base flag 0x800. It starts at 0,
  * so nothing is absorbed until something raises it.
  */
 public static short sharedDamageBudget;

 /**
  * prevHeading starts at Integer.MIN_VALUE, so the first updateAnimation always computes a frame
  * index.
  */
 private int   heading;
 private int   prevHeading;

 /**
  * prevPos holds the position from the start of the tick. The collision sweep in tick runs from
  * prevPos to pos.
  */
 public int[] pos;

 protected int[] prevPos;
 /**
  * Frame table for the current state, with one clip per direction. frameIndex picks the direction
  * from heading. frameTick, kept from 0 up to frameLength, picks the frame within the clip.
  */
 private short[][] frames;
 private byte    frameIndex;
 private int    frameTick;
 private int    frameLength;
 /**
  * Four diagonal directions, each with x and y parts of equal magnitude. A steering object tries
  * to slide along these after a blocked move.
  */
 private static  int[][] normals = new int[][] { { 46340,  46340, 0}, {46340,  -46340, 0}, {-46340,  46340, 0}, {-46340, -46340, 0}, };

 /**
  * The object being interacted with. interactProgress is 0 when not started, 1 when started, and
  * 1000 when finished, which makes tick cancel the interaction.
  */
 protected GameObject interactTarget;
 protected int interactProgress;
 /**
  * Counts interactions with this object to choose a variant. startFollowing sets it to -1, and its
  * value is passed on when following ends.
  */
 private int hitCounter;
 /**
  * Shared meter from 0 to 999. It rises while no key is held and a target is aimed at. Above
  * alarmThreshold, shots lose their spread and mark the target.
  */
 private static int alarmLevel;
 private static int alarmThreshold;
 private static short[] alarmIcons;


 /**
  * Each node holds five ints: x, y, z, node kind and cumulative distance from node 0. pathPos is
  * the distance travelled and pathDone stops further travel.
  */
 private int[][]   path;
 private int       pathPos;
 private int       pathLength;
 private boolean        pathDone;



 /**
  * Signed travel speed along the path. A negative value walks the path backwards, ending at
  * distance 0.
  */
 private int targetSpeed;
 private int[]    extras;
 protected int mode;
 private GameObject  partner;
 private int   burstTimer;
 private boolean searching;
 private int selected;
 /**
  * Per-slot counts. ammo holds reserve rounds and reloadTimers the rounds currently loaded, which
  * fireAt decrements by one per shot. slotOrder, when set, is the order in which slots are cycled.
  */
 private int[] ammo;
 private int[] reloadTimers;
 private int[] slotOrder;
 private int[] velocity;
 /**
  * Current target. searchTargets picks it, key 42 cycles it, and retaliation in update can replace
  * it.
  */
 private GameObject target;

 static
 {
  boundsTmp = new int[3];
  offsetTmp = new int[3];
  posTmp = new int[3];
  dirTmp = new int[3];
  deltaTmp = new int[3];
  vecTmp = new int[3];
  rectTmp = new int[3];
  normalTmp = new int[3];
  clipRect = new int[5];
  clipRectOut = new int[5];
  sharedDamageBudget = 0;
 }


 /**
  * Sets defaults only. stats is still null here, so the two-argument constructor must assign it
  * before any method that reads stats runs.
  */
 GameObject()
 {
  uid = -1;
  baseFlags = 0;
  primaryState = 1;
  prevState = 0;
  overrideState = 0;
  overrideTimer = 0;
  dead = false;
  linkedSlot = -1;
  flashLength = 0;
  flashCounter = 0;
  cooldown = 0;
  prevHeading = Integer.MIN_VALUE;
  pos = new int[3];
  prevPos = new int[3];
  hitCounter = 0;
  extras = null;
  mode = 0;
  partner = null;
  velocity = new int[3];
  target = null;
  speedLimit = 0;
  nearbyIndex = 0;
 }


 /**
  * Copies the type's health, flags, animation layer, speed and ability mask. It then starts each
  * subsystem the mask enables: animation (bit 0), turret searching (bit 6), path movement when the
  * type has autoMove (bit 5), and weapons (bit 4). For types with flag 2048, weapons take the
  * current chapter's slot order from GameCanvas2.levelEvents.
  */
 GameObject(ActorType __stats, int __uid)
 {
  this();
  this.stats = __stats;
  this.uid = __uid;
  health = stats.maxHealth();
  flags = stats.baseFlags;
  animId   = stats.animIndex;
  speedLimit = stats.speed;
  abilities = stats.abilityMask;

  if (hasAbility(0))
  {
   updateAnimation(0);
  }
  if (hasAbility(6))
  {
   applyModeFlag(4);
  }
  if (hasAbility(5))
  {
   if (stats.autoMove)
   {
    applyModeFlag(2);
   }
  }
  if (hasAbility(4))
  {
   initWeapons(stats.hasFlag(2048) ? GameCanvas2.levelEvents[GameCanvas2.instance2.currentChapter] : null);
  }
 }


 /**
  * Scales a GameCanvas2 value by 1000 with fixed-point multiplication and truncates the result to
  * short.
  */
 static short randomRoll()
 {
  return (short) MainCanvas.fixedMul(GameCanvas2.instance2.getFontByIndex(2), 1000);
 }


 /**
  * Also sets prevPos, so the next collision sweep starts from the new place and does not sweep
  * from the old one.
  */
 public final void setPosition(int[] worldPos)
 {
  applyPosition(worldPos);
  MainCanvas.copyVec3(prevPos, pos);
 }


 /**
  * Type 1 writes the screen x and y of pos. Type 2, for types with flag 2048, writes a point
  * offset 32768 from pos along heading. Type 0, and type 2 without that flag, copy pos. Any other
  * type writes nothing.
  */
 protected final void copyPosition(int[] dst, int coordType)
 {
  switch (coordType)
  {
   case 0:
   break;

   case 1:
    dst[0] = GameCanvas2.clearArray8(pos);
    dst[1] = GameCanvas2.getScreenY(pos);
   return;

   case 2:

    if (this.stats.hasFlag(2048))
    {
     MainCanvas.setAngleOutputs(heading, 32768);
     dst[0] = pos[0] + MainCanvas.outX;
     dst[1] = pos[1] + MainCanvas.outY;
     dst[2] = pos[2];
     return;
    }
   break;

   default:
   return;
  }

  dst[0] = pos[0];
  dst[1] = pos[1];
  dst[2] = pos[2];
 }


 private void applyPosition(int[] worldPos)
 {
  storePosition(worldPos[0], worldPos[1], worldPos[2]);
 }


 private void storePosition(int x, int y, int z)
 {
  pos[0] = x;
  pos[1] = y;
  pos[2] = z;
 }


 public final void setHeading(int angle)
 {
  heading = MainCanvas.wrapAngle(angle);
 }

 /**
  * Uses the larger of the x and y differences, so the range is a square around this object rather
  * than a circle; offsets (3, 4) give 4.
  */
 public final int distanceTo(GameObject other)
  {
   return Math.max(Math.abs(other.pos[0] - pos[0]), Math.abs(other.pos[1] - pos[1]));
  }

  private int distanceToPoint(int[] point)
  {
   return Math.max(Math.abs(point[0] - pos[0]), Math.abs(point[1] - pos[1]));
  }


 /**
  * On a state change it loads frames from the state's first table row and resets the tick.
  * Otherwise it advances the tick by ActorType.stateKinds: kind 0 loops, kind 2 stops on the last
  * tick, and kind 1 only keeps the tick in range. The direction frame is recomputed only when
  * heading or state changed since the last tick, using the clip count as the number of directions.
  */
 public final void updateAnimation(int dt)
 {
  if (0 == stats.stateTable.length)
  {
   return;
  }

  int curState = getState();



  if (curState != prevState)
  {
   for (int idx = 0; idx < stats.stateTable.length; ++idx)
   {
    if (curState == stats.stateTable[idx][0])
    {
     frames = MainCanvas.getTiledClip(stats.stateTable[idx][1]);
     frameTick = 0;
     frameLength = stats.stateTable[idx][2];
     break;
    }
   }

   // If no row matches, frames keeps what it held before; the message is logged only when there
   // are no frames at all.
   if (null == frames)
   {
    Log.write(new StringBuffer().append("Animateable_Update: unknown state ").append(curState).append(" for class ").append(stats.typeId).toString());
   }
  }
  else

  {
   switch (ActorType.stateKinds[curState])
   {
    case 0:
     frameTick += dt;
     frameTick = frameTick % frameLength;
    break;

    case 2:
     frameTick = Math.min(frameTick + dt, frameLength - 1);
    break;

    case 1:
     frameTick = frameTick % frameLength;
    break;
   }
  }


  if (null == frames)
  {
   return;
  }

  if (0 == frames.length)
  {
   return;
  }

  int angle = heading;

  if (angle != prevHeading || curState != prevState)
  {
   frameIndex = (byte) MainCanvas.scaleAngle(angle, frames.length, (stats.flags & 8) != 0);
  }
 }


 /**
  * An active override state always takes precedence over the primary state.
  */
 public final int getState()
 {
  if (0 != overrideState)
  {
   return overrideState;
  }


  return primaryState;
 }


 /**
  * Returns the third column of the first row for stateId, which callers use as the state's
  * duration. It returns 0 when no row matches, and setOverrideState treats 0 as not available.
  */
 public final int getStateParam(int stateId)
 {
  if (null == stats.stateTable)
  {
   return 0;
  }

  for (int idx = 0; idx < stats.stateTable.length; ++idx)
  {
   if (stateId == stats.stateTable[idx][0])
   {
    return stats.stateTable[idx][2];
   }
  }
  return 0;
 }


 // Steps along the segment; returns how much of it lies beyond the first blocked step, 0 if free.
 private int castSegment(int[] from, int[] to, int[] hitPos, int allowPartial)
 {
  // The step count is the segment length divided by the smaller of two GameCanvas2 values, rounded
  // up. Each step probes for an object at the interpolated point, and hitPos is left at the last
  // free step. For length 100 and step size 30 there are 4 steps; a hit on step 2 returns 100 -
  // 1*100/4 = 75.
  if (from[0] == to[0] && from[1] == to[1])
  {
   return 0;
  }

  int segLen = MainCanvas.approxLength(from[0] - to[0], from[1] - to[1]);
  int stepSize = Math.min(GameCanvas2.instance2.pendingCode, GameCanvas2.instance2.pendingArg);
  int steps = (segLen + stepSize - 1) / stepSize;
  MainCanvas.copyVec3(hitPos, from);

  for (int stepIdx = 1; stepIdx <= steps; ++stepIdx)
  {
   MainCanvas.lerpVec3(posTmp, from, to, 0, steps, stepIdx);
   // Projectile.setActive follows stats.steers only around the findTarget query and is reset to 0
   // right after it.
   Projectile.setActive(stats.steers ? 1 : 0);

   Object hit = GameCanvas2.instance2.findTarget(posTmp[0], posTmp[1], stats.radius, true, true, this, -1, stats.targetMask);
   Projectile.setActive(0);

   // A projectile whose flag bit is in ignoreMask does not block the sweep.
   if (null != hit && hit instanceof Projectile)
   {
    if (0 != (stats.ignoreMask & (1 << Projectile.flagBit)))
    {
     hit = null;
    }
   }

   if (null != hit)
   {
    return segLen - ((stepIdx - 1) * segLen / steps);
   }
   MainCanvas.copyVec3(hitPos, posTmp);
  }

  return 0;
 }


 /**
  * Runs the shooting controls unless an overlay is active. It refreshes the nearby list, cycles
  * the target on key 42, fires on key 8, switches slot on key 35, then updates the shared alarm
  * meter.
  */
 private void updateBehavior(int deltaTime, boolean isPlayerControlled)
 {
  if (GameCanvas2.instance2.isOverlayActive())
  {
   return;
  }



  searchTargets(true);

  if (MainCanvas.isPrevPressed(42) && (nearby.size() != 0))
  {
   ++nearbyIndex;

   if (nearbyIndex >= nearby.size())
   {
    nearbyIndex = 0;
   }
   target = (GameObject) nearby.elementAt(nearbyIndex);
  }

  // Firing also needs the caller's player-controlled argument. Without a target, the aim point is
  // 65536 ahead along heading.
  if (MainCanvas.isHeld(8) && isPlayerControlled)
  {
   if (null == target)
   {
    vecTmp[2] = 0;
    MainCanvas.setPolar(vecTmp, heading, 65536);
    MainCanvas.addVec3(vecTmp, vecTmp, pos);
   }
   else
   {
    MainCanvas.copyVec3(vecTmp, target.pos);

    // Past the alarm threshold, the shot has no spread and the target gets flag 131072, which
    // makes update kill it outright.
    if (isAlarmed())
    {
     target.flags |= 131072;
     Log.write("!!! HEADSHOT !!!");
    }
   }

   int spreadAmt = isAlarmed() ? 0 : 6881;
   fireAt(vecTmp, spreadAmt);
  }

  // Follows slotOrder when present, otherwise slot indexes in order, wrapping around: with three
  // slots and slot 2 selected, the next slot is 0.
  if (MainCanvas.isPrevPressed(35))
  {
   if (null != slotOrder)
   {
    for (int idx = 0; idx < slotOrder.length; ++idx)
    {
     if (selected == slotOrder[idx])
     {
      selectSlot(slotOrder[((idx + 1) % slotOrder.length)]);
      break;
     }
    }

   }
   else
   {
    selectSlot((selected + 1) % stats.slots.length);
   }

   if (getState() != 11)
   {
    setOverrideState(9);
   }
  }

  int deltaCopy = deltaTime;



  // The meter grows while no key is held and a kind-1 slot aims at a target whose type has a
  // default state other than -1. It wraps with modulo 1000, and any other frame resets it to 0.
  if (!MainCanvas.anyKeyHeld() && getSlotKind() == 1 && target != null && target.stats.defaultState() != -1)
  {
   alarmLevel = (alarmLevel + deltaCopy) % 1000;
  }
  else
  {
   alarmLevel = 0;
  }
 }


 /**
  * For a type 12 target, it sends an immediate request with the target's uid before clearing.
  * interactTarget must not be null when this is called.
  */
 protected final void cancelInteraction()
 {
  switch (interactTarget.stats.typeId)
  {
   case 12:
    GameCanvas2.instance2.interpolate(0, -1, 17, interactTarget.uid, 0);
   break;
  }

  interactProgress = 0;
  interactTarget = null;
 }


 private void drawNameTag(Graphics g, int yOffset, boolean flipH)
 {
  copyPosition(vecTmp, 1);
  GameCanvas2.drawOverlayIcon(g, 20 + vecTmp[0], (vecTmp[1]));
 }


 /**
  * Must run before draw shows the meter. With 4 icons the threshold is 750, and the icon index 4 *
  * level / 1000 reaches the last icon, 3, beyond it.
  */
 static void loadAlarmIcons()
 {
  alarmIcons = MainCanvas.getTiledClip(37)[0];
  alarmThreshold = 1000 - (1000 / alarmIcons.length);
 }


 private static boolean isAlarmed()
 {
  if (alarmLevel > alarmThreshold)
  {
   return true;
  }
  return false;
 }


 /**
  * Applies one command by id with two parameters, and every branch returns true. Ids 2, 6, 7, 13
  * and 19 are among those this class itself passes to interpolate.
  */
 public final boolean handleCommand(int cmdId, int p1, int p2)
 {
  switch (cmdId)
  {
   // Revives with full health and the idle state. dead is cleared first so that setPrimaryState
   // works again.
   case 15:
    health = stats.maxHealth();
    dead = false;
    setPrimaryState(1);

    if (stats.hasFlag(2048))
    {
     GameCanvas2.instance2.interpolate(0, uid, 16, 1, 0);
     GameCanvas2.instance2.interpolate(2500, uid, 16, 0, 0);
    }

   return true;

   case 12:
    changeStats(p1);
   return true;

   case 2:
    flashLength = p1;
    flashCounter = 0;
   return true;

   // p1 is a percentage of max health, so -50 removes half. A nonzero p2 lets the hit play the
   // hurt override.
   case 4:
    adjustHealth(p1 * stats.maxHealth() / 100, 0 != p2);
   return true;

   case 13:
    baseFlags = (byte) p1;

    if (p2 > 0)
    {
     GameCanvas2.instance2.refreshCamera();
    }
   return true;

   // Teleports. prevPos is set to the new position so the next tick's collision sweep does not run
   // from the old location.
   case 14:
    pos[0] = GameCanvas2.positiveMod(p1, p2);
    pos[1] = GameCanvas2.toWorldY(p1, p2);
    pos[2] = 0;
    GameCanvas2.instance2.processScript((byte) 5);
    GameCanvas2.instance2.processScript((byte) 4);
    MainCanvas.copyVec3(prevPos, pos);
    GameCanvas2.instance2.refreshCamera();
   return true;

   case 17:
    speedLimit = p1 * stats.speed / 100;
    targetSpeed = speedLimit;
   return true;

   case 5:
    flags |= p1;
   return true;

   case 6:
    flags &= ~p1;
   return true;

   // Flag 128 stops input movement and path following in tick. Setting it drops the object to
   // state 1 unless status 8 is present.
   case 18:
    if (p1 != 0)
    {
     flags |= 128;

     if (!hasStatus(8))
     {
      setPrimaryState(1);
      updateAnimation(0);
     }
    }
    else
    {
     flags &= ~128;
    }
   return true;

   case 16:
    if (p1 != 0)
    {
     flags |= 512;
     flashLength = 100;
    }
    else
    {
     flags &= ~512;
     flashLength = 0;
    }
    flashCounter = 0;
   return true;

   // With no other mode bit set, a straight two-node path from here to the given point is built.
   // Otherwise movement resumes on the existing path.
   case 8:
    mode |= 2;

    switch (mode)
    {
     case 2:
      int targetX = GameCanvas2.positiveMod(p1, p2);
      int targetY = GameCanvas2.toWorldY(p1, p2);
      path = new int[2][5];
      path[0][0] = pos[0];
      path[0][1] = pos[1];
      path[0][2] = 0;
      path[0][3] = 1;
      path[1][0] = targetX;
      path[1][1] = targetY;
      path[1][2] = 0;
      path[1][3] = 1;
      computePathLengths();
      setHeading(getPathHeadingAt(0));
      startMoving(); 
     break;

     default:
      applyModeFlag(2);
     break;
    }

   return true;

   case 9:
    setHeading(p1);
   return true;

   case 7:
    // Objects carrying flag 8, which adjustHealth sets on death, ignore state commands.
    if (0 != ((flags | stats.baseFlags) & 8))
    {
     return true;
    }

    if (0 == p2)
    {
     setPrimaryState(p1);
    }
    else
    {
     setOverrideState(p1);
    }

    updateAnimation(0);
   return true;

   default:
    if (0 != (abilities & 16))
    {

     boolean fired = false;

     if (3 == cmdId)
     {
      GameObject targetObj = GameCanvas2.instance2.getGreen(p1);
      fired = null != targetObj;

      if (fired)
      {
       if (1 == p2)
       {
        targetObj.setOverrideState(4);
       }
       fireAt(targetObj.pos, 0);
      }
     }
     else if (19 == cmdId)
     {
      // Moves up to slot[13] reserve rounds into the loaded count. The subtraction equals the
      // moved amount when the loaded count was 0 beforehand, as it is wherever this class calls
      // startReload.
      int slotIdx = p1;
      reloadTimers[slotIdx] += Math.min(ammo[slotIdx], stats.slots[slotIdx][13]);
      ammo[slotIdx] -= reloadTimers[slotIdx];
     }

     if (fired)
     {
      return true;
     }
    }
   return true;
  }
 }


 /**
  * Node 0 is the current position. Each further node reads a kind byte, two shorts converted to
  * world x and y, and one int that is skipped. The result is kept only when no path is set yet.
  */
 public final void readPathData(DataInputStream stream) throws IOException
 {
  int[][] newPath = new int[1 + stream.readByte()][5];
  newPath[0][3] = 1;
  newPath[0][0] = pos[0];
  newPath[0][1] = pos[1];
  newPath[0][2] = pos[2];

  for (int pi = 1; pi < newPath.length; ++pi)
  {
   newPath[pi][3] = stream.readByte();
   short newX = stream.readShort();
   short width = stream.readShort();
   newPath[pi][0] = GameCanvas2.positiveMod(newX, width);
   newPath[pi][1] = GameCanvas2.toWorldY(newX, width);
   stream.readInt();
  }

  if (path == null)
  {
   path = newPath;
   computePathLengths();
  }
 }


 /**
  * True when speed is zero or the path has reached a stop node.
  */
 private boolean isPathIdle()
 {
  if (0 != targetSpeed && !pathDone)
  {
   return false;
  }
  return true;
 }

 /**
  * Stores the running total in column 4, so node 0 stays at 0: segments of 50 and 60 give 50 and
  * 110. It also rewinds pathPos and clears pathDone.
  */
 private void computePathLengths()
 {
   pathLength = 0;
   pathPos = 0;
   pathDone = false;

   for (int idx = 1; idx < path.length; ++idx)
   {
    MainCanvas.subVec2(rectTmp, path[idx], path[idx - 1]);
    int segLength = MainCanvas.lengthVec2(rectTmp);
    pathLength += segLength;
    path[idx][4] = pathLength;
   }
  }


  /**
   * After clamping to the path, it returns the first node whose cumulative distance lies in
   * (fromDist, toDist], or null once a node lies past toDist. tick calls it repeatedly, restarting
   * from each returned node, to visit every node crossed in one step.
   */
  private int[] findPathSegment(int fromDist, int toDist)
  {
   if (null == path)
   {
    return null;
   }

   int rangeStart = Math.max(fromDist, 0);
   int rangeEnd   = Math.min(toDist, pathLength);

   for (int idx = 1; idx < path.length; ++idx)
   {
    if (rangeStart < path[idx][4] && rangeEnd >= path[idx][4])
    {
     return path[idx];
    }

    if (rangeEnd < path[idx][4])
    {
     return null;
    }
   }
   return null;
  }


  /**
   * Returns the direction of the segment that contains the given distance, or Integer.MIN_VALUE if
   * the distance is beyond the last node.
   */
  private int getPathHeadingAt(int distance)
  {
   for (int idx = 1; idx < path.length; ++idx)
   {
    if (distance <= path[idx][4])
    {
     MainCanvas.subVec2(vecTmp, path[idx], path[idx - 1]);
     return MainCanvas.angleOf(vecTmp);
    }
   }
   return Integer.MIN_VALUE;
  }



 public final void readExtras(DataInputStream stream) throws IOException
 {
  extras = new int[4];
  extras[0] = stream.readInt();
  extras[1] = stream.readInt();
  extras[2] = stream.readInt();
  extras[3] = stream.readInt();
 }
 /**
  * Mode bit 2 starts path movement. Bit 4 puts the turret in its searching phase until the object
  * appears on screen.
  */
 private void applyModeFlag(int flag)
 {
  mode |= flag;

  switch (flag)
  {
   case 2:
    startMoving();
   return;

   case 4:
    searching = true;
   break;
  }
 }
 private void startMoving()
 {
  targetSpeed = speedLimit;
  setPrimaryState(2);
 }


 /**
  * Builds a two-node path. tick refreshes its endpoints from this object and partner while mode
  * bits 2 and 16 are both set. The speed argument overrides the one startMoving sets.
  */
 protected final void startFollowing(GameObject target, int speed, int targetType)
 {
  path = new int[2][5];
  partner = target;
  path[0][3] = 1;
  path[1][3] = 1;
  path[0][2] = 0;
  path[1][2] = 0;
  startMoving();
  targetSpeed = speed;
  hitCounter = -1;
 }
 /**
  * Reserve ammo starts at slot[14], which addAmmo also uses as the cap. Loaded rounds start at
  * slot[13], the reload size.
  */
 private void initWeapons(int[] allySlots)
 {
  ammo = new int[stats.slots.length];
  reloadTimers= new int[stats.slots.length];

  for (int idx = 0; idx < ammo.length; ++idx)
  {
   ammo[idx] = stats.slots[idx][14];
   reloadTimers[idx] = stats.slots[idx][13];
  }

  slotOrder = allySlots;

  selectSlot(null == slotOrder ? 0 : slotOrder[0]);
 }
/**
 * Switching slots also swaps stats to the slot's type from slot[1].
 */
private void selectSlot(int slotIdx)
 {
  selected = slotIdx;
  changeStats(stats.slots[selected][1]);
 }

public final int getSelected()
 {
  return selected;
 }

 public final int getReloadTimer()
 {
  return reloadTimers[selected];
 }

 public final int getAmmo()
  {
   return ammo[selected];
  }

  private int getSlotKind()
  {
   return stats.slots[selected][0];
  }

  /**
   * Caps at slot[14]. If the slot had no reserve and nothing loaded, a reload is scheduled.
   * Returns whether the count changed, so a full slot returns false.
   */
  public final boolean addAmmo(int slotIdx, int amount)
  {
   int prevAmmo = ammo[slotIdx];
   ammo[slotIdx] = Math.min(ammo[slotIdx] + amount, stats.slots[slotIdx][14]);

   if (prevAmmo == 0 && reloadTimers[slotIdx] == 0)
   {
    startReload(slotIdx);
   }

   if (prevAmmo != ammo[slotIdx])
   {
    return true;
   }
   return false;
  }
 /**
  * Fires only when flag 4096 is clear and rounds are loaded. It faces the target and sets the
  * slot's override state. It then spawns sensor[4] bullets, or one bullet, from an offset muzzle
  * point, with random spread centred on zero and scaled by slot[12] / 65536. Only the first bullet
  * gets slot[3].
  */
 private boolean fireAt(int[] target, int spreadAngle)
 {
  if (0 == (flags & 4096) && 0 != reloadTimers[selected])
  {
   int[] slot = stats.slots[selected];

   MainCanvas.computeAngle(target[0] - pos[0], target[1] - pos[1]);
   setHeading(MainCanvas.wrapAngle(MainCanvas.angleOut));
   setOverrideState(slot[11]);

   offsetTmp[2] = slot[6];
   MainCanvas.setPolar(offsetTmp, heading + 102944, slot[5]);
   MainCanvas.addVec3(boundsTmp, offsetTmp, pos);

   int shotCount = (null == stats.sensor ? 1 : stats.sensor[4]);

   for (int shotIdx = 0; shotIdx < shotCount; ++shotIdx)
   {
    int spread = MainCanvas.randomInt(spreadAngle * 2) - spreadAngle;
    GameCanvas2.instance2.spawnBullet(slot[2], boundsTmp, MainCanvas.wrapAngle(heading + (spread * slot[12] / 65536)), uid, slot[4], shotIdx == 0 ? slot[3] : -1);
   }

   if (slot[7] != -1 && GameCanvas2.instance2.isEntityOnScreen(this) && !MainCanvas.isSoundPlaying(slot[7]))
    MainCanvas.signalSound(slot[7]);

   --reloadTimers[selected];

   // Flag 4096 blocks the next shot. interpolate is asked for command 6, which clears it, after a
   // delay derived from slot[8].
   if (slot[8] > 0)
   {
    flags |= 4096;
    GameCanvas2.instance2.interpolate(MainCanvas.fixedMul(slot[8], GameCanvas2.instance2.getFontByIndex(6)), uid, 6, 4096, 0);
   }

   // When the last loaded round is spent, a reload starts if reserve is left. With no reserve, it
   // moves to the first slot in slotOrder that has reserve, or stays put.
   if (0 == reloadTimers[selected])
   {
    if (ammo[selected] == 0)
    {
     // switch to the next slot that still has ammo
     if (null != slotOrder)
     {
      for (int idx = 0; idx < slotOrder.length; ++idx)
      {
       int newSlot = slotOrder[idx];

       if (ammo[newSlot] != 0)
       {
        selectSlot(newSlot);
        return true;
       }
      }
     }
     return true;
    }
    startReload(selected);
   }
   return true;
  }
  return false;
 }

 /**
  * Passes command 19 for the slot with delay slot[9]; handleCommand turns that command into loaded
  * rounds.
  */
 private void startReload(int slotIdx)
 {
  GameCanvas2.instance2.interpolate(stats.slots[slotIdx][9], uid, 19, slotIdx, 0);
 }

 /**
  * Candidates from the last full search. nearbyIndex is the one that key 42 cycles through.
  */
 private Vector nearby = new Vector();
private int     nearbyIndex;

 /**
  * Scans the objects from findPlayingSound for ones in range and within angleLimit of heading that
  * pass isValidTarget. With allTargets it collects every match, replaces nearby only when the list
  * changed, then targets the nearest. Otherwise it picks one: a later entity wins only if both its
  * rangeTo weight and its distance are strictly lower.
  */
 private    void searchTargets(boolean allTargets)
 {
  if (null == stats.allies)
  {
   return;
  }

  Vector newTargets = null;

  if (allTargets)
   newTargets = new Vector();
  else
    target = null;

  Vector soundEntities = GameCanvas2.instance2.findPlayingSound();
  int playingCount = soundEntities.size();
  int bestDist = Integer.MAX_VALUE;
  int bestWeight   = Integer.MAX_VALUE;

  for (int idx1 = 0; idx1 < playingCount; ++idx1)
  {
   GameObject entity = (GameObject) soundEntities.elementAt(idx1);

   if (entity == this)
    continue;

   // 520 combines bits 8 and 512, so objects with either bit are skipped. Ranged slots also skip
   // bit 262144.
   if (0 != ((entity.flags | entity.stats.baseFlags) & 520))
    continue;

   boolean isMelee = getSlotKind() == 0;

   if (!isMelee)
   {
    if (((entity.flags | entity.stats.baseFlags) & 262144) != 0)
    {
     continue;
    }
   }

   int weight = stats.rangeTo(entity.stats);
   if (weight >= bestWeight)
   {
    continue;
   }

   // Melee slots use a fixed range of 131072 instead of stats.searchRange.
   int searchRange = isMelee ? 131072 : stats.searchRange;
   int dist = entity.distanceToPoint(pos);

   if (dist > searchRange || dist >= bestDist)
   {
    continue;
   }


   MainCanvas.subVec3(vecTmp, entity.pos, pos);
   if (Math.abs(MainCanvas.angleDiff(MainCanvas.angleOf(vecTmp), heading)) <= stats.angleLimit)
   {
    if (isValidTarget(entity))
    {
     if (allTargets)
     {
      newTargets.addElement(entity);
     }
     else
     {
      target = entity;
      bestDist = dist;
      bestWeight = weight;
     }

     }
   }
   }

   if (!allTargets)
   {
    return;
   }

  if (listsDiffer(nearby, newTargets))
  {
   nearby = newTargets;
   target = null;
   bestDist = Integer.MAX_VALUE;

   for (int idx3 = 0; idx3 < nearby.size(); ++idx3)
   {
    GameObject t = (GameObject) nearby.elementAt(idx3);
    int curDist = distanceToPoint(t.pos);

    if (curDist < bestDist)
    {

     nearbyIndex = idx3;
     target = t;
     bestDist = curDist;
    }
   }
  }
 }

 private boolean isValidTarget(GameObject entity)
{
   if (entity == null)
   {
    return false;
   }

   if (!GameCanvas2.instance2.scene.hasLineOfSight(pos, entity.pos, null))
   {
    return true;
   }

   return false;
}

 /**
  * Compares by reference and order, so the same objects in a different order count as different.
  */
 private static boolean listsDiffer(Vector oldList, Vector newList)
 {
  if (oldList.size() != newList.size())
  {
   return true;
  }

  for (int idx = 0; idx < oldList.size(); ++idx)
  {
   if (oldList.elementAt(idx) != newList.elementAt(idx))
   {
    return true;
   }
  }

  return false;
 }

 public final String toString()
 {
  StringBuffer sb = new StringBuffer();
  sb.append("m_iUID: ").append(uid).append(" m_stats: ").append(stats.toString());
  return sb.toString();
 }


 private boolean hasAbility(int bit)
 {
  if (0 != (abilities & 1 << bit))
  {
   return true;
  }
  return false;
 }


 /**
  * Mask -1 always passes. Otherwise a bit in either the instance flags or the type's flags is
  * enough.
  */
 final boolean hasStatus(int mask)
 {
  if (-1 == mask)
  {
   return true;
  }

  if (0 == (flags & mask) && !stats.hasFlag(mask))
  {
   return false;
  }
  return true;
 }


 /**
  * Unknown indexes and the current type are ignored. prevState is zeroed so that updateAnimation
  * reloads frames from the new type's table.
  */
 private void changeStats(int typeIndex)
 {
  ActorType newStats = GameCanvas2.instance2.getActorType(typeIndex);

  if (null != newStats && newStats != stats)
  {
   stats = newStats;
   prevState = 0;
   updateAnimation(0);
   speedLimit = stats.speed;
   targetSpeed = stats.speed;
  }
 }


 /**
  * Positive amounts heal up to max health. Negative amounts damage only living objects without
  * flags 1 or 0x200, optionally playing override state 5, and reaching 0 runs the death sequence.
  * Returns whether health changed.
  */
 final boolean adjustHealth(int amount, boolean react)
 {
  short prevHealth = health;

  // part of incoming damage is soaked up by the shared budget
  if ((stats.baseFlags & 0x800) != 0)
  {
   // Example: with a budget of 30 and amount -100, 66% gives -66, which is clamped to -30. The
   // budget drops to 0 and -70 is applied. With no budget nothing is absorbed, and healing is
   // never absorbed.
   int absorbed = Math.min(0, Math.max(-sharedDamageBudget, amount * 66 / 100));
   sharedDamageBudget += absorbed;
   amount = amount - absorbed;
  }

  if (amount >= 0)
  {
   health = (short) Math.min(health + amount, stats.maxHealth());
  }
  else if (health > 0 && ((flags | stats.baseFlags) & 1) == 0 && ((flags | stats.baseFlags) & 0x200) == 0)
  {
   if (react && 5 != getState())
   {
    setOverrideState(5);
   }

   health += amount;

   if (health <= 0)
   {
    // The death state's duration sets both requests: command 2 with 100 after removeDelay, which
    // is halved for ability 0x40, and a request naming this uid after the full time.
    int deathTime = getStateParam(3);
    int removeDelay = deathTime;

    if (0 != (abilities & 0x40))
    {
     removeDelay /= 2;
    }

    Log.write(new StringBuffer().append("Die: ").append(this).toString());
    health = 0;
    // dead is cleared so both state setters accept the death state, then set again to lock it.
    dead = false;
    setOverrideState(0);
    setPrimaryState(3);
    dead = true;
    flags |= 8;
    flags |= 2;

    if (-1 != linkedSlot)
    {
     GameCanvas2.instance2.assignSlot(linkedSlot, false, 0, this);
     linkedSlot = -1;
    }

    GameCanvas2.instance2.interpolate(removeDelay, uid, 2, 100, 0);
    GameCanvas2.instance2.interpolate(deathTime, -1, 0, uid, 0);
    GameCanvas2.instance2.onEntityDied(this);
   }
  }

  if (prevHealth != health)
  {
   return true;
  }
  return false;
 }


 /**
  * For ability 0x400, it spawns the explosion effect and sound. If the radius is nonzero, it
  * pushes and damages every other object within explosion[0]. Kills are then counted in
  * GameCanvas2 stats slots 3 and 2 by type flag, unless flag 0x80000 is present.
  */
 final void onDestroyed()
 {
  if (0 != (abilities & 0x400))
  {
   int[] explosion = stats.explosion;

   if (-1 != explosion[3])
   {
    GameCanvas2.createEffect(explosion[3], pos, this);
   }
   MainCanvas.signalSound(explosion[4]);

   int blastRadius = explosion[0];

   if (0 != blastRadius)
   {
    Vector entities = GameCanvas2.instance2.findPlayingSound();
    int count = entities.size();

    for (int idx = 0; idx < count; ++idx)
    {
     GameObject other = (GameObject) entities.elementAt(idx);

     if (other != this)
     {
      int dist;

      if ((dist = MainCanvas.approxLength(other.pos[0] - pos[0], other.pos[1] - pos[1])) <= blastRadius)
      {
       // push and damage fall off with distance from the centre
       vecTmp[2] = 0;
       MainCanvas.subVec2(vecTmp, other.pos, pos);
       MainCanvas.divVec(vecTmp, vecTmp, 0 == dist ? 1 : dist);
       // Example: radius 100 and distance 25 give a falloff of 75. That means 75% of explosion[2]
       // as damage, after resistance for damage type -1, and a push scaled the same way.
       int falloff = blastRadius - dist;
       MainCanvas.scaleVec(vecTmp, vecTmp, MainCanvas.fixedMul(explosion[1], MainCanvas.fixedDiv(falloff, blastRadius)));
       other.addVelocity(vecTmp);
       other.adjustHealth(-other.applyResistance(-1, explosion[2] * falloff / blastRadius), true);
      }
     }
    }
   }
  }

  if (((flags | stats.baseFlags) & 0x80000) != 0)
  {
   return;
  }

  if ((stats.flags & 0x100) != 0)
  {
   GameCanvas2.instance2.stats[3]++;
  }

  if ((stats.flags & 0x80) != 0)
  {
   GameCanvas2.instance2.stats[2]++;
  }
 }


 /**
  * Reacts to a hit by attackerUid. Flag 131072, set by an alarmed shot, kills at once and counts
  * the kill in stats slot 4. In mode 4 the object turns on the attacker when rangeTo rates it
  * reachable, unless the current target's type has a zero second entry in allies.
  */
 final void update(int attackerUid)
 {
  if (0 != ((flags | stats.baseFlags) & 131072))
  {
   changeStats(stats.defaultState());
   adjustHealth(-health, true);
   GameCanvas2.instance2.stats[4]++;
   return;
  }

  switch (mode)
  {
   case 4:
   {
    GameObject attacker = GameCanvas2.instance2.getGreen(attackerUid);

    if (target != attacker && stats.rangeTo(attacker.stats) != Integer.MAX_VALUE)
    {
     boolean retarget = true;

     if (null != stats.allies && null != target)
     {
      for (int o = 0; o < stats.allies.length; ++o)
      {
       if (target.stats.typeId == stats.allies[o][0])
       {
        retarget = stats.allies[o][1] != 0;
        break;
       }
      }
     }

     if (retarget)
     {
      target = attacker;
     }
    }

   break;
   }

   default:
   break;
  }
 }


 /**
  * Impulses apply only with ability 0x200; tick applies and damps the resulting velocity.
  */
 public final void addVelocity(int[] impulse)
 {
  if (0 != (abilities & 0x200))
  {
   MainCanvas.addVec3(velocity, velocity, impulse);
  }
 }


 /**
  * Per-frame order: save prevPos and count down timers; move forward for flag 0x2000; handle input
  * and interaction (ability 8); follow paths and fire the turret (0x20, 0x40); apply physics
  * (0x200); sweep for collisions from prevPos (4); animate (1). Finally it records state and
  * heading for the next frame's change checks.
  */
 public final void tick(int dt)
 {
  MainCanvas.copyVec3(prevPos, pos);
  cooldown = Math.max(0, cooldown - dt);

  if (overrideTimer > 0)
  {
   overrideTimer = Math.max(0, overrideTimer - dt);

   if (0 == overrideTimer)
   {
    setOverrideState(0);
   }
  }

  if (0 != flashLength)
  {
   flashCounter += dt;
  }

  // Moves stats.speed per 1000 dt units along heading, whatever the input.
  if (((flags | stats.baseFlags) & 0x2000) != 0)
  {
   MainCanvas.setAngleOutputs(heading, stats.speed * dt / 1000);
   storePosition(pos[0] + MainCanvas.outX, pos[1] + MainCanvas.outY, pos[2]);
   setPrimaryState(2);
  }

  // player control and interaction
  if (0 != (abilities & 8))
  {
   if (((flags | stats.baseFlags) & 8) != 0)
   {
    if (interactTarget != null && interactProgress != 0)
    {
     cancelInteraction();
    }
   }
   else
   {
    boolean moved = false;

    // A new interaction target is searched only when none is in progress. The first object wins
    // that lacks flag 8, lacks 0x100 unless it also has 0x400, and is close enough for its type.
    if (0 == interactProgress)
    {
     if (0 != stats.speed && ((flags | stats.baseFlags) & 0x80) == 0 && !GameCanvas2.instance2.isOverlayActive())
     {
      int dir = MainCanvas.getInputDirection();

      if (Integer.MIN_VALUE != dir)
      {
       setHeading(dir);
       MainCanvas.setAngleOutputs(dir, stats.speed * dt / 1000);
       storePosition(pos[0] + MainCanvas.outX, pos[1] + MainCanvas.outY, pos[2]);
       setPrimaryState(2);
       moved = true;
      }
      else
      {
       setPrimaryState(1);
      }
     }

     interactTarget = null;
     Vector entities = GameCanvas2.instance2.findPlayingSound();
     int count = entities.size();

     for (int idx = 0; idx < count; ++idx)
     {
      GameObject other = (GameObject) entities.elementAt(idx);

      if (other != this)
      {
       boolean canInteract;
       int otherFlags = other.flags | other.stats.baseFlags;

       if ((otherFlags & 8) == 0 && ((otherFlags & 0x100) == 0 || (otherFlags & 0x400) != 0))
       {
        switch (other.stats.typeId)
        {
         case 12:
          canInteract = distanceTo(other) < 98304;
         break;

         case 52:
          canInteract = distanceTo(other) < 2 * stats.radius;
         break;

         default:
          if (0 != (other.abilities & 0x80))
          {
           canInteract = 0 == other.cooldown && distanceTo(other) < other.stats.radius + 98304;
           break;
          }
          canInteract = false;
         break;
        }
       }
       else
       {
        canInteract = false;
       }

       if (canInteract)
       {
        interactTarget = other;
        break;
       }
      }
     }
    }

    if (null != interactTarget)
    {
     int prevProgress = interactProgress;

     if (1000 != interactProgress)
     {
      // Starting needs a press of key 8 without an overlay, or a target with flag 0x10, which
      // starts by itself. Keys are reset afterwards so the press does not also fire.
      if (interactProgress == 0)
      {
       if (MainCanvas.isPressed(8) && !GameCanvas2.instance2.isOverlayActive() || ((interactTarget.flags | interactTarget.stats.baseFlags) & 0x10) != 0)
       {
        MainCanvas.resetKeys();
        interactProgress = 1;
       }
      }

      switch (interactTarget.stats.typeId)
      {
       case 12:
        if (interactProgress > 0)
        {
         int dir = MainCanvas.getInputDirection();

         // A type 12 interaction ends when input points in a direction other than the target's
         // heading.
         if (Integer.MIN_VALUE != dir && dir != interactTarget.heading)
         {
          interactProgress = 1000;
         }
        }
       break;

       default:
        if (0 != (interactTarget.abilities & 0x80))
        {
         if (1 == interactProgress)
         {
          // The variant cycles through interactInfo[0] values. A spawned object's current state
          // duration becomes the target's cooldown.
          int variant = ++interactTarget.hitCounter % interactTarget.stats.interactInfo[0];
          GameCanvas2.instance2.interpolate(0, -1, 17, interactTarget.uid, variant);
          int spawnType;

          if ((spawnType = interactTarget.stats.interactInfo[1]) >= 0)
          {
           GameObject spawned = GameCanvas2.instance2.spawnEntity(spawnType, false, 0, interactTarget.pos);
           interactTarget.cooldown = spawned.getStateParam(spawned.getState());
          }
          interactProgress = 1000;
         }
        }
       break;
      }

      interactProgress = Math.max(0, Math.min(1000, interactProgress));

      // Runs once, on the tick the interaction starts.
      if (interactProgress > 0 && prevProgress == 0)
      {
       switch (interactTarget.stats.typeId)
       {
        case 12:
         setHeading(interactTarget.heading);
         applyPosition(interactTarget.pos);
         MainCanvas.copyVec3(prevPos, pos);
         GameCanvas2.instance2.interpolate(0, -1, 17, interactTarget.uid, 1);
        break;

        case 52:
        {
         MainCanvas.signalSound(10);
         interactTarget.setOverrideState(6);
         interactTarget.flags |= 0x100;
         interactTarget.baseFlags = 1;
         int duration = interactTarget.getStateParam(6);
         GameCanvas2.instance2.interpolate(duration, -1, 0, interactTarget.uid, 0);
         // Command 13 is passed with the current baseFlags before they are zeroed, so they return
         // when the duration ends.
         GameCanvas2.instance2.interpolate(duration, uid, 13, baseFlags, 0);
         baseFlags = 0;
         interactProgress = 1000;
        break;
        }

        default:
        break;
       }
      }
     }

     if (null != interactTarget)
     {
      switch (interactTarget.stats.typeId)
      {
       case 12:
        if (interactProgress > 0)
        {
         applyPosition(interactTarget.pos);
         setPrimaryState(11);
         updateBehavior(dt, true);

         // updateBehavior can install an override state, so flag 2 is set only while state 11 is
         // still the effective state.
         if (11 == getState())
         {
          flags |= 2;
          break;
         }
         flags &= ~2;
        }
       break;

       default:
       break;
      }

      // The interaction ends when finished, or when progress fell back to 0 from a started value.
      if (interactProgress == 1000 || interactProgress == 0 && prevProgress > 0)
      {
       cancelInteraction();
      }
     }
    }

    if (interactProgress == 0)
    {
     if (moved)
     {
      searchTargets(true);
     }
     else
     {
      // updateBehavior is told it is player-controlled only when there is no interaction target,
      // so key 8 near an interactable does not fire.
      updateBehavior(dt, interactTarget == null);
     }
    }
   }
  }

  // path following and automatic attacks
  if (0 != (abilities & 0x60))
  {
   if (((flags | stats.baseFlags) & 8) == 0)
   {
    // Follow mode needs mode bits 2 and 16 together. When path is cleared, the object takes
    // partner's position array and sends a request carrying hitCounter.
    if (18 == (mode & 0x12))
    {
     if (null == path)
     {
      setPrimaryState(1);
      mode &= ~0x12;
      pos = partner.pos;
      GameCanvas2.instance2.interpolate(0, -1, 32, hitCounter, 0);
     }
     else
     {
      path[0][0] = pos[0];
      path[0][1] = pos[1];
      path[1][0] = partner.pos[0];
      path[1][1] = partner.pos[1];
      computePathLengths();
     }
    }

    if (2 == (mode & 2))
    {
     if (((flags | stats.baseFlags) & 0x80) == 0)
     {
      if (null == path)
      {
       setPrimaryState(1);
       mode = 0;

       if (0 != (abilities & 0x40))
       {
        mode = 4;
       }
      }
      else
      {
       boolean arrived;

       if (!isPathIdle())
       {
        // Progress grows by targetSpeed per 1000 dt units. Crossed nodes act by kind: kind 2 wraps
        // the distance modulo pathLength, and kind 4 stops at the node and sets pathDone. Example:
        // with length 110, at 100 and advancing 20, a kind-2 node at 110 wraps the distance to 10.
        int newPos = pathPos + targetSpeed * dt / 1000;

        for (int[] node = findPathSegment(pathPos, newPos); null != node && !pathDone; node = findPathSegment(node[4], newPos))
        {
         switch (node[3])
         {
          case 2:
           newPos %= pathLength;
          break;

          case 4:
           newPos = node[4];
           pathDone = true;
          break;

          default:
          break;
         }
        }

        pathPos = Math.max(0, Math.min(pathLength, newPos));

        for (int idx = 1; idx < path.length; ++idx)
        {
         if (pathPos <= path[idx][4])
         {
          // Position is interpolated between the two nodes around pathPos, using their cumulative
          // distances as the range.
          MainCanvas.lerpVec3(pos, path[idx - 1], path[idx], path[idx - 1][4], path[idx][4], pathPos);
          break;
         }
        }

        setHeading(getPathHeadingAt(pathPos));
        arrived = targetSpeed < 0 && pathPos == 0 || targetSpeed > 0 && pathPos == pathLength;
       }
       else
       {
        arrived = false;
       }

       // Clearing path makes the next tick set the object idle and reset mode, keeping mode 4 for
       // ability 0x40.
       if (arrived)
       {
        path = null;
       }
       else
       {
        setPrimaryState(isPathIdle() ? 1 : 2);
       }
      }
     }
    }

    if (4 == (mode & 4))
    {
     // A searching turret waits until it is on screen, then loads its burst time and first
     // cooldown from sensor.
     if (searching)
     {
      if (GameCanvas2.instance2.isEntityOnScreen(this))
      {
       searching = false;
       burstTimer = stats.sensor[1];
       cooldown = stats.sensor[3];
      }
     }
     else if (0 == cooldown)
     {
      if (null == target)
      {
       searchTargets(false);
      }
      else if (((target.flags | target.stats.baseFlags) & 8) != 0)
      {
       target = null;
      }
      else if (!isValidTarget(target))
      {
       target = null;
      }

      if (null != target)
      {
       int[] sensor = stats.sensor;

       // burstTimer counts firing time down. Once it goes negative, the burst ends with an
       // optional state 13, a reloaded timer and a cooldown of sensor[2].
       if (burstTimer < 0)
       {
        int duration;

        if ((duration = getStateParam(13)) > 0)
        {
         setPrimaryState(13);
         GameCanvas2.instance2.interpolate(duration, uid, 7, 1, 0);
        }
        burstTimer = sensor[1];
        cooldown = sensor[2];
       }
       else
       {
        burstTimer -= dt;
        fireAt(target.pos, sensor[0]);
       }
      }
     }
    }
   }
  }

  if (0 != (abilities & 0x200))
  {
   if (0 != dt)
   {
    int[] physics = stats.physics;
    // velocity has velocity times -physics[1] added to it, then pos moves by velocity scaled by
    // physics[0] / dt * 1000. The integer division happens first, so physics[0] = 100 and dt = 30
    // give 3000.
    MainCanvas.mulVec3(vecTmp, velocity, -physics[1]);
    MainCanvas.addVec3(velocity, velocity, vecTmp);
    MainCanvas.scaleVec3(vecTmp, velocity, physics[0] / dt * 1000);
    MainCanvas.addVec3(pos, pos, vecTmp);
   }
  }

  // collision: step back to the last free point and try sliding along the diagonals
  if (0 != (abilities & 4))
  {
   int overlap;

   if ((overlap = castSegment(prevPos, pos, dirTmp, -1)) > 0)
   {
    // normalTmp holds the blocked remainder of the move before pos is pulled back to the last free
    // point.
    MainCanvas.subVec3(normalTmp, pos, dirTmp);
    applyPosition(dirTmp);
    boolean blocked = true;

    if (stats.steers)
    {
     int bestOverlap = Integer.MAX_VALUE;

     for (int idx = 0; idx < normals.length; ++idx)
     {
      int along;

      // Only diagonals with a positive dot product against the remainder are tried. A slide is
      // kept if it is cut shorter than its length and is the best so far, and a fully free slide
      // ends the search.
      if ((along = MainCanvas.dotVec(normals[idx], normalTmp)) > 0)
      {
       MainCanvas.scaleVec(vecTmp, normals[idx], along);
       MainCanvas.addVec2(rectTmp, dirTmp, vecTmp);
       int slideOverlap;

       if ((slideOverlap = castSegment(dirTmp, rectTmp, vecTmp, -1)) < along && slideOverlap < bestOverlap)
       {
        applyPosition(vecTmp);
        bestOverlap = slideOverlap;

        if (0 == slideOverlap)
        {
         blocked = false;
         break;
        }
       }
      }
     }
    }

    // A stuck object goes idle. Objects with ability 0x20 or 0x40 do so only while in path or
    // turret mode.
    if (blocked)
    {
     if (0 != (abilities & 0x60))
     {
      if (0 != (mode & 2))
      {
       setPrimaryState(1);
      }

      if (0 != (mode & 4))
      {
       setPrimaryState(1);
      }
     }
     else
     {
      setPrimaryState(1);
     }
    }
   }
  }

  if (0 != (abilities & 1))
  {
   updateAnimation(dt);
  }

  prevState = getState();
  prevHeading = heading;
 }


 /**
  * Draws nothing with flag 0x20 or during the hidden half of a blink: with flashLength 100,
  * counter values 0 to 99 hide the object and 100 to 199 show it.
  */
 public final void draw(Graphics g, byte layer)
 {
  if (((flags | stats.baseFlags) & 0x20) != 0)
  {
   return;
  }

  if (0 != flashLength && 0 == flashCounter / flashLength % 2)
  {
   return;
  }

  if (0 != (abilities & 1))
  {
   short[] clip;

   if (layer == animId && (null != frames && 0 != frames.length) && (clip = frames[frameIndex]).length != 0)
   {
    // The tick maps onto the clip's frames: frameLength 400, 4 frames and tick 250 give frame 2.
    short frame = clip[frameTick * clip.length / frameLength];
    copyPosition(posTmp, 1);
    // below ground level only the part above the surface is drawn
    boolean sunken = pos[2] < 0;

    if (sunken)
    {
     MainCanvas.saveClip(g, clipRect);
     // The clip is the sprite bounds shifted by the depth (pos[2] >> 12), so only the part above
     // the surface is drawn. The old clip is restored after drawing.
     MainCanvas.getSpriteBounds(frame, posTmp[0], posTmp[1] + (pos[2] >> 12), clipRectOut, 0);
     MainCanvas.setClip(g, clipRectOut);
    }

    GameCanvas2.drawSprite(g, frame, posTmp[0], posTmp[1]);

    if (sunken)
    {
     MainCanvas.restoreClip(g, clipRect);
    }
   }
  }

  if (0 != (abilities & 8))
  {
   if (layer == 4)
   {
    GameObject aimed;

    // The alarm icon is shown over a target without flag 0x40000 while no interaction is active,
    // or while the interaction is with a type 12 object.
    if ((interactTarget == null || interactTarget.stats.typeId == 12)
      && ((aimed = target) != null && ((aimed.flags | aimed.stats.baseFlags) & 0x40000) == 0))
    {
     aimed.copyPosition(vecTmp, 1);
     MainCanvas.drawIcon(g, alarmIcons[alarmIcons.length * alarmLevel / 1000], vecTmp[0], vecTmp[1] - 20);
    }

    if (null != interactTarget && 1000 != interactProgress)
    {
     copyPosition(vecTmp, 1);

     switch (interactTarget.stats.typeId)
     {
      case 12:
       if (interactProgress == 0)
       {
        drawNameTag(g, 4, true);
       }
      return;

      case 52:
       if (interactProgress == 0)
       {
        drawNameTag(g, 4, true);
        return;
       }
      break;

      default:
       if (0 != (interactTarget.abilities & 0x80))
       {
        drawNameTag(g, 4, true);
       }
      break;
     }
    }
   }
  }
 }


 /**
  * Replaces the old state's ActorType.stateFlags bits with the new state's bits in flags; state 0
  * has no bits. Has no effect once dead.
  */
 private void setPrimaryState(int state)
 {
  if (state != primaryState && !dead)
  {
   if (0 != primaryState)
   {
    flags &= ~ActorType.stateFlags[primaryState];
   }

   primaryState = state;

   if (0 != primaryState)
   {
    flags |= ActorType.stateFlags[primaryState];
   }
  }
 }


 /**
  * A nonzero state needs a positive table duration, which restarts overrideTimer even when the
  * state is unchanged. State 0 clears the override. Has no effect once dead.
  */
 private void setOverrideState(int state)
 {
  if (dead)
  {
   return;
  }

  if (state != 0)
  {
   int duration;

   if ((duration = getStateParam(state)) <= 0)
   {
    return;
   }
   overrideTimer = duration;
  }

  if (state != overrideState)
  {
   if (0 != overrideState)
   {
    flags &= ~ActorType.stateFlags[overrideState];
   }

   overrideState = state;

   if (0 != overrideState)
   {
    flags |= ActorType.stateFlags[overrideState];
   }
  }
 }


 /**
  * Hit test for ability 2. Shape 0 is a circle of stats.radius. Shapes 1 and 2 are a box reaching
  * radius in x and height in y. Other shapes never hit.
  */
 public final boolean containsPoint(int x, int y, int z)
 {
  if (0 == (abilities & 2))
  {
   return false;
  }

  offsetTmp[0] = x;
  offsetTmp[1] = y;
  offsetTmp[2] = z;

  switch (stats.shape)
  {
   case 0:
    boundsTmp[0] = pos[0];
    boundsTmp[1] = pos[1];
    boundsTmp[2] = stats.radius;
   return MainCanvas.inCircle(boundsTmp, offsetTmp);

   case 1:
   case 2:
    clipRect[0] = pos[0] - stats.radius;
    clipRect[2] = pos[0] + stats.radius;
    clipRect[1] = pos[1] - stats.height;
    clipRect[3] = pos[1] + stats.height;
   return MainCanvas.inRect(clipRect, offsetTmp);

   default:
   return false;
  }
 }


 /**
  * Tests the segment against the circle of stats.radius around pos. It rejects endpoints 11862016
  * or more away, and segments whose endpoint squared distances exceed the squared length plus
  * twice the squared radius. The entry is proj minus the root of the discriminant, on a 0..segSq
  * scale, interpolated between from and to. The normal is the hit point minus the centre, divided
  * by the radius.
  */
 public final boolean intersectsSegment(int[] from, int[] to, int[] hitPos, int[] hitNormal)
 {
  if (0 == stats.radius)
  {
   return false;
  }

  MainCanvas.subVec2(dirTmp, to, from);
  MainCanvas.subVec2(posTmp, pos, from);
  MainCanvas.subVec2(deltaTmp, pos, to);
  int distFrom = MainCanvas.approxLength(posTmp[0], posTmp[1]);
  int distTo = MainCanvas.approxLength(deltaTmp[0], deltaTmp[1]);

  if (distFrom < 11862016 && distTo < 11862016)
  {
   int fromSq = MainCanvas.dotVec(posTmp, posTmp);
   int toSq = MainCanvas.dotVec(deltaTmp, deltaTmp);
   int segSq = MainCanvas.dotVec(dirTmp, dirTmp);
   int radiusSq = MainCanvas.fixedMul(stats.radius, stats.radius);

   if (fromSq + toSq - radiusSq * 2 > segSq)
   {
    return false;
   }

   // With no outputs requested, the coarse test is the answer.
   if (null == hitNormal && null == hitPos)
   {
    return true;
   }

   if (segSq == 0)
   {
    return false;
   }

   // A segment that starts inside the circle hits at its start.
   if (fromSq < radiusSq)
   {
    MainCanvas.copyVec3(hitPos, from);
    return true;
   }

   int proj;

   if ((proj = MainCanvas.dotVec(posTmp, dirTmp)) < 0)
   {
    return false;
   }

   int disc;
   int entry;

   if ((disc = radiusSq - fromSq + MainCanvas.fixedMul(proj, MainCanvas.fixedDiv(proj, segSq))) > 0 && (entry = proj - MainCanvas.fixedSqrt(disc)) >= 0 && entry <= segSq)
   {
    if (null != hitPos)
    {
     MainCanvas.lerpVec3(hitPos, from, to, 0, segSq, entry);

     if (null != hitNormal)
     {
      MainCanvas.subVec2(hitNormal, hitPos, pos);
      MainCanvas.divVec(hitNormal, hitNormal, stats.radius);
     }
    }
    return true;
   }
   return false;
  }
  return false;
 }


 /**
  * With ability 0x2000, the amount is scaled by the percentage listed for damageType, and becomes
  * 0 if the type has no entry: an entry (-1, 50) turns 80 into 40. Without the ability, the amount
  * passes unchanged.
  */
 public final int applyResistance(int damageType, int amount)
 {
  if (0 != (abilities & 0x2000))
  {
   int percent = 0;

   for (int idx = 0; idx < stats.resistances.length; ++idx)
   {
    if (damageType == stats.resistances[idx][0])
    {
     percent = stats.resistances[idx][1];
     break;
    }
   }
   return amount * percent / 100;
  }
  return amount;
 }
}
