/*
 * Adapts an array of group titles and a jagged array of child titles to an ExpandableListView,
 * drawing every row as a large TextView indented 72 pixels. The arrays are held by reference, so
 * setChild writes into the caller's array. Child rows carry a tag that packs group and child
 * position, which FragAllBoard decodes on a long click.
 */
package viewer.forum.komica;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public class ExpandList extends BaseExpandableListAdapter {
	private String [] Groups;
	private String [][] Child;
	private Context con;

	public ExpandList(Context sContext, String[] GroupList,String[][] ChildList) {
		con = sContext;
		Groups = GroupList;
		Child = ChildList;
	}

	/**
	 * Positions outside the arrays give null instead of an exception.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		String s=null;
		try{s=Child[groupPosition][childPosition];
		}catch(Exception e){}
		return s;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return Child[groupPosition].length;
	}
	public void setChild(int groupPos,int childPos,Object content){
		// Writes outside the array, or content that is not a String, are silently ignored.
		try{Child[groupPos][childPos]=(String)content;
		}catch(Exception e){}
	}

	private TextView getNewTextView() {
		TextView textView = new TextView(con);
		textView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setPadding(72, 0, 0, 0);
		textView.setTextAppearance(con, android.R.style.TextAppearance_Large);
		return textView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView t=(TextView)convertView;
		if(t==null) t = getNewTextView();
		t.setText(getChild(groupPosition, childPosition).toString());
		// Group goes in the high bits, child in the low 16. Example: group 2, child 5 gives 2<<16
		// + 5 = 131077. The child position must stay below 65536 to unpack correctly.
		t.setTag(((long)(groupPosition<<16))+childPosition);
		return t;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView t=(TextView)convertView;
		if(t==null) t = getNewTextView();
		// A group that cannot be read is shown as "???".
		try{ t.setText(getGroup(groupPosition).toString());
		}catch(Exception e){t.setText("???");}
		return t;
	}

	public Object getGroup(int groupPosition) {
		return Groups[groupPosition];
	}

	public int getGroupCount() {
		return Groups.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are positions, so they stay stable only while the arrays keep their order.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
