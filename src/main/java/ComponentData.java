/*
 * Holds the data for one component type, filled by read from a DataInputStream: a type, an
 * optional reference whose ComponentData values are copied first, a level, two flag words, and
 * then a counted list of tagged sections that each fill their own fields. Each tag read sets bit
 * (1 << tag) in m_availableComponents, and getLevel tests that mask for tag 7. Arrays copied from
 * a referenced object are shared with it, not duplicated, and sections read afterwards replace the
 * copied values. The other methods answer queries from the loaded fields: a scaled level, flag
 * tests, an emote row index, a tag 18 percentage and an icon id.
 */
import java.io.DataInputStream;
import java.io.IOException;

// **************************************************************************************
//
//                                         class ComponentData
//
// **************************************************************************************
public final class ComponentData {
        
        /**
         * This value is read from the component data stream.
         */
        public byte m_type = -1;
        
        /**
         * Flag word tested by hasFlagA; bit 0x800 also selects the first scaling case in getLevel
         * and makes isSpecial true.
         */
        public int m_info_1;
        
        /**
         * Flag word tested by hasFlagB.
         */
        public int m_info_2;
        
        /**
         * Raw level as read; callers get it through getLevel, which may scale it.
         */
        private short m_level;
        
        /**
         * Bit mask of the tags this object has read or copied, where tag n sets bit (1 << n), so
         * tag 7 sets 0x80.
         */
        public int m_availableComponents;
        
        /**
         * Tag 0 rows of four values: three ints and a short, where a stored 0 in column 2 becomes
         * Integer.MAX_VALUE.
         */
        public int[][] m_views;
        
        public byte m_spawnC;
        
        public byte m_actionC;
        
        public byte m_state;
        
        public int m_val;
        
        public int m_targetVal;
        
        public int m_time;
        
        public int m_delay;
        
        public boolean m_loop;
        
        public int m_angle;
        
        public boolean m_enabled;
        
        private int m_els = 0;
        
        /**
         * Tag 4 rows of exactly 15 ints each.
         */
        public int[][] m_arms;
        
        public int[] m_APs;
        
        public int[] m_idle;
        
        public int[] m_stats;
        
        public int m_defRate;
        
        public byte m_odds;
        
        public short[] m_reactions;
        
        public int[] m_baseStats;
        
        public int[] m_weight;
        
        /**
         * Tag 15 rows of a type value and a 0 or 1 flag; indexOfType searches column 0.
         */
        public int[][] m_emotes;
        
        public int m_minDamage;
        
        public int m_maxDamage;
        
        public byte m_color;
        
        public short[] m_trails;
        
        /**
         * Tag 18 rows of two ints, searched by statScale on column 0 with column 1 returned.
         */
        public int[][] m_combatResonse;
        
        public static int[] m_items;
        
        public static int[] m_responses;
       
        
        ComponentData() {
        }
        
        public final String toString() {
                return "m_type " + m_type;
        }
        
        // **************************************************************************************
        // ReadCCData
        // **************************************************************************************
        public final void read(final DataInputStream is) throws IOException {
                // The type is stored as an int in the stream but kept as a byte, so only its low 8
                // bits survive.
                m_type = (byte) is.readInt();
                final int for_data_id_reference = is.readInt();
                // A reference of -1 means no base data. Otherwise the referenced values are copied
                // before the tagged sections are read, so that any section present in this stream
                // overrides the inherited value.
                if (-1 != for_data_id_reference) {
                        assignComponents(ChapterGame.current.getUnitType(for_data_id_reference));
                }
                // Level and the two flag words are read after the copy and are never inherited.
                m_level = is.readShort();
                m_info_1 = is.readInt();
                m_info_2 = is.readInt();
                // The section count comes first, and each section begins with its int tag; the tag
                // fixes how many bytes follow, so every case must consume exactly its section.
                final short l_tag_count = is.readShort();
                for (int tag_index = 0; tag_index < l_tag_count; ++tag_index) {
                        final int tag = is.readInt();
                        readCCDataComponent(is, tag);
                }
        }
        
