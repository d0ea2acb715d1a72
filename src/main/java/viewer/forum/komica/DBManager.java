/*
 * Keeps one static SQLiteOpenHelper for the app database and exposes two table wrappers, Bookmarks
 * and BoardList. Each wrapper reads its whole table into static arrays and reads it again only
 * after a change flag is set. init must run before any other call. Index-based calls such as
 * getBookmarkIdx and removeBoards act on the arrays last returned by the getters, so those getters
 * must run first and the indices must come from that listing. Rows are keyed by the url's
 * hashCode, so adding the same url again replaces the old row.
 */
package viewer.forum.komica;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBManager {
	
	private static DBObject dbObject;
	/**
	 * On a repeat call it closes the old connection before opening a new one, so only one helper
	 * stays live.
	 */
	public static void init(Context context) {
		if(dbObject!=null){
			closeDB();
			dbObject.close();
		}
		dbObject=new DBObject(context);
	}
	public static void closeDB(){
		if(dbObject != null){
			dbObject.cachedb.close();
			dbObject.close();
		}
	}
	
	public static class Bookmarks {
		private static boolean isChanged=true;
		private static String[] cachedBmList;
		private static Object[][] cachedRowObj;
		/**
		 * Each row becomes an HTML-like label (board name in brackets, title, then date and reply
		 * position in small text), and its raw columns are kept in cachedRowObj at the same index.
		 * Sorting markdate as text puts the newest first because dates are stored zero-padded.
		 */
		public static String[] getBookmarks(){
			if(isChanged){
				dbObject.checkClosed();
				Cursor c=dbObject.cachedb.rawQuery("SELECT * FROM Bookmark order by markdate desc;", null);
				cachedRowObj=new Object[c.getCount()][];
				cachedBmList=new String[c.getCount()];
				
				int i=0;
				while(c.moveToNext()){
					Object[] rowObj={c.getInt(0),c.getString(1),c.getString(2),c.getString(3),c.getInt(4),c.getString(5)};
					StringBuilder sb=new StringBuilder();
					sb.append('(').append(rowObj[1]).append(')');
					sb.append(rowObj[2]).append("<br/><small>");
					sb.append(rowObj[5]).append(" - 第");
					int pos=(Integer)rowObj[4];
					// above 0xFFFF the high bits hold page+1 and the low 16 bits the reply number
					if(pos>65535){
						// For example, pos 196613 (0x30005) gives page 3-1=2 and reply 5.
						int page=(pos>>16)-1,reply=pos&0xFFFF;
						sb.append(page).append("頁, ");
						sb.append(reply);
					}else{
						sb.append(pos);
					}
					sb.append("號回覆</small>");
					cachedRowObj[i]=rowObj;
					cachedBmList[i++]=sb.toString();
				}
				c.close();
				isChanged=false;
			}
			return cachedBmList;
		}
		public static void addBookmark(String url, String title, String bname, int replyno){
			// Deleting the url's id first turns a repeat bookmark of the same thread into an
			// update with the new reply number and today's date. On an exception isChanged stays
			// as it was.
			int lastid=url.hashCode();
			try{
				dbObject.delete("Bookmark", "ID=?", String.valueOf(lastid));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				dbObject.insert("Bookmark", lastid,bname, title, url, replyno, sdf.format(new Date()));
				isChanged=true;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * idxList holds positions in the last getBookmarks listing; they are overwritten in place
		 * with row IDs, so the caller's array changes.
		 */
		public static void removeBookmarks(Integer[] idxList){
			for(int i=0;i<idxList.length;i++){
				idxList[i] = (Integer)cachedRowObj[idxList[i]][0];
			}
			dbObject.delete("Bookmark", "id", idxList);
			isChanged=true;
		}
		/**
		 * index refers to the last getBookmarks listing; the ID and date columns are not copied.
		 */
		public static Bookmark getBookmarkIdx(int index){
			Bookmark obj=new Bookmark();
			obj.boardName=cachedRowObj[index][1].toString();
			obj.postTitle=cachedRowObj[index][2].toString();
			obj.url=cachedRowObj[index][3].toString();
			obj.replyPosition=(Integer)cachedRowObj[index][4];
			return obj;
		}
		public static class Bookmark{
			public String boardName,postTitle,url;
			public int replyPosition;
		}
	}
	
	public static class BoardList{
		private static boolean isChanged=true;
		private static String[] boardName, boardUrl;
		
		public static String[] getNameList() {
			// With sorting by view count on, every call reads the table again, because counts
			// change without setting isChanged.
			if(isChanged || Setting.sortBoard)
				refreshBoardList();
			return boardName;
		}
		public static String[] getUrlList() {
			if(isChanged || Setting.sortBoard)
				refreshBoardList();
			return boardUrl;
		}
		public static void addBoard(String name,String url){
			try{
				int id=url.hashCode();
				dbObject.delete("BoardList", "ID=?", String.valueOf(id));
				dbObject.insert("BoardList", id, name, url, 0);
				
				isChanged=true;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * boardIdx holds positions in the last fetched boardUrl; IDs are recomputed as url
		 * hashCodes, matching how addBoard and onCreate key their rows.
		 */
		public static void removeBoards(long[] boardIdx){
			Long[] idxList=new Long[boardIdx.length];
			int i=0;
			for(long idx : boardIdx){
				idxList[i++]=(long) boardUrl[(int)idx].hashCode();
			}
			dbObject.delete("BoardList", "id", idxList);
			isChanged=true;
		}
		
		/**
		 * Raises the count that orders the list when Setting.sortBoard is on.
		 */
		public static void increaseViewCount(String url){
			int id=url.hashCode();
			dbObject.executeSQL("Update BoardList Set Count=Count+1 Where id="+id);
		}
		
		public static void forceUpdate(){
			isChanged=true;
		}
		/**
		 * Fills both arrays in query order. isChanged is cleared only when at least one row was
		 * read, so an empty table is queried again on the next call.
		 */
		private static void refreshBoardList() {
			dbObject.checkClosed();
			Cursor c = dbObject.cachedb.rawQuery("Select * from BoardList"+(Setting.sortBoard?" Order By Count DESC":""), null);
			boardName = new String[c.getCount()];
			boardUrl = new String[c.getCount()];
			if(c.moveToNext()){
				int i=0;
				do{
					boardName[i]=c.getString(1);
					boardUrl[i++]=c.getString(2);
				}while(c.moveToNext());
				c.close();
				dbObject.close();
				isChanged=false;
			}else
				c.close();
		}
	}
	/**
	 * Seed boards written by onCreate; names and urls pair up by index.
	 */
	private final static String[] defaultBoardName = {"wow","動作遊戲","超常現象","流言終結","猜謎","絕望","笑話"};
	private final static String[] defaultBoardUrl = {"http://www.wowhk.org/pixmicat/"
		,"http://www.kagaminelen.org/act/"
		,"http://komica.dbfoxtw.me/supernature/"
		,"http://myth.nagatoyuki.org/"
		,"http://komica.dbfoxtw.me/quiz/"
		,"http://orzistic.org/z/"
		,"http://touhonoob.mykomica.org/kjoker/"};
	public final static int default_list_number = defaultBoardName.length;
	
	/**
	 * Holds one writable database, which checkClosed reopens whenever it has been closed; every
	 * helper method calls checkClosed first.
	 */
	private static class DBObject extends SQLiteOpenHelper{
		private final static String dbname="appdb.db";
		private final static int dbversion=4;
		private SQLiteDatabase cachedb;
		private DBObject(Context context){
			super(context, dbname, null, dbversion);
			cachedb=getWritableDatabase();
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			System.out.println("DB is not created, creating new one");
			try{
				db.beginTransaction();
				db.execSQL("Create Table Bookmark(ID NUMBER PRIMARY KEY, bname STRING, title STRING, url STRING, treplyno NUMBER, markDate STRING);");
				db.execSQL("Create Table BoardList(ID NUMBER PRIMARY KEY, bname STRING, URL STRING, Count NUMBER)");
				for(int i=0;i<default_list_number;i++){
					db.execSQL("Insert Into BoardList values("+ defaultBoardUrl[i].hashCode()
							+ ", \""+defaultBoardName[i]+"\", \""+ defaultBoardUrl[i]+"\", 0)");
				}
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Adds the Count column only when the table's stored CREATE statement lacks it, then
			// resets every count to zero.
			if(oldVersion<3){
				Cursor cursor = db.query("sqlite_master", null, "tbl_name=? and type=? and sql like ?",
						new String[]{"BoardList", "table", "%count%"}, null, null, null, null);
				if(cursor.getCount()==0)
					db.execSQL("Alter Table BoardList Add Count NUMBER");
				cursor.close();
				db.execSQL("Update BoardList Set Count = 0");
			}
			if(oldVersion<4){
				// zero-pad single digit months and days so that dates sort correctly
				Cursor cursor=db.query("Bookmark", new String[]{"id","markdate"}, null,null,null,null,null,null);
				try{
					db.beginTransaction();
					// A value such as Y-3-7 becomes Y-03-07; rows already padded are skipped.
					while(cursor.moveToNext()){
						// Stored dates are yyyy-M-d.
						String[] dateStr = cursor.getString(1).split("-");
						if(dateStr[1].length()==1||dateStr[2].length()==1){
							int id=cursor.getInt(0);
							if(dateStr[1].length()==1)dateStr[1]="0"+dateStr[1];
							if(dateStr[2].length()==1)dateStr[2]="0"+dateStr[2];
							String updateSQL="update Bookmark set Markdate='"
									+ dateStr[0]+"-"+dateStr[1]+"-" + dateStr[2]+"' where id="+id;
							db.execSQL(updateSQL);
						}
					}
					db.setTransactionSuccessful();
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					db.endTransaction();
					cursor.close();
				}
			}
		}
		private void checkClosed(){
			if(!cachedb.isOpen()) cachedb = getWritableDatabase();
		}
		private void executeSQL(String sql){
			checkClosed();
			cachedb.execSQL(sql);
		}
		/**
		 * Inlines the values' toString into WHERE field in(a,b,c) rather than binding them. An
		 * error is printed, and ending the transaction without marking it successful rolls it
		 * back.
		 */
		private void delete(String table, String field, Object[] list){
			checkClosed();
			try{
				cachedb.beginTransaction();
				StringBuilder query = new StringBuilder();
				query.append("DELETE FROM ");
				query.append(table);
				query.append(" WHERE ");
				query.append(field);
				query.append(" in(");
				query.append(android.text.TextUtils.join(",", list));
				query.append(")");
				System.out.println(query.toString());
				cachedb.execSQL(query.toString());
				cachedb.setTransactionSuccessful();
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				cachedb.endTransaction();
			}
		}
		/**
		 * Bound-argument variant; an exception propagates after the transaction ends, and the add
		 * methods catch it.
		 */
		private int delete(String table, String whereClause, String... whereArgs){
			checkClosed();
			try{
				cachedb.beginTransaction();
				int affected=cachedb.delete(table, whereClause, whereArgs);
				cachedb.setTransactionSuccessful();
				return affected;
			}finally{
				cachedb.endTransaction();
			}
		}
		/**
		 * Emits one placeholder and binds the value for each Integer or String, in table column
		 * order since no column names are given. A value of any other class gets only a comma, and
		 * a null value throws before the transaction begins.
		 */
		private void insert(String table, Object... values){
			checkClosed();
			try{
				StringBuilder sb = new StringBuilder();
				List<Object> args = new ArrayList<Object>();
				for(Object obj : values){
					Class<? extends Object> c=obj.getClass();
					if(c==Integer.class || c==String.class){
						sb.append("?");
						args.add(obj);
					}
					sb.append(",");
				}
				// Drops the trailing comma, e.g. "?,?,?," becomes "?,?,?".
				sb.deleteCharAt(sb.length()-1);
				cachedb.beginTransaction();
				cachedb.execSQL("Insert Into "+table+" values("+ sb.toString() + ")", args.toArray());
				cachedb.setTransactionSuccessful();
			}finally{
				cachedb.endTransaction();
			}
		}
	}
}
