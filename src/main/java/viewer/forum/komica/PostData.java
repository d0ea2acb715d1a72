package viewer.forum.komica;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class PostData implements Runnable {
	public static final int RESULT_FINISHED = 962;
	public static final int RESULT_EXCEPTION = 966;
	private PostStructure post;
	private int action = -1; // 0 -> new post , 1 -> reply , 2 -> push post
	private String bound = "-----myBoundaryADjDsd";
	private Msger msg;

	public static void postNewPost(PostStructure post) {
		new PostData(post, 0);
	}

	public static void postReply(PostStructure post) {
		new PostData(post, 1);
	}
	
	public static void postPushPost(PostStructure post) {
		new PostData(post, 2);
	}
	
	private PostData(PostStructure post, int action) {
		try {
			post.url = post.url.substring(0, post.url.lastIndexOf("?"));
		} catch (Exception e) {
		}
		if (action == 2)
			post.url += "?mode=module&load=mod_pushpost&no="+post.replyNo;
		msg = post.handler;
		this.action = action;
		this.post = post;
		new Thread(this).start();
	}

	@Override
	public void run() {
		HttpURLConnection con;
		OutputStream os;
		InputStream is;
		ByteArrayOutputStream bais;
		int i;
		try {
			con = (HttpURLConnection) new URL(post.url).openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Referer", post.url);
			if (action != 2)
				con.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + bound);
			os = con.getOutputStream();
			if (action != 2) {
				if (post.field != null) {
					post.realName = post.name;
					post.name = "spammer";
					post.realEmail = post.email;
					post.email = "foo@foo.bar";
					post.realTitle = post.title;
					post.title = "DO NOT FIX THIS";
					post.realContent = post.content;
					post.content = "EID OG SMAPS";
				}
				sendPost(os);
			} else {
				sendPushpost(os);
			}
			os.close();
			is = con.getInputStream();
			con.setReadTimeout(5000);
			bais = new ByteArrayOutputStream();
			while ((i = is.read()) != -1) {
				bais.write(i);
			}
			String st = bais.toString();
			msg.run(RESULT_FINISHED, st);

		} catch (MalformedURLException e) {
		} catch (IOException e) {
			msg.run(RESULT_EXCEPTION, e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void combinePart(StringBuilder builder, String name, String value) {
		builder.append("--").append(bound);
		builder.append("\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"\r\n\r\n");
		builder.append(value).append("\r\n");
	}

	private byte[] attachFile() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = post.attimg;
		int i;
		String header = "--"
				+ bound
				+ "\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"att.png\"\r\nContent-Type: image/*\r\n\r\n";
		baos.write(header.getBytes());
		while ((i = fis.read()) != -1) {
			baos.write(i);
		}
		fis.close();
		return baos.toByteArray();
	}

	// 表單值要先編碼，避免 & 或 = 破壞參數
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	private void sendPushpost(OutputStream os) throws IOException {
		os.write(("name="+encode(post.name)+"&comm="+encode(post.content)).getBytes());
	}

	private void sendPost(OutputStream os) throws IOException {
		StringBuilder sb = new StringBuilder();
		combinePart(sb, "mode", "regist");
		if (post.replyNo != null) {
			combinePart(sb, "resto", post.replyNo);
		}

		combinePart(sb, "name", post.name);
		combinePart(sb, "email", post.email);
		combinePart(sb, "sub", post.title);
		combinePart(sb, "com", post.content);
		combinePart(sb, "comx5113", post.content);

		if (post.field != null) {
			FieldName f = post.field;
			combinePart(sb, f.name, post.realName);
			combinePart(sb, f.email, post.realEmail);
			combinePart(sb, f.title, post.realTitle);
			combinePart(sb, f.content, post.realContent);
		}

		combinePart(sb, "pwd", String.valueOf(new SecureRandom().nextInt(100000)));
		combinePart(sb, "textonly", "on");

		os.write(sb.toString().getBytes());
		if (post.attimg != null)
			os.write(attachFile());
		os.write(("\r\n--" + bound + "--").getBytes());
	}

	public static class FieldName implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name = "bvUFbdrIC";
		public String email = "ObHGyhdTR";
		public String title = "SJBgiFbhj";
		public String content = "pOBvrtyJK";

		public FieldName() {

		}

		public FieldName(String[] arg) {
			name = arg[0];
			email = arg[1];
			title = arg[2];
			content = arg[3];
		}
	}

	public static class PostStructure implements Serializable {
		private static final long serialVersionUID = 8643232900869701203L;
		public String url, replyNo, name = "", email = "", title = "",
				content = "";
		public FileInputStream attimg;
		public FieldName field;
		private String realName = "", realEmail = "", realTitle = "",
				realContent = "";
		public Msger handler;
	}
}