        /**
         * Copies every tagged field and the tag mask from ccdata, but not m_type, m_level or the
         * flag words. Array fields are copied as references, so a later change to an element is
         * seen by both objects.
         */
        private void assignComponents(final ComponentData ccdata) {
                ConsoleLog.print("AssignComponents: " + m_type + " from "
                                + ccdata.m_type);
                m_availableComponents = ccdata.m_availableComponents;
                m_views = ccdata.m_views;
                m_spawnC = ccdata.m_spawnC;
                m_actionC = ccdata.m_actionC;
                m_state = ccdata.m_state;
                m_val = ccdata.m_val;
                m_targetVal = ccdata.m_targetVal;
                m_time = ccdata.m_time;
                m_delay = ccdata.m_delay;
                m_loop = ccdata.m_loop;
                m_angle = ccdata.m_angle;
                m_enabled = ccdata.m_enabled;
                m_els = ccdata.m_els;
                m_arms = ccdata.m_arms;
                m_APs = ccdata.m_APs;
                m_idle = ccdata.m_idle;
                m_stats = ccdata.m_stats;
                m_defRate = ccdata.m_defRate;
                m_odds = ccdata.m_odds;
                m_reactions = ccdata.m_reactions;
                m_baseStats = ccdata.m_baseStats;
                m_weight = ccdata.m_weight;
                m_emotes = ccdata.m_emotes;
                m_minDamage = ccdata.m_minDamage;
                m_maxDamage = ccdata.m_maxDamage;
                m_color = ccdata.m_color;
                m_trails = ccdata.m_trails;
                m_combatResonse = ccdata.m_combatResonse;
        }
        
        private void readCCDataComponent(final DataInputStream is, final int tag)
                        throws IOException {
                switch (tag) {
                        // Reads two bytes held as ints, then a short row count and that many rows.
                        case 0: // CCD_COMPONENT_CDAYS
                                m_spawnC = (byte) is.readInt();
                                m_actionC = (byte) is.readInt();
                                m_views = new int[is.readShort()][];
                                for (int ss = 0; ss < m_views.length; ++ss) {
                                        m_views[ss] = new int[4];
                                        m_views[ss][0] = is.readInt();
                                        m_views[ss][1] = is.readInt();
                                        m_views[ss][2] = is.readInt(); // distance 1
                                        m_views[ss][3] = is.readShort();
                                        // A stored distance of 0 becomes Integer.MAX_VALUE, so a
                                        // row read as 0 holds 2147483647 afterwards.
                                        if (0 == m_views[ss][2]) {
                                                m_views[ss][2] = Integer.MAX_VALUE;
                                        }
                                }
                                break;
                        case 1: // CCD_COMPONENT_CC
                                m_state = (byte) is.readInt();
                                m_val = is.readInt();
                                m_targetVal = is.readInt();
                                // For states 0 and 1 the target is forced to the current value, so
                                // val 5 and target 9 with state 1 ends as target 5; other states
                                // keep the target read from the stream.
                                switch (m_state) {
                                        case 0:
                                        case 1:
                                                m_targetVal = m_val;
                                                m_availableComponents |= 0x01 << tag;
                                                break;
                                        default:
                                                m_availableComponents |= 0x01 << tag;
                                                break;
                                }
                                break;
                        case 2: // CCD_COMPONENT_CC_RANGE
                                m_time = is.readInt();
                                m_delay = is.readInt();
                                m_loop = is.readBoolean();
                                break;
                        case 3: // CCD_COMPONENT_UNROTATE
                                // Tags 3, 9 and 14 carry no data; the mask bit set after the
                                // switch still records them.
                                break;
                        case 4: // CCD_COMPONENT_SHADOW
                                // A short row count followed by 15 ints per row, read row by row.
                                m_arms = new int[is.readShort()][15];
                                for (int ss = 0; ss < m_arms.length; ++ss) {
                                        for (int x = 0; x < 15; ++x) {
                                                m_arms[ss][x] = is.readInt();
                                        }
                                }
                                break;
                        case 5: // CCD_COMPONENT_SPIN
                                m_angle = is.readInt();
                                m_enabled = is.readBoolean();
                                m_els = is.readInt();
                                break;
                        case 6: // CCD_COMPONENT_NUM1
                                m_APs = new int[3];
                                for (int ss = 0; ss < m_APs.length; ++ss) {
                                        m_APs[ss] = is.readInt();
                                }
                                break;
                        case 7: // CCD_COMPONENT_NUM2
                                m_stats = new int[5];
                                for (int ss = 0; ss < m_stats.length; ++ss) {
                                        m_stats[ss] = is.readInt();
                                }
                                break;
                        case 8: // CCD_COMPONENT_NUM3
                                m_idle = new int[2];
                                for (int ss = 0; ss < m_idle.length; ++ss) {
                                        m_idle[ss] = is.readInt();
                                }
                                break;
                        case 9: // CDC_COMPONENT_MATERIALS
                                break;
                        case 10: // CCD_COMPONENT_DRAG
                                m_defRate = is.readInt();
                                break;
                        case 11: // CCD_COMPONENT_REACTIONS
                                m_odds = is.readByte();
                                m_reactions = new short[is.readShort()];
                                for (int i = 0; i < m_reactions.length; ++i) {
                                        m_reactions[i] = is.readShort();
                                }
                                break;
                        case 12: // CCD_COMPONENT_ABILITIES
                                m_baseStats = new int[2];
                                for (int i = 0; i < m_baseStats.length; ++i) {
                                        m_baseStats[i] = is.readInt();
                                }
                                break;
                        case 13: // CCD_COMPONENT_VALUES
                                m_weight = new int[5];
                                for (int i = 0; i < m_weight.length; ++i) {
                                        m_weight[i] = is.readInt();
                                }
                                break;
                        case 14: // CCD_COMPONENT_KEYWORDS
                                break;
                        case 15: // CCD_COMPONENT_IDENTITIES
                                m_minDamage = is.readInt();
                                m_maxDamage = is.readInt();
                                // Each row is an int followed by a boolean stored as 1 or 0.
                                m_emotes = new int[is.readShort()][2];
                                for (int i = 0; i < m_emotes.length; ++i) {
                                        m_emotes[i][0] = is.readInt();
                                        m_emotes[i][1] = is.readBoolean() ? 1 : 0;
                                }
                                break;
                        case 17: // CCD_COMPONENT_SPIN_RANDOM
                                m_color = (byte) is.readInt();
                                // The length and layout of this array are decided by
                                // GameScreen.readShortArray.
                                m_trails = GameScreen.readShortArray(is);
                                break;
                        case 18: // CCD_COMPONENT_COMBAT_RESPONSES
                                // A short pair count, then two ints per pair in row order.
                                m_combatResonse = new int[is.readShort()][2];
                                for (int z = 0; z < m_combatResonse.length; z++) {
                                        for (int y = 0; y < 2; y++) {
                                                int value = is.readInt();
                                                m_combatResonse[z][y] = value;
                                        }
                                }
                                break;
                }
                
                // Runs for every tag, including ones with no case, which read no data but still
                // set their bit.
                m_availableComponents |= 0x01 << tag;
        }
        
