/*
 * Builds a modal dialog in code that shows one month as a Monday-first calendar grid and lets the
 * user toggle days of the month. show constructs the dialog and calls init, which builds the fixed
 * parts once and then calls refresh. refresh rebuilds the day grid from mYear, mMonth and
 * mSelected. Every click handler changes that shared state and then calls refresh again. The
 * selection holds day numbers rather than dates, so a day picked while viewing one month shows as
 * selected in every month. Confirm passes a copy of the selection to the callback and closes the
 * dialog.
 */
package io.github.velnelor.hyperos4alarm;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Self-rendered monthly calendar picker. Cross-month selection sits in one
 * in-memory set; confirm (disallowing an empty selection) is what commits.
 */
public final class PickerDialog {

    /**
     * Called only from the confirm button and only with a non-empty set. It receives a new
     * LinkedHashSet copy, so later toggles inside the dialog do not change what the callback
     * received.
     */
    public interface Callback {
        void onConfirm(Set<Integer> days);
    }

    private final Context mContext;
    private final Callback mCallback;
    private final Dialog mDialog;

    /**
     * Day-of-month numbers from 1 to 31, kept in the order they were picked. The set is shared by
     * every month the user pages through.
     */
    private final Set<Integer> mSelected = new LinkedHashSet<>();
    /**
     * Starts at the current year. The arrow handlers move it with no lower or upper bound.
     */
    private int mYear;
    private int mMonth;              // 0-based java.util.Calendar month

    private LinearLayout mGrid;      // day rows live here; rebuilt on every refresh
    private TextView mMonthLabel;

    /**
     * Chosen once in the constructor from the night-mode bits. They are not recomputed while the
     * dialog is open.
     */
    private int mColorPanel, mColorText, mColorSub, mColorAccent;
    private boolean mNight;

    private PickerDialog(Context context, Set<Integer> days, Callback callback) {
        mContext = context;
        mCallback = callback;
        // A null input means an empty starting selection. The input is copied into mSelected, so
        // toggling never changes the caller's set.
        if (days != null) {
            mSelected.addAll(days);
        }
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);

        // Masks uiMode down to its night bits before comparing. An undefined or no-night value
        // selects the light colours.
        mNight = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        mColorPanel = mNight ? 0xFF2C2C2E : 0xFFFFFFFF;
        mColorText = mNight ? 0xFFFFFFFF : 0xFF1A1A1A;
        mColorSub = mNight ? 0x99FFFFFF : 0x66000000;
        mColorAccent = mNight ? 0xFF4C8DFF : 0xFF2F6BFF;

