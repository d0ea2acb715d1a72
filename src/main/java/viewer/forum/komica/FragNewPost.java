/*
 * Composes a new post or reply: the user fills in name, email, title and content, optionally
 * attaches an image, and sends everything through PostData.postReply. The target url, reply number
 * and field set come from the fragment arguments. The attachment is held as an open
 * FileInputStream in fis, whose presence drives the attach button icon and which menu item is
 * visible. Msger relays the post outcome back into doMsg, which closes the waiting dialog and
 * leaves the screen.
 */
package viewer.forum.komica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class FragNewPost extends Fragment implements Msger.MsgerCallBack {
	/** Handler for the post result */
	private Msger msg;
	private EditText txt_name, txt_email, txt_title, txt_content;
	private TextView imgpath;
	/** Dialog displayed when post the message **/
	private AlertDialog wait;
	/** URL of the post */
	private String url;
	/** Reply number */
	private String replyNo;
	/** Post field */
	private PostData.FieldName field;
	/** Stream of the upload image */
	private FileInputStream fis;
	/** Button that let user to select the upload image */
	private ImageButton addImg;
	private String content;

	public static FragNewPost newInstance(String postUrl,
			String postReplyNumber, PostData.FieldName postField) {
		FragNewPost frag = new FragNewPost();
		Bundle args = new Bundle();
		args.putString("url", postUrl);
		args.putString("replyNo", postReplyNumber);
		args.putSerializable("field", postField);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Works like the three-argument factory but prefills the content box. The text is kept on the
	 * instance, and onCreateView copies it into txt_content when it is non-null.
	 */
	public static FragNewPost newInstance(String postUrl,
			String postReplyNumber, PostData.FieldName postField, String content) {
		FragNewPost frag = FragNewPost.newInstance(postUrl, postReplyNumber,
				postField);
		frag.content = content;
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.newreply, null);
		// Msger is created with this fragment as its callback, so results of postReply arrive in
		// doMsg.
		msg = new Msger(this);
		txt_name = (EditText) v.findViewById(R.id.txt_name);
		txt_email = (EditText) v.findViewById(R.id.txt_email);
		txt_title = (EditText) v.findViewById(R.id.txt_title);
		txt_content = (EditText) v.findViewById(R.id.txt_content);
		if (content != null)
			txt_content.setText(content);
		imgpath = (TextView) v.findViewById(R.id.tv_attimg);
		// Arguments are read here rather than in onCreate, so url, replyNo and field are set only
		// once the view has been created.
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		url = args.getString("url");
		replyNo = args.getString("replyNo");
		field = (PostData.FieldName) args.getSerializable("field");
		addImg = (ImageButton) v.findViewById(R.id.btn_add);
		addImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles. With no attachment, it opens a picker for any image type
				// under request code 1004. With one, it closes the stream, clears fis and restores
				// the label and upload icon.
				if (fis == null) {
					Intent intent = new Intent(
							"android.intent.action.GET_CONTENT");
					intent.setType("image/*");
					startActivityForResult(intent, 1004);
				} else {
					try {
						fis.close();
						fis = null;
						imgpath.setText(R.string.inf_noimg);
						addImg.setImageResource(android.R.drawable.ic_menu_upload);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
			ContentResolver cr = getActivity().getContentResolver();
			try {
				// A previously chosen stream is closed before being replaced, so picking twice
				// leaves only the latest image open.
				if (fis != null)
					fis.close();
				fis = (FileInputStream) cr.openInputStream(data.getData());
				imgpath.setText(data.getDataString());
				addImg.setImageResource(android.R.drawable.ic_delete);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.addpost, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_send:
			PostData.PostStructure post = new PostData.PostStructure();
			post.field = field;
			post.handler = msg;
			post.name = txt_name.getText().toString();
			post.email = txt_email.getText().toString();
			post.title = txt_title.getText().toString();
			post.content = txt_content.getText().toString();
			post.url = url;
			post.replyNo = replyNo;
			// The open stream itself is handed to the post, or null when nothing is attached.
			post.attimg = fis;
			PostData.postReply(post);
			// The waiting dialog is kept in wait so that doMsg can dismiss it when the result
			// comes back.
			wait = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.inf_sendingout).create();
			wait.show();
			break;
		}
		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Exactly one of the first two menu items is visible, chosen by whether an image is
		// attached.
		menu.getItem(0).setVisible(fis == null);
		menu.getItem(1).setVisible(fis != null);
	}

	@Override
	public void doMsg(int StatusCode, Object Attachment) {
		// Any throwable from the status handling below is printed and swallowed rather than
		// propagated.
		try {
			switch (StatusCode) {
			// On status 962 the dialog is dismissed and the form is closed: it is popped off the
			// back stack on a single screen, or removed by a direct transaction in dual-screen
			// mode.
			case PostData.RESULT_FINISHED:
				wait.dismiss();
				Toast.makeText(getActivity(), R.string.inf_postsent,Toast.LENGTH_SHORT).show();
				if (!AppEntry.isDualScreen)
					getFragmentManager().popBackStack();
				else
					getFragmentManager().beginTransaction().remove(this).commit();
				break;
			// Status 966 shows the failure toast and leaves the form and the waiting dialog open.
			case PostData.RESULT_EXCEPTION:
				Toast.makeText(getActivity(), R.string.inf_sendpostfail,Toast.LENGTH_SHORT).show();
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
