/*
 * Stores saved broadcast records in one SQLite table named video and maps its rows to VideoItem
 * objects. insertVideo writes a record together with its file path and state. queryVideos turns
 * any select into VideoItem objects by column position. The find and delete methods build their
 * WHERE clauses by escaping a value into a quoted literal. Callers pass no database handle,
 * because each method gets its own from the helper.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VideoDatabaseHelper extends SQLiteOpenHelper {

	public VideoDatabaseHelper(Context context) {
		// Schema version 1; raising this number makes SQLiteOpenHelper call onUpgrade on existing
		// databases.
		super(context, "periscosave2.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("twt", "onCreate");
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newversion) {
		// eski tabloyu silip yeni bir tablo yaratiyoruz.
		Log.d("twt", "onUpgrade");
		// Every stored record is lost on any version change.
		db.execSQL("DROP TABLE IF EXISTS video");
		onCreate(db);
	}

	// tablo create ediliyor
	private void createTable(SQLiteDatabase db) {
		// Column order is relied on: queryVideos reads columns 1 to 14 by index in this order, so
		// adding or moving a column means updating it too.
		db.execSQL("create table video (id text primary key,"
				+ "chunk_url text,username text,cookie text,hls_url text,image_url text,isOffline text,isreplay text,pcp_id text,periscopeurl text,userid text,tweettext text,state text,fullpath text,origin text)");
	}

	// escapes single quotes for use inside a quoted SQL literal
	private static String escape(String value) {
		// Doubling quotes keeps a value such as it's inside the literal as 'it''s'. A null value
		// becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

	public List<VideoItem> queryAll() {
		String query = "select * from video order by id desc";
		return queryVideos(query);
	}

	public VideoItem findByPcpId(String pcpId) {
		String query = "select * from video where pcp_id='" + escape(pcpId) + "'";
		List<VideoItem> videos = queryVideos(query);
		// When several rows share the pcp_id, the first row the query returns is used.
		if (videos.isEmpty())
			return null;
		else
			return videos.get(0);
	}

	public void closeCursor(Cursor cursor) {
		try {
			cursor.close();
		} catch (Exception e) {
		}
	}

	public void closeDatabase(SQLiteDatabase database) {
		try {
			database.close();
		} catch (Exception e) {
		}
	}

	public void insertVideo(VideoItem video, String path, String state) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("chunk_url", video.downloadUrl);
		values.put("username", video.username);
		values.put("cookie", video.cookie);
		values.put("hls_url", video.hlsUrl);
		values.put("image_url", video.imageUrl);
		// Booleans are stored as 1 or 0. queryVideos turns them back into true by comparing the
		// text with "1".
		values.put("isOffline", video.isOffline);
		values.put("isreplay", video.isReplay);
		values.put("pcp_id", video.broadcastId);
		values.put("periscopeurl", video.periscopeUrl);
		values.put("userid", video.userId);
		values.put("tweettext", video.tweetText);
		values.put("state", state);
		values.put("fullpath", path);
		values.put("origin", video.origin);
		db.insert("video", null, values);
		closeDatabase(db);
	}

	public VideoItem findByOrigin(String origin) {
		String query = "select * from video where origin='" + escape(origin) + "'";
		List<VideoItem> videos = queryVideos(query);
		if (videos.isEmpty())
			return null;
		else
			return videos.get(0);
	}

	public List<VideoItem> queryVideos(String query) {
		List<VideoItem> videos = new ArrayList<VideoItem>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		// Column 0, the id, is not read. Columns 6 and 7 are compared with "1", so any other value
		// reads as false.
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				final VideoItem video = new VideoItem();
				video.downloadUrl = cursor.getString(1);
				video.username = cursor.getString(2);
				video.cookie = cursor.getString(3);
				video.hlsUrl = cursor.getString(4);
				video.imageUrl = cursor.getString(5);
				if (cursor.getString(6).equals("1"))
					video.isOffline = true;
				else
					video.isOffline = false;
				if (cursor.getString(7).equals("1"))
					video.isReplay = true;
				else
					video.isReplay = false;
				video.broadcastId = cursor.getString(8);
				video.periscopeUrl = cursor.getString(9);
				video.userId = cursor.getString(10);
				video.tweetText = cursor.getString(11);
				video.state = cursor.getString(12);
				video.outputPath = cursor.getString(13);
				video.origin = cursor.getString(14);

				videos.add(video);
				cursor.moveToNext();
			}
			// The database is closed before the cursor, once every row has been copied out.
			closeDatabase(db);
			closeCursor(cursor);
		} else
			videos = new ArrayList<VideoItem>();
		return videos;
	}

	public void deleteByPcpId(String pcpId) {
		SQLiteDatabase db = getReadableDatabase();
		String query = "delete from video where pcp_id='" + escape(pcpId) + "'";
		db.execSQL(query);
		closeDatabase(db);
	}

	public void executeSql(String sql) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql);
		closeDatabase(db);
	}
}
