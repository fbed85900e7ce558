/*
 * Gathers values shared across the app: integer message codes, intent and bundle key strings, JSON
 * fragments that join around values supplied at run time, and several mutable static fields that
 * any class can change. The only logic maps an ISO string to a brightness limit or a color
 * temperature by substring checks in a fixed order. Several integer codes share values across
 * groups (for example 1, 2, 46 and 47), so a code is not unique on its own.
 */
package com.allavan.sciflycam.utils;

public class Constants {

    /**
     * Not final, so its value is whatever some class last assigned to it.
     */
    public static boolean ISPHONE = true; // 是否是手机版
    /**
     * clid and bbnumber are both null until some code assigns them.
     */
    public static String clid;
    public static String bbnumber;
    /**
     * Kept as a String, the same type as bbnumber.
     */
    public static String defbbnumber = "110000006"; //测试用盒子bbnumber

    /**
     * The fragments fit together as BEGIN, an unquoted uid value, STORE_INF_JSON_INF, the inf
     * text, and then REQUEST_JSON_END1, which closes the inf string and both open objects.
     */
    public static final String STORE_INF_JSON_BEGIN = "{\"ns\":\"TVInf\",\"nm\":\"StoreInf\",\"op\":1,\"bd\":{\"uid\":";
    public static final String STORE_INF_JSON_INF = ",\"inf\":\"";
    public static final String REQUEST_JSON_URL_TV = "http://api.example/tvinterface/interface/service.jsp";
    public static final String REQUEST_JSON_URL_PHONE = "http://api.example/interface/service.jsp";
    /**
     * END1 closes a string and two objects; END2 closes a string, an object, an array and an
     * object, for bodies whose last value sits inside an array.
     */
    public static final String REQUEST_JSON_END1 = "\"}}";
    public static final String REQUEST_JSON_END2 = "\"}]}";

    public static final String APK_UPDATE_PATH = "/data/com.allavan.flashcamera";

    /**
     * Not final and false by default, so any class can change it.
     */
    public static boolean ExtFlashCheck = false;
    /*******
     * ACTION for time clock
     ********/
    // time clock will close after some time
    public static final String ACTION_TIME_CLOCK_WILL_CLOSE = "com.ieostek.RealFlashCamera.TIME_CLOCK_WILL_CLOSE";
    // time clock is closed
    public static final String ACTION_TIME_CLOCK_CLOSE = "com.ieostek.RealFlashCamera.TIME_CLOCK_CLOSE";


    public static final int CHECK_VERSION = 0;
    public static final int CHECK_VERSION_NO = 1;

    /**
     * UPDATE_HUD_FOCUS_RING and SHORT_PRESS_IS_FOCUS are both 1, and UNLOCK_SCREEN and
     * SHORT_PRESS_FOCUS are both 2, so one switch cannot hold both codes of either pair as
     * separate cases.
     */
    public static final int UPDATE_HUD_FOCUS_RING = 1;
    public static final int SHORT_PRESS_IS_FOCUS = 1;
    public static final int SHORT_PRESS_FOCUS = 2;
    public static final int LOCK_SCREEN = 5;
    public static final int UNLOCK_SCREEN = 2;

    public static final int SET_EXTERNAL_FLASH = 6;
    public static final int UPDATE_GALLERY_ICON = 7;
    public static final int INIT_FLASH_IMAGE_BY_CAMERA = 9;

    public static final int SET_MAIN_VIEW_VISIBILITY = 8;
    public static final int OPEN_CAMERA_DONE = 11;
    public static final int TAKE_PICTURE_WITHOUT_FOCUS = 10;
    public static final int UPDATE_GALLERY_ICON_BLANK = 13;
    public static final int OPEN_CAMERA = 14;
    public static final int SWITCH_CAMERA_START = 16;
    public static final int SWITCH_CAMERA_END = 17;
    public static final int CHANGE_SHUTTER_BUTTON = 12;
    public static final int VIDEO_RECORDING = 18;
    public static final int REFRUSH_RECORD = 21;
    public static final int UPDATE_TIME = 19;

    public static final int CHANGE_SURFACE_SIZE = 27;
    public static final int START_GALLERY = 50;


    public static final int ClOSE_CAMERA = 15;


    public static final int HIDE_FOCUS_RING = 20;
    public static final int HIDE_FOCUS_AFTER_FOCUS = 23;

    public static final int CHECK_SUPPORT = 37;



