/*
 * Packs two custom repeat kinds into an int repeat bitmask, and decodes them for labels and for
 * scheduling. The month kind stores only an 8-bit id. The day set itself is a comma-separated
 * string kept in SharedPreferences and mirrored in a static in-process map. encodeMonth interns
 * sets into that map, and daysOf resolves ids through it. The alternating kind stores one parity
 * bit, which is compared against a Monday-based week index to decide whether the current week is
 * big or small. A Context comes from setContext or a reflective fallback; without one, new day
 * sets live only in the map for the life of the process.
 */
package io.github.velnelor.hyperos4alarm;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Monthly-repeat and big/small week codecs packed into a repeat bitmask.
 *
 * month:  bit 10 set, bits 11..18 hold a day-set id, resolved via an id->set
 *         table persisted in dc_monthrepeat_v1.
 * alt (大小周休): bit 19 set, bit 20 = the week-parity bit; a week is big when
 *         (weekIndex & 1) == bit. Big weeks rest Saturday and Sunday, small
 *         weeks only Sunday.
 */
public final class RepeatCore {

    public static final int MONTH_FLAG = 1 << 10;
    public static final int ALT_FLAG = 1 << 19;
    public static final int ALT_PARITY_BIT = 1 << 20;

    /**
     * The id occupies bits 11 to 18. For example, id 5 encodes as 1024 | (5 << 11) = 11264.
     */
    private static final int ID_SHIFT = 11;
    private static final int ID_MAX = 255;
    private static final String PREF_NAME = "dc_monthrepeat_v1";
    private static final String KEY_NEXT = "next_id";
    private static final String KEY_PREFIX = "s";

    // process-local cache of id -> "d1,d2,..."; new entries are also
    // persisted in encodeMonth.
    private static final HashMap<Integer, String> CACHE = new HashMap<>();

    private RepeatCore() {}

    // ---- context ------------------------------------------------------------

    private static Context sContext;

    /**
     * Only the first non-null context is kept, and it is stored as its application context.
     */
    public static void setContext(Context context) {
        if (context != null && sContext == null) {
            sContext = context.getApplicationContext();
        }
    }

    /**
     * The fallback calls currentApplication reflectively. Any failure is swallowed, so the result
     * may still be null.
     */
    public static Context context() {
        if (sContext != null) return sContext;
        try {
            Class<?> helper = Class.forName("android.app.AndroidAppHelper");
            Object app = helper.getMethod("currentApplication").invoke(null);
            if (app instanceof Context) sContext = ((Context) app).getApplicationContext();
        } catch (Throwable ignored) {}
        return sContext;
    }

    /**
     * Returns null when no context can be found, and every caller checks for that.
     */
    private static SharedPreferences prefs() {
        Context ctx = context();
        return ctx == null ? null : ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ---- month --------------------------------------------------------------

    public static boolean isMonth(int repeat) {
        return (repeat & MONTH_FLAG) != 0;
    }

    public static boolean isAlt(int repeat) {
        return (repeat & ALT_FLAG) != 0;
    }

    public static boolean isCustom(int repeat) {
        return isMonth(repeat) || isAlt(repeat);
    }

    /** 1-31 day set for a month-type repeat value; empty when unknown. */
    public static Set<Integer> daysOf(int repeat) {
        Set<Integer> out = new LinkedHashSet<>();
        if (!isMonth(repeat)) return out;
        // For example, 11264 >> 11 = 5, and 5 & 255 gives id 5.
        int id = (repeat >> ID_SHIFT) & ID_MAX;
        String csv = CACHE.get(id);
        // On a cache miss the stored string is read from prefs, then cached for later calls.
        if (csv == null) {
            SharedPreferences p = prefs();
            if (p != null) csv = p.getString(KEY_PREFIX + id, null);
            if (csv != null) CACHE.put(id, csv);
        }
        if (csv == null) return out;
        // Parts that are not numbers, or that fall outside 1 to 31, are dropped silently.
        for (String part : csv.split(",")) {
            try {
                int d = Integer.parseInt(part.trim());
                if (d >= 1 && d <= 31) out.add(d);
            } catch (Throwable ignored) {}
        }
        return out;
    }

    /** Resolve/allocate an id for the day-set and return the month repeat value. */
    public static int encodeMonth(Set<Integer> days) {
        // A null or empty set returns 0, which has no flag bits, so isCustom is false for it.
        if (days == null || days.isEmpty()) return 0;
        String csv = join(days);
        // reuse an equal set already cached or stored in prefs
        for (int id = 0; id <= ID_MAX; id++) {
            if (days.equals(daysOf(MONTH_FLAG | (id << ID_SHIFT)))) {
                return MONTH_FLAG | (id << ID_SHIFT);
            }
        }
        SharedPreferences p = prefs();
        // Without prefs, the cache size stands in for the next free id.
        int next = p == null ? CACHE.size() : p.getInt(KEY_NEXT, 0);
        int id = next;
        // Scans upward from next for an id that is used neither in the cache nor in prefs.
        while (id <= ID_MAX && (CACHE.containsKey(id)
                || (p != null && p.contains(KEY_PREFIX + id)))) id++;
        // For example, with next at 250 and ids 250 to 255 all used, the scan restarts at 0. If
        // every id below 250 is also used, the loop stops at 250, and the entry for 250 is
        // replaced.
        if (id > ID_MAX) { // no free id from next up: first free id below next, else reuse next
            id = 0;
            while (id < next && (CACHE.containsKey(id)
                    || (p != null && p.contains(KEY_PREFIX + id)))) id++;
        }
        CACHE.put(id, csv);
        if (p != null) {
            // The stored next id wraps, so allocating id 255 stores 0.
            p.edit().putString(KEY_PREFIX + id, csv)
                    .putInt(KEY_NEXT, (id + 1) % (ID_MAX + 1))
                    .apply();
        }
        return MONTH_FLAG | (id << ID_SHIFT);
    }

    /** Joins the days in the set's iteration order. */
    private static String join(Set<Integer> days) {
        StringBuilder sb = new StringBuilder();
        for (Integer d : days) {
            if (sb.length() > 0) sb.append(',');
            sb.append(d);
        }
        return sb.toString();
    }

    // ---- alternating rest + week parity ---------------------------------------

    /**
     * Monday-starting week counter since the epoch: consecutive weeks always get
     * consecutive indices, so (weekIndex & 1) alternates without interruption
     * across year boundaries.
     */
    public static int weekIndex(Calendar c) {
        // Only the year, month and day fields are used; the time of day does not affect the index.
        return weekIndexOf(LocalDate.of(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH)));
    }

