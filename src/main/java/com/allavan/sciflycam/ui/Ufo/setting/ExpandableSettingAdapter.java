/*
 * Feeds an expandable settings list. Groups are string resource IDs in mFathercategory. The
 * children of each group come from mChildText under that ID, with a parallel list of radio icons
 * in mChildLogs. A group row is drawn in one of two ways. Camera settings and general settings
 * become section headers. Any other group becomes a setting row with its label, its current value
 * from mChildChangeFather and its icon from mFatherArrow. The selection methods rewrite those
 * arrays and lists, then tell the list to redraw. setChildInfo must run before the list asks for
 * children, because both maps are null until then.
 */
package com.allavan.sciflycam.ui.Ufo.setting;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.utils.ImageTools;
import com.zalverex.asuszenflash3.R;

import java.util.List;
import java.util.Map;

public class ExpandableSettingAdapter extends BaseExpandableListAdapter {

    private Context context;

    /**
     * Keyed by a group's string resource ID. Each list runs in the same order as the icon list
     * under the same key in mChildLogs.
     */
    private Map<Integer, List<String>> mChildText;

    /**
     * Drawable IDs, one per child text. childChangeFather rewrites them in place to mark which
     * child is chosen.
     */
    private Map<Integer, List<Integer>> mChildLogs;

    /**
     * Indexed by group position. This text is shown under a setting row's label.
     */
    private String[] mChildChangeFather;

    /**
     * Indexed by group position. A value of 0 leaves the row's icon INVISIBLE.
     */
    public int[] mFatherArrow;

    public int[] mFathercategory;

    class ChildViewHolder {
        TextView ChildtextView;

        ImageView Childimageview;
    }

    class FatherViewHolder {
        TextView FathertextView;

        TextView ChildChangeFathertextView;

        ImageView Fatherimageview;

        LinearLayout FatherTitleLayout;

        TextView FatherTitleTextView;

        LinearLayout FathertextViewLayout;

        TextView FatherLine;
    }

    /**
     * The arrays are kept as passed, so the caller's arrays and this adapter see the same changes.
     * All three are indexed by group position and need at least as many entries as fatherCategory.
     */
    public ExpandableSettingAdapter(Context context, int[] fatherCategory, int[] fatherArrow,
            String[] childChangeFatherText) {
        this.context = context;
        this.mFathercategory = fatherCategory;
        this.mFatherArrow = fatherArrow;
        this.mChildChangeFather = childChangeFatherText;
    }

