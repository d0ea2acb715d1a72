/*
 * Inflates a footer row of three buttons and forwards any click to an OnButtonClickListener as the
 * clicked view's id. The public constructors set the labels: one puts next page on the right
 * button, the other puts back on the left and bookmark on the right. The Context passed in must be
 * an Activity, because it is cast to one in order to inflate the layout.
 */
package viewer.forum.komica;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

public class FooterControl implements View.OnClickListener{
	private View view;
	private OnButtonClickListener obcl;
	private Button left,middle,right;
	/**
	 * Each button gets this object as its listener, so onClick receives the view of whichever one
	 * was pressed.
	 */
	private FooterControl(Context con){
		view=((Activity) con).getLayoutInflater().inflate(R.layout.lastitem, null);
		left=(Button)view.findViewById(R.id.btn_left);left.setOnClickListener(this);
		middle=(Button)view.findViewById(R.id.btn_middle);middle.setOnClickListener(this);
		right=(Button)view.findViewById(R.id.btn_right);right.setOnClickListener(this);
	}
	public FooterControl(Context con,int topicID,OnButtonClickListener obcl){
		this(con);
		this.obcl=obcl;
		right.setText(R.string.btn_nextpage);
	}
	public FooterControl(Context con,OnButtonClickListener obcl){
		this(con);
		this.obcl=obcl;
		left.setText(R.string.itf_back);
		right.setText(R.string.inf_bookmark);
	}
	public void onClick(View v) {obcl.onClick(v.getId());}
	public View getView(){return view;}
	/**
	 * GONE removes the footer from layout, not just from sight.
	 */
	public void setVisible(boolean b){
		if(b)view.setVisibility(View.VISIBLE);
		else view.setVisibility(View.GONE);
	}
	public static interface OnButtonClickListener{
		public void onClick(int btnID);
	}
}
