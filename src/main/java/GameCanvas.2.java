/*
 * Runs the game's canvas and a set of static helpers shared by the rest of the game. The run loop
 * requests a repaint roughly every 110 ms while running is set and not paused. paint then hands
 * the state on top of stateStack to handleState, overlays rain in state 40, draws the interface
 * and clears the per-frame key flags. Visibility changes and long gaps between frames both go
 * through pause and resume. The helpers cover array conversion, copying, sorting and searching by
 * element code, little-endian byte packing, a 15-slot object pool, fixed-point sine, cosine and
 * square root, and a resource-pack reader that preloads entries or streams them forward only.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Everything except lastPaintTime and the Canvas/Runnable callbacks is static, so a single canvas
 * instance is assumed to drive this shared state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] presetValues = {50, 30, 24, 58, 43};
    private static String[] textLines = null;
    static byte[][] byteTables;
    static byte[] byteBuffer;
    private static String[] messages;
    private static byte[][] rawData;
    public static boolean globalFlag;
    static Graphics currentGraphics;
    /**
     * Shared with code outside this class; nothing here reads or writes it.
     */
    static int sharedInt;
    static int[] sharedInts;
    private static Layer cachedLayer;
    public static boolean running;
    private static boolean painting;
    private static Thread thread;
    static Sprite mainSprite;
    private static Sprite secondarySprite;
    private static int transitionStep;
    static int transitionSteps;
    private static boolean transitionReversed;
    /**
     * Holds 15 pooled objects; clearPool, markPoolUnused and findFreeObject walk exactly 15 slots,
     * so the array must be at least that long.
     */
    private static Object[] objectPool;
    /**
     * Parallel to objectPool: 0 means empty, -1 means occupied and free for reuse, 1 means
     * occupied and locked.
     */
    private static byte[] poolStates;
    private static final Random random;
    /**
     * The only instance field; paint uses it to measure the time since the previous frame, and 0
     * means no frame has been painted yet.
     */
    private long lastPaintTime;
    static int frameCount;
    /**
     * paint and resume set this to true; nothing in this class reads it back.
     */
    private static boolean repaintRequested;
    private static boolean paused;
    private static int packEntryCount;
    private static int packReadIndex;
    /**
     * Absolute entry offsets read from the pack header; entry i spans offsets[i] to offsets[i +
     * 1], so the last offset only marks the end.
     */
    private static int[] packOffsets;
    /**
     * Non-null only after a preloading openPack; readPackEntry streams from packStream when this
     * is null.
     */
    private static byte[][] packData;
    private static InputStream packStream;
    /**
     * Stack of state ids; the element at stateIndex is the current state that paint, pause and
     * resume test against.
     */
    private static int[] stateStack;
    private static int stateIndex;
    private static Sprite tertiarySprite;
    /**
     * keysPressed, keysReleased and keyCode last for a single frame: paint zeroes them after
     * drawing, while keysHeld keeps bits until they are released.
     */
    static int keysPressed;
    static int keysHeld;
    private static int keysReleased;
    static int keyCode;
    /**
     * dropX, dropY, splashX, splashY and dropKinds each hold 16 entries indexed together by the
     * rain loop in paint; coordinates stay within 0..207.
     */
    private static int[] dropX;
    private static int[] dropY;
    private static int[] splashY;
    private static int[] splashX;
    private static byte[] dropKinds;
    private static boolean rainMoving;
    private static int flashDelay;
    static boolean raining;
    private static int auxIndex;
    private static int auxValue;
    private static boolean fullRedraw;

    /**
     * Converts an int array of up to four dimensions: type 0 gives bytes,
     * type 1 gives shorts and type 2 returns the source unchanged.
     */
    private static Object convertArray(Object source, int targetType) {
        // Recurses one dimension at a time, so only the one-dimensional case actually converts
        // values, through arrayCopy's narrowing path. For example, an int[][] becomes a byte[][]
        // of rows that were each converted separately.
        int dimensions = arrayDimensions(source);
        Object result = null;
        switch (targetType) {
            case 0:
                switch (dimensions) {
                    case 1:
                        {
                            int[] values = (int[]) source;
                            byte[] converted = new byte[values.length];
                            // Narrowing keeps the low bits, so 300 becomes the byte 44 (300 - 256)
                            // and -1 stays -1.
                            arrayCopy(values, 0, converted, 0, values.length);
                            result = converted;
                            break;
                        }
                    case 2:
                        {
                            int[][] values = (int[][]) source;
                            byte[][] converted = new byte[values.length][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (byte[]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    case 3:
                        {
                            int[][][] values = (int[][][]) source;
                            byte[][][] converted = new byte[values.length][][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (byte[][]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    case 4:
                        {
                            int[][][][] values = (int[][][][]) source;
                            byte[][][][] converted = new byte[values.length][][][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (byte[][][]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 1:
                switch (dimensions) {
                    case 1:
                        {
                            int[] values = (int[]) source;
                            short[] converted = new short[values.length];
                            // Same narrowing into 16 bits: 70000 becomes the short 4464 (70000 -
                            // 65536).
                            arrayCopy(values, 0, converted, 0, values.length);
                            result = converted;
                            break;
                        }
                    case 2:
                        {
                            int[][] values = (int[][]) source;
                            short[][] converted = new short[values.length][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (short[]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    case 3:
                        {
                            int[][][] values = (int[][][]) source;
                            short[][][] converted = new short[values.length][][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (short[][]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    case 4:
                        {
                            int[][][][] values = (int[][][][]) source;
                            short[][][][] converted = new short[values.length][][][];
                            for (int i = 0; i < values.length; i++) {
                                converted[i] = (short[][][]) convertArray(values[i], targetType);
                            }
                            result = converted;
                            break;
                        }
                    default:
                        break;
                }
                break;
            // Type 2 hands back the same array object rather than a copy, so any write to the
            // result also changes the source.
            case 2:
                result = source;
                break;
            // An unknown target type, or a depth outside 1..4, falls through and returns null.
            default:
                break;
        }
        return result;
    }

    /** Counts the '[' characters in the class name, i.e. the array depth. */
    private static int arrayDimensions(Object source) {
        // A null source is treated as the empty name and counts as 0 dimensions. For example, an
        // int[][] has the runtime name "[[I" and counts 2.
        Class type = source == null ? null : source.getClass();
        String name = type == null ? "" : type.getName();
        int count = 0;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '[') {
                count++;
            }
        }
        return count;
    }

    /** Element type code: 0 byte, 1 short, 2 int, 3 other, -1 not an array. */
    private static int arrayElementType(Object source) {
        Class type = source == null ? null : source.getClass();
        String name = type == null ? "" : type.getName();
        if (!type.isArray()) {
            return -1;
        }
        // Only the last character of the runtime name is checked, so an int[][] ("[[I") also
        // reports 2. Object arrays end in ';' and report 3. swap compensates by treating any array
        // deeper than one dimension as Object[].
        switch (name.charAt(name.length() - 1)) {
            case 'B':
                return 0;
            case 'I':
                return 2;
            case 'S':
                return 1;
            default:
                return 3;
        }
    }

    /**
     * Null inputs count as empty, so concat(null, null) returns a new zero-length array and
     * concat(a, null) returns a copy of a.
     */
    private static int[] concat(int[] first, int[] second) {
        int firstLength = 0;
        int secondLength = 0;
        if (first != null) {
            firstLength = first.length;
        }
        if (second != null) {
            secondLength = second.length;
        }
        int[] result = new int[firstLength + secondLength];
        if (first != null) {
            arrayCopy(first, 0, result, 0, firstLength);
        }
        if (second != null) {
            arrayCopy(second, 0, result, firstLength, secondLength);
        }
        return result;
    }

    /** Copies between arrays, narrowing a one-dimensional int array into bytes or shorts. */
    private static void arrayCopy(Object source, int sourcePos, Object dest, int destPos, int length) {
        // Nothing happens when source and destination are the same array, the source is null or
        // the length is 0. When the dimension counts differ, the method also returns without
        // copying or throwing.
        if (source != dest && source != null && length != 0) {
            int sourceDims = arrayDimensions(source);
            int destDims = arrayDimensions(dest);
            int sourceType = arrayElementType(source);
            int destType = arrayElementType(dest);
            if (sourceDims == destDims) {
                // Matching element types go straight to System.arraycopy and copy length elements.
                if (destType == sourceType) {
                    System.arraycopy(source, 0, dest, destPos, length);
                    return;
                }
                // The narrowing branch fills the whole destination from index 0 and reads
                // values[i] for every destination index. The int source therefore has to be at
                // least as long as the destination byte or short array.
                if (sourceType == 2 && sourceDims == 1) {
                    int[] values = (int[]) source;
                    switch (destType) {
                        case 0:
                            {
                                byte[] bytes = (byte[]) dest;
                                for (int i = 0; i < bytes.length; i++) {
                                    bytes[i] = (byte) values[i];
                                }
                                break;
                            }
                        case 1:
                            {
                                short[] shorts = (short[]) dest;
                                for (int i = 0; i < shorts.length; i++) {
                                    shorts[i] = (short) values[i];
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
                // Any other pairing of element types with equal depth, such as short into byte, is
                // rejected with ArrayStoreException.
                throw new ArrayStoreException();
            }
            return;
        }
    }

    /** Little-endian write; returns the offset after the written bytes. */
    private static int writeShort(byte[] buffer, int offset, short value) {
        // Low byte first: writeShort(buf, 0, (short) 0x1234) stores 0x34 and then 0x12 and returns
        // 2.
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /** Little-endian write; returns the offset after the written bytes. */
    private static int writeInt(byte[] buffer, int offset, int value) {
        // writeInt(buf, 0, 0x01020304) stores 04 03 02 01 in that order and returns offset 4, so
        // calls can be chained through the returned offset.
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static short readShort(byte[] buffer, int offset) {
        // Each byte is masked before shifting so a negative low byte does not sign-extend; the
        // final cast makes bytes FF FF read as -1.
        return (short) (buffer[offset] & 0xff | (buffer[offset + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] buffer, int offset) {
        // Reverses writeInt: four masked bytes are ORed with the lowest first, and the top byte's
        // sign bit lands in bit 31.
        return buffer[offset] & 0xff | (buffer[offset + 1] & 0xff) << 8 | (buffer[offset + 2] & 0xff) << 16
                | (buffer[offset + 3] & 0xff) << 24;
    }

    static void collectGarbage() {
        // Sleeps 1 ms after requesting a collection; any exception, including an interruption of
        // the sleep, is silently ignored.
        try {
            System.gc();
            Thread.sleep(1L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** Returns a free layer from the object pool, creating and registering one if none is free. */
    public static Layer obtainLayer() {
        // A layer created here is registered with state -1, so it still counts as free. Another
        // obtainLayer call could hand out the same layer until it is passed to lockObject.
        Layer layer = (Layer) findFreeObject(1);
        if (layer == null) {
            layer = new Layer(null, 0, 0);
            registerObject(layer);
        }
        return layer;
    }

    public static int countNonNull(Object[] items) {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches by identity (==), not equals, and returns the first slot found scanning from index
     * 0.
     */
    public static int indexOf(Object[] items, Object item, int start) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** Stores the object in its existing slot or in the first empty one. */
    public static int addToPool(Object[] pool, Object item) {
        // Reuses the item's current slot so a repeated add does not duplicate it, otherwise takes
        // the first null slot.
        int index = indexOf(pool, item, 0);
        if (index < 0) {
            index = indexOf(pool, null, 0);
        }
        new StringBuffer().append("Object Pool overflow @").append(pool).toString();
        // If the pool is full and lacks the item, index is -1 here and this store throws
        // ArrayIndexOutOfBoundsException.
        pool[index] = item;
        return index;
    }

    /**
     * Returns the freed slot, or -1 when the item was not in the pool, in which case nothing
     * changes.
     */
    public static int removeFromPool(Object[] pool, Object item) {
        int index = indexOf(pool, item, 0);
        if (index >= 0) {
            pool[index] = null;
        }
        return index;
    }

    /**
     * Drops every reference and marks all 15 slots empty (state 0), unlike markPoolUnused, which
     * keeps the objects for reuse.
     */
    public static void clearPool() {
        for (int i = 0; i < 15; i++) {
            objectPool[i] = null;
            poolStates[i] = 0;
        }
    }

    /** Marks every occupied pool slot as free for reuse. */
    public static void markPoolUnused() {
        // Locked objects become reusable too; afterwards each slot is either -1 (occupied) or 0
        // (empty).
        for (int i = 0; i < 15; i++) {
            if (objectPool[i] != null) {
                poolStates[i] = -1;
            } else {
                poolStates[i] = 0;
            }
        }
    }

    /**
     * Objects not in the pool and null are ignored; the object stays in its slot so findFreeObject
     * can hand it out again.
     */
    public static void releaseObject(Object item) {
        if (item == null) {
            return;
        }
        int index = indexOf(objectPool, item, 0);
        if (index >= 0) {
            poolStates[index] = -1;
        }
    }

    /**
     * An object that is not pooled yet is registered first, so locking always leaves it pooled
     * with state 1. This can throw if the pool is full.
     */
    public static void lockObject(Object item) {
        if (item == null) {
            return;
        }
        int index = indexOf(objectPool, item, 0);
        if (index < 0) {
            index = registerObject(item);
        }
        poolStates[index] = 1;
    }

    /**
     * Finds a free pooled object of the given kind: 0 entities of type 6 or 10,
     * 1 layers, 2 other entities, 3 int arrays.
     */
    public static Object findFreeObject(int kind) {
        for (int i = 0; i < 15; i++) {
            // Only slots in state -1 qualify; locked (1) and empty (0) slots are skipped, and the
            // first matching slot in index order wins.
            if (poolStates[i] == -1) {
                switch (kind) {
                    case 0:
                        {
                            Entity entity;
                            // Kinds 0 and 2 split entities by their type field: kind 0 takes types
                            // 6 and 10 and kind 2 takes every other type.
                            if (objectPool[i] instanceof Entity
                                    && ((entity = (Entity) objectPool[i]).type == 6 || entity.type == 10)) {
                                return objectPool[i];
                            }
                            break;
                        }
                    case 1:
                        if (objectPool[i] instanceof Layer) {
                            return objectPool[i];
                        }
                        break;
                    case 2:
                        {
                            Entity entity;
                            if (objectPool[i] instanceof Entity
                                    && ((entity = (Entity) objectPool[i]).type != 6 && entity.type != 10)) {
                                return objectPool[i];
                            }
                            break;
                        }
                    case 3:
                        if (objectPool[i] instanceof int[]) {
                            return objectPool[i];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return null;
    }

    public static int registerObject(Object item) {
        if (item == null) {
            return -1;
        }
        // The state is set to -1 except when the slot is already locked, so registering a locked
        // object again keeps its lock.
        int index = addToPool(objectPool, item);
        if (poolStates[index] != 1) {
            poolStates[index] = -1;
        }
        return index;
    }

    /** Random value between min and max inclusive. */
    static int randomRange(int min, int max) {
        if (max != min) {
            // value % (max - min + 1) spans 0..max-min, so randomRange(0, 100) gives 0..100 and
            // randomRange(20, 100) gives 20..100. When min equals max, max is returned without
            // touching the generator.
            int value = random.nextInt();
            if (value < 0) {
                value = -value;
            }
            return min + value % (max - min + 1);
        }
        return max;
    }

    /** Polynomial sine approximation scaled by 128. */
    static int sin(int angle) {
        // Scales the angle into x and subtracts the cubic term x^3/(6*128*128), since 98304 is
        // 6*128*128. For angle 300, x = 67 and the result is 67 - 300763/98304 = 67 - 3 = 64.
        int x = angle * 804 / 3600;
        return x - x * x * x / 98304;
    }

    /** Polynomial cosine approximation scaled by 128. */
    static int cos(int angle) {
        // Uses 128 - x^2/(2*128), as 256 is 2*128. For angle 300, x = 67 and the result is 128 -
        // 4489/256 = 128 - 17 = 111.
        int x = angle * 804 / 3600;
        return 128 - x * x / 256;
    }

    /** Integer square root with the given number of fractional bits. */
    static int sqrt(long value, int precision) {
        // A negative value or precision returns 0, and precision is capped at 30.
        if (value >= 0L && precision >= 0) {
            if (precision > 30) {
                precision = 30;
            }
            int bits = 30;
            // Finds the first i with value below 16^i and sets bits to 2i - 1. A value of 16 fails
            // at i = 1 (16 < 16) and succeeds at i = 2 (16 < 256), giving bits = 3.
            for (int i = 1; i <= 15; i++) {
                if (value < 1L << (i << 2)) {
                    bits = (i << 1) - 1;
                    break;
                }
            }
            int shift = ((bits - 1) << 1) - precision;
            // The pre-shift is kept even so the root can be shifted back by exactly half of it.
            // For value 16 and precision 0, shift = 4, the remainder becomes 16 >>> 4 = 1 and
            // resultShift = 2.
            int evenShift = shift < 0 ? 0 : shift % 2 == 0 ? shift : shift - 1;
            long remainder = value >>> evenShift;
            int resultShift = evenShift >>> 1;
            int bit = Math.min(precision, bits);
            long root = 0L;
            long mask = 1 << bit;
            // Restoring bit-by-bit root: each trial subtracts (2*root + mask) shifted by the
            // current bit when it fits. For the example above, the single trial of 1 fits, root
            // becomes 1, and the method returns 1 << 2 = 4.
            do {
                int current = bit;
                bit = current - 1;
                long trial = ((root << 1) + mask) << current;
                if (remainder >= trial) {
                    root += mask;
                    remainder -= trial;
                }
            } while ((mask >>= 1) > 0L);
            return (int) (root << resultShift);
        }
        return 0;
    }

    private static void swap(Object array, int first, int second) {
        int type = arrayElementType(array);
        // Arrays of more than one dimension report their innermost type code, so they are forced
        // to case 3 and swapped as Object[] rows.
        if (type >= 0 && arrayDimensions(array) > 1) {
            type = 3;
        }
        switch (type) {
            case 0:
                {
                    byte[] bytes = (byte[]) array;
                    byte temp = bytes[first];
                    bytes[first] = bytes[second];
                    bytes[second] = temp;
                    return;
                }
            case 1:
                {
                    short[] shorts = (short[]) array;
                    short temp = shorts[first];
                    shorts[first] = shorts[second];
                    shorts[second] = temp;
                    return;
                }
            case 2:
                {
                    int[] ints = (int[]) array;
                    int temp = ints[first];
                    ints[first] = ints[second];
                    ints[second] = temp;
                    return;
                }
            case 3:
                {
                    Object[] objects = (Object[]) array;
                    Object temp = objects[first];
                    objects[first] = objects[second];
                    objects[second] = temp;
                    break;
                }
            default:
                break;
        }
    }

    /** Insertion sort of items by their keys, up to and including toIndex. */
    static void sortByKeys(Object[] items, int[] keys, int fromIndex, int toIndex) {
        new StringBuffer().append("fromIndex(").append(0).append(") > toIndex(").append(toIndex).append(")").toString();
        new StringBuffer().append("Array index out of range: ").append(0).toString();
        new StringBuffer().append("Array index out of range: ").append(keys.length).toString();
        // Insertion sort moving keys and items together, so items must be at least as long as the
        // scanned range. Only strictly greater keys are swapped, which keeps equal keys in order.
        // Keys [3, 1, 2] become [1, 3, 2] at i = 1 and [1, 2, 3] at i = 2.
        for (int i = 0; i <= toIndex; i++) {
            for (int j = i; j > 0 && keys[j - 1] > keys[j]; j--) {
                swap(keys, j, j - 1);
                swap(items, j, j - 1);
            }
        }
    }

    /**
     * Returns the first index whose element equals value. Byte and short elements are
     * sign-extended before comparing, so a byte 0xFF matches -1, not 255. Null and non-numeric
     * arrays give -1.
     */
    private static int indexOfValue(Object array, int value) {
        if (array == null) {
            return -1;
        }
        switch (arrayElementType(array)) {
            case 0:
                {
                    byte[] bytes = (byte[]) array;
                    for (int i = 0; i < bytes.length; i++) {
                        if (bytes[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            case 1:
                {
                    short[] shorts = (short[]) array;
                    for (int i = 0; i < shorts.length; i++) {
                        if (shorts[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            case 2:
                {
                    int[] ints = (int[]) array;
                    for (int i = 0; i < ints.length; i++) {
                        if (ints[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        return -1;
    }

    /** Maps directions 1..8 to their paired opposite; other values stay unchanged. */
    static int oppositeDirection(int direction) {
        // Pairs 1 with 2, 3 with 4, 5 with 6 and 7 with 8: even directions step down and odd ones
        // step up, so 3 maps to 4 and 4 maps to 3.
        if (direction >= 1 && direction <= 8) {
            if ((direction & 1) == 0) {
                return direction - 1;
            }
            return direction + 1;
        }
        return direction;
    }

    protected final void paint(Graphics graphics) {
        // Guards against re-entry: a paint call that arrives while another is still running is
        // dropped.
        if (painting) {
            return;
        }
        graphics.setClip(0, 0, 208, 208);
        long now = System.currentTimeMillis();
        long elapsed = now - lastPaintTime;
        // a long gap between frames means the application was suspended
        if (elapsed > 3000L && lastPaintTime != 0L && stateStack[stateIndex] != 11) {
            pause();
            resume();
        }
        lastPaintTime = now;
        painting = true;
        currentGraphics = graphics;
        // The current state's handler is called with 2 and then 1, in that order, before the
        // overlay and interface are drawn.
        handleState(stateStack[stateIndex], 2);
        handleState(stateStack[stateIndex], 1);
        if (stateStack[stateIndex] == 40 && raining) {
            Graphics g = currentGraphics;
            // Each frame repositions one of the 16 splash slots in turn; randomRange(0, 100) * 208
            // / 100 spreads it over 0..208.
            int slot = frameCount % 16;
            splashX[slot] = randomRange(0, 100) * 208 / 100;
            splashY[slot] = randomRange(0, 100) * 208 / 100;
            g.setColor(16777215);
            // A new delay of 20..100 is picked whenever the previous one has counted down to 1 or
            // below; nothing here counts it down.
            if (rainMoving && flashDelay <= 1) {
                flashDelay = 20 + randomRange(0, 80);
            }
            for (int i = 0; i < 16; i++) {
                if (rainMoving) {
                    if (dropKinds[i] == 0) {
                        // Two drop kinds fall at slightly different speeds (45 or 47 pixels per
                        // frame) while drifting 18 pixels left.
                        dropY[i] += 45;
                        dropX[i] -= 18;
                    } else {
                        dropY[i] += 47;
                        dropX[i] -= 18;
                    }
                    // Adding 208 before the modulo wraps negative coordinates: x = 5 moves to -13
                    // and wraps to 195.
                    dropY[i] = (dropY[i] + 208) % 208;
                    splashY[i] = (splashY[i] + 208) % 208;
                    dropX[i] = (dropX[i] + 208) % 208;
                    splashX[i] = (splashX[i] + 208) % 208;
                }
                if (dropKinds[i] != 0) {
                    // During a transition, drops are clipped to a horizontal band centred on row
                    // 104. With 4 steps at step 1, top is 26 when reversed, or 104 - 26 = 78
                    // otherwise, giving a band 208 - 156 = 52 rows high.
                    if (transitionSteps != 0) {
                        int top = 104 / transitionSteps * transitionStep;
                        if (!transitionReversed) {
                            top = 104 - top;
                        }
                        g.setClip(0, top, 208, 208 - top * 2);
                    } else {
                        g.setClip(0, 0, 208, 208);
                    }
                    // While raining the choice is limited to 1..2, so each drop is drawn either as
                    // a 3x6 streak (case 1) or as a single point (case 2).
                    switch (randomRange(raining ? 1 : 0, raining ? 2 : 5)) {
                        case 0:
                        case 1:
                            if (raining) {
                                g.drawLine(dropX[i], dropY[i], dropX[i] - 3, dropY[i] + 6);
                                break;
                            }
                            g.drawLine(dropX[i], dropY[i], dropX[i] - 7, dropY[i] + 13);
                            break;
                        case 2:
                            g.drawLine(dropX[i] - 7, dropY[i] + 13, dropX[i] - 7, dropY[i] + 13);
                            break;
                        case 3:
                            {
                                int x1 = dropX[i] - 8;
                                int y1 = dropY[i] + 12;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x1, y1, 2, 2);
                                int x2 = dropX[i] - 6;
                                int y2 = dropY[i] + 11;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x2, y2, 1, 1);
                                break;
                            }
                        case 4:
                            {
                                int x1 = dropX[i] - 10;
                                int y1 = dropY[i] + 12;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x1, y1, 1, 1);
                                int x2 = dropX[i] - 7;
                                int y2 = dropY[i] + 11;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x2, y2, 1, 1);
                                int x3 = dropX[i] - 4;
                                int y3 = dropY[i] + 14;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x3, y3, 1, 1);
                                int x4 = dropX[i] - 7;
                                int y4 = dropY[i] + 15;
                                randomRange(60, 100);
                                fillRect(g, 16777215, x4, y4, 1, 1);
                                break;
                            }
                        default:
                            break;
                    }
                    // Restores the full clip so the next drop and the interface drawing are not
                    // confined to the transition band.
                    g.setClip(0, 0, 208, 208);
                }
            }
        }
        repaintRequested = true;
        fullRedraw = fullRedraw;
        drawInterface(currentGraphics, 0, 0, 208, 208);
        // Any key press this frame forces a full redraw on the next frame.
        if (keysPressed != 0) {
            fullRedraw = true;
        }
        // Keys released this frame are cleared from keysHeld only after the frame has been drawn,
        // so a tap still shows as held for the frame it happened in.
        keysHeld &= ~keysReleased;
        keysPressed = 0;
        keysReleased = 0;
        keyCode = 0;
        frameCount++;
        painting = false;
    }

    public final void run() {
        // Paused iterations only yield, so the loop keeps spinning without repainting until resume
        // clears paused or running turns false.
        while (running) {
            if (paused) {
                Thread.yield();
                continue;
            }
            long start = System.currentTimeMillis();
            repaint();
            // wait until at least 100 ms have passed since the repaint request
            for (long now = System.currentTimeMillis(); now - start <= 100L
                    && now >= start; now = System.currentTimeMillis()) {
                Thread.yield();
            }
            try {
                // The extra 10 ms sleep gives each cycle a minimum of about 110 ms; an
                // interruption just ends the sleep early.
                Thread.sleep(10L);
            } catch (Exception e) {}
        }
    }

    /**
     * Called by the platform when the canvas is hidden; mirrors showNotify.
     */
    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    private static void pause() {
        // Sounds are stopped before the paused flag is set. State 42 skips suspendAudio, and
        // resume likewise skips resumeAudio for it.
        stopSounds();
        paused = true;
        if (stateStack[stateIndex] != 42) {
            suspendAudio();
        }
    }

    private static void resume() {
        paused = false;
        repaintRequested = true;
        // Forces the next frame to redraw everything, since the screen contents may have been lost
        // while paused.
        fullRedraw = true;
        if (shouldShowPauseMenu()) {
            // When the pause menu is opened, audio is not resumed here.
            openMenu(0);
            return;
        }
        if (stateStack[stateIndex] != 42) {
            resumeAudio();
        }
    }

    /**
     * Opens a resource pack: a little-endian entry count followed by the entry offsets.
     * With preload set every entry is read at once, otherwise entries are streamed on demand.
     */
    static void openPack(String name, boolean preload) {
        try {
            // Any previous pack is closed first, so only one pack is open at a time and its
            // offsets and data are replaced.
            closePack();
            packStream = GloftRGAR.instance.getClass().getResourceAsStream(name);
            // The header is a 16-bit little-endian entry count followed by one 32-bit
            // little-endian offset per entry.
            packEntryCount = packStream.read() & 0xff;
            packEntryCount += (packStream.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for (int i = 0; i < packEntryCount; i++) {
                packOffsets[i] = packStream.read() & 0xff;
                packOffsets[i] += (packStream.read() & 0xff) << 8;
                packOffsets[i] += (packStream.read() & 0xff) << 16;
                packOffsets[i] += (packStream.read() & 0xff) << 24;
            }
            if (preload) {
                packData = new byte[packEntryCount][];
                // Entry sizes come from consecutive offsets, so count offsets describe count - 1
                // entries. Offsets [0, 10, 10, 25] give entry 0 of 10 bytes, an empty entry 1 that
                // stays null, and entry 2 of 15 bytes.
                for (int i = 0; i < packEntryCount - 1; i++) {
                    int size = packOffsets[i + 1] - packOffsets[i];
                    if (size > 0) {
                        packData[i] = new byte[size];
                        packStream.read(packData[i]);
                    }
                }
                packStream.close();
                packStream = null;
                System.gc();
            } else {
                // In streaming mode the stream stays open just past the header, and reading starts
                // from entry 0.
                packReadIndex = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    static void closePack() {
        packOffsets = null;
        packData = null;
        packEntryCount = 0;
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream reference is cleared even when close throws, so a later openPack
                // never reuses a stream that failed to close.
                packStream = null;
            }
        }
        System.gc();
    }

    /** Returns a pack entry; when streaming, entries can only be read in increasing order. */
    static byte[] readPackEntry(int index, boolean unusedFlag, byte[] unusedBuffer) {
        byte[] data = null;
        // Valid indices run from 0 to packEntryCount - 2 because the last offset only ends the
        // previous entry. Before any openPack the count is 0, so every index is rejected.
        if (index >= 0 && index < packEntryCount - 1) {
            int size = packOffsets[index + 1] - packOffsets[index];
            // An empty entry returns null without moving packReadIndex; this is harmless, since
            // its offset equals the next one.
            if (size == 0) {
                return null;
            }
            if (packData == null) {
                try {
                    // The stream cannot rewind, so an index below packReadIndex returns null.
                    // Entries must therefore be requested in increasing order.
                    if (index < packReadIndex) {
                        return null;
                    }
                    // Skips the bytes of unrequested entries one at a time. After reading entry 0,
                    // packReadIndex is 1, so a request for entry 2 skips offsets[2] - offsets[1]
                    // bytes first.
                    int skip = packOffsets[index] - packOffsets[packReadIndex];
                    if (skip > 0) {
                        for (; skip > 0; skip--) {
                            packStream.read();
                        }
                    }
                    data = new byte[size];
                    packStream.read(data);
                    // Records that the stream now sits at the start of the next entry, which the
                    // next skip calculation depends on.
                    packReadIndex = index + 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();
                return data;
            }
            data = packData[index];
            return data;
        }
        System.err.println("index Out of Pack border error!");
        return null;
    }
}
