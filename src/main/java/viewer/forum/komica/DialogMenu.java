/*
 * Shows a string-array resource as a list inside an AlertDialog. Choosing an item dismisses the
 * dialog and passes the click to the listener given to setListClickListener, which must be set
 * before any item is chosen.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DialogMenu implements AdapterView.OnItemClickListener {
	private AlertDialog dialog;
	private ListView list;
	private AdapterView.OnItemClickListener listener;
	
	/**
	 * items is a string-array resource id; the title starts as the select-action string until
	 * setTitle replaces it.
	 */
	public DialogMenu(int items, Context context) {
		super();
		list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, context.getResources().getStringArray(items)));
		list.setOnItemClickListener(this);
		dialog =  new AlertDialog.Builder(context).setView(list).create();
		dialog.setTitle(R.string.txt_selectAction);
	}
	public void setTitle(String title){
		dialog.setTitle(title);
	}
	public void setTitle(int titleRes){
		dialog.setTitle(titleRes);
	}
	public void setListClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}
	public void showDialog() {
		dialog.show();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		dialog.dismiss();
		listener.onItemClick(parent, view, position, id);
	}
}