    public static final int MAX_TIME_FOR_GET_CHARGE_STATE = 14;
    /**
     * These equal INIT_ZOOM and INIT_ZOOM_END (46 and 47), so those pairs cannot share one switch
     * either.
     */
    public static final int START_FLASH_ELECTRIC = 46;
    public static final int STOP_FLASH_ELECTRIC = 47;
    public static final int FLASH_DISTANCE_CLOSE = 2;
    public static final int FLASH_NOT_WORK_LOW_BATTERY_POWER = 2;
    public static final int LowBatteryPower = 3;
    public static final int UPGRADE = 3;
    public static final int SHUTTER_SPEED = 20;
    public static final int FLASH_SEEKBARNUM = 50;
    public static final int FLASH_POWER_INITIAL_VALUE = 25;
    public static final int REGISTER_FAILED = 4;
    public static final int PASSIVE_UPGRADE = 2;
    public static final int AUTO_UPGRADE = 1;
    public static final int FLASH_POWER_NUMBER_INFINITY = 1024;
    /**
     * Power levels step by two: 0, 2 and 4.
     */
    public static final int UFO_POWER_LEVEL_WEAK = 0;
    public static final int UFO_POWER_LEVEL_NORMAL = 2;
    public static final int UFO_POWER_LEVEL_STONG = 4;

    public static final int CAMERA_ERROR = 25; // open or change camera error
    public static final int NO_SPACE_TIP = 24;
    public static final int FLASH_NEED_NOT_WORK = 26;
    public static final int LOW_FLASH_POWER = 29;
    public static final int FLASH_ERROR = 28;

    public static final int FLASH_PROMPT_BOX_VISIBLE = 31;
    public static final int FLASH_PROMPT_BOX_INVISIBLE = 32;
    public static final int FLASH_WORK_WARNING = 33;

    public static final int HIDE_EXPERT_MODE = 34;

    public static final int UPDATE_EXPERT_BUTTON = 35;

    public static final int PERMISSION_STATEMENT = 36;
    public static final int LONG_TIME_NO_USE = 38;
    public static final int LONG_TIME_NO_USE_START = 39;
    public static final int HIDE_DIATANCE_TIP = 40;
    public static final int PQ_CORRECT_DONE = 41;

    public static final int HIDE_CHARGE_TIP = 42;
    public static final int HIDE_BRIGHTNESS_TIP = 43;
    public static final int SHOW_PROGRESS = 44;
    public static final int HIDE_CAMERA_BUTTON = 45;

    public static final int INIT_ZOOM = 46;
    public static final int INIT_ZOOM_END = 47;
    public static final int INIT_ZOOM_UI_VISIBLE = 48;
    public static final int INIT_ZOOM_UI_INVISIBLE = 49;

    public static final int INIT_ORIENTATION = 51;
    public static final int TAKE_PIC = 52;
    public static final int HIDE_REQUEST_PERMISSIONS_DIALOG = 53;
    public static final int SCREEN_BRIGHT = 54;
    public static final int FOCUS = 55;


    /**
     * GET_STORE_UID puts spaces after its colons, unlike STORE_INF_JSON_BEGIN. GET_STORE_DID and
     * GET_STORE_MP start with a quote that closes the previous string value, and GET_STORE_DIN,
     * GET_STORE_INF and GET_STORE_MP each open a new quoted value. GET_STORE_END closes a string
     * and two objects.
     */
    public static final String GET_STORE_DID = "\",\"did\":";
    public static final String GET_STORE_END = "\"}}";
    public static final String GET_STORE_INF = ",\"inf\":\"";
    public static final String GET_STORE_MP = "\",\"mp\": \"";
    public static final String GET_STORE_UID = "{\"ns\": \"TVInf\",\"nm\": \"StoreInf\",\"op\": 1,\"bd\": {\"uid\": ";
    public static final String GET_STORE_DIN = ",\"din\": \"";


	/*********************** bundle values begin ***************************/
    /**
     * for secure camera
     */
    public static final String SECURE_CAMERA = "Secure_camera";
    /**
     * for third third app value
     */
    public static final String RESULT_CODE_FOR_THIRD_APP = "ResultCode";
    /**
     * for taking a photo from a third app
     */
    public static final String TAKE_PHOTO_ACTION = "take_photo_from_third_app";
    public static final String IS_NEW_PICTURE = "is_new_picture";
    public static final String IS_NEW_VIDEO = "is_new_video";

    public static final String IS_HANDLE_TAKEPHOTO = "is_handle_takephoto";

    public static final String IS_HANDLE_FLASH_BUTTON = "is_handle_flash_button";

