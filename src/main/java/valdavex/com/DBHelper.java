package valdavex.com;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the resort database where Resort, SnowReport and the other data classes open it: first the
 * copy bundled as the Maps.db asset, later one downloaded by Update.
 */
public class DBHelper {

	private static String DB_PATH = "/data/data/valdavex.com/databases/";
	private static String DB_NAME = "Maps.db";
	private Context context;

	public DBHelper(Context context) {
		this.context = context;
	}

	/**
	 * Copies the bundled database into place when none is there. An existing one is left alone.
	 */
	public void createDatabase() throws IOException {
		File db = new File(DB_PATH + DB_NAME);
		if (!db.exists()) {
			new File(DB_PATH).mkdirs();
			copy(context.getAssets().open(DB_NAME), db);
		}
	}

	/**
	 * Replaces the database with dir/Maps.db, where Update downloaded it (dir without a trailing
	 * slash).
	 */
	public void updateDataBase(String dir) throws IOException {
		copy(new FileInputStream(dir + "/" + DB_NAME), new File(DB_PATH + DB_NAME));
	}

	/**
	 * Nothing stays open between calls: each copy closes its own streams.
	 */
	public void close() {
	}

	private void copy(InputStream in, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
