/*
 * Loads a unit template from a binary DataInputStream and answers queries about it. readFrom reads
 * the type, can copy every component field from a base template obtained through
 * Game.instance.getUnitTemplate, then reads id, flags and health followed by a counted list of
 * component records; readField parses each record by its number and sets bit (1 << number) in
 * state. readTables fills two static 15-slot tables from the same kind of stream. The query
 * methods test state, flags, triggers and costs, and getSpeedIndex scales id by a factor taken
 * from the game.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Unit template with its components, read from a data stream
 */
public final class Unit {

    /**
     * Unit type
     */
    public byte type = -1;
    /*
     * Mask of components read
     */ public int state;
    /*
     * Flag bits
     */ public int flags;
    /**
     * Read directly in readFrom and returned scaled or unscaled by getSpeedIndex.
     */
    protected short id;
    public int health;
    /**
     * Each row holds three ints; a stored 0 in the third slot is replaced by 0x7FFFFFFF while
     * reading.
     */
    public int[][] frames;
    public byte team;
    // Weapons
    public byte weapon;
    public int ammo;
    public int cooldown;
    public int speed;
    public int range;
    public boolean visible;
    public int armor;
    public boolean alive;
    public int score = 0;
    /**
     * Each row holds exactly 15 ints.
     */
    public int[][] routes;
    public int[] spawnPoints;
    public int[] stats;
    public int[] links;
    public int[] modifiers;
    public int radius;
    public int tier;
    /**
     * Rows of { target type, 1 or 0 from a stored boolean }.
     */
    public int[][] triggers;
    // Pairs of { type, cost }
    public int[][] costs;

    Unit() {
    }

    public final String toString() {
        return "m_type "
                + type;
    }

    /**
     * Copies state and every component field but not type, id, flags or health, which readFrom
     * reads right after. The array fields are assigned by reference, so this unit and the base
     * share the same arrays.
     */
    public final void copyFrom(Unit from) {
        Debug.log("AssignComponents: " + type + " from " + from.type);

        state = from.state;
        frames = from.frames;
        team = from.team;
        weapon = from.weapon;
        ammo = from.ammo;
        cooldown = from.cooldown;
        speed = from.speed;
        range = from.range;
        visible = from.visible;
        armor = from.armor;
        alive = from.alive;
        score = from.score;
        routes = from.routes;
        spawnPoints = from.spawnPoints;
        stats = from.stats;
        links = from.links;
        modifiers = from.modifiers;
        triggers = from.triggers;
        radius = from.radius;
        tier = from.tier;
        costs = from.costs;
    }

    /**
     * Per-type tables, 15 entries each
     */
    public static int[] tableA;
    public static int[] tableB;

    /**
     * Reads a count and then (t, a, b) records; records with t equal to 15 are skipped, and any
     * other t must be within 0..14. Both tables are reallocated on each call, so types that are
     * not listed read as 0.
     */
    public static final void readTables(DataInputStream is) throws IOException {
        tableA = new int[15];
        tableB = new int[15];
        for (short j = is.readShort(); j > 0; j--) {
            int t = is.readInt();
            int a = is.readInt();
            int b = is.readInt();
            if (15 == t) {
                continue;
            }
            tableA[t] = a;
            tableB[t] = b;
        }
    }

    public final void readFrom(DataInputStream is) throws IOException {
        type = (byte) is.readInt();
        // Read base template
        int first = is.readInt();
        // -1 means no base template; otherwise that template must already be available from the
        // game when this runs.
        if (-1 != first) {
            Unit base = Game.instance.getUnitTemplate(first);
            copyFrom(base);
        }
        id = is.readShort();
        flags = is.readInt();
        health = is.readInt();
        // Serialized components
        for (short j = is.readShort(); j > 0; j--) {
            readField(is, is.readInt());
        }
    }

