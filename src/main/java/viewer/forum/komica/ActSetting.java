/*
 * Settings screen built from the setting preference XML. Text size and post cut open an
 * EditTextPreference dialog whose seek bar and sample text are wired up in onPreferenceClick.
 * whichconfig, set there, decides how onProgressChanged previews each slider move and how
 * onDismiss saves the final position as an int preference. Other preferences get inline listeners
 * that reject bad values or trigger a side action, and onDestroy has Setting and FilePathHelper
 * pick up the changes.
 */
package viewer.forum.komica;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class ActSetting extends PreferenceActivity implements
		SeekBar.OnSeekBarChangeListener, Preference.OnPreferenceClickListener,
		DialogInterface.OnDismissListener {
	/**
	 * Last saved slider values, read in onCreate with defaults 16 and 27 and updated in onDismiss,
	 * so a reopened dialog starts where it was left.
	 */
	private int postCut=0,textSize=0;
	/**
	 * 0 is text size, 1 post cut and 2 brightness; set in onPreferenceClick and read by both seek
	 * bar callbacks, so one dialog is tracked at a time.
	 */
	private byte whichconfig=0;
	private SeekBar seekBar;
	private TextView sampleText;
	/**
	 * Kept only for its editor, which onDismiss uses to commit the int keys.
	 */
	private Preference dummy;
	/**
	 * Brightness as a grey RGB value, a multiple of 0x111111, so dividing by 0x111111 gives the
	 * slider position.
	 */
	private int textBright=0xffffff;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate builds any views.
		setTheme(Setting.themeType?R.style.KomicaReaderDark:R.style.KomicaReaderLight);
		super.onCreate(savedInstanceState);
		textSize=PreferenceManager.getDefaultSharedPreferences(this).getInt("text sizex",16);
		postCut=PreferenceManager.getDefaultSharedPreferences(this).getInt("post cutx",27);
		addPreferencesFromResource(R.xml.setting);
		dummy=(EditTextPreference)findPreference("text size");
		findPreference("text size").setOnPreferenceClickListener(this);
		findPreference("post cut").setOnPreferenceClickListener(this);
		findPreference("saveOnSD").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects the change, so the switch cannot be turned on without
				// mounted external storage; turning it off is always accepted.
				if ((Boolean)newValue && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					Toast.makeText(ActSetting.this,R.string.set_nosd,Toast.LENGTH_SHORT).show();
					return false;
				}
				return true;
			}
		});
		findPreference("hintagain").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				preference.getEditor().putInt("hintdisplay", 0).commit();
				Toast.makeText(ActSetting.this, "提示狀態已被重置", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		findPreference("connectTimeout").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override public boolean onPreferenceChange(Preference preference, Object newValue) {
				try{ 
					// Only integers above 1 are kept: "5" passes, while "1" and "abc" are rejected
					// and the old value stays.
					Integer time=Integer.valueOf((String)newValue);
					if (time>1) return true;
					else return false;
				} catch(NumberFormatException e) {
					return false;
				}
			}
		});
		findPreference("boardListSort").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				DBManager.BoardList.forceUpdate();
				return true;
			}
		});
	}
	@Override public void onDestroy() {
		super.onDestroy();
		// Reloads Setting and reruns FilePathHelper.init so changes made here take effect once the
		// screen closes.
		Setting.refreshSetting();
		FilePathHelper.init(this);
	}
	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		switch (whichconfig){
		case 0://字型大小
			sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,progress);
			break;
		case 1://串假腰
			if (progress<50) sampleText.setText("前"+String.valueOf(progress)+"個字元");
			else sampleText.setText("首篇全文");
			break;
		case 2://bright
			if (progress==0) sampleText.setTextColor(Color.BLACK);
			else sampleText.setTextColor(Color.parseColor("#"+Integer.toHexString(0x111111*progress)));
			break;
		}
	}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
	@Override public boolean onPreferenceClick(Preference preference) {
		EditTextPreference editPref=(EditTextPreference)preference;
		// Expects the preference's dialog to exist already, since the seek bar and sample view are
		// looked up inside it.
		seekBar=(SeekBar)editPref.getDialog().findViewById(R.id.sb1);
		seekBar.setOnSeekBarChangeListener(this);
		sampleText=(TextView)editPref.getDialog().findViewById(R.id.sample);
		editPref.getDialog().setCancelable(true);
		// Replacing the dismiss listener means onDismiss saves the slider on any dismissal, cancel
		// included.
		editPref.getDialog().setOnDismissListener(this);
		if (preference.getKey().equals("text size")) {
			// whichconfig is set before setProgress, so the onProgressChanged call that
			// setProgress may trigger previews the right setting; this branch keeps the layout's
			// own slider maximum.
			whichconfig=0;
			sampleText.setText(R.string.inf_sample);
			sampleText.setTextSize(textSize);
			seekBar.setProgress(textSize);
		}
		if (preference.getKey().equals("post cut")){
			whichconfig=1;
			sampleText.setText("前"+String.valueOf(postCut)+"個字元");
			sampleText.setTextSize(16);
			seekBar.setMax(50);
			seekBar.setProgress(postCut);
		}
		if (preference.getKey().equals("textb right")){
			whichconfig=2;
			sampleText.setText("示範字句");
			sampleText.setTextSize(24);
			seekBar.setMax(15);
			// Turns the stored multiple back into a position: the initial 0xffffff gives 15.
			seekBar.setProgress(textBright/0x111111);
		}
		return true;
	}
	@Override public void onDismiss(DialogInterface dialog) {
		final int progress=seekBar.getProgress();
		switch(whichconfig){
		case 0://字型大小
			textSize=progress;
			dummy.getEditor().putInt("text sizex",progress).commit();
			break;
		case 1://串假腰
			postCut=progress;
			dummy.getEditor().putInt("post cutx",progress).commit();
			break;
		case 2:
			textBright=progress*0x111111;
			// Position 0 is saved as 0x111111, one step above black, so the stored value never
			// reaches 0 even though the preview showed black.
			if (textBright==0) textBright=0x111111;
			dummy.getEditor().putInt("text bright",textBright).commit();
			break;
		}
	}
}