    /**
     * for file path
     */
    public static final String FILE_PATH = "File_path";
    /**
     * for auto focus value
     */
    public static final String FOCUS_POSITION = "focus_position";
    /**
     * for auto focus value
     */
    public static final String FOCUS_MODE = "focus_mode_continuous_picture";
    /**
     * for picture size
     */
    public static final String PICTURE_SIZE = "Picture_size";
    /**
     * for video size
     */
    public static final String VIDEO_SIZE = "Video_size";
    /**
     * for quality
     */
    public static final String QUALITY_1080P = "Quality_1080P";
    /**
     * for quality
     */
    public static final String QUALITY_720P = "Quality_720P";
    /**
     * for quality
     */
    public static final String QUALITY_480P = "Quality_480P";
    /**
     * for current quality
     */
    public static final String CURRENT_QUALITY = "Current_quality";
    /**
     * for current picture size
     */
    public static final String CURRENT_PICTURE_SZIE = "Current_picture_size";
    /**
     * for save camera image size
     */
    public static final String ALL_PICTURE_SIZE = "All_Picture_size";
    /**
     * for file
     */
    public static final String FILE = "File";
    /**
     * for show
     */
    public static final String IS_SHOW = "Show";
    /**
     * for need save pic
     */
    public static final String NEED_SAVE_PIC = "Image_save";
    /**
     * for motion event
     */
    public static final String MOTIONEVENT = "MotionEvent";
    /**
     * for thumbnail bitmap
     */
    public static final String THUMBNAIL_BITMAP = "ThumbnailBitmap";
    /**
     * for bitmap
     */
    public static final String BITMAP = "Bitmap";
    /**
     * for preview time
     */
    public static final String PREVIEW_TIME = "Preview_time";

    /**
     * for delay
     */
    public static final String DELAY = "Delay";
    /**
     * for rotation
     */
    public static final String ROTATION = "Rotation";
    /**
     * for select index
     */
    public static final String SELECT_INDEX = "Image_edit_select_index";
    /**
     * for picture edit flag
     */
    public static final String PIC_EDIT_FLAG = "Picture_edit_flag";

    /**
     * for video start time
     */
    public static final String VIDEO_START_TIME = "Video_start_time";
    /**
     * for video name
     */
    public static final String VIDEO_NAME = "video_name";

    /**
     * for camera id
     */
    public static final String CAMERA_ID = "Camera_id";

    /**
     * for surface width
     */
    public static final String SURFACE_WIDTH = "SURFACE_WIDTH";

    /**
     * for surface height
     */
    public static final String SURFACE_HEIGHT = "SURFACE_HEIGHT";


    public static final int BROADCAST_FILE = 3;
    public static final int BROADCAST_STRING = 4;

    public static final int HIDE_CONTROL = 0x00000000;


    /**
     * As a final compile-time constant, its value is inlined into every class that reads it, so
     * changing it requires those classes to be rebuilt; the same holds for the other static final
     * primitive and String constants here.
     */
    public static final boolean DEBUG = true;

    public static final int MIN_TIME_FOR_GET_CHARGE_STATE = 2;


    public static final int PHOTO_NUM = 30;
    // flash mode
    public static final String FLASH_MODE_LOW_LIGHT = "LowNoiseMode";
    public static final String FLASH_MODE_NIGHT_BACKLIGHT = "NightBacklightMode";

    // Image edit result code
    public static int IMAGE_EDIT_RESULT_CODE = 1;
    /**
     * Both result codes are mutable statics that default to 1 and 2.
     */
    public static int THIRD_APP_RESULT_CODE = 2;
    // White balance variants: cos/sin of 2, 4 and 8 degrees before index, gain pairs from it on
    public static float[] u = new float[]{1.0f, 0.9994f, 0.9976f, 0.9903f,
            0.9f, 0.9f, 0.8f};
    public static float[] v = new float[]{1.0f, 0.0349f, 0.0698f, 0.1392f,
            1.1f, 1.2f, 1.3f};
    /**
     * Starts at 7 / 2 + 1 = 4, where u holds 0.9 and v holds 1.1. It is not final, so it
     * can change at run time.
     */
    public static int index = Constants.u.length / 2 + 1;
    /**
     * Starts at 0, the first entry, where both u and v hold 1.0.
     */
    public static int originalIndex = 0;

    // "greater than or equal" sign
    public static String INFINITY = "\u2265";