    public static int weekIndexOf(LocalDate date) {
        // For example, epoch day 0 (a Thursday) gives floor(3/7) = 0, and day 4 (the next Monday)
        // gives floor(7/7) = 1. floorDiv keeps dates before the epoch on the same grid.
        return (int) Math.floorDiv(date.toEpochDay() + 3L, 7L); // +3 maps epoch Thursday to Monday-weeks
    }

    /** Whether a given calendar day rings in the big/small week pattern. */
    public static boolean isRingDay(int repeat, int year, int month0, int day) {
        // month0 is 0-based, like the Calendar month field.
        LocalDate d = LocalDate.of(year, month0 + 1, day);
        boolean bigWeek = (weekIndexOf(d) & 1) == ((repeat >> 20) & 1);
        int dow = d.getDayOfWeek().getValue();
        // Monday to Friday always ring and Sunday never does. Saturday rings only in a small week.
        return dow <= DayOfWeek.FRIDAY.getValue()
                || (dow == DayOfWeek.SATURDAY.getValue() && !bigWeek);
    }

    public static int encodeAlt(boolean thisWeekBig) {
        int week = weekIndex(Calendar.getInstance());
        // For example, in week 101 with thisWeekBig set, parity is 1. When it is not set, parity
        // is 0, so the current week compares as small.
        int parity = (thisWeekBig ? week : week + 1) & 1;
        return ALT_FLAG | (parity << 20);
    }

    public static boolean bigThisWeek(int repeat) {
        int week = weekIndex(Calendar.getInstance());
        return (week & 1) == ((repeat >> 20) & 1);
    }

    // ---- display / scheduling -------------------------------------------------

    /** Short human-readable label for a custom repeat value; empty otherwise. */
    public static String label(int repeat) {
        if (isMonth(repeat)) {
            Set<Integer> days = daysOf(repeat);
            if (days.isEmpty()) return "按月自定义";
            // More than six days shows the count and the first three days in set order.
            if (days.size() > 6) {
                List<Integer> list = new ArrayList<>(days);
                StringBuilder sb = new StringBuilder("每月").append(days.size()).append("天（");
                for (int i = 0; i < 3; i++) {
                    if (i > 0) sb.append('、');
                    sb.append(list.get(i));
                }
                return sb.append("…）").toString();
            }
            StringBuilder sb = new StringBuilder("每月");
            int i = 0;
            for (int d : days) {
                if (i++ > 0) sb.append('、');
                sb.append(d);
            }
            return sb.append('日').toString();
        }
        if (isAlt(repeat)) {
            return bigThisWeek(repeat) ? "大小周制（本周休周六、日）" : "大小周制（本周休周日）";
        }
        return "";
    }

    /**
     * Days from the given day until the repeat next triggers, or -1 when there
     * is no next within the search horizon (non-custom value, empty month set).
     * 0 = today.
     */
    public static int nextOffset(int repeat, Calendar from) {
        if (isMonth(repeat)) {
            Set<Integer> days = daysOf(repeat);
            if (days.isEmpty()) return -1;
            // Works on a clone, so the caller's Calendar is not advanced.
            Calendar c = (Calendar) from.clone();
            // The 401-day window still finds sparse days. For example, {31} starting from 1
            // February in a non-leap year returns 58, which is 31 March.
            for (int i = 0; i <= 400; i++) {
                if (days.contains(c.get(Calendar.DAY_OF_MONTH))) return i;
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            return -1;
        }
        // The month flag is checked first, so a value with both flags set is treated as a month
        // repeat.
        if (isAlt(repeat)) return nextAltOffset(repeat, from);
        return -1;
    }

    public static int nextAltOffset(int repeat, Calendar from) {
        int parity = (repeat >> 20) & 1;
        Calendar c = (Calendar) from.clone();
        // Weekdays always ring, so the worst start is a big-week Saturday: Saturday and Sunday are
        // skipped, and Monday returns 2.
        for (int i = 0; i <= 14; i++) {
            boolean bigWeek = (weekIndex(c) & 1) == parity;
            // Calendar numbers Sunday as 1, so MONDAY to FRIDAY covers 2 to 6.
            int dow = c.get(Calendar.DAY_OF_WEEK);
            boolean rings = (dow >= Calendar.MONDAY && dow <= Calendar.FRIDAY)
                    || (dow == Calendar.SATURDAY && !bigWeek);
            if (rings) return i;
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }
}