    @Override
    public int getGroupCount() {

        return mFathercategory.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Needs setChildInfo to have run and needs an entry for every group ID, header groups
        // included.
        return mChildText.get(mFathercategory[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return mFathercategory[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return mChildText.get(mFathercategory[groupPosition]).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions. hasStableIds returns false, so the list does not rely on them
        // after data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        final FatherViewHolder holder;
        // A recycled row already carries its holder as its tag, so findViewById runs only once for
        // each inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.main_ufo_new_setting_expandablelist_father, null);
            holder = new FatherViewHolder();
            holder.FatherTitleLayout = (LinearLayout)convertView.findViewById(R.id.father_title_layout);
            holder.FatherTitleTextView = (TextView)convertView.findViewById(R.id.father_title_text);
            holder.FathertextViewLayout = (LinearLayout)convertView
                    .findViewById(R.id.father_text_layout);
            holder.FathertextView = (TextView)convertView.findViewById(R.id.father_textView);
            holder.ChildChangeFathertextView = (TextView)convertView.findViewById(R.id.father_textView2);
            holder.Fatherimageview = (ImageView)convertView.findViewById(R.id.father_image);
            holder.FatherLine = (TextView)convertView.findViewById(R.id.father_list_line);
            convertView.setTag(holder);
        } else {
            holder = (FatherViewHolder)convertView.getTag();
        }

        // The header IDs show just a title. The label, value, icon and divider are hidden.
        if (mFathercategory[groupPosition] == R.string.camera_settings
                || mFathercategory[groupPosition] == R.string.general_settings) {
            holder.FatherTitleLayout.setVisibility(View.VISIBLE);
            holder.FatherTitleTextView.setText(mFathercategory[groupPosition]);
            holder.FathertextViewLayout.setVisibility(View.GONE);
            holder.Fatherimageview.setVisibility(View.GONE);
            holder.FatherLine.setVisibility(View.GONE);

        } else {
            holder.FatherTitleLayout.setVisibility(View.GONE);
            holder.FathertextViewLayout.setVisibility(View.VISIBLE);
            holder.Fatherimageview.setVisibility(View.VISIBLE);
            holder.FatherLine.setVisibility(View.VISIBLE);
            holder.FathertextView.setText(mFathercategory[groupPosition]);
            holder.ChildChangeFathertextView.setVisibility(View.VISIBLE);
            // An img_reset row shows its label centred with no value line.
            if (mFathercategory[groupPosition] == R.string.camera_settings
                    || mFathercategory[groupPosition] == R.string.general_settings
                    || mFathercategory[groupPosition] == R.string.img_reset) {
                holder.FathertextView.setGravity(Gravity.CENTER_VERTICAL);
                holder.ChildChangeFathertextView.setVisibility(View.GONE);

            } else {
                // The save-location preference falls back to "FlashCamera" when it is unset.
                String localPath = CameraPreference.getStringValue(
                        "CAMERA_PREFRENCES_ADV",
                        CameraPreference.getSaveLocationPreferenceKey(), "FlashCamera");
                // A value group shows its label above its value, whichever group the recycled
                // view showed before.
                holder.FathertextView.setGravity(Gravity.BOTTOM);
                holder.ChildChangeFathertextView.setGravity(Gravity.TOP);

                if (mFathercategory[groupPosition] == R.string.img_load) {
                    // If the path is "FlashCamera" or the default folder, the row shows the
                    // localized default label. Any other path is shown as it is.
                    if("FlashCamera".equals(localPath)||ImageTools.getDefaultFolder().equals(localPath)){
                        holder.ChildChangeFathertextView.setText(R.string.img_load_default);
                    }else{
                        holder.ChildChangeFathertextView.setText(localPath);
                    }
                } else {
                    holder.ChildChangeFathertextView.setText(mChildChangeFather[groupPosition]);
                }
            }

            // The icon is made visible again before the 0 check because a recycled row may have
            // been left INVISIBLE.
            holder.Fatherimageview.setVisibility(View.VISIBLE);
            if (mFatherArrow[groupPosition] == 0) {
                holder.Fatherimageview.setVisibility(View.INVISIBLE);
            } else {
                holder.Fatherimageview.setImageResource(mFatherArrow[groupPosition]);
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        final ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.main_ufo_new_setting_expandablelist_child, null);
            holder = new ChildViewHolder();
            holder.ChildtextView = (TextView)convertView.findViewById(R.id.child_textView);
            holder.Childimageview = (ImageView)convertView.findViewById(R.id.child__image);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder)convertView.getTag();
        }
        // The text and icon are set only when the child index is in range. Otherwise the recycled
        // row keeps what it showed before.
        holder.ChildtextView.setVisibility(View.VISIBLE);
        if (mChildText.get(mFathercategory[groupPosition]).size() != 0
                && groupPosition < mFathercategory.length
                && childPosition < mChildText.get(mFathercategory[groupPosition]).size()) {
            holder.ChildtextView.setText(mChildText.get(mFathercategory[groupPosition]).get(
                    childPosition));
            holder.Childimageview.setImageResource(mChildLogs.get(mFathercategory[groupPosition])
                    .get(childPosition));

        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Works like a radio group. Every icon in the group is set to off, then the chosen one to on.
     * For example, picking child 1 of three gives off, on, off. The chosen child's text becomes
     * the group's value.
     */
    public void childChangeFather(int groupPosition, int childPosition) {
        mChildChangeFather[groupPosition] = mChildText.get(mFathercategory[groupPosition]).get(
                childPosition);
        for (int i = 0; i < mChildLogs.get(mFathercategory[groupPosition]).size(); i++) {
            mChildLogs.get(mFathercategory[groupPosition]).set(i, R.drawable.btn_setting_radio_off);
        }
        mChildLogs.get(mFathercategory[groupPosition]).set(childPosition,
                R.drawable.btn_setting_radio_on);

        notifyDataSetInvalidated();
    }

    /**
     * Selects each child whose text equals the given string resource. If several children in one
     * group match, the last one stays selected.
     */
    public void chageLoadPathUI(int imgLoadDiy) {
        for (int i = 0; i < mChildText.size(); i++) {
            for (int j = 0; j < mChildText.get(mFathercategory[i]).size(); j++) {
                if (mChildText.get(mFathercategory[i]).get(j).equals(context.getString(imgLoadDiy))) {
                    mChildChangeFather[i] = mChildText.get(mFathercategory[i]).get(j);
                    childChangeFather(i, j);
                }
            }
        }
    }

    /**
     * Only the icon of that group changes, then the whole list is invalidated.
     */
    public void changeArrowUI(int groupPosition, boolean isExpanded) {
        if (isExpanded) {
            mFatherArrow[groupPosition] =  R.drawable.btn_setting_arrow_up;
        } else {
            mFatherArrow[groupPosition] =  R.drawable.btn_setting_arrow_down;
        }
        notifyDataSetInvalidated();
    }

    /**
     * Finds the group by its resource ID. If no group matches, groupPosition stays 0 and the first
     * group is the one changed.
     */
    public void clickCheckBox(Boolean flag, int fatherCategory) {
        int groupPosition = 0;
        for (int i = 0; i < mFathercategory.length; i++) {
            if (mFathercategory[i] == fatherCategory) {
                groupPosition = i;
                break;
            }
        }
        // true shows the ok-checkbox icon and the "on" text, and false shows the cancel-checkbox
        // icon and the "off" text.
        if (flag == true) {
            mFatherArrow[groupPosition] =  R.drawable.btn_set_ok_checkbox;
            mChildChangeFather[groupPosition] = intToString(R.string.settings_on);
        } else {
            mFatherArrow[groupPosition] =  R.drawable.btn_set_cancle_checkbox;
            mChildChangeFather[groupPosition] = intToString(R.string.settings_off);
        }
        notifyDataSetChanged();
    }

    /**
     * Any child whose text equals any of the six values is selected in its group. If two children
     * in one group match, the later one wins.
     */
    public void initCamreSetting(String quality, String load, String line, String staticTime,
            String antibanding, String resolutionValue) {
        for (int i = 0; i < mChildText.size(); i++) {
            for (int j = 0; j < mChildText.get(mFathercategory[i]).size(); j++) {
                if (mChildText.get(mFathercategory[i]).get(j).equals(quality)
                        || mChildText.get(mFathercategory[i]).get(j).equals(load)
                        || mChildText.get(mFathercategory[i]).get(j).equals(line)
                        || mChildText.get(mFathercategory[i]).get(j).equals(staticTime)
                        || mChildText.get(mFathercategory[i]).get(j).equals(antibanding)
                        || mChildText.get(mFathercategory[i]).get(j).equals(resolutionValue)) {
                    mChildChangeFather[i] = mChildText.get(mFathercategory[i]).get(j);
                    childChangeFather(i, j);
                }
            }
        }
    }

    /**
     * Both maps are kept as passed. The lists in mChildLogs must support set, because
     * childChangeFather writes to them.
     */
    public void setChildInfo(Map<Integer, List<String>> mChildText,
            Map<Integer, List<Integer>> mChildLogs) {
        this.mChildText = mChildText;
        this.mChildLogs = mChildLogs;
    }

    public String intToString(int resId) {
        return context.getString(resId);
    }
}
