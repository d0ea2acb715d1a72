/*
 * File cache under FilePathHelper.cachedir, where each entry's file name is the hex
 * String.hashCode of its key, so keys with equal hashes share a file. init must run after
 * FilePathHelper.init. Page writes can add a trailer of the eTag via writeUTF, an 8-byte time and
 * a 2-byte eTag length, which getLastUpdate reads back from the end of the file. Image writes
 * store raw bytes only, and every write deletes the file on IOException so no partial entry is
 * left.
 */
package viewer.forum.komica;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class CacheManager {

	private static File cachedir;
	public static void init(Context context){
		cachedir=FilePathHelper.cachedir;
	}
	public static Object[] getLastUpdate(String hashName) {
		hashName=Integer.toHexString(hashName.hashCode());
		File cacheFile=new File(cachedir,hashName);
		try (RandomAccessFile raf=new RandomAccessFile(cacheFile, "r")) {
			// The last 10 bytes are the long time and the short length. For eTag "abc" in a file
			// of length L, the text sits at L-13 to L-11, just after writeUTF's own 2-byte prefix.
			raf.seek(raf.length()-10);
			long lastupdate=raf.readLong();
			short etagLength=raf.readShort();
			String eTag=null;
			if (etagLength>0){
				final byte[] eTagbuff=new byte[etagLength];
				raf.seek(raf.length()-10-etagLength);
				raf.read(eTagbuff,0,etagLength);
				eTag=new String(eTagbuff);
			}
			// Returns the time as a Long and the eTag, which is "xxx" when none was given, or null
			// when the file is missing or cannot be read.
			return new Object[]{lastupdate,eTag};
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int getCachedSize() {
		int size=0;
		// Returns 0 when the directory cannot be listed.
		if (cachedir.listFiles()==null) return 0;
		for (File f:cachedir.listFiles()) size+=f.length();
		// Integer KB, truncated: 5000 bytes gives 4.
		return size/1024;
	}

	public static void writeImgCache(String hashName,byte[] bytes){
		hashName=Integer.toHexString(hashName.hashCode());
		final File filename=new File(cachedir,hashName);
		try {
			if (filename.exists()) filename.delete();
			try (FileOutputStream fos = new FileOutputStream(filename)) {
				fos.write(bytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
			filename.delete();
		}
		
	}
	public static void writeNewCache(String hashName,InputStream is,long lastModified,String eTag){
		hashName=Integer.toHexString(hashName.hashCode());
		File filename=null;
		try {
			filename=new File(cachedir,hashName);
			if (filename.exists()) filename.delete();
			// The caller's stream is closed here as well.
			try (InputStream in=is; RandomAccessFile raf = new RandomAccessFile(filename,"rw")) {
				final byte[] buff=new byte[1024];
				int count;
				while (true) {
					count=in.read(buff);
					if (count==-1) break;
					raf.write(buff,0,count);
				}
				// A lastModified of -8976 writes the body with no trailer.
				if (lastModified!=-8976) writeTrailer(raf,lastModified,eTag);
			}
		} catch (IOException e) {
			e.printStackTrace();
			filename.delete();
		}
	}
	public static void writeNewCache(String hashName,byte[] bytes,long lastModifiedDate,String eTag){
		hashName=Integer.toHexString(hashName.hashCode());
		final File filename=new File(cachedir,hashName);
		try {
			if (filename.exists()) filename.delete();
			try (RandomAccessFile raf = new RandomAccessFile(filename,"rw")) {
				raf.write(bytes);
				writeTrailer(raf,lastModifiedDate,eTag);
			}
		} catch (IOException e) {
			e.printStackTrace();
			filename.delete();
		}
	}
	/**
	 * Writes the trailer getLastUpdate reads: the eTag ("xxx" when there is none), the time and the
	 * eTag's length in bytes, as the reader takes it.
	 */
	private static void writeTrailer(RandomAccessFile raf,long lastModified,String eTag) throws IOException{
		if (eTag==null) eTag="xxx";
		raf.writeUTF(eTag);
		raf.writeLong(lastModified);
		raf.writeShort(eTag.getBytes("UTF-8").length);
	}
	public static void deleteCache(String hashName,String newName){
		String file2Del=getCachedPath(hashName);
		if (file2Del!=null){
			final File oldFile=new File(file2Del);
			System.out.println(oldFile.delete()?"Deleted":"Not Deleted");
		}
	}
	public static String getCachedPath(String name){
		name=Integer.toHexString(name.hashCode());
		final File cached=new File(cachedir,name);
		return cached.exists()?cached.getPath():null;
	}
	public static long getCacheSize(String hashName){
		hashName=Integer.toHexString(hashName.hashCode());
		final File imgFile=new File(cachedir,hashName);
		// File.length gives 0 when no entry exists.
		return imgFile.length();
	}	
	public static FileInputStream getCacheVersion(String hashName){
		hashName=Integer.toHexString(hashName.hashCode());
		FileInputStream imgins=null;
		try {
			// Opens the whole file, trailer included; the caller must close the stream, and null
			// means it could not be opened.
			imgins = new FileInputStream(new File(cachedir,hashName));
		} catch (IOException e) {return null;}
		return imgins;
	}
}
