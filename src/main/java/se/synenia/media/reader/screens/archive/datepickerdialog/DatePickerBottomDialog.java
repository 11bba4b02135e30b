/*
 * Shows a bottom-sheet dialog where the user picks a day, optionally bounded by a minimum and
 * maximum and opened on a preselected day, and reports either the picked date or a clear action.
 * The nested Builder turns LocalDate values into UTC start-of-day millis and puts only the set
 * ones into the arguments Bundle. onCreate reads them back into fields, onViewCreated looks up the
 * views, and onResume applies the bounds, selection and title and wires both buttons. The
 * listeners are held only in fields of this instance, through their setters, and never go into the
 * arguments.
 */
package se.synenia.media.reader.screens.archive.datepickerdialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.fragment.RxBottomSheetDialogFragment;

public class DatePickerBottomDialog extends RxBottomSheetDialogFragment {

    private static final String ARG_END_DATE = "end_date";
    private static final String ARG_START_DATE = "start_date";
    private static final String ARG_SELECTED_DATE = "selected_date";
    private static final String ARG_TITLE_TEXT = "title_text";

    private DatePicker datePicker;
    private Button saveButton;
    private Button clearButton;
    private ClearListener clearListener;
    private PickerListener okListener;
    /**
     * -1 means unset for each date. Builder and onResume use only values of zero or more for the
     * bounds, so a day before 1970-01-01 UTC, whose millis are negative, behaves as unset there.
     */
    private long endDate = -1;
    private long startDate = -1;
    private long selectedDate = -1;
    private int titleRes = -1;
    private TextView titleView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog created without the Builder may have no arguments, and then all four fields
        // keep their -1 defaults.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_END_DATE)) {
                endDate = args.getLong(ARG_END_DATE);
            }
            if (args.containsKey(ARG_START_DATE)) {
                startDate = args.getLong(ARG_START_DATE);
            }
            if (args.containsKey(ARG_TITLE_TEXT)) {
                titleRes = args.getInt(ARG_TITLE_TEXT);
            }
            if (args.containsKey(ARG_SELECTED_DATE)) {
                selectedDate = args.getLong(ARG_SELECTED_DATE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_date_picker_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are only looked up here; onResume, which runs after this, is where they are
        // filled and wired.
        datePicker = view.findViewById(R.id.date_picker);
        saveButton = view.findViewById(R.id.save_button);
        clearButton = view.findViewById(R.id.clear_button);
        titleView = view.findViewById(R.id.title_text);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored UTC millis become a LocalDate read in UTC, then the start of that day in the
        // default zone. For example, 2020-03-05T00:00Z becomes local midnight of 2020-03-05, so
        // the picker's bound falls on the same calendar day in any zone.
        if (endDate >= 0) {
            datePicker.setMaxDate(new LocalDate(endDate, DateTimeZone.UTC).toDateTimeAtStartOfDay().getMillis());
        }
        if (startDate >= 0) {
            datePicker.setMinDate(new LocalDate(startDate, DateTimeZone.UTC).toDateTimeAtStartOfDay().getMillis());
        }
        if (selectedDate != -1) {
            // The millis are UTC start of day, so this LocalDate reads them in UTC and the picker
            // opens on the stored day in every zone, e.g. 2020-03-05T00:00Z stays 2020-03-05.
            LocalDate localSelectedDate = new LocalDate(selectedDate, DateTimeZone.UTC);
            // DatePicker months count from 0 and Joda's from 1, so March (3) is passed as 2. The
            // null argument means no callback on date changes.
            datePicker.init(localSelectedDate.getYear(), localSelectedDate.getMonthOfYear() - 1, localSelectedDate.getDayOfMonth(), null);
        }
        if (titleRes != -1) {
            titleView.setText(titleRes);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Both click handlers are set again on every resume, and each call replaces the previous
        // handler, so they don't pile up.
        saveButton.setOnClickListener(view -> {
            if (okListener != null) {
                // Starts from today in the default zone and overwrites the year, the month (+1 to
                // undo the picker's zero-based month) and the day. The result carries no zone.
                LocalDate date =
                        new LocalDate().withYear(datePicker.getYear())
                                .withMonthOfYear(datePicker.getMonth()  + 1)
                                .withDayOfMonth(datePicker.getDayOfMonth());
                okListener.onDatePicked(date);
            }
            // The dialog is dismissed even when no listener is set.
            dismiss();
        });
        clearButton.setOnClickListener(view -> {
            if (clearListener != null) {
                clearListener.onClear();
            }
            dismiss();
        });
    }

    public void setClearListener(ClearListener clearListener) {
        this.clearListener = clearListener;
    }

    public void setDatePickListener(PickerListener okListener) {
        this.okListener = okListener;
    }

    public interface ClearListener {
        void onClear();
    }

    public interface PickerListener {
        void onDatePicked(LocalDate localDate);
    }

    /**
     * Each date is -1 until set, and passing null to a setter resets it to -1.
     */
    public static class Builder {
        private int titleTextRes = -1;
        private long startDate = -1;
        private long endDate = -1;
        private long selectedDate = -1;

        public DatePickerBottomDialog build() {
            DatePickerBottomDialog dialog = new DatePickerBottomDialog();
            Bundle args = new Bundle();

            // Only set values become keys, so onCreate's containsKey checks leave the defaults for
            // the rest.
            if (endDate >= 0) {
                args.putLong(ARG_END_DATE, endDate);
            }
            if (startDate >= 0) {
                args.putLong(ARG_START_DATE, startDate);
            }
            if (selectedDate >= 0) {
                args.putLong(ARG_SELECTED_DATE, selectedDate);
            }
            if (titleTextRes != -1) {
                args.putInt(ARG_TITLE_TEXT, titleTextRes);
            }

            dialog.setArguments(args);
            return dialog;
        }

        public Builder setEnd(LocalDate date) {
            // For example, 2020-03-05 becomes 1583366400000, which is midnight UTC of that day.
            endDate = date == null ? -1 : date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
            return this;
        }

        public Builder setSelectedDate(LocalDate date) {
            selectedDate = date == null ? -1 : date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
            return this;
        }

        public Builder setStart(LocalDate date) {
            startDate = date == null ? -1 : date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
            return this;
        }

        /**
         * The default of -1 means no title, and onResume then hides the title view.
         */
        public Builder setTitleText(int titleRes) {
            this.titleTextRes = titleRes;
            return this;
        }
    }
}
