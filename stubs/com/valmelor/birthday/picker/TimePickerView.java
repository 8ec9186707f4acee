// Stands in for the SDK's date and time picker: a row of NumberPickers (year, month, day, hour, minute,
// second, each shown when its setType flag is set) inside the decor view, kept within the range.
package com.valmelor.birthday.picker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {
    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Builder builder;
    private final LinearLayout view;
    private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
    private final Calendar date = Calendar.getInstance();

    private TimePickerView(Builder builder) {
        this.builder = builder;
        view = new LinearLayout(builder.context);
        view.setGravity(Gravity.CENTER);
        for (int i = 0; i < FIELDS.length; i++) {
            final int field = FIELDS[i];
            pickers[i] = new NumberPicker(builder.context);
            if (field == Calendar.MONTH) {
                pickers[i].setFormatter(value -> String.valueOf(value + 1));
            }
            pickers[i].setOnValueChangedListener((picker, oldValue, value) -> {
                // a day past the new month's end becomes its last day
                int day = field == Calendar.DAY_OF_MONTH ? value : date.get(Calendar.DAY_OF_MONTH);
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.set(field, value);
                date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
                update();
                builder.listener.onTimeSelect(date.getTime(), view);
            });
            if (builder.type[i]) {
                view.addView(pickers[i]);
            }
        }
        setDate(builder.date);
    }

    public void setDate(Calendar calendar) {
        date.setTimeInMillis(calendar.getTimeInMillis());
        update();
    }

    public Date getDate() {
        return date.getTime();
    }

    public void show() {
        builder.decorView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Clamps the date into the range and gives each picker its bounds (narrowed at the range's ends) and value. */
    private void update() {
        if (date.before(builder.start)) {
            date.setTimeInMillis(builder.start.getTimeInMillis());
        }
        if (date.after(builder.end)) {
            date.setTimeInMillis(builder.end.getTimeInMillis());
        }
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < FIELDS.length; i++) {
            int field = FIELDS[i];
            pickers[i].setMinValue(atStart ? builder.start.get(field) : date.getActualMinimum(field));
            pickers[i].setMaxValue(atEnd ? builder.end.get(field) : date.getActualMaximum(field));
            pickers[i].setValue(date.get(field));
            pickers[i].setWrapSelectorWheel(builder.cyclic);
            atStart &= date.get(field) == builder.start.get(field);
            atEnd &= date.get(field) == builder.end.get(field);
        }
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Calendar start;
        private Calendar end;
        private Calendar date = Calendar.getInstance();
        private boolean cyclic;
        private boolean[] type;
        private ViewGroup decorView;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setRangDate(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setDecorView(ViewGroup decorView) {
            this.decorView = decorView;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
