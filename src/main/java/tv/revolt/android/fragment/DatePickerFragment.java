/*
 * Shows a platform date picker set to today and sends the chosen date straight to its parent
 * fragment through DatePickerListener.
 */
package tv.revolt.android.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker that starts at today. It is shown with the child fragment manager, so the picked
 * date goes to the parent fragment, which implements {@link DatePickerListener}.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no conversion
        // is needed: January is 0.
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * If the dialog is shown without a parent fragment, getParentFragment is null and the call
     * throws NullPointerException; a parent that doesn't implement the listener throws
     * ClassCastException.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DatePickerListener) getParentFragment()).onDatePicked(year, month, day);
    }

    public interface DatePickerListener {
        /**
         * The month is zero-based, as in Calendar.
         */
        public void onDatePicked(int year, int month, int day);
    }
}
