/*
 * Turns a list of entry strings into rows of an icon and a label. getView reuses rows through a
 * ViewHolder kept in each row's tag. The entries ".." and "." get their own icon and string
 * resource, and any other entry shows its name beside a folder icon.
 */
package com.allavan.sciflycam.ui.Ufo.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverex.asuszenflash3.R;

import java.util.List;

/**
 * Rows of the save-folder picker. getItem returns the raw entry, so ".." (back to the root) and
 * "." (one level up) reach GetFilesDirPath's click listener unchanged; only the row shows them
 * with their own icon and label.
 */
public class LoadAdapter extends BaseAdapter {

	private Context mContext;

	private List<String> mEntries;

	class ViewHolder {
		ImageView icon;

		TextView text;
	}

	public LoadAdapter(Context context, List<String> entries) {
		mContext = context;
		// The list is held, not copied, and is read on every call, so it must not be null.
		mEntries = entries;
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public Object getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an entry when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.main_ufo_new_setting_load_sava_list, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			// A reused row already carries its holder in the tag, so findViewById runs only when a
			// row is first inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		String entry = mEntries.get(position);
		// Every branch sets both the icon and the text, so a reused row never keeps an earlier
		// entry's look.
		if (entry.equals("..")) {
			holder.icon.setImageResource(R.drawable.back_root);
			holder.text.setText(R.string.img_load_root);
		} else if (entry.equals(".")) {
			holder.icon.setImageResource(R.drawable.back_up_load);
			holder.text.setText(R.string.img_load_back_diy);
		} else {
			holder.icon.setImageResource(R.drawable.back_folder);
			holder.text.setText(entry);
		}
		return convertView;
	}
}
