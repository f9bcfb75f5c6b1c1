package com.example.leddpf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder: ".." when it has a parent, then its folders (shown with a trailing '/'), then the
 * files that end with the extra "Filter", each by name. A folder opens; a file finishes with
 * RESULT_OK and its absolute path in the extra "RESULT_PATH".
 */
public class FileDialog extends Activity {
	File dir;
	List<String> names;
	ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = names.get(position);
				File f = name.equals("..") ? dir.getParentFile() : new File(dir, name);
				if (f.isDirectory()) showDir(f);
				else {
					setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", f.getAbsolutePath()));
					finish();
				}
			}
		});
		showDir(new File(getIntent().getStringExtra("dir")));
	}

	void showDir(File d) {
		dir = d;
		setTitle(d.getAbsolutePath());
		names = new ArrayList<String>();
		if (d.getParentFile() != null) names.add("..");
		File[] files = d.listFiles();
		if (files != null) {
			Arrays.sort(files);
			String filter = getIntent().getStringExtra("Filter");
			for (File f : files) if (f.isDirectory()) names.add(f.getName() + "/");
			for (File f : files) if (f.isFile() && f.getName().endsWith(filter)) names.add(f.getName());
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
