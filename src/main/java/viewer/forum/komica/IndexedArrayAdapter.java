/*
 * ArrayAdapter over CharSequence that also maps each item's hashCode to its index, so getPosition
 * does a lookup instead of a scan. Item ids equal positions.
 */
package viewer.forum.komica;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class IndexedArrayAdapter extends ArrayAdapter<CharSequence> {

	private SparseIntArray list = new SparseIntArray();

	/**
	 * The hash map stays empty here, so getPosition returns 0 for any name.
	 */
	public IndexedArrayAdapter(Context context, int resource) {
		super(context, resource, new ArrayList<CharSequence>());
	}

	public IndexedArrayAdapter(Context context, int resource, CharSequence[] objects) {
		super(context,resource,new ArrayList<CharSequence>());
		int i = 0;
		for(CharSequence item : objects ){
			int hashCode = item.hashCode();
			// Items with equal hash codes keep the later index. A missing name yields 0, the same
			// as the first item.
			list.append(hashCode, i);
			super.add(item);
			i++;
		}
	}

	@Override
	public boolean hasStableIds(){
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View textView = super.getView(position, convertView, parent);
		// Each row view's id is set to its position.
		textView.setId(position);
		return textView;
	}
	@Override
	public int getPosition(CharSequence name) {
		return list.get(name.hashCode());
	}

	@Override
	public CharSequence getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
