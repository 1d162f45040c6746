/*
 * Builds a ListView in code, asks for storage read permission, then queries MediaStore for videos
 * and audio and lists their titles. Results are refilled into the shared video and audio singleton
 * lists and into this activity's files list. That list's order matches the adapter's rows, so a
 * tap at position n opens files.get(n) in FilePlayerActivity as a Parcelable extra.
 */
package com.zenvizo.xtreamproiptv.ndplayer.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity;

import java.util.ArrayList;
import java.util.List;

import media.player.app.feature.util.singleton.AudioFilesSingleton;
import media.player.app.feature.util.singleton.VideoFilesSingleton;

/** Lists the video and audio files of the device's shared storage; a tap plays one. */
public class MainActivity extends AppCompatActivity {
    private static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final List<FileModel> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // A fixed id lets the ListView save and restore its scroll state.
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, FilePlayerActivity.class).putExtra("model", files.get(position))));
        setContentView(list);
        if (ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            load();
        } else {
            // The request code is 1. onRequestPermissionsResult checks neither the code nor the
            // result and loads either way.
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        load(); // without the grant MediaStore still lists what this app may see
    }

    private void load() {
        List<FileModel> videos = VideoFilesSingleton.getInstance().getFileList();
        List<FileModel> audios = AudioFilesSingleton.getInstance().getFileList();
        // The singleton lists are cleared and refilled in place, so any holder of those list
        // objects sees the new contents.
        videos.clear();
        videos.addAll(query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "type_video"));
        audios.clear();
        audios.addAll(query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "type_audio"));
        files.clear();
        // Videos come first, then audio: with 3 videos and 2 audio files, rows 0–2 are videos and
        // rows 3–4 are audio, each group sorted by title.
        files.addAll(videos);
        files.addAll(audios);
        adapter.clear();
        for (FileModel file : files) {
            adapter.add(file.getTitle());
        }
    }

    private List<FileModel> query(Uri uri, String type) {
        List<FileModel> found = new ArrayList<>();
        String[] columns = {BaseColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA};
        // ContentResolver.query may return null. try-with-resources skips closing a null resource,
        // and the loop condition checks for null.
        try (Cursor c = getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.TITLE)) {
            while (c != null && c.moveToNext()) {
                // FileModel builds a java.io.File from the path, which throws on null, so rows
                // without a DATA path are dropped.
                if (c.getString(2) != null) {
                    // Column indexes follow the columns array: 0 is the id, 1 the title and 2 the
                    // path.
                    found.add(new FileModel(c.getString(0), type, c.getString(1), c.getString(2)));
                }
            }
        }
        return found;
    }
}
