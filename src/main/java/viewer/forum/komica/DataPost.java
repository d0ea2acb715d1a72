/*
 * Extends Data with two extra string arrays, pushPost and attImgUrl.
 */
package viewer.forum.komica;

public class DataPost extends Data{
	private static final long serialVersionUID = -6071107967899093736L;
	public String[] pushPost;
	public String[] attImgUrl;
}
