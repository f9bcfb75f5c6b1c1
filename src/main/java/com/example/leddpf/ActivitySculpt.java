package com.example.leddpf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.Arrays;

/**
 * Custom wiring: the cells of a wid x hei grid are numbered 1, 2, 3... in the order they are
 * tapped, which is the order of the LEDs. Once every cell is numbered, the order is stored under
 * "CustomSculpt" as "wid,hei,cell of LED 1,cell of LED 2,..." (cell = row * wid + column) and the
 * screen closes.
 */
public class ActivitySculpt extends Activity {
	int wid, hei, count;
	String[] labels;
	int[] order;
	ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sculpt);
		wid = getIntent().getIntExtra("wid", 16);
		hei = getIntent().getIntExtra("hei", 16);
		labels = new String[wid * hei];
		order = new int[wid * hei];
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setNumColumns(wid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!labels[position].isEmpty()) return;
				order[count] = position;
				labels[position] = Integer.toString(++count);
				adapter.notifyDataSetChanged();
				if (count == labels.length) {
					StringBuilder s = new StringBuilder(wid + "," + hei);
					for (int cell : order) s.append(",").append(cell);
					getSharedPreferences("H806SB", MODE_PRIVATE).edit().putString("CustomSculpt", s.toString()).apply();
					finish();
				}
			}
		});
		clear(null);
	}

	public void clear(View v) {
		Arrays.fill(labels, "");
		count = 0;
		adapter.notifyDataSetChanged();
	}
}
