/*
 * Shows a date as text in a field and, in the EsDate mode, opens a date picker dialog when the
 * field is tapped. create stores caption, hint, initial value and mode in the arguments, onCreate
 * copies them into fields, and onCreateView fills the text view. showDatePicker builds the dialog
 * once and primes it with the current value or today. DateSetListener writes the picked date back
 * into both the value field and the text view, and getValue then reads it from the view.
 */
package app.forms;

import fenvirio.com.fenvirio.FenviRio.R;
import app.screens.AppUtils;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Campo de fecha que abre un selector
 * de fecha al pulsarlo
 */
public class DatePickerFragment extends Fragment
{
    private static final String KEY_CAPTION = "1";
    private static final String KEY_HINT = "2";
    private static final String KEY_VALUE = "3";
    private static final String KEY_DISPLAYMODE = "4";

    /**
     * Read from the arguments; onCreateView calls equals on it, so a mode must be supplied through
     * create.
     */
    private DisplayMode type;
    private String title;
    private String hint;
    private String value;
    private View rootView;
    private TextView dateView;


    private void showDatePicker(View v) {
        Calendar calendar = Calendar.getInstance();

        // Starts from today and moves to the stored value only when it is non-empty, so a blank
        // field opens the picker on the current day.
        if (value != null && !value.equals("")) {
            calendar.setTime(AppUtils.parseDate(value));
        }

        // The dialog is built once and reused; updateDate below re-syncs it with the latest value
        // on every later opening.
        if (dialog == null) {
            DateSetListener listener = new DateSetListener();
            dialog = new DatePickerDialog(v.getContext(), R.style.datePickerTheme, listener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public static DatePickerFragment create(String caption, String hint, String value, DisplayMode displayMode) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CAPTION, caption);
        args.putString(KEY_HINT, hint);
        args.putString(KEY_VALUE, value);
        args.putSerializable(KEY_DISPLAYMODE, displayMode);
        fragment.setArguments(args);
        return fragment;
    }

    public DatePickerFragment() { }


    public enum DisplayMode
    {

        Short, 
        EsDate,

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(KEY_CAPTION);
            hint = getArguments().getString(KEY_HINT);
            value = getArguments().getString(KEY_VALUE);
            type = (DisplayMode)getArguments().getSerializable(KEY_DISPLAYMODE);
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, 
        ViewGroup container,
        Bundle savedInstanceState
    ) 
    {
        rootView = inflater.inflate(R.layout.date_field, container, false);
        dateView = rootView.findViewById(R.id.fieldText);
        dateView.setHint(hint);
        dateView.setText(value);

        // Only EsDate makes the field tappable; Short leaves the date as plain display text.
        if (type.equals(DisplayMode.EsDate)) {
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(v);
                }
            });

        }
        // The light font is applied only on API levels 21 and 22, from LOLLIPOP up to but not
        // including M.
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if ((sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            && (sdkVersion < Build.VERSION_CODES.M))
        {
            Typeface tfTF = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeueLight.ttf");
            dateView.setTypeface(tfTF);


        }


        return rootView;
    }

    
    /**
     * Package-visible and shared between showDatePicker, which creates it, and DateSetListener,
     * which hides it after a pick.
     */
    DatePickerDialog dialog;
    private class DateSetListener 
    implements 
        DatePickerDialog.OnDateSetListener
    {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            view.updateDate(year, monthOfYear, dayOfMonth);
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.YEAR, year);
            Date date = calendar.getTime();
            // Calendar months are zero-based, so monthOfYear 0 comes out as 01 in the dd/MM/yyyy
            // text; the time fields keep the current time and are not printed.
            DateFormat outputFormatter = new SimpleDateFormat("dd/MM/yyyy");
            value = outputFormatter.format(date); 
            dateView.setText(value);
            dialog.hide();
        }
    }

    /**
     * Reads the shown text rather than the value field, so it needs the view to exist and returns
     * whatever the field displays, including an initial value that was never picked.
     */
    public String getValue(){
        String value = dateView.getText().toString();
        return value;

    }

}
