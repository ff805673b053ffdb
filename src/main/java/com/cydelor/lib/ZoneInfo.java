/*
 * Reads a binary TZif zone file and presents it as a java.util.TimeZone. The constructor reads the
 * header counts, the transition times with their type indexes, the type table (offset, DST flag,
 * abbreviation index), the abbreviation strings and the leap-second pairs, then picks a
 * standard-time type as currentType and takes its abbreviation as the ID. typeAt maps an epoch
 * second to the type of the latest transition at or before it. getOffset turns local date fields
 * back into an epoch second with a bitwise search, then applies typeAt and the leap correction.
 */
package com.cydelor.lib;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ZoneInfo extends TimeZone {
    private static final long serialVersionUID = 1L;

    /**
     * Ascending transition instants in epoch seconds; transitionTypes holds, at the same index,
     * the position in types that applies from that instant on.
     */
    private int[]           transitionTimes;
    private byte[]          transitionTypes;

    private TransitionType  types[];
    private TransitionType  currentType;        // Type used prior to first transition
    /**
     * Leap-second records flattened as pairs: the even slot is an instant, and the next slot is
     * the total correction in seconds from then on.
     */
    private int[]           adjustments;
    /**
     * Milliseconds added by setRawOffset on top of the file's standard offset.
     */
    private int             rawOffsetAdjust = 0;

    public ZoneInfo() throws IOException {
        this(new File("/etc/localtime"));
    }


    private ZoneInfo(String zoneID) throws IOException {
        this(new File("/usr/share/zoneinfo/" + zoneID));
    }


    private ZoneInfo(File file) throws IOException {
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)));
        try {
            // Skips the magic, version, reserved bytes and the first two header counts, so the
            // next reads are the leap, transition, type and character counts.
            in.skip(28);

            int nAdjustments = in.readInt();
            int nTransitions = in.readInt();
            int nTypes = in.readInt();
            int charCount = in.readInt();

            // Read transitions

            transitionTimes = new int[nTransitions];
            for (int i = 0; i < transitionTimes.length; i++)
                transitionTimes[i] = in.readInt();

            transitionTypes = new byte[nTransitions];
            in.readFully(transitionTypes);

            // Read Types

            int[] returnedOffsets = new int[nTypes];
            byte[] returnedDST = new byte[nTypes];
            byte[] typeIndices = new byte[nTypes];

            for (int i = 0; i < nTypes; i++) {
                returnedOffsets[i] = in.readInt();
                returnedDST[i] = in.readByte();
                typeIndices[i] = in.readByte();
            }

            // Read string table

            byte[] stringTable = new byte[charCount];
            in.readFully(stringTable);

            types = new TransitionType[nTypes];
            for (int i = 0; i < types.length; i++) {
                // The index is the start of a NUL-terminated abbreviation; for a table
                // "EST\0EDT\0", index 4 yields "EDT".
                int j = typeIndices[i];
                int k = j;
                while(stringTable[k] != 0) k++;
                types[i] = new TransitionType(new String(stringTable, j, k-j),
                        returnedOffsets[i], returnedDST[i] != 0);
            }

            // Read adjustments

            adjustments = new int[nAdjustments << 1];
            for (int i = 0, j = 0; i < nAdjustments; i++) {
                adjustments[j++] = in.readInt();
                adjustments[j++] = in.readInt();
            }

        } finally {
            in.close();
        }

        // Start with the first non-DST type

        int i = 0;
        while (types[i].dst && i < types.length) i++;
        // Times before the first transition use the first non-DST type.
        currentType = types[i];

        // Look ahead from the current time for a non-DST type
        long now = System.currentTimeMillis() / 1000;
        // Probes now and eight more points 90 days (7,776,000 seconds) apart, about two years in
        // all, and keeps the first non-DST type found.
        for (int j = 0; j < 9; j++) {
            TransitionType t = typeAt(now + j * 90 * 24 * 60 * 60);   // Add three month
            if (!t.dst) {
                currentType = t;
                break;
            }
        }
        setID(currentType.id);
    }


    @Override
    public int getRawOffset() {
        // The offset in seconds becomes milliseconds; e.g. -18000 gives -18,000,000 before the
        // adjustment is added.
        return currentType.offset*1000 + rawOffsetAdjust;
    }


    @Override
    public void setRawOffset(int offsetMillis) {
        // Stores only the difference; with a file offset of -18000 s, setRawOffset(-14,400,000)
        // stores 3,600,000.
        rawOffsetAdjust = offsetMillis - currentType.offset*1000;
    }


    @Override
    public int getOffset(int era, int year, int month, int day, int weekday, int timeOfDay) {
        // Era 1 is AD in GregorianCalendar; any other era just gets the raw offset.
        if (era != 1) return getRawOffset();
        timeOfDay /= 1000;

        LocalFields lf = new LocalFields(year - 1900, month, day, timeOfDay);
        long t;
        try {
            // Binary search for the time whose local fields match lf
            int guess = 0;
            // Steps of 2^30 down to 1 move guess toward lf in the direction that compare's sign
            // gives, then one final step of -1 second is tried; if nothing matches, the thrown
            // exception falls back to the raw offset.
            int bit = 31;
            int rawSeconds = getRawOffset() / 1000;
            LocalFields probe = new LocalFields();
            while (true) {
                probe.set(guess, rawSeconds);
                int cmp = probe.compare(lf);
                if (cmp == 0) {
                    lf.weekday = probe.weekday;
                    lf.yearDay = probe.yearDay;
                    lf.dst = probe.dst;
                    lf.zoneId = probe.zoneId;
                    t = guess;
                    break;
                }
                if (bit-- < 0)
                    throw new IllegalArgumentException("bad time: " + lf);
                if (bit < 0) {
                    guess--;
                    continue;
                }
                if (cmp > 0)
                    guess -= 1 << bit;
                else
                    guess += 1 << bit;
            }
        } catch (IllegalArgumentException x) {
            return getRawOffset();
        }

        // The offset of the type in force at t, minus the correction of the latest leap record at
        // or before t.
        TransitionType type = typeAt(t);
        int totalOffset = type.offset;
        for (int i = adjustments.length - 2; i >= 0; i -= 2) {
            int whenAdjusted = adjustments[i];
            if (t >= whenAdjusted) {
                totalOffset -= adjustments[i+1];
                break;
            }
        }
        return totalOffset*1000 + rawOffsetAdjust;
    }


    @Override
    public boolean inDaylightTime(Date when) {
        TransitionType type = typeAt((int) (when.getTime() / 1000));
        return type.dst;
    }


    @Override
    public boolean useDaylightTime() {
        // True whenever the file has more than one type, whatever the DST flags say.
        return types.length > 1;
    }


    /**
     * Linear scan; for times [100, 200] and when 150, i stops at 1 and the type of transition 0 is
     * used, while an empty list or a time before 100 gives currentType.
     */
    private TransitionType typeAt(long when) {
        if (transitionTimes.length > 0 && when >= transitionTimes[0]) {
            int i = 1;
            while (i < transitionTimes.length && when >= transitionTimes[i])
                i++;

            return types[transitionTypes[i-1]];
        } else
            return currentType;
    }


