/*
 * Shows a popup list of strings taken from the launching intent and marks the one passed as the
 * current selection. When a row is tapped, it returns that string and its position to the caller
 * as an OK result after a short delay.
 */
package com.rennevex.activities.popup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennevex.adapters.SamplesTextAdapter;
import com.rennevex.sdk.R;

import java.util.ArrayList;

public class SelectionActivity extends PopupActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setMainContent(R.layout.layout_popup_selection);

    Intent i = getIntent();

    final ArrayList<String> data = i.getStringArrayListExtra("extra_list_data");
    final String selected = i.getStringExtra("extra_selection");
    final String imgSelectedUrl = i.getStringExtra("extra_selection_image");
    final int direction = i.getIntExtra("direction", 0);
    final ListView list = viewById(R.id.list);

    final SamplesTextAdapter adapter =
        new SamplesTextAdapter(this, R.layout.listitem_sample_text, data, imgSelectedUrl,
            direction);
    if (selected != null) {
      // The intent carries only the selected string, so -1 is passed as its position.
      adapter.setSelected(selected, -1);
    }
    // If the layout has no list view, nothing is bound and no tap can ever produce a result.
    if (list != null) {
      list.setAdapter(adapter);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> adapterView, View view, final int position,
            long id) {
          final String s = adapter.getItem(position);
          adapter.setSelected(s, position);
          // The tapped row is marked at once, but the result is set and the activity finished only
          // after getDelayBeforeCloseInMillis has passed.
          runDelayedOnUI(new Runnable() {
            @Override public void run() {
              Intent i = new Intent();
              i.putExtra("extra_selection", s);
              // The position is the row's index in the list as shown, which is also its index in
              // the extra_list_data list.
              i.putExtra("extra_position", position);
              setResult(RESULT_OK, i);
              finish();
            }
          }, getDelayBeforeCloseInMillis());
        }
      });
    }
  }
}