        // The dialog is only created here; init fills it in and shows it.
        mDialog = new Dialog(context);
    }

    /**
     * Any Throwable raised while building or showing the dialog is caught and shown as a short
     * toast that includes its text. The callback is not invoked in that case.
     */
    public static void show(Context context, Set<Integer> current, Callback callback) {
        try {
            new PickerDialog(context, current, callback).init();
        } catch (Throwable t) {
            Toast.makeText(context, "月视图打开失败：" + t, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run before refresh, because refresh writes into mMonthLabel and mGrid, which are
     * created here.
     */
    private void init() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(18), dp(20), dp(12));
        GradientDrawable card = new GradientDrawable();
        card.setColor(mColorPanel);
        card.setCornerRadius(dp(24));
        root.setBackground(card);

        // title + hint
        root.addView(text("自定义按月", 18, mColorText, true));
        TextView hint = text("选择每月需要响铃的日期，可跨月翻看", 13, mColorSub, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = dp(4);
        root.addView(hint, hp);

        // month navigation
        LinearLayout nav = new LinearLayout(mContext);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        np.topMargin = dp(10);
        root.addView(nav, np);

        TextView prev = text("‹", 26, mColorSub, false);
        prev.setGravity(Gravity.CENTER);
        prev.setPadding(dp(12), 0, dp(12), 0);
        prev.setOnClickListener(v -> {
            // Going back from January (0) wraps to December (11) of the previous year.
            if (mMonth == Calendar.JANUARY) { mMonth = Calendar.DECEMBER; mYear--; } else mMonth--;
            refresh();
        });
        nav.addView(prev, new LinearLayout.LayoutParams(dp(48), dp(48)));

        mMonthLabel = text("", 16, mColorText, true);
        mMonthLabel.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the label take all the space left between the two 48dp
        // arrows.
        nav.addView(mMonthLabel, new LinearLayout.LayoutParams(0, dp(48), 1f));

        TextView next = text("›", 26, mColorSub, false);
        next.setGravity(Gravity.CENTER);
        next.setPadding(dp(12), 0, dp(12), 0);
        next.setOnClickListener(v -> {
            // Going forward from December (11) wraps to January (0) of the next year.
            if (mMonth == Calendar.DECEMBER) { mMonth = Calendar.JANUARY; mYear++; } else mMonth++;
            refresh();
        });
        nav.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));

        // weekday header, Monday first
        LinearLayout week = new LinearLayout(mContext);
        week.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(week, new LinearLayout.LayoutParams(MATCH_PARENT, dp(32)));
        String[] names = {"一", "二", "三", "四", "五", "六", "日"};
        for (String n : names) {
            TextView wd = text(n, 12, mColorSub, false);
            wd.setGravity(Gravity.CENTER);
            week.addView(wd, new LinearLayout.LayoutParams(0, dp(32), 1f));
        }

        mGrid = new LinearLayout(mContext);
        mGrid.setOrientation(LinearLayout.VERTICAL);
        root.addView(mGrid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // bottom bar: clear selection, cancel, confirm
        LinearLayout bottom = new LinearLayout(mContext);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        bp.topMargin = dp(12);
        root.addView(bottom, bp);

        TextView clear = text("清空", 15, mColorSub, false);
        clear.setPadding(dp(8), dp(10), dp(8), dp(10));
        // Clears the selection for every month, not only the one shown. Nothing is passed to the
        // callback until confirm.
        clear.setOnClickListener(v -> {
            mSelected.clear();
            refresh();
        });
        bottom.addView(clear, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        View spacer = new View(mContext);
        bottom.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

        TextView cancel = text("取消", 15, mColorSub, false);
        cancel.setPadding(dp(16), dp(10), dp(16), dp(10));
        // Cancel closes the dialog without calling the callback, so the caller keeps its previous
        // days.
        cancel.setOnClickListener(v -> mDialog.dismiss());
        bottom.addView(cancel, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        TextView confirm = text("确定", 15, mColorAccent, true);
        confirm.setPadding(dp(16), dp(10), dp(8), dp(10));
        confirm.setOnClickListener(v -> {
            // An empty selection is refused with a toast, and the dialog stays open.
            if (mSelected.isEmpty()) {
                Toast.makeText(mContext, "请至少选择一天", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mCallback != null) mCallback.onConfirm(new LinkedHashSet<>(mSelected));
            mDialog.dismiss();
        });
        bottom.addView(confirm, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        mDialog.setContentView(root);
        Window w = mDialog.getWindow();
        if (w != null) {
            // A transparent window background lets the card's 24dp rounded corners show.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setDimAmount(0.45f);
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // For example, a screen 360dp wide gives min(320dp, 420dp), so the dialog is 320dp
            // wide. The height wraps the content.
            int width = Math.min(dm.widthPixels - dp(40), dp(420));
            w.setLayout(width, WRAP_CONTENT);
        }
        // Fills the grid before the first show, so the dialog never appears without days.
        refresh();
        mDialog.show();
    }

    private void refresh() {
        // Adds one to the 0-based month for display, so mMonth 0 shows as month 1.
        mMonthLabel.setText(mYear + "年" + (mMonth + 1) + "月");
        mGrid.removeAllViews();

        Calendar cal = Calendar.getInstance();
        // Only the date fields are set here; the time of day stays as it was, which does not
        // affect the weekday.
        cal.set(mYear, mMonth, 1);
        int firstDow = cal.get(Calendar.DAY_OF_WEEK);             // SUNDAY=1
        // This turns Calendar's Sunday=1 numbering into a Monday-first column. Monday (2) gives
        // (2+5)%7 = 0, the first column. Sunday (1) gives 6, the last column.
        int offset = (firstDow + 5) % 7;                          // Monday-first column
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // day starts at or below 1, so the first offset cells come before day 1 and stay blank.
        int day = 1 - offset;
        // Six rows cover the worst case: an offset of 6 plus 31 days needs 37 cells, which is more
        // than the 35 that five rows give.
        for (int row = 0; row < 6; row++) {
            LinearLayout line = new LinearLayout(mContext);
            line.setOrientation(LinearLayout.HORIZONTAL);
            mGrid.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
            for (int col = 0; col < 7; col++, day++) {
                LinearLayout cell = new LinearLayout(mContext);
                cell.setGravity(Gravity.CENTER);
                line.addView(cell, new LinearLayout.LayoutParams(0, dp(44), 1f));
                // Blank cells are still added as empty weighted views, so each day keeps its
                // column.
                if (day < 1 || day > daysInMonth) continue;

                TextView tv = text(String.valueOf(day), 15, mColorText, false);
                tv.setGravity(Gravity.CENTER);
                tv.setWidth(dp(36));
                tv.setHeight(dp(36));
                // Selected days get a filled accent circle and white text. All other days keep the
                // plain theme text colour.
                if (mSelected.contains(day)) {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setShape(GradientDrawable.OVAL);
                    bg.setColor(mColorAccent);
                    tv.setBackground(bg);
                    tv.setTextColor(0xFFFFFFFF);
                }
                // Copies the loop variable into a final local, because the lambda cannot capture
                // the changing day.
                final int d = day;
                tv.setOnClickListener(v -> {
                    // remove returns false when the day was absent, and the day is then added. So
                    // one tap toggles the day.
                    if (!mSelected.remove(d)) mSelected.add(d);
                    // Rebuilds the whole grid, including the view that was just tapped.
                    refresh();
                });
                cell.addView(tv);
            }
        }
    }

    /**
     * Bold here means the medium sans-serif typeface, not a bold style. Sizes are in sp.
     */
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(mContext);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return tv;
    }

    private int dp(float v) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 20dp at density
        // 2.75 gives 55.5, which becomes 55.
        return (int) (v * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
