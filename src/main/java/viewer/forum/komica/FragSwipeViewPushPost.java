/*
 * Shows the existing push-posts under one post and a form for adding one. newInstance packs the
 * HTML content, reply number and referer into arguments, and onViewCreated reads them. It also
 * fills the text, keeps a character counter, and reveals the hidden form with a scale animation.
 * On submit, onClick checks the content, shows a waiting dialog, and sends either through
 * Downloader as a built query URL or through PostData. Both paths report to pp_callback, which
 * toasts, clears the fields on success and closes the dialog.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FragSwipeViewPushPost extends Fragment implements View.OnClickListener{
	/**
	 * Set from the arguments in onViewCreated and read only when the submit button is pressed.
	 */
	private String replyNo,referer;
	private EditText et_name,et_content;
	/**
	 * A "sending" dialog that is shown before every send and dismissed in pp_callback, whatever
	 * result code arrives.
	 */
	private AlertDialog wait;
	public static Fragment newInstance(String pp,String replyNo,String referer) {
		Fragment frag = new FragSwipeViewPushPost();
		Bundle bd = new Bundle();
		bd.putString("content",pp);
		bd.putString("replyNo",replyNo);
		bd.putString("referer",referer);
		frag.setArguments(bd);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle bd) {
		return inf.inflate(R.layout.swipe_pushpost, null);
	}

	@Override
	public void onViewCreated(View v,Bundle savedInstanceState){
		wait = new AlertDialog.Builder(getActivity()).setMessage(R.string.inf_sendingout).create();
		Bundle bd = getArguments();
		String pp = bd.getString("content");
		replyNo = bd.getString("replyNo");
		referer = bd.getString("referer");
		
		final TextView tv = (TextView)v.findViewById(R.id.txt_pushpost);
		et_name = (EditText)v.findViewById(R.id.et_name);
		et_content = (EditText)v.findViewById(R.id.et_content);
		final TextView remainingText = (TextView)v.findViewById(R.id.txt_leftWord);
		et_content.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				// The counter shows 50 minus the current length, so 12 typed characters gives 38.
				// Nothing here caps the input, so the number can go below zero.
				remainingText.setText("還可輸入" + (50 - s.length()) + "字");
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});

		Button submit = (Button)v.findViewById(R.id.btn_submit);
		final RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.layout_pp);
		submit.setOnClickListener(this);
		// Missing content shows a fixed placeholder; otherwise the content is parsed as HTML.
		if (pp == null) tv.setText("無推文");
		else tv.setText(Html.fromHtml(pp));
		final TextView link = (TextView)v.findViewById(R.id.addpp_link);
		link.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Shows the form and hides the link, so the form can be opened only once per view.
				rl.setVisibility(View.VISIBLE);
				link.setVisibility(View.GONE);
				AnimationSet as = new AnimationSet(true);
				// Scales Y from 0 to 1 about the centre over 1000 ms while X stays at 1, so the
				// form grows vertically out of its middle.
				ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, // 初始比例
						1, // 目标比例
						Animation.RELATIVE_TO_SELF, // pivot类型
						0.5f, Animation.RELATIVE_TO_SELF, // pivot
						0.5f);
				scaleAnimation.setDuration(1000);
				as.addAnimation(scaleAnimation);
				rl.startAnimation(as);
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			String name = et_name.getText().toString();
			String content = et_content.getText().toString();
			// Empty content only shows a toast: no dialog and no send. An empty name is allowed.
			if (content.length() == 0)
				Toast.makeText(getActivity(), R.string.inf_contentplz, Toast.LENGTH_SHORT).show();
			else {
				wait.show();
				// For this one host, the push-post is sent as a query string appended to the
				// referer. The referer and content are URI-encoded, and the emotion, gesture and
				// password fields are fixed; the name is not sent on this path.
				if (referer != null && referer.contains("2nyan.org")) {
					StringBuilder sb = new StringBuilder();
					sb.append(referer);
					sb.append("?mode=module&load=mod_pushpost&ajax=1&refer=");
					sb.append(Uri.encode(referer));
					sb.append("&no=").append(replyNo);
					sb.append("&comm=").append(Uri.encode(content));
					sb.append("&emotion=").append(Uri.encode("( ﾟ∀ﾟ)"));
					sb.append("&gesture=").append(Uri.encode(" ＜"));
					sb.append("&pushpost_passwd=123");
					Downloader.startDownload(pp_callback, sb.toString(), referer);
				} else {
					// Every other referer, including null, goes through PostData, which also
					// carries the name.
					PostData.PostStructure ps = new PostData.PostStructure();
					ps.replyNo = replyNo;
					ps.url = referer;
					ps.name = name;
					ps.content = content;
					ps.handler = pp_callback;
					PostData.postPushPost(ps);
				}
			}
		}
	}
	/**
	 * Downloader and PostData codes share the same cases, so either send path gives the same
	 * toasts.
	 */
	private Msger pp_callback = new Msger(new Msger.MsgerCallBack() {
		@Override
		public void doMsg(int resultCode, Object b) {
			switch (resultCode) {
			case Downloader.DOWNLOAD_DOWNLOADED:
			case PostData.RESULT_FINISHED:
				Toast.makeText(getActivity(), R.string.inf_postsent, Toast.LENGTH_LONG).show();
				et_content.setText(R.string.txt_empty);
				et_name.setText(R.string.txt_empty);
				break;
			case Downloader.DOWNLOAD_EXCEPTION:
			case PostData.RESULT_EXCEPTION:
				Toast.makeText(getActivity(), R.string.inf_sendpostfail, Toast.LENGTH_LONG).show();
				break;
			}
			// Runs for every result code, including ones not listed above, so the waiting dialog
			// never stays open after a reply.
			wait.dismiss();
		}
	});
}
