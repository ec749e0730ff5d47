/*
 * Drives PickerDialog inside a Robolectric activity by finding views in the shown dialog by their
 * exact text and clicking them. Each test starts with show, which keeps the latest dialog for view
 * and tap to search, and every confirmed day set is appended to confirmed in order. The tests
 * cover the month title and its arrows, the selection highlight, the clear, confirm and cancel
 * buttons, and the toast shown when the dialog cannot be built.
 */
package io.github.velnelor.hyperos4alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogTest {

    private Activity activity;
    private final List<Set<Integer>> confirmed = new ArrayList<>();
    private Dialog dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(Integer... days) {
        PickerDialog.show(activity, Set.of(days), confirmed::add);
        dialog = ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search that returns the first view, in child order, whose text equals the string
     * exactly, or null when none matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private TextView view(String text) {
        TextView found = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }

    private void tap(String text) {
        view(text).performClick();
    }

    @Test
    public void picksDaysOfTheMonth() {
        show(5);
        Calendar now = Calendar.getInstance();
        // The title is the current year followed by the one-based month, since Calendar.MONTH
        // counts from zero.
        view(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月");
        tap("10");
        tap("确定");
        assertEquals(List.of(Set.of(5, 10)), confirmed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void monthArrowsWrapTheYear() {
        show();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // MONTH + 1 backward taps walk past January: in March (MONTH 2), three taps reach
        // February, January, then December of last year.
        for (int i = 0; i <= now.get(Calendar.MONTH); i++) tap("‹");
        view((year - 1) + "年12月");
        tap("›");
        view(year + "年1月");
    }

    @Test
    public void buttonsAndSelection() {
        show(5);
        // A selected day gets a background and an unselected one has none.
        assertNotNull(view("5").getBackground());
        assertNull(view("6").getBackground());
        tap("清空");
        tap("确定");
        // Confirming with nothing selected shows a toast, keeps the dialog open and does not call
        // back.
        assertEquals("请至少选择一天", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        tap("取消");
        assertFalse(dialog.isShowing());
        assertTrue(confirmed.isEmpty());

        show(5);
        tap("确定");
        // Tapping a day after confirming must not change the set already delivered, so it still
        // equals {5}.
        tap("12");
        assertEquals(List.of(Set.of(5)), confirmed);
    }

    @Test
    public void buildFailureShowsToast() {
        // getTheme throws while the dialog is being built; show catches it and toasts a message
        // ending with the exception's toString, with null accepted as the starting days.
        PickerDialog.show(new ContextWrapper(activity) {
            @Override
            public Resources.Theme getTheme() {
                throw new IllegalStateException("no theme");
            }
        }, null, confirmed::add);
        assertEquals("月视图打开失败：java.lang.IllegalStateException: no theme",
                ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed.isEmpty());
    }
}
