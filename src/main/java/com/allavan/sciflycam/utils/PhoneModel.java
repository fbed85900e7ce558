/*
 * Captures the device model, lower-cased manufacturer and build incremental string once at class
 * load, and parses the incremental string into a comparable number. The static blocks run in
 * textual order, so PhoneImageVersion is parsed before the model lists are filled. The lists are
 * not needed for that parse. The model checks need both a case-insensitive manufacturer match and
 * an exact model string in the matching list.
 */
package com.allavan.sciflycam.utils;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneModel {
    private static final String ASUS_MANUFACTURER = "asus";
    public static final String PhoneModel = Build.MODEL;
    public static final String PhoneManuF = android.os.Build.MANUFACTURER.toLowerCase();
    public static final String PhoneIncremental = Build.VERSION.INCREMENTAL;
    public static long PhoneImageVersion = -1;

    static{
        Log.i("PhoneModel", PhoneIncremental+"");
        try{
            String incrementalRegexp = "\\d*\\..*\\.\\d*";
            Pattern incrementalPattern = Pattern.compile(incrementalRegexp);
            Matcher incrementalMatcher = incrementalPattern.matcher(PhoneIncremental);

            String incrementalVersion = "";
            // With no match the joined string is empty and Long.valueOf("") throws, leaving
            // PhoneImageVersion at -1. The same happens when a part holds non-digits or the joined
            // number is too large for a long.
            while (incrementalMatcher.find()){
                String realIncremental = incrementalMatcher.group();
                incrementalVersion += realIncremental;
                Log.i("PhoneModel", realIncremental+"");
            }
            // Pad each dotted part to four digits and join them into one number
            String [] particalVersions = incrementalVersion.split("\\.");
            String phoneVersion = "";
            if (particalVersions != null){
                for(int i=0;i<particalVersions.length;i++){
                    if(particalVersions[i]!=null){
                        switch (particalVersions[i].length()){
                            case 1:
                                phoneVersion+="000"+particalVersions[i];
                                break;
                            case 2:
                                phoneVersion+="00"+particalVersions[i];
                                break;
                            case 3:
                                phoneVersion+="0"+particalVersions[i];
                                break;
                            // Parts of four or more characters are appended unpadded, so a longer
                            // part shifts every later part's place.
                            default:
                                phoneVersion+=particalVersions[i];
                                break;
                        }
                    }
                }
            }
            PhoneImageVersion = Long.valueOf(phoneVersion);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        Log.i("PhoneModel", PhoneImageVersion+"");
    }

    /**
     * These lists are filled by the static block below and are read by the isASUS_ZU680KL,
     * isASUS_ZS570KL and isASUS_ZE520KL checks.
     */
    public static final ArrayList<String> ASUS_ZU680KL = new ArrayList<String>();
    public static final ArrayList<String> ASUS_ZS570KL = new ArrayList<String>();
    public static final ArrayList<String> ASUS_ZE520KL = new ArrayList<String>();
    static{
        ASUS_ZU680KL.add("ASUS_A001");
        ASUS_ZS570KL.add("ASUS_Z016D");
        ASUS_ZS570KL.add("ASUS_Z016S");
        ASUS_ZS570KL.add("ASUS_Z016DA");
        ASUS_ZE520KL.add("ASUS_Z017D");
        ASUS_ZE520KL.add("ASUS_Z017DA");
        ASUS_ZE520KL.add("ASUS_Z017DB");
        ASUS_ZE520KL.add("ASUS_Z017DC");
    }

    public static boolean isASUS (){
        return PhoneManuF.equalsIgnoreCase(ASUS_MANUFACTURER);
    }
    
    public static String getModelName() {
        return PhoneModel;
    }
    
    /**
     * Returns false on every device.
     */
    public static boolean isSupportFlashModel() {
        return false;
    }
    
    public static boolean isASUS_ZU680KL(){
        return (PhoneManuF.equalsIgnoreCase(ASUS_MANUFACTURER) && ASUS_ZU680KL.contains(PhoneModel));
    }

    public static boolean isASUS_ZS570KL(){
        return (PhoneManuF.equalsIgnoreCase(ASUS_MANUFACTURER) && ASUS_ZS570KL.contains(PhoneModel));
    }

    public static boolean isASUS_ZE520KL(){
        return (PhoneManuF.equalsIgnoreCase(ASUS_MANUFACTURER) && ASUS_ZE520KL.contains(PhoneModel));
    }
}
