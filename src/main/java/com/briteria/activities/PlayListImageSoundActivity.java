package com.briteria.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.briteria.R;

import java.util.ArrayList;

/**
 * Lists images or sounds to pick from, by extra "type": "image" gives the bundled backgrounds
 * and the device's images; "sound" and "music" give the device's ringtones, alarm and
 * notification sounds, and its audio files. Returns RESULT_OK with "title" and "path" (a file
 * path, "///android_asset/name.jpg" for a bundled background, or a content URI for a ringtone).
 */
public class PlayListImageSoundActivity extends Activity {
    /** The bundled backgrounds in src/main/assets, as MainActivity uses them. */
    public static final String[] BACKGROUNDS = {"beach", "canyon", "leaves", "neighborhood", "newyork", "palm",
            "earth", "sky", "sunrise", "tree", "island", "winter"};

    public final ArrayList<String> titles = new ArrayList<>();
    public final ArrayList<String> paths = new ArrayList<>();
    public ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        listView = findViewById(R.id.lvPlaylist);
        TextView titleText = findViewById(R.id.tvPlaylistTitle);

        String type = getIntent().getStringExtra("type");
        if ("image".equals(type)) {
            titleText.setText(R.string.alarm_pick_image);
            for (String name : BACKGROUNDS) {
                titles.add(name);
                paths.add("///android_asset/" + name + ".jpg");
            }
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA);
        } else {
            titleText.setText(R.string.alarm_pick_sound);
            addRingtones();
            addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA);
        }

        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("title", titles.get(position));
                returnIntent.putExtra("path", paths.get(position));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        findViewById(R.id.btDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * The system's ringtones, alarm and notification sounds, as content URIs.
     */
    public final void addRingtones() {
        try {
            RingtoneManager ringtoneManager = new RingtoneManager(this);
            ringtoneManager.setType(RingtoneManager.TYPE_ALL);
            Cursor cursor = ringtoneManager.getCursor();
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                paths.add(ringtoneManager.getRingtoneUri(cursor.getPosition()).toString());
            }
        } catch (Exception e) {
            // no media provider or no permission: nothing to list
            e.printStackTrace();
        }
    }

    /**
     * The device's files of one media kind, as file paths.
     */
    public final void addMedia(android.net.Uri uri, String titleColumn, String dataColumn) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{titleColumn, dataColumn}, null, null, titleColumn);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path != null) {
                    titles.add(cursor.getString(0) == null ? path : cursor.getString(0));
                    paths.add(path);
                }
            }
        } catch (Exception e) {
            // without the storage permission the device's files are left out
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