    /**
     * Each case reads exactly the bytes of its component; unlisted numbers such as 3, 8 or 12 read
     * nothing, so the stream must not carry data for them. Whatever the number, its bit is set in
     * state at the end.
     */
    protected final void readField(DataInputStream is, final int field) throws IOException {
        switch (field) {
            case 0:
                team = (byte) is.readInt();
                frames = new int[is.readShort()][];
                for (int j = 0; j < frames.length; j++) {
                    frames[j] = new int[3];
                    frames[j][0] = is.readInt();
                    frames[j][1] = is.readInt();
                    frames[j][2] = is.readInt();
                    if (0 == frames[j][2]) {
                        frames[j][2] = 0x7FFFFFFF;
                    }
                }
                break;

            case 1:
                // Weapons
                weapon = (byte) is.readInt();
                ammo = is.readInt();
                cooldown = is.readInt();
                // For weapon 0 or 1 the stored cooldown is replaced by ammo, so ammo 30 gives
                // cooldown 30; all three ints are consumed either way.
                switch (weapon) {
                    case 0:
                    case 1:
                        cooldown = ammo;
                        // Fallthrough
                    default:
                        state |= (1 << field);
                        break;
                }
                break;
            case 2:
                speed = is.readInt();
                range = is.readInt();
                visible = is.readBoolean();
                break;
            case 4:
                routes = new int[is.readShort()][15];
                for (int j = 0; j < routes.length; j++) {
                    for (int k = 0; k < 15; k++) {
                        routes[j][k] = is.readInt();
                    }
                }
                break;
            case 5:
                armor = is.readInt();
                alive = is.readBoolean();
                score = is.readInt();
                break;

            case 6:
                stats = new int[5];
                for (int j = 0; j < 5; j++) {
                    stats[j] = is.readInt();
                }
                break;

            case 7:
                spawnPoints = new int[2];
                for (int j = 0; j < 2; j++) {
                    spawnPoints[j] = is.readInt();
                }
                break;

            case 9:
                links = new int[2];
                for (int j = 0; j < 2; j++) {
                    links[j] = is.readInt();
                }
                break;

            case 10:
                modifiers = new int[5];
                for (int j = 0; j < 5; j++) {
                    modifiers[j] = is.readInt();
                }
                break;

            case 11:
                radius = is.readInt();
                tier = is.readInt();
                // Triggers
                triggers = new int[is.readShort()][2];
                for (int j = 0; j < triggers.length; j++) {
                    // Target type
                    triggers[j][0] = is.readInt();
                    triggers[j][1] = is.readBoolean() ? 1 : 0;
                }
                break;

            case 13:
                costs = new int[is.readShort()][2];
                for (int j = 0; j < costs.length; j++) {
                    for (int k = 0; k < 2; k++) {
                        costs[j][k] = is.readInt();
                    }
                }
                break;

            default:
                break;
        }
        state |= (1 << field);
    }

    /**
     * Returns the id, scaled by the game's factor for this kind of unit
     */
    final short getSpeedIndex() {
        final int carrier;
        {
            int c = -1;
            if (hasFlagBit()) {
                c = 0;
            } else if (15 == type) {
                c = 1;
            } else if (isCarrier()) {
                c = 3;
            } else if (21 == type) {
                c = 4;
            }
            carrier = c;
        }
        if (-1 != carrier) {
            return (short) Engine.mul(id, Game.instance.getScale(carrier));
        }
        return id;
    }

    final boolean hasFlagBit() {
        return hasFlag(2048);
    }

    final boolean isCarrier() {
        // 0x40 is 1 << 6, the bit readField sets once component 6 (stats) is read or inherited.
        if (0 != (state & 0x40)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first trigger whose target type equals the target's type;
     * Integer.MAX_VALUE when there are no triggers or no match, so a miss compares greater than
     * any real index.
     */
    final int findTriggerIndex(final Unit target) {
        if (null != triggers) {
            for (int j = 0; j < triggers.length; j++) {
                if (triggers[j][0] == target.type) {
                    return j;
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    final int getFlagCode() {
        // Same tests as isCarrier and hasFlagBit, since 0x800 equals 2048.
        if ((0 != (state & 0x40))
                || (0 != (flags & 0x800))) {
            return 24;
        }
        return -1;
    }

    final int getTypeCode() {
        switch (type) {
            case 2:
                return 26;
            case 23:
                return 40;
            case 24:
                return 41;
            case 39:
                return 65;
            case 60:
                return 66;

            default:
                return -1;
        }
    }

    /**
     * costs must be non-null, meaning component 13 was read or inherited; the first pair with a
     * matching type wins, and 0 is returned when none matches.
     */
    final int findCost(final int type) {
        for (int j = 0; j < costs.length; j++) {
            if (type == costs[j][0]) {
                return costs[j][1];
            }
        }
        return 0;
    }

    /**
     * -1 means no requirement and always passes; otherwise any shared bit is enough, so flags 0x0C
     * passes hasFlag(0x05) through bit 0x04.
     */
    final boolean hasFlag(final int flag) {
        if (-1 == flag) {
            return true;
        }
        if (0 != (flags & flag)) {
            return true;
        }
        return false;
    }
}
