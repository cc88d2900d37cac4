/*
 * Shows one folder at a time in a list whose rows match mNames index for index, so a tapped
 * position maps straight to a name. showDir refills that list, and the click handler either calls
 * showDir again or ends the activity with RESULT_OK and the chosen file's path.
 */
package com.android.rcc.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.rcc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses from the external storage folder. The first row ".." goes up a folder, a folder row
 * (ending in "/") goes into it, and a file row returns its absolute path under the "path" extra.
 */
public class FileSelectActivity extends Activity {
    private static final String PARENT = "..";
    private File mDir;
    private final List<String> mNames = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        ListView lv_files = findViewById(R.id.lv_files);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mNames);
        lv_files.setAdapter(mAdapter);
        lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mNames.get(position);
                // A folder row keeps its trailing "/", and new File(mDir, "images/") drops that
                // separator, so the row still resolves to the folder.
                File file = name.equals(PARENT) ? mDir.getParentFile() : new File(mDir, name);
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
                    finish();
                }
            }
        });
        showDir(Environment.getExternalStorageDirectory());
    }

    private void showDir(File dir) {
        mDir = dir;
        mNames.clear();
        // At the file-system root getParentFile is null, so no ".." row is offered there.
        if (dir.getParentFile() != null) {
            mNames.add(PARENT);
        }
        // listFiles returns null when the folder cannot be read, which leaves only the ".." row;
        // the sort uses File order, which compares path names.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                mNames.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
