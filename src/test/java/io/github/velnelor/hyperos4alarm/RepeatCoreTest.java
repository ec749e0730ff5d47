/*
 * Checks RepeatCore's int encoding of repeat rules under Robolectric. A month repeat carries a
 * slot id in bits 11 to 18, read by id, and its day list is kept as comma-separated text under key
 * s<id> in the dc_monthrepeat_v1 preferences, next to a next_id counter. An alternating big/small
 * week repeat uses ALT_FLAG, with bit 20 choosing the week parity. setUp empties RepeatCore's
 * context and cache, so a test, or a second setUp inside one test, can only find earlier slots
 * through the stored preferences.
 */
package io.github.velnelor.hyperos4alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RepeatCoreTest {

    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // RepeatCore's statics outlive each test's Application.
        Field context = RepeatCore.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, null);
        Field cache = RepeatCore.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("dc_monthrepeat_v1", Context.MODE_PRIVATE);
    }

    private static Set<Integer> set(Integer... days) {
        return new LinkedHashSet<>(Arrays.asList(days));
    }

    private static int id(int repeat) {
        return (repeat >> 11) & 255;
    }

    /**
     * month0 is zero-based as in GregorianCalendar, so day(2026, 1, 1) is 1 February 2026.
     */
    private static Calendar day(int year, int month0, int day) {
        return new GregorianCalendar(year, month0, day);
    }

    @Test
    public void monthCodecKeepsDaysInPrefs() {
        RepeatCore.setContext(activity);
        int repeat = RepeatCore.encodeMonth(set(1, 15));
        assertTrue(RepeatCore.isMonth(repeat) && RepeatCore.isCustom(repeat));
        assertEquals(List.of(1, 15), List.copyOf(RepeatCore.daysOf(repeat)));
        assertEquals("1,15", prefs.getString("s" + id(repeat), null));
        assertEquals(id(repeat) + 1, prefs.getInt("next_id", -1));
    }

    @Test
    public void contextFallsBackToHostHelper() {
        assertSame(RuntimeEnvironment.getApplication(), RepeatCore.context());
    }

    @Test
    public void bigSmallWeek() {
        int big = RepeatCore.encodeAlt(true);
        assertTrue(RepeatCore.bigThisWeek(big));
        assertFalse(RepeatCore.bigThisWeek(RepeatCore.encodeAlt(false)));
        assertTrue(RepeatCore.isAlt(big));
        assertFalse(RepeatCore.isMonth(big));
    }

    @Test
    public void labelsMonthDays() {
        RepeatCore.setContext(activity);
        assertEquals("每月1、15日", RepeatCore.label(RepeatCore.encodeMonth(set(1, 15))));
    }

    @Test
    public void nextMonthRing() {
        RepeatCore.setContext(activity);
        // From 1 February 2026 the 31st is skipped in February, which has 28 days, so the next
        // ring is 31 March: 28 days to 1 March plus 30 is 58.
        assertEquals(58, RepeatCore.nextOffset(RepeatCore.encodeMonth(set(31)), day(2026, 1, 1)));
    }

    @Test
    public void encodeMonthAllocatesIds() throws Exception {
        RepeatCore.setContext(activity);
        // null encodes to 0, and an empty set encodes to a value that is not custom.
        assertEquals(0, RepeatCore.encodeMonth(null));
        assertFalse(RepeatCore.isCustom(RepeatCore.encodeMonth(set())));
        int first = RepeatCore.encodeMonth(set(1, 15));
        // Equal sets reuse the same id whatever their order.
        assertEquals(first, RepeatCore.encodeMonth(set(1, 15)));
        assertEquals(first, RepeatCore.encodeMonth(set(15, 1)));
        // after a restart the stored set is found in prefs
        setUp();
        RepeatCore.setContext(activity);
        assertEquals(first, RepeatCore.encodeMonth(set(1, 15)));
        // an id used in prefs but not cached is skipped
        prefs.edit().putString("s" + (id(first) + 1), "2").commit();
        // next_id is id(first) + 1 here, but that slot is already taken in preferences, so
        // allocation moves on to id(first) + 2.
        assertEquals(id(first) + 2, id(RepeatCore.encodeMonth(set(3))));
    }

    @Test
    public void encodeMonthWrapsThenReplaces() {
        RepeatCore.setContext(activity);
        SharedPreferences.Editor edit = prefs.edit().putInt("next_id", 250);
        for (int i = 250; i <= 255; i++) edit.putString("s" + i, "1");
        edit.commit();
        // Slots 250 to 255 are all in use, so the search wraps past 255 to slot 0.
        assertEquals(0, id(RepeatCore.encodeMonth(set(2))));
        edit = prefs.edit().putInt("next_id", 100);
        for (int i = 0; i <= 255; i++) edit.putString("s" + i, "1");
        edit.commit();
        // With every slot from 0 to 255 taken, the slot at next_id, 100, is overwritten with the
        // new days.
        int replaced = RepeatCore.encodeMonth(set(7));
        assertEquals(100, id(replaced));
        assertEquals("7", prefs.getString("s100", null));
    }

    @Test
    public void daysOfReadsPrefsAndDropsBadParts() {
        assertTrue(RepeatCore.daysOf(0).isEmpty());
        RepeatCore.setContext(activity);
        assertTrue(RepeatCore.daysOf(RepeatCore.MONTH_FLAG | (8 << 11)).isEmpty());
        prefs.edit().putString("s9", "3, x,40,0, 12").commit();
        // The text is split on commas and trimmed; x does not parse, and 40 and 0 are out of
        // range, leaving 3 and 12 in stored order.
        assertEquals(List.of(3, 12), List.copyOf(RepeatCore.daysOf(RepeatCore.MONTH_FLAG | (9 << 11))));
    }

    @Test
    public void weekIndexIsMondayBasedAndContinuous() {
        // Weeks start on Monday, and week 0 holds Thursday 1 January 1970, so Monday 5 January
        // begins week 1 and Sunday 28 December 1969 falls in week -1.
        assertEquals(0, RepeatCore.weekIndexOf(LocalDate.of(1970, 1, 1)));
        assertEquals(1, RepeatCore.weekIndexOf(LocalDate.of(1970, 1, 5)));
        assertEquals(-1, RepeatCore.weekIndexOf(LocalDate.of(1969, 12, 28)));
        int week = RepeatCore.weekIndexOf(LocalDate.of(2024, 12, 30));
        // Monday 30 December 2024 to Sunday 5 January 2025 is one week across the change of year.
        assertEquals(week, RepeatCore.weekIndexOf(LocalDate.of(2025, 1, 5)));
        assertEquals(week + 1, RepeatCore.weekIndexOf(LocalDate.of(2025, 1, 6)));
        Calendar late = day(2025, 0, 5);
        late.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(week, RepeatCore.weekIndex(late));
    }

    @Test
    public void ringDaysByParity() {
        // 6 to 12 January 2025, Monday to Sunday
        int parity = RepeatCore.weekIndexOf(LocalDate.of(2025, 1, 6)) & 1;
        for (int p = 0; p <= 1; p++) {
            // Bit 20 holds the parity p: Monday to Friday always ring, Saturday rings only when p
            // differs from the week's parity, and Sunday never rings.
            int repeat = RepeatCore.ALT_FLAG | (p << 20);
            for (int d = 6; d <= 10; d++) assertTrue(RepeatCore.isRingDay(repeat, 2025, 0, d));
            assertEquals(p != parity, RepeatCore.isRingDay(repeat, 2025, 0, 11));
            assertFalse(RepeatCore.isRingDay(repeat, 2025, 0, 12));
        }
    }

    @Test
    public void labelRules() {
        RepeatCore.setContext(activity);
        // Seven days give a count plus the first three days in the set's insertion order, not
        // sorted.
        assertEquals("每月7天（9、3、5…）",
                RepeatCore.label(RepeatCore.encodeMonth(set(9, 3, 5, 1, 2, 4, 6))));
        assertEquals("按月自定义", RepeatCore.label(RepeatCore.MONTH_FLAG | (200 << 11)));
        assertEquals("大小周制（本周休周六、日）", RepeatCore.label(RepeatCore.encodeAlt(true)));
        assertEquals("大小周制（本周休周日）", RepeatCore.label(RepeatCore.encodeAlt(false)));
        assertEquals("", RepeatCore.label(0));
    }

    @Test
    public void nextOffsetRules() {
        RepeatCore.setContext(activity);
        int tenth = RepeatCore.encodeMonth(set(10));
        Calendar from = day(2026, 1, 10);
        // A ring on the start day counts as offset 0, and from is left unchanged.
        assertEquals(0, RepeatCore.nextOffset(tenth, from));
        assertEquals(day(2026, 1, 10), from);
        assertEquals(-1, RepeatCore.nextOffset(0, from));
        // A month slot with no stored days also gives -1; below, a value carrying both flags
        // follows the month days, 28 days to 11 March less one, not the alt rule that rings today.
        assertEquals(-1, RepeatCore.nextOffset(RepeatCore.MONTH_FLAG | (200 << 11), from));
        // Wednesday 11 February 2026: the alt repeat would ring today
        assertEquals(27, RepeatCore.nextOffset(tenth | RepeatCore.ALT_FLAG, day(2026, 1, 11)));
        // Saturday 11 January 2025
        int parity = RepeatCore.weekIndexOf(LocalDate.of(2025, 1, 11)) & 1;
        Calendar saturday = day(2025, 0, 11);
        // With the week's own parity, Saturday does not ring and Sunday never does, so Monday is
        // two days on; the other bit rings this Saturday, giving offset 0.
        assertEquals(2, RepeatCore.nextAltOffset(RepeatCore.ALT_FLAG | (parity << 20), saturday));
        assertEquals(0, RepeatCore.nextAltOffset(RepeatCore.ALT_FLAG | ((1 - parity) << 20), saturday));
    }
}