private LocalFields fieldsAt(long when) {
    LocalFields result = new LocalFields();

    TransitionType type = typeAt(when);
    // A null type is treated as UTC with offset 0.
    int totalOffset = type==null? 0: type.offset;
    boolean collided = false;

    for (int i = adjustments.length - 2; i >= 0; i -= 2) {
        int whenAdjusted = adjustments[i];
        if (when >= whenAdjusted) {
            // An inserted leap second at this instant shows as an extra second
            collided = when == whenAdjusted && (i==0 && adjustments[i+1] > 0 || adjustments[i+1] > adjustments[i-1]);
            totalOffset -= adjustments[i+1];
            break;
        }
    }

    result.set(when, totalOffset);
    if (collided) result.secondOfDay++;
    if (type != null) {
        result.dst = type.dst;
        result.zoneId = type.id;
    } else {
        result.dst = false;
        result.zoneId = "UTC";
    }
    return result;
}


/**
 * Demo: prints the fields for now and a GregorianCalendar set to the EST5EDT zone on stderr.
 */
public static void main(String argv[]) throws IOException {
    ZoneInfo info=new ZoneInfo("EST5EDT");

    int now = (int) (System.currentTimeMillis()/1000);
    System.err.println("Now = " + info.fieldsAt(now));

    Calendar cal=new GregorianCalendar();
    cal.setTimeZone(info);
    cal.setTime(new Date());
    System.err.println("Now = " + cal);
}

}
