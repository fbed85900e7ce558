/*
 * A folder picker view that lists the subfolders under a root folder in a ListView and hands the
 * chosen folder back to the CameraActivity. setCameraActivity or initRoot must run first, because
 * they set rootPath, curPath and path and post ChangeLoad, which rebuilds the list from
 * getDirs(path). Tapping a row changes path and curPath, shows the new path in the text view and
 * posts ChangeLoad again. Confirm passes curPath to CActivity.setLoadPaths, and cancel passes
 * null.
 */
package com.allavan.sciflycam.ui.Ufo.setting;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allavan.sciflycam.utils.ImageTools;
import com.zalverex.asuszenflash3.CameraActivity;
import com.zalverex.asuszenflash3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetFilesDirPath extends FrameLayout {

    private static final String TAG = "GetFilesDirPath";

    private TextView mPath;

    private ViewGroup mRootView;

    private ListView mPathListView;

    private Button buttonConfirm ;
    
    private Button buttonCancle ;

    /**
     * Folder whose contents are listed. List taps change it, and getDirs strips it from matched
     * file paths to make relative names.
     */
    private String path;

    /**
     * Last folder reached by navigation. Confirm reports this field, not path.
     */
    private String curPath = "/";

    /**
     * Top of the navigable tree. getParentDir counts its slashes, so it must be set before any row
     * is tapped.
     */
    private String rootPath;

    public CameraActivity CActivity;

    /**
     * Lower-case file endings to list beside folders. While it is null, only folders appear.
     */
    private String[] fileType = null;

    /**
     * Inflates the layout into this view and wires the two buttons and the list rows. On a null
     * context, resources or inflate result it logs and returns before any field is bound.
     */
    private void init() {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "Null context when initializing widget");
            return;
        }

        Resources res = getResources();
        if (res == null) {
            Log.e(TAG, "Null resources when initializing widget");
            return;
        }

        mRootView = (ViewGroup) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.main_ufo_new_setting_load_sava_select, this);
        if (mRootView == null) {
            Log.e(TAG, "Error inflating the widget layout XML");
            return;
        }

        mPath = (TextView) mRootView.findViewById(R.id.mPath);
        mPathListView = (ListView) mRootView.findViewById(R.id.path_listview);
        
        buttonConfirm = (Button)mRootView.findViewById(R.id.buttonConfirm);
        buttonCancle = (Button)this.findViewById(R.id.buttonCancle);

        buttonConfirm.setOnClickListener(new ButtonClickListener());
        buttonCancle.setOnClickListener(new ButtonClickListener());

        mPathListView.setOnItemClickListener(SettinglistClickListener);
    }

    public void setCameraActivity(CameraActivity mContext){
        CActivity = mContext;
        
        // With the flag as written (false), rootPath comes from ImageTools.getBaseFolder(). The
        // true branch would take the second entry of getExtSDCardPaths().
        boolean mBFileLoad = false; //TODO 参数配置
        
        if(mBFileLoad){
            rootPath = ImageTools.getExtSDCardPaths().get(1); 
        }
        else{
            rootPath = ImageTools.getBaseFolder().getAbsolutePath();
        }
        
        curPath = rootPath;
        path = getRootDir();
        mPath.setText(path);

        // The adapter rebuild runs later, on the looper of the thread that created this Handler,
        // and not inside this call.
        new Handler().post(ChangeLoad);
    }
    
    /**
     * Returns rootPath. As a side effect it overwrites the path field with the external storage
     * directory, or with "/" when none is mounted, so callers assign the returned value back to
     * path.
     */
    private String getRootDir(){
        String result = rootPath;
        
        path = getSDPath();
        if (path == null) {
            path = "/";
        }

        return result;
    }

    /**
     * Returns the external storage directory as a string only when its state is MEDIA_MOUNTED;
     * otherwise returns null.
     */
    private String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }

        if (sdDir == null) {
            return null;
        } else {
            return sdDir.toString();
        }
    }

    /**
     * Builds the rows for a folder: "..", "." and the names of non-hidden subfolders, plus
     * matching files when fileType is set. If listFiles returns null, or nothing was collected,
     * the list holds just ".." and ".", so an empty or unreadable folder still offers navigation
     * rows.
     */
    private List<String> getDirs(String ipath) { 
        List<String> entries = new ArrayList<String>();
        File[] files = new File(ipath).listFiles(); 

        if(files == null){
            entries.add("..");
            entries.add(".");
        }else{  
            for (File f:files)
            {
                if (f.isDirectory()) {
                    // The two navigation rows are put in front once, when the first subfolder is
                    // seen.
                    if (entries.size() == 0) {
                        entries.add("..");
                        entries.add(".");
                    }
                    String tempf = f.toString();
                    int pos = tempf.lastIndexOf("/");
                    String subTemp = tempf.substring(pos + 1, tempf.length());
                    // Names starting with '.' are hidden folders and are skipped.
                    if (subTemp.charAt(0) != '.') {
                        entries.add(subTemp);
                    }
                }
                if(f.isFile() && fileType != null){
                    for(int i=0;i<fileType.length;i++){
                        int typeStrLen = fileType[i].length();
                        // Compares the last typeStrLen characters, lower-cased, with the ending.
                        // For example, with path "/x", the file "/x/IMG.JPG" matches ".jpg" and is
                        // listed as "IMG.JPG".
                        String fileName = f.getPath().substring(f.getPath().length()-typeStrLen);
                        if(fileName.toLowerCase().equals(fileType[i])){
                            entries.add(f.toString().substring(path.length()+1, f.toString().length()));
                        }
                    }
                }
            }
        }
        if (entries.size() == 0) {
            entries.add("..");
            entries.add(".");
        }
        return entries;
    }

    /**
     * Moves one level up but never above rootPath. With rootPath "/sdcard/App" (two slashes),
     * "/sdcard/App/x" has three slashes and yields "/sdcard/App". "/sdcard/App" itself has two, so
     * it yields rootPath.
     */
    private String getParentDir(String path) {
        int depth = countStr(path, "/");
        int rootDepth = countStr(rootPath, "/");
        String result ;
        if (depth <= rootDepth) {
            path = getRootDir();
            result = path;
        } else {
            int pos = path.lastIndexOf("/");
            if (pos == path.length()) {
                path = path.substring(0, path.length() - 1);
                pos = path.lastIndexOf("/");
            }
            result = path.substring(0, pos);
            // For a path such as "/a", pos is 0, so the path is returned unchanged instead of as
            // an empty string.
            if (pos == 0) {
                result = path;
            }
        }

        return result;
    }

    /**
     * Counts non-overlapping hits by cutting source just after each one. For example, "/a/b/c"
     * with "/" gives 3, and a missing target gives 0.
     */
    public int countStr(String source, String target) {
        int counter = 0;
        if (source.indexOf(target) == -1) {
            return 0;
        }
        while (source.indexOf(target) != -1) {
            counter++;

            source = source.substring(source.indexOf(target) + target.length());
        }
        return counter;
    }

    // listView点击事件
    AdapterView.OnItemClickListener SettinglistClickListener = new AdapterView.OnItemClickListener() {

        // ".." returns to the root and "." steps up to the parent. Any other row is a folder name
        // appended with one slash, which avoids "//" when path is "/".
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String temp = (String) parent.getItemAtPosition(position);
            if (temp.equals("..")) {
                path = getRootDir();
            } else if (temp.equals(".")) {
                path = getParentDir(path);
            } else {
                if (path.equals("/")) {
                    path += temp;
                } else {
                    path += ("/" + temp);
                }
            }

            mPath.setText(path);
            curPath = path;
            new Handler().post(ChangeLoad);
        }
    };

    /**
     * Rebuilds the list adapter from the current path. It is posted through a Handler after each
     * path change.
     */
    Runnable ChangeLoad = new Runnable() {
        @Override
        public void run() {
            mPathListView.setAdapter(new LoadAdapter(CActivity, getDirs(path)));
        }
    };
    
    /**
     * Shared by both buttons; the view id decides between reporting the current folder and
     * reporting null.
     */
    class ButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.buttonConfirm:
                CActivity.setLoadPaths(curPath);
                break;
            case R.id.buttonCancle:
                CActivity.setLoadPaths(null);
                break;
            default:
                break;
            }
        }
    }
    
    public GetFilesDirPath(Context context) {
        super(context);
        init();
    }

    public GetFilesDirPath(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GetFilesDirPath(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Resets navigation to the base folder in the same steps as setCameraActivity, but leaves
     * CActivity unchanged.
     */
    public void initRoot(){
        rootPath = ImageTools.getBaseFolder().getAbsolutePath();  
        curPath = rootPath;
        path = getRootDir();
        mPath.setText(path);  
        new Handler().post(ChangeLoad);
    }
}
