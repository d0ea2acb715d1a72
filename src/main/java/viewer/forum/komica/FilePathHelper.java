/*
 * Chooses a base directory and creates KomicaReader, with Cache and Saved inside it. The app cache
 * directory is the default. With Setting.saveOnSD set, it prefers the external storage root when
 * mounted, then the external cache directory, and otherwise clears saveOnSD.
 */
package viewer.forum.komica;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FilePathHelper {
	public static File externalPath,cachedir,savedir;

	public static void init(Context con){
		externalPath=con.getCacheDir();
		if(Setting.saveOnSD){
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				externalPath=Environment.getExternalStorageDirectory();
			else{
				File extCache=con.getExternalCacheDir();
				if(extCache!=null)externalPath=extCache;
				else Setting.saveOnSD=false;
			}
		}
		initAppFolder();
	}
	public static void initAppFolder(){
		File f=externalPath;
		f=new File(f,"KomicaReader");f.mkdir();
		cachedir=new File(f,"Cache");cachedir.mkdir();
		savedir=new File(f,"Saved");savedir.mkdir();
	}
}