    //    static values for automatic judge flash bright or not
    public static final int BRIGHTNESS_LIMIT_FOR_ISO_50 = 60;
    /**
     * Limits fall as ISO rises, from 60 at ISO 50 to 17 at ISO 400.
     */
    public static final int BRIGHTNESS_LIMIT_FOR_ISO_100 = 47;
    public static final int BRIGHTNESS_LIMIT_FOR_ISO_200 = 30;
    public static final int BRIGHTNESS_LIMIT_FOR_ISO_400 = 17;

    /**
     * Equal to the ISO 100 limit, so "auto" and "100" get the same value.
     */
    public static final int BRIGHTNESS_LIMIT_FOR_ISO_AUTO = 47;
    public static final int DELAY_TIME_AFTER_SET_SHUTTER_SPEED = 1000;
    public static final int DELAY_TIME_AFTER_FOCUS = 1500;
    public static final int DELAY_TIME_AFTER_SEND_SHUTTER_CMD = 200;

//    static values for iso color temperature:
    public static final int COLOR_TEMP_FOR_ISO_50 = 5200;
    /**
     * Temperatures fall by 100 per ISO step, from 5200 at ISO 50 to 4900 at ISO 400.
     */
    public static final int COLOR_TEMP_FOR_ISO_100 = 5100;
    public static final int COLOR_TEMP_FOR_ISO_200 = 5000;
    public static final int COLOR_TEMP_FOR_ISO_400 = 4900;

    /**
     * A fixed value that does not depend on ISO.
     */
    public static int getTooBrightnessLimit() {
        return 6500;
    }

    /**
     * Tests substrings in the order auto, 50, 100, 200, 400, and the first hit wins; null or no
     * hit keeps the ISO 100 limit of 47. For example "3200" contains "200" and gets 30, "6400"
     * gets 17, "150" gets 60 because "50" is tested first, and "800" or "12800" get 47.
     */
    public static int getLimitBrightness(String currentIso) {
        int brightnessLimit = BRIGHTNESS_LIMIT_FOR_ISO_100;
        if (null != currentIso) {
            if (currentIso.contains("auto")) {
                brightnessLimit = BRIGHTNESS_LIMIT_FOR_ISO_AUTO;
            } else if (currentIso.contains("50")) {
                brightnessLimit = BRIGHTNESS_LIMIT_FOR_ISO_50;
            } else if (currentIso.contains("100")) {
                brightnessLimit = BRIGHTNESS_LIMIT_FOR_ISO_100;
            } else if (currentIso.contains("200")) {
                brightnessLimit = BRIGHTNESS_LIMIT_FOR_ISO_200;
            } else if (currentIso.contains("400")) {
                brightnessLimit = BRIGHTNESS_LIMIT_FOR_ISO_400;
            }
        }
        return brightnessLimit;
    }

    /**
     * Overload that ignores ISO and returns a fixed limit.
     */
    public static int getLimitBrightness() {
        return 65;
    }

    /**
     * Same substring order as getLimitBrightness; "auto", null and unmatched strings all get the
     * ISO 100 value of 5100, and "3200" gets 5000 through its "200".
     */
    public static int getASUSColorTemp(String currentIso) {
        int asusColorTemp = COLOR_TEMP_FOR_ISO_100;
        if (null != currentIso) {
            if (currentIso.contains("auto")) {
                asusColorTemp = COLOR_TEMP_FOR_ISO_100;
            } else if (currentIso.contains("50")) {
                asusColorTemp = COLOR_TEMP_FOR_ISO_50;
            } else if (currentIso.contains("100")) {
                asusColorTemp = COLOR_TEMP_FOR_ISO_100;
            } else if (currentIso.contains("200")) {
                asusColorTemp = COLOR_TEMP_FOR_ISO_200;
            } else if (currentIso.contains("400")) {
                asusColorTemp = COLOR_TEMP_FOR_ISO_400;
            }
        }
        return asusColorTemp;
    }

    /**
     * Codes 0 through 4, kept apart from the message codes above.
     */
    public static class CamareMainUI {
        public static final int ALL_BUTTON = 0;
        public static final int SETTING_BUTTON = 1;
        public static final int SIDE_BUTTON = 2;
        public static final int SETUP_BUTTON = 3;
        public static final int SETUP_ACTIVATE_BUTTON = 4;
    }

    /**
     * Error is -1, below the failed value 0, so a test for a status greater than 0 accepts only
     * CHARGE_STATUS_OK.
     */
    public static class FlashChargeStatus {
        public static final int CHARGE_STATUS_ERROR = -1;
        public static final int CHARGE_STATUS_FAILED = 0;
        public static final int CHARGE_STATUS_OK = 1;
    }

}
