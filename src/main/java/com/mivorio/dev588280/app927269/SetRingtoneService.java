/*
 * onHandleIntent reads the track, its asset folder and the ringtone type from the intent. It has
 * copy write the bytes into the public directory that matches the type, replaces any media-store
 * row for that path with a new row flagged for that type, and points the system default at the new
 * row. Any IOException or RuntimeException along the way turns the reply into the ERROR action
 * carrying the exception text. Either way, the reply goes out as a local broadcast in the default
 * category.
 */
package com.mivorio.dev588280.app927269;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to external
 * storage (from the assets, or downloaded from its URL), registers the copy with the media store
 * and makes it the default of its RingtoneManager type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra key and action name this service reads or sends.
     */
    private static final String PREFIX = "com.mivorio.dev588280.app927269.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success reply; the catch below switches its action to ERROR and adds the
        // message.
        final Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            final File file = copy(item, folder, type);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // For each of the three RingtoneManager types exactly one flag is true; any other type
            // value leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Removes any existing row for the same path first, so setting one file twice leaves
            // one row, not two.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            final Uri uri = getContentResolver().insert(table, values);
            // A null insert result is counted as a failure and ends in the ERROR reply.
            if (uri == null) {
                throw new IOException("the media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification goes to the alarms directory.
        final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // If the directory is missing and cannot be made, the whole request fails.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        // The file takes the URL's last path segment as its name; an existing file with that name
        // is overwritten.
        final File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // Assets are opened under the folder when one is given, so folder "sounds" and url "a.mp3"
        // read "sounds/a.mp3"; a null or empty folder reads url from the assets root, and other
        // tracks are downloaded.
        final InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close both streams even when the copy throws part way.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
