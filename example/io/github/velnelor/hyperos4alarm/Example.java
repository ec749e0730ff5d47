/*
 * Example: does the host alarm app's part under Robolectric and prints what the library gives.
 * Run it with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package io.github.velnelor.hyperos4alarm;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // Robolectric builds and resumes a plain Activity, which is set on RepeatCore before
        // encodeMonth, since month repeats keep their day sets in shared preferences.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RepeatCore.setContext(activity);

        // The int from encodeMonth carries a slot id under which {1, 15, 28} is stored, so daysOf,
        // label and nextOffset read the days back from it.
        int month = RepeatCore.encodeMonth(new LinkedHashSet<>(Arrays.asList(1, 15, 28)));
        System.out.println("month repeat: " + month + ", days " + RepeatCore.daysOf(month)
                + ", label " + RepeatCore.label(month)
                + ", next in " + RepeatCore.nextOffset(month, Calendar.getInstance()) + " days");

        int alt = RepeatCore.encodeAlt(true);
        // TemporalAdjusters.next gives the first Saturday strictly after today, the day whose
        // ringing depends on which week it falls in.
        LocalDate saturday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
        // isRingDay takes a zero-based month as Calendar does, hence getMonthValue() - 1.
        System.out.println("big/small week repeat: " + alt + ", label " + RepeatCore.label(alt)
                + ", big this week " + RepeatCore.bigThisWeek(alt)
                + ", rings on " + saturday + " " + RepeatCore.isRingDay(alt, saturday.getYear(),
                        saturday.getMonthValue() - 1, saturday.getDayOfMonth())
                + ", next in " + RepeatCore.nextOffset(alt, Calendar.getInstance()) + " days");

        // The callback runs only on confirm, which nothing here triggers, so only the showing
        // state is printed.
        PickerDialog.show(activity, RepeatCore.daysOf(month), days -> System.out.println(
                "picked: " + RepeatCore.label(RepeatCore.encodeMonth(days))));
        System.out.println("picker showing: " + ShadowDialog.getLatestDialog().isShowing());
    }
}
