package com.zalverex.asuszenflash3;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.allavan.sciflycam.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * application class for camera module.
 */
public class CameraApplication extends Application {

    /**
     * TAG.
     */
    private static final String TAG = "CameraApplication";

    /**
     * Ga property id.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * general tracker.
     */
    public static int GENERAL_TRACKER = 0;

    /**
     * soft version.
     */
    public static String mSoftVersion = "1.0.0";

    /**
     * the instance of this class.
     */
    private static CameraApplication instance;

    /**
     * activity list.
     */
    private List<Activity> mList = new ArrayList<Activity>();

    /**
     * is need update.
     */
    private boolean isNeedUpgrade = false;

    /**
     * apk name.
     */
    private String mApkName = null;

    /**
     * is check update.
     */
    private boolean isCheckUpgrade = false;

    /**
     * local path.
     */
    private String mLocalPath;

    /**
     * is downloading.
     */
    private boolean isDownloading = false;

    /**
     * business code.
     */
    private String mBBNum;

    /**
     * notification manager.
     */
    public NotificationManager mNotificationManager;

    /**
     * isToTime.
     */
    public Boolean isToTime = false;

    /**
     * has task.
     */
    public Boolean hasTask = false;

    /**
     * Timer.
     */
    public Timer timer = new Timer();

    /**
     * TimerTask.
     */
    public TimerTask task = new MyTimerTask();

    /**
     * image taken by camera.
     */
    private Bitmap mOriginalBitmap;

    /**
     * use to show image take by camera.
     */
    private Bitmap mThumbnailBitmap;

    /**
     * Constructor.
     */
    public CameraApplication() {
        // The framework constructs the application object. This constructor only logs.
        Log.d(TAG, "CameraApplication()");
    }

    @Override
    public void onCreate() {
        // super.onCreate must run before any other setup.
        super.onCreate();
        // getInstance hands out the application the framework made, with its context.
        instance = this;

        // Runs on every process start, so the photo activity component is re-enabled if it was
        // ever disabled.
        addTakePhotoActivity();
    }

    /**
     * get apk infomation.
     * */
    protected void getApkInfo() {

        /** get business code */
        mBBNum = Constants.bbnumber;
        // TextUtils.isEmpty covers both null and "", and either one falls back to the default
        // number.
        if (TextUtils.isEmpty(mBBNum)) {
            mBBNum = Constants.defbbnumber;
        }
        Log.e(TAG, "---update bbNumber---:" + mBBNum);

        /** get file path. */
        File sd = Environment.getExternalStorageDirectory();
        mLocalPath = new StringBuilder(sd.getPath())
                .append("/data/com.allavan.flashcamera").toString();

        // The parent "/data" folder is created first because mkdir creates only one level.
        // Creating mLocalPath alone would fail if the parent did not exist. Both mkdir results are
        // ignored.
        File f = new File(new StringBuilder(sd.getPath())
                .append("/data").toString());
        if (!f.exists()) {
            f.mkdir();
        }
        File file = new File(mLocalPath);
        if (!file.exists()) {
            Log.e(TAG, "new project!");
            file.mkdir();
        }

        this.mApkName = this.getResources().getString(R.string.app_name);

        mNotificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * get camera application instance.
     * 
     * @return camera application instance
     */
    public static synchronized CameraApplication getInstance() {
        // Returns the running application once its onCreate has run; before that, or in a process
        // without it, one is created on the first call. It is synchronized so that concurrent
        // first calls share one object.
        if (instance == null) {
            instance = new CameraApplication();
        }
        return instance;
    }

    /**
     * get downloading status.
     * 
     * @return is downloading
     */
    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * set is downloading.
     * 
     * @param isDownloading
     */
    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    /**
     * add activity to activity list.
     * 
     * @param activity
     */
    public void addActivity(Activity activity) {
        // Duplicates are allowed. removeActivity removes only the first matching entry.
        mList.add(activity);
    }

    /**
     * remove activity from activity list.
     * 
     * @param activity
     */
    public void removeActivity(Activity activity) {
        mList.remove(activity);
    }

    /**
     * exit application.
     */
    public void exit() {
        // System.exit runs in finally, so the process ends even if finishing an activity throws.
        // Tracked activities are not removed from the list.
        try {
            for (Activity activity : mList) {
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    /**
     * get current activity.
     */
    public Activity currentActivity() {
        // Returns the most recently added activity. An empty list throws
        // IndexOutOfBoundsException.
        return mList.get(mList.size() - 1);
    }

    /**
     * whether need upgrade software.
     * 
     * @return is need update
     */
    public boolean isNeedUpgrade() {
        return isNeedUpgrade;
    }

    /**
     * set need upgrage software status.
     * 
     * @param isNeedUpgrade is need patch
     */
    public void setNeedUpgrade(boolean isNeedUpgrade) {
        this.isNeedUpgrade = isNeedUpgrade;
    }

    /**
     * get local path.
     * 
     * @return mLocalPath string
     */
    public String getLocalPath() {
        return mLocalPath;
    }

    /**
     * get apk name.
     * 
     * @return apk name
     */
    public String getApkName() {
        return mApkName;
    }

    /**
     * set apk name.
     * 
     * @param name string
     */
    public void setApkName(String name) {
        mApkName = name;
    }

    /**
     * get software version.
     * 
     * @return software version
     */
    public String getSoftVersion() {
        return mSoftVersion;
    }

    /**
     * get original bitmap.
     * 
     * @return bitmap
     */
    public Bitmap getOriginalBitmap() {
        return mOriginalBitmap;
    }

    /**
     * set orginal bitmap.
     * 
     * @param originalBitmap dev orginal bitmap.
     */
    public void setOriginalBitmap(Bitmap originalBitmap) {
        mOriginalBitmap = originalBitmap;
    }

    /**
     * get thumb bitmap.
     * 
     * @return thumb bitmap.
     */
    public Bitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    /**
     * set thumb bitmap.
     * 
     * @param thumbnailBitmap bitmap.
     */
    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        mThumbnailBitmap = thumbnailBitmap;
    }

    /**
     * Tracker names for centralized tracking.
     */
    public enum TrackerName {
        /**
         * Tracker used only in this app.
         */
        APP_TRACKER,
        /**
         * Tracker used by all the apps from a company.
         * eg: roll-up tracking.
         */
        GLOBAL_TRACKER,
        /**
         * Tracker used by all ecommerce transactions
         * from a company.
         */
        ECOMMERCE_TRACKER,
    }

    /**
     * reset a task.
     */
    public void resetTask() {
        // A cancelled TimerTask cannot be scheduled again, so a new task replaces it before the
        // next schedule call.
        task.cancel();
        task = new MyTimerTask();
    }

    /**
     * enable the TakePhotoActivity component.
     */
    public void addTakePhotoActivity() {
        // The state is read first so that an already enabled component is not set again.
        // DONT_KILL_APP keeps the running process alive when the setting changes.
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            ComponentName componentName = new ComponentName(this,
                    TakePhotoActivity.class);
            int res = packageManager.getComponentEnabledSetting(componentName);
            Log.d(TAG, "setComponentEnabledSetting : " + res);
            if (res != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Class use to contain a task running in timer.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer background thread, not the UI thread.
            isToTime = false;
            hasTask = false;
        }
    }

}
