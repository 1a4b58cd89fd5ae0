/*
 * Copies one track into the shared media collection and makes it the device default for one sound
 * type, on the IntentService worker thread. The type picks the public Ringtones, Notifications or
 * Alarms folder. A media store row is inserted, placed by the store from Android Q and by file
 * path before it. The asset, URL or local file is then streamed into that row before the default
 * is set. It always ends with one local broadcast: RINGTONE_SET on success, or ERROR with the
 * exception text if any step throws.
 */
package com.ixleto.nuevoluna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.ixleto.nuevoluna.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.ixleto.nuevoluna.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.ixleto.nuevoluna.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.ixleto.nuevoluna.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to a ringtone. Any type other than notification or alarm is
		// stored in the Ringtones folder, and the three IS_ flags below are then all false unless
		// it is TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply = new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
		try {
			String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The file name is the last path segment, so "bells/chime.mp3" gives "chime.mp3". A
			// uri with no '/' gives lastIndexOf -1 and so keeps the whole uri. A null item fails
			// here with a NullPointerException, which the catch turns into the error broadcast.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store places the file and hands out its stream.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri != null ? getContentResolver().openOutputStream(uri) : null;
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				File file = new File(dir, name);
				out = new FileOutputStream(file);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// A null uri from either insert, or no stream for the Q row, stops the copy and ends
			// in the error broadcast.
			if (uri == null || out == null) {
				throw new IOException("The media store did not take " + name);
			}
			// Asset paths are relative to the playlist's folder: folder "bells" and uri
			// "chime.mp3" open "bells/chime.mp3". A null or empty folder opens the uri at the
			// assets root.
			InputStream in = item.isAsset()
					? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
					: item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			// This runs only after the copy has finished. A SecurityException here is a
			// RuntimeException, so it also leads to the error broadcast.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			reply.setAction(BROADCAST_ERROR).putExtra("com.ixleto.nuevoluna.extra.ERROR_MESSAGE", e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
