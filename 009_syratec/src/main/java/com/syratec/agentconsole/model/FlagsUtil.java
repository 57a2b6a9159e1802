/*
 * Bit-flag helpers over two forms: boolean arrays, where a flag is an index, and long values,
 * where a flag is a bit position from 0 to 63. The long methods return a new value and leave the
 * argument unchanged, so callers must reassign the result. The array setters write into the given
 * array, while createFlags, mergeFlags and the two-array unset return new arrays. castFlags packs
 * an array into longs, and asName maps ConnectorFlags constants to display names.
 */
package com.syratec.agentconsole.model;

import java.util.HashSet;
import java.util.Set;

public class FlagsUtil {
    private FlagsUtil() {}

    /**
     * Long bit positions are valid from 0 to 63 inclusive.
     */
    private static void checkValue(int bit) {
        checkValue(bit, 64);
    }

    /**
     * A bad index throws IllegalArgumentException with no message; for arrays, maxLen is the array
     * length.
     */
    private static void checkValue(int bit, int maxLen) {
        if (bit < 0 || bit >= maxLen) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Bounds are checked against flags.length, so an index outside the array gives
     * IllegalArgumentException rather than ArrayIndexOutOfBoundsException.
     */
    public static boolean isSet(boolean[] flags, int flag) {
        checkValue(flag, flags.length);
        return flags[flag];
    }

    public static boolean isNotSet(boolean[] flags, int flag) {
        return !isSet(flags, flag);
    }

    public static void set(boolean[] flags, int flag) {
        set(flags, flag, true);
    }

    public static void unset(boolean[] flags, int flag) {
        set(flags, flag, false);
    }

    public static void set(boolean[] flags, int flag, boolean enable) {
        checkValue(flag, flags.length);
        flags[flag] = enable;
    }

    /**
     * Each bit is written into the array directly, so a bad index throws after the earlier bits
     * are already set.
     */
    public static void setFlags(boolean[] flags, boolean enable, int... bits) {
        for (int bit : bits) {
            set(flags, bit, enable);
        }
    }

    /**
     * Packs flag i into bit i%64 of word i/64, rounding the word count up; e.g. 70 flags give two
     * longs, the second holding flags 64 to 69 in bits 0 to 5.
     */
    public static long[] castFlags(boolean[] flags) {
        int arraySize = flags.length / 64;
        if (flags.length % 64 != 0) {
            arraySize++;
        }

        long[] result = new long[arraySize];
        int index = 0;
        int arrayIndex = 0;
        long value = 0L;
        for (boolean flag : flags) {
            value = set(value, index++, flag);

            // Once 64 flags are consumed, the full word is stored and the accumulator restarts at
            // 0.
            if (index == 64) {
                result[arrayIndex++] = value;
                value = 0;
                index = 0;
            }
        }
        // Store the last, partially filled word
        if (index != 0) {
            result[arrayIndex] = value;
        }

        return result;
    }

    /**
     * Every listed bit must be below size, or IllegalArgumentException is thrown.
     */
    public static boolean[] createFlags(int size, int... bits) {
        boolean[] flags = new boolean[size];

        for (int bit : bits) {
            FlagsUtil.set(flags, bit);
        }
        return flags;
    }

    /**
     * The result is as long as the longest input and ORs each position; e.g. [true,false] and
     * [false,false,true] give [true,false,true]. With no arrays, the result is empty.
     */
    public static boolean[] mergeFlags(boolean[]... set) {
        int len = 0;
        for (int i = 0; i < set.length; i++) {
            int length = set[i].length;
            if (len < length) {
                len = length;
            }
        }

        boolean[] res = new boolean[len];
        for (int i = 0; i < set.length; i++) {
            for (int j = 0; j < set[i].length; j++) {
                res[j] = res[j] || set[i][j];
            }
        }

        return res;
    }

    /**
     * Clears, in a copy, each position set in unset, looking only up to the shorter length.
     * Positions past the end of unset keep their original value.
     */
    public static boolean[] unset(boolean[] original, boolean[] unset) {
        boolean[] res = original.clone();

        int c = original.length < unset.length ? original.length : unset.length;
        for (int i = 0; i < c; i++) {
            if (unset[i]) {
                res[i] = false;
            }
        }

        return res;
    }

    public static boolean isSet(long flags, int bit) {
        checkValue(bit);
        // Shift binds tighter than &, so only the single bit at that position is tested.
        return (flags & 1L << bit) != 0L;
    }

    /**
     * An empty bit list returns true, and any bit outside 0 to 63 throws.
     */
    public static boolean isSetAll(long flags, int... bits) {
        for (int bit : bits) {
            if (isNotSet(flags, bit)) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty bit list returns false.
     */
    public static boolean isSetAny(long flags, int... bits) {
        for (int bit : bits) {
            if (isSet(flags, bit)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isNotSet(long flags, int bit) {
        checkValue(bit);
        return (flags & 1L << bit) == 0L;
    }

    public static long set(long flags, int bit) {
        checkValue(bit);
        return flags | 1L << bit;
    }

    public static long unset(long flags, int bit) {
        checkValue(bit);
        return flags & ~(1L << bit);
    }

    public static long set(long flags, int bit, boolean enable) {
        return enable ? set(flags, bit) : unset(flags, bit);
    }

    /**
     * Bits outside 0 to 63 are skipped without error, unlike set, which throws.
     */
    public static long setFlags(long flags, boolean enable, int... bits) {
        for (int bit : bits) {
            if (bit >= 0 && bit <= 63) {
                flags = set(flags, bit, enable);
            }
        }

        return flags;
    }

    /**
     * Treats bits 64 to 127 as positions in a second long, e.g. bit 70 becomes position 6; other
     * bits are ignored.
     */
    public static long setFlags2(long flags, boolean enable, int... bits) {
        for (int bit : bits) {
            if (bit >= 64 && bit <= 127) {
                flags = set(flags, bit - 64, enable);
            }
        }

        return flags;
    }

    /**
     * Treats bits 128 to 191 as positions in a third long, e.g. bit 130 becomes position 2; other
     * bits are ignored.
     */
    public static long setFlags3(long flags, boolean enable, int... bits) {
        for (int bit : bits) {
            if (bit >= 128 && bit <= 191) {
                flags = set(flags, bit - 128, enable);
            }
        }

        return flags;
    }

    /**
     * Unlike the varargs form, no range filter is applied here, so an out-of-range bit throws.
     */
    public static long setFlags(long flags, boolean enable, Integer[] bits) {
        for (int bit : bits) {
            flags = set(flags, bit, enable);
        }

        return flags;
    }

    /**
     * Scans all 64 positions; e.g. 0b101 gives {0, 2}. HashSet gives no iteration order.
     */
    public static Set<Integer> getSetFlags(long flags) {
        Set<Integer> result = new HashSet<>();

        for (int i = 0; i < 64; i++) {
            if (isSet(flags, i)) {
                result.add(i);
            }
        }

        return result;
    }

    public static long toggle(long flags, int bit) {
        return isSet(flags, bit) ? unset(flags, bit) : set(flags, bit);
    }

    /**
     * A bit listed twice is toggled back to its starting value.
     */
    public static long toggleFlags(long flags, int... bits) {
        for (int bit : bits) {
            flags = toggle(flags, bit);
        }

        return flags;
    }

    /**
     * Flag 0 is written first, so the string reads left to right from index 0.
     */
    public static String asString(boolean[] bitSet) {
        StringBuilder b = new StringBuilder(bitSet.length);

        for (boolean bit : bitSet) {
            b.append(bit ? "1" : "0");
        }

        return b.toString();
    }

    // Maps a flag bit to its name
    public static String asName(int flag) {
        // Case labels must be distinct compile-time constants, so each ConnectorFlags value used
        // here needs its own constant value. Any value not listed returns UNKNOWN.
        switch (flag) {
            case ConnectorFlags.WEB_TYPE_FLAG:
                return "WEB_TYPE_FLAG";
            case ConnectorFlags.JAVA_TYPE_FLAG:
                return "JAVA_TYPE_FLAG";
            case ConnectorFlags.SERVER_FLAG:
                return "SERVER_FLAG";
            case ConnectorFlags.AGENT_FLAG:
                return "AGENT_FLAG";
            case ConnectorFlags.OPEN_BROWSER_FLAG:
                return "OPEN_BROWSER_FLAG";
            case ConnectorFlags.ON_CONNECTED_FLAG:
                return "ON_CONNECTED_FLAG";
            case ConnectorFlags.ON_ACCEPTED_FLAG:
                return "ON_ACCEPTED_FLAG";
            case ConnectorFlags.ON_DISCONNECTED_FLAG:
                return "ON_DISCONNECTED_FLAG";
            case ConnectorFlags.ON_DISPOSITIONED_FLAG:
                return "ON_DISPOSITIONED_FLAG";
            case ConnectorFlags.MANUALLY_STARTED:
                return "MANUALLY_STARTED";
            case ConnectorFlags.OPEN_NEW_BROWSER:
                return "OPEN_NEW_BROWSER";
            case ConnectorFlags.ON_CRM_SELECTED_FLAG:
                return "ON_CRM_SELECTED_FLAG";
            case ConnectorFlags.USE_POST_METHOD:
                return "USE_POST_METHOD";
            case ConnectorFlags.ADD_WORKSHEET:
                return "ADD_WORKSHEET";
            case ConnectorFlags.ON_WARM_TRANSFER_INITIATED_FLAG:
                return "ON_WARM_TRANSFER_INITIATED_FLAG";
            case ConnectorFlags.ON_PREVIEW_FLAG:
                return "ON_PREVIEW_FLAG";
            case ConnectorFlags.OPEN_EXTERNAL_BROWSER:
                return "OPEN_EXTERNAL_BROWSER";
            case ConnectorFlags.ALLOW_DURING_PREVIEW_FLAG:
                return "ALLOW_DURING_PREVIEW_FLAG";
            case ConnectorFlags.ON_CHAT_ARRIVAL:
                return "ON_CHAT_ARRIVAL";
            case ConnectorFlags.ON_CHAT_TRANSFER:
                return "ON_CHAT_TRANSFER";
            case ConnectorFlags.ON_CHAT_TERMINATION:
                return "ON_CHAT_TERMINATION";
            case ConnectorFlags.ON_CHAT_CLOSE:
                return "ON_CHAT_CLOSE";
            case ConnectorFlags.ON_EMAIL_ARRIVAL:
                return "ON_EMAIL_ARRIVAL";
            case ConnectorFlags.ON_EMAIL_TRANSFER:
                return "ON_EMAIL_TRANSFER";
            case ConnectorFlags.ON_EMAIL_TERMINATION:
                return "ON_EMAIL_TERMINATION";
            case ConnectorFlags.ON_EMAIL_CLOSE:
                return "ON_EMAIL_CLOSE";
            case ConnectorFlags.REUSE_SINGLE_CONNECTOR_TAB:
                return "REUSE_SINGLE_CONNECTOR_TAB";
            case ConnectorFlags.ON_CHAT_DISPOSITIONED:
                return "ON_CHAT_DISPOSITIONED";
            case ConnectorFlags.ON_EMAIL_DISPOSITIONED:
                return "ON_EMAIL_DISPOSITIONED";
            default:
                return "UNKNOWN";
        }
    }
}
