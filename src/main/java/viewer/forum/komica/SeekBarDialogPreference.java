package viewer.forum.komica;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The EditTextPreference whose dialog shows the seek bar layout of ActSetting. The framework asks
 * the preference's EditText for the soft keyboard once the dialog shows, so the EditText has to sit
 * in the dialog; it is added there hidden, as the seek bar does the editing.
 */
public class SeekBarDialogPreference extends EditTextPreference {
	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		editText.setVisibility(View.GONE);
		((ViewGroup) dialogView).addView(editText);
	}
}
