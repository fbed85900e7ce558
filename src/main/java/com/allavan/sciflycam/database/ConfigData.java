/*
 * Holds one device configuration as strings. Each string is a single number or a comma-separated
 * list of numbers, written either in hex with a 0x prefix or in decimal, and the class converts
 * them on demand to the byte, short, int or double values callers need. Each list getter splits
 * its string and caches the pieces in a matching array field, and the typed converters then read
 * that field, so the split must run right before the conversion. Integer conversion follows one
 * pipeline: parse to an int, break it into four little-endian bytes, then keep the low one or two
 * bytes.
 */
package com.allavan.sciflycam.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ConfigData implements Parcelable {
    private static final String TAG = "ConfigData";
    
    private boolean bSupportDevice = true;
	private int DevTypeld = 0;
	/**
	 * Lists are split on bare commas with no trimming, so entries must not carry spaces around
	 * them or parsing will reject them.
	 */
	private String ALS = "0x00,0x01,0x02";
	private String LED = "0x00";
	private String Distance = "0x00,0x01,0x02";
	private String Charger = "0x00";
	private String Threshold = "0x00";
	private String Delta = "0x00";
	private String Reserved1 = "0x0000";
	private String Reserved2 = "0x0000";
	private String Reserved3 = "0x0000";
	private String Reserved4 = "0x0000";
	
	private String HeadsetOTG = "0x00";
	private String ISO = "0x00,0x01,0x02";
	private String Shutter = "0x0000,0x0001,0x0002";
	private String Tune = "0x00";
	private String Resol= "0";
	
	/**
	 * These two lists are read as doubles rather than hex or decimal integers, and they appear in
	 * neither ConfigKey nor getAllValue.
	 */
	private String ExposureTime = "0,0,0";
	private String Brightness = "0,0,0";
	
	/**
	 * Scratch arrays filled by the matching split getters and read right afterwards by the typed
	 * converters; every split call overwrites them.
	 */
	private String[] strResolArray=null;
	private String[] strALSArray=null;
	private String[] strISO=null;
	private String[] strSHUTTER=null;
	private String[] strDistance=null;
	private String[] strExposureTime=null;
	private String[] strBrightness=null;
	/**
	 * Position i here names the value at position i of getAllValue, so the two orders must change
	 * together.
	 */
	public String[] ConfigKey = { "ALS", "ISO", "Shutter", "Distance", "LED", "Charger",
								"Threshold", "Delta", "Reserved1", "Reserved2", "Reserved3", 
								"Reserved4", "HeadsetOTG", "Tune","Resol"};
	

	public ConfigData()
	{
    }
	
	/**
	 * Copies every string field through its getter; bSupportDevice and DevTypeld are not copied
	 * and keep their defaults of true and 0.
	 */
	public ConfigData(ConfigData config) {
		this.ALS = config.getALS();
		this.LED = config.getLED();
		this.Distance = config.getDistance();
		this.Charger = config.getCharger();
		this.Threshold = config.getThreshold();
		this.Delta = config.getDelta();
		this.Reserved1 = config.getReserved1();
		this.Reserved2 = config.getReserved2();
		this.Reserved3 = config.getReserved3();
		this.Reserved4 = config.getReserved4();
		this.HeadsetOTG = config.getHeadOTG();
		this.ISO = config.getISO();
		this.Shutter = config.getShutter();
		this.Tune = config.getTune();
		this.Resol = config.getResol();
		this.ExposureTime = config.getExposureTime();
		this.Brightness = config.getBrightness();
		
	}
	
	public void setSupportDevice(boolean bsup) {
		this.bSupportDevice = bsup;
	}
	
	public boolean getSupportDevice()
	{
		return bSupportDevice;
	}

	public void setDevTypeld( int Type)
	{
		this.DevTypeld = Type;
	}
	
	public int getDevTypeld()
	{
		return DevTypeld;
	}
	
	public void setALS( String value)
	{
		ALS = value;
	}
	
	public String getALS()
	{
		return ALS;
	}
	
	/**
	 * Returns null only when ALS is null; otherwise it also stores the pieces in strALSArray for
	 * getALSshortArray and getALSByte to read.
	 */
	public String[] getALSArray(){
		String[] array;
		if (ALS == null) {
			array = null;
		} else {
			strALSArray = this.ALS.split(",");
			array = strALSArray;
		}
		return array;
	}
	
	public void setResol( String value)
	{
		Resol = value;
	}
	
	public String getResol()
	{
		return Resol;
	}
	
	public String[] getResolArray(){
		String[] array;
		if (Resol == null) {
			array = null;
		} else {
			strResolArray = this.Resol.split(",");
			array = strResolArray;
		}
		return array;
	}
	
	/**
	 * Calls getALSArray first so that strALSArray matches the current ALS string; each entry is
	 * then narrowed to 16 bits, so the default "0x02" gives 2.
	 */
	public short[] getALSshortArray(){
		int nSize=getALSArray().length;
		short ALSShort[] = new short[nSize];
		for(int i=0;i<nSize;i++){
			ALSShort[i] = getConfigShort(strALSArray[i]);
		}
		return ALSShort;
	}
	
	
	public void setDistance( String value)
	{
		Distance = value;
	}
	
	public String getDistance()
	{
		return Distance;
	}
	
	public String[] getDistanceArray(){
		String[] array;
		if (Distance == null) {
			array = null;
		} else {
			strDistance = this.Distance.split(",");
			array = strDistance;
		}
		return array;
	}
	
	/**
	 * Same split-then-convert order as getALSshortArray, reading the strDistance pieces that
	 * getDistanceArray has just stored.
	 */
	public short[] getDistanceshortArray(){
		int nSize=getDistanceArray().length;
		short DistanceShort[] = new short[nSize];
		for(int i=0;i<nSize;i++){
			DistanceShort[i] = getConfigShort(strDistance[i]);
		}
		return DistanceShort;
	}
	
	public void setLED( String value)
	{
		LED = value;
	}
	
	public String getLED()
	{
		return LED;
	}
	
	public byte getLEDByte(){
		return getConfigByte(LED);
	}

	public void setCharger( String value)
	{
		Charger = value;
	}
	
	public String getCharger()
	{
		return Charger;
	}
	
	/**
	 * Charger, Threshold and Delta each have a short and a byte accessor over the same string; the
	 * byte form drops bit 8 and above, so "0x0101" gives 257 as a short but 1 as a byte.
	 */
	public short getChargerShort(){
		return getConfigShort(Charger);
	}

	public void setThreshold( String value)
	{
		Threshold = value;
	}
	
	public String getThreshold()
	{
		return Threshold;
	}
	
	public short getThresholdShort(){
		return getConfigShort(Threshold);
	}
	
	public void setDelta( String value)
	{
		Delta = value;
	}
	
	public String getDelta()
	{
		return Delta;
	}
	
	public short getDeltaShort(){
	
		return getConfigShort(Delta);
	}

	public void setReserved1( String value)
	{
		Reserved1 = value;
	}
	
	public String getReserved1()
	{
		return Reserved1;
	}
	
	public short getReserved1Short(){
		return getConfigShort(Reserved1);
	}
	
	public void setReserved2( String value)
	{
		Reserved2 = value;
	}
	
	public String getReserved2()
	{
		return Reserved2;
	}
	
	public short getReserved2Short(){
		return getConfigShort(Reserved2);
	}
	
	public void setReserved3( String value)
	{
		Reserved3 = value;
	}
	
	public String getReserved3()
	{
		return Reserved3;
	}
	
	public short getReserved3Short(){
		return getConfigShort(Reserved3);
	}

	public void setReserved4( String value)
	{
		Reserved4 = value;
	}
	
	public String getReserved4()
	{
		return Reserved4;
	}
	
	public short getReserved4Short(){
		return getConfigShort(Reserved4);
	}

	public void setHeadOTG(String value)
	{
		HeadsetOTG = value;
	}
	
	public String getHeadOTG()
	{
		return HeadsetOTG;
	}
	
	public byte getHeadsetOTGByte(){
		return getConfigByte(HeadsetOTG);
	}

	public void setISO(String value)
	{
		ISO = value;
	}
	
    /**
     * Unlike getALSArray, there is no null check here, so a null ISO string makes split throw a
     * NullPointerException.
     */
    public String[] getISOArray(){
    	strISO=ISO.split(",");
		return strISO ;
	}
    
	public String getISO()
	{
		return ISO;
	}
	
	/**
	 * Relies on getISOArray having just refreshed strISO; values above 0x7FFF come out negative
	 * after the 16-bit narrowing.
	 */
	public short[] getISOShortArray(){
		int nSize=getISOArray().length;
		short ISOShort[] = new short[nSize];
		for(int i=0;i<nSize;i++){
			ISOShort[i] = getConfigShort(strISO[i]);
		}
		return ISOShort;
	}

	public void setShutter(String value)
	{
		Shutter = value;
	}

	public String[] getShutterArray(){
		strSHUTTER=Shutter.split(",");
		return strSHUTTER ;
	}
	
	public String getShutter()
	{
		return Shutter;
	}
	
	/**
	 * Keeps the full int, so "0x10000" yields 65536 here, while getShutterShortArray would give 0
	 * for the same entry.
	 */
	public int[] getShutterIntArray() {
		int nSize = getShutterArray().length;
		int shutterInt[] = new int[nSize];
		for (int i = 0; i < nSize; i++) {
			shutterInt[i] = StringChangeInt(strSHUTTER[i]);
		}
		return shutterInt;
	}
	
	public void setTune(String value)
	{
		Tune = value;
	}
	
	public String getTune()
	{
		return Tune;
	}
	
	public short getTuneShort(){
		return getConfigShort(Tune);
	}
	
	/**
	 * Each entry keeps only its low byte, so "0xFF" becomes -1 as a signed Java byte.
	 */
	public byte[] getALSByte(){
		int nSize=getALSArray().length;
		byte ALSByte[] = new byte[nSize];
		for(int i=0;i<nSize;i++){
			ALSByte[i] =  getConfigByte(strALSArray[i]);
		}
		return ALSByte;
	}
	
	public byte getChargerByte() {
		return getConfigByte(Charger);
	}
	
	public byte getThresholdByte() {
		return getConfigByte(Threshold);
	}

	public byte getDeltaByte() {
		return getConfigByte(Delta);
	}
	
	public void setBrightness(String value) {
		Brightness = value;
	}
	
	public String getBrightness() {
		return Brightness;
	}
	
	public String[] getBrightnessArray() {
		strBrightness = Brightness.split(",");
		return strBrightness;
	}
	
	/**
	 * Entries are parsed by Double.valueOf, so decimal and exponent forms are accepted; the
	 * default "0,0,0" yields three zeros.
	 */
	public double[] getBrightnessDoubleArray() {
		int nSize = getBrightnessArray().length;
		double brightnessDouble[] = new double[nSize];
		for(int i=0; i<nSize; i++) {
			brightnessDouble[i] = getConfigDouble(strBrightness[i]);
		}
		return brightnessDouble;
	}

	public void setExposureTime(String value) {
		ExposureTime = value;
	}
	
	public String getExposureTime() {
		return ExposureTime;
	}
	
	public String[] getExposureTimeArray() {
		strExposureTime = ExposureTime.split(",");
		return strExposureTime;
	}
	
	public double[] getExposureTimeDoubleArray() {
		int nSize = getExposureTimeArray().length;
		double exposureTimeDouble[] = new double[nSize];
		for(int i=0; i<nSize; i++) {
			exposureTimeDouble[i] = getConfigDouble(strExposureTime[i]);
		}
		return exposureTimeDouble;
	}
	
	/**
	 * Truncates each entry to 16 bits, so the default "0x0002" gives 2, but "0x8000" becomes
	 * -32768.
	 */
	public short [] getShutterShortArray() {
		int nSize = getShutterArray().length;
		short shutterShort[] = new short[nSize];
		for (int i = 0; i < nSize; i++) {
			shutterShort[i] = getConfigShort(strSHUTTER[i]);
		}
		return shutterShort;
	}
	
	/**
	 * A value that fails to parse has its stack trace printed and is read as 0. The integer paths
	 * differ: they let NumberFormatException reach the caller.
	 */
	private double getConfigDouble(String Value) {
		double valueDouble = 0;
		try {
			valueDouble = Double.valueOf(Value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valueDouble;
	}
	
	/**
	 * Same parse as getConfigShort, but keeps only the lowest of the four bytes.
	 */
	private byte getConfigByte(String Value) {
		int valueInt = StringChangeInt(Value);
		byte[] temp = intChangeByte(valueInt);
		return getByte(temp);
	}
	
	private short getConfigShort(String Value){
		int valueInt = StringChangeInt(Value);
		byte[] temp = intChangeByte(valueInt);
		return getShort(temp);
	}

	// Parses "0x"-prefixed values as hex, anything else as decimal
	private int StringChangeInt(String strValue) {
		// The 0x test matches anywhere in the string, but the hex branch always drops the first
		// two characters, so the prefix must lead. For example, "0x1A" gives 26 and "12" gives 12,
		// while an uppercase "0X" falls to the decimal branch and throws.
		return (strValue.indexOf("0x") > -1) ? Integer.parseInt(strValue.substring(2), 16) : Integer.parseInt(strValue, 10);
	}

	// Splits an int into 4 little-endian bytes
	private byte[] intChangeByte(int Value) {
		// For 0x12345 the array becomes {0x45, 0x23, 0x01, 0x00}.
		byte[] temp = new byte[4];
		temp[0] = (byte) (Value & 0xff);
		temp[1] = (byte) ((Value & 0xff00) >> 8);
		temp[2] = (byte) ((Value & 0xff0000) >> 16);
		temp[3] = (byte) ((Value & 0xff000000) >> 24);
		return temp;
	}
	
	private byte getByte(byte[] temp) {
		// Low byte only: 0x1FF and 0xFF both become -1.
		return temp[0];
	}

	private short getShort(byte[] temp) {
		// Masking temp[0] with 0xff stops its sign extension from filling the high byte.
		// Continuing the 0x12345 example gives 0x2345, and 0xFFFF becomes -1 after the cast.
		int valueInt = (temp[0] & 0xff) | (temp[1] << 8) & 0xff00;
		return (short) valueInt;
	}

	
	/**
	 * Builds a new array on each call, holding the current string fields in ConfigKey order.
	 */
	public String [] getAllValue(){
		String[] ConfigValue = {ALS,ISO,Shutter,Distance,LED,Charger,Threshold,Delta,
				Reserved1,Reserved2,Reserved3,Reserved4,HeadsetOTG,Tune,Resol};
		return ConfigValue;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	/**
	 * Debug dump on one log line, with fields separated by two spaces in an order that differs
	 * from ConfigKey; the support flag follows on a second line.
	 */
	public void Println(){
		String values = getDevTypeld()+ "  " + getALS() + "  " + getLED()+ "  " + getCharger()
				+ "  " + getThreshold()+ "  " + getDelta()+ "  " + getReserved1()
				+ "  " + getReserved2()+ "  " + getReserved3()+ "  " + getReserved4() 
				+ "  " + getHeadOTG()+ "  " + getISO()+ "  " + getShutter()
				+ "  " + getTune()+ "  " + getDistance()+ "  " + getResol()
				+ "  " + getExposureTime()+ "  " + getBrightness();
		
		Log.d(TAG, "ConfigData:" + values);
		Log.d(TAG, "SUPPORT:" + getSupportDevice());
		
	}
	
}