        /**
         * Picks a scaling case in priority order: flag 0x800 in m_info_1 gives 0, type 15 gives 1,
         * a loaded tag 7 (mask bit 0x80) gives 3, type 21 gives 4. Only the first match counts, so
         * a type 15 object with flag 0x800 uses case 0. With no match the raw level is returned
         * unchanged.
         */
        final short getLevel() {
                int ABILITY_TYPE = -1;
                if (hasFlagA(0x800)) ABILITY_TYPE = 0;
                else if (15 == m_type) ABILITY_TYPE = 1;
                else if (0 != ((1 << 7) & m_availableComponents)) ABILITY_TYPE = 3;
                else if (21 == m_type) ABILITY_TYPE = 4;
                if (-1 != ABILITY_TYPE) {
                        // The product from GameScreen.fixedMul is narrowed to short.
                        return (short) GameScreen.fixedMul(m_level, ChapterGame.current.getDifficultySetting(ABILITY_TYPE));
                }
                return m_level;
        }
        
        /**
         * Returns the index of the first m_emotes row whose first value equals ccdata's type, or
         * Integer.MAX_VALUE when there is no match or no tag 15 data.
         */
        final int indexOfType(final ComponentData ccdata) {
                if (null != m_emotes) {
                        for (int x = 0; x < m_emotes.length; ++x) {
                                if (m_emotes[x][0] == ccdata.m_type) {
                                        return x;
                                }
                        }
                }
                return Integer.MAX_VALUE;
        }
        
        /**
         * Percentage for the given type from the tag 18 pairs. The first matching pair wins, and
         * a type with no pair gives 0.
         */
        final int statScale(final int type) {
                // Linear scan in stream order, so the earliest pair for a type shadows later ones.
                for (int x = 0; x < m_combatResonse.length; ++x) {
                        if (type == m_combatResonse[x][0]) {
                                return m_combatResonse[x][1];
                        }
                }
                return 0;
        }
        
        /**
         * Same test that selects scaling case 0 in getLevel.
         */
        final boolean isSpecial() {
                return hasFlagA(0x800);
        }
        
        /**
         * Assigns icon for the Component considering its type.
         * 
         * @return "Icon" identifier. Return -1 if no icon.
         */
        final int getIconId() {
                // Only these five types map to an icon; every other type falls through to -1.
                switch (m_type) {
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
                                break;
                }
                return -1;
        }
        
        /**
         * Identifies if "m_info_1" has the given flag (-1 always matches)
         */
        final boolean hasFlagA(int flag) {
                // Any single shared bit is enough, so flag 0x3 matches m_info_1 0x2; -1 matches
                // even when m_info_1 is 0.
                if (-1 == flag) {
                        return true;
                } else if (0 != (m_info_1 & flag)) {
                        return true;
                }
                return false;
        }
        
        /**
         * Identifies if "m_info_2" has the given flag (-1 always matches)
         */
        final boolean hasFlagB(int flag) {
                // Same rule as hasFlagA, applied to m_info_2.
                if (-1 == flag) {
                        return true;
                } else if (0 != (m_info_2 & flag)) {
                        return true;
                }
                return false;
        }
}
