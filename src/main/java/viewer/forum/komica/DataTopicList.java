/*
 * Data variant carrying a board type constant and a replyCount array; ContentList checks for this
 * type when building its SpannableHandler.
 */
package viewer.forum.komica;

public class DataTopicList extends Data{
	public final static int BOARD_TYPE_DIV=0,BOARD_TYPE_TABLE=1,BOARD_TYPE_2CAT=2;
	private static final long serialVersionUID = 6820961836948177224L;
	public int boardtype;
	public int[] replyCount;

	@Override
	public String[] getContent(){
		return originText;
	}
}
