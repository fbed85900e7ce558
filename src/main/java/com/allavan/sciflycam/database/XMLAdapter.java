/*
 * Saves two ConfigData records, one per section, into one XML file in the app's private files
 * directory, and reads them back through a listener callback. Write builds the whole document as a
 * string with writeXml first and only then opens the file, so a failed serialization leaves any
 * existing file as it was. Both sections hold the same seventeen field elements in the same order,
 * and ReadXML matches those same names. A new field must therefore be added to both writeXml
 * blocks and to the parser. ReadXML fills one working ConfigData while a section is open and takes
 * a snapshot of it when that section's end tag arrives.
 */
package com.allavan.sciflycam.database;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XMLAdapter {
	private final static String TAG = "XMLAdapter";

	private Context mcontext = null;
	private String FILE_PATH = "";
	private final String FILE_NAME = "/ZenFlashSConfig.xml";

	public XMLAdapter(Context context) {
		mcontext = context;
		// The file name starts with a slash, so joining it to the files directory's string gives a
		// full path inside that directory.
		FILE_PATH = mcontext.getFilesDir() + FILE_NAME;
	};

	/**
	 * Returns the full document as a string, or null if any serializer call throws.
	 */
	private String writeXml(ConfigData tempConfigdata_U03, ConfigData tempConfigdata_U04) {
		String result = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Writes the XML declaration with UTF-8 encoding and standalone set to yes; ReadXML
			// opens the file with the same encoding.
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "DeviceData");
			serializer.startTag(null, "ConfigData_U03");
			serializer.startTag(null, "ALS");
			serializer.text(tempConfigdata_U03.getALS());
			serializer.endTag(null, "ALS");
			serializer.startTag(null, "ISO");
			serializer.text(tempConfigdata_U03.getISO());
			serializer.endTag(null, "ISO");
			serializer.startTag(null, "Shutter");
			serializer.text(tempConfigdata_U03.getShutter());
			serializer.endTag(null, "Shutter");
			serializer.startTag(null, "LED");
			serializer.text(tempConfigdata_U03.getLED());
			serializer.endTag(null, "LED");
			serializer.startTag(null, "Charger");
			serializer.text(tempConfigdata_U03.getCharger());
			serializer.endTag(null, "Charger");
			serializer.startTag(null, "Threshold");
			serializer.text(tempConfigdata_U03.getThreshold());
			serializer.endTag(null, "Threshold");
			serializer.startTag(null, "Delta");
			serializer.text(tempConfigdata_U03.getDelta());
			serializer.endTag(null, "Delta");
			serializer.startTag(null, "Reserved1");
			serializer.text(tempConfigdata_U03.getReserved1());
			serializer.endTag(null, "Reserved1");
			serializer.startTag(null, "Reserved2");
			serializer.text(tempConfigdata_U03.getReserved2());
			serializer.endTag(null, "Reserved2");
			serializer.startTag(null, "Reserved3");
			serializer.text(tempConfigdata_U03.getReserved3());
			serializer.endTag(null, "Reserved3");
			serializer.startTag(null, "Reserved4");
			serializer.text(tempConfigdata_U03.getReserved4());
			serializer.endTag(null, "Reserved4");
			serializer.startTag(null, "HeadOTG");
			serializer.text(tempConfigdata_U03.getHeadOTG());
			serializer.endTag(null, "HeadOTG");
			serializer.startTag(null, "Tune");
			serializer.text(tempConfigdata_U03.getTune());
			serializer.endTag(null, "Tune");
			serializer.startTag(null, "Resol");
			serializer.text(tempConfigdata_U03.getResol());
			serializer.endTag(null, "Resol");
			serializer.startTag(null, "Distance");
			serializer.text(tempConfigdata_U03.getDistance());
			serializer.endTag(null, "Distance");
			serializer.startTag(null, "Brightness");
			serializer.text(tempConfigdata_U03.getBrightness());
			serializer.endTag(null, "Brightness");
			serializer.startTag(null, "ExposureTime");
			serializer.text(tempConfigdata_U03.getExposureTime());
			serializer.endTag(null, "ExposureTime");
			serializer.endTag(null, "ConfigData_U03");
			
			
			// Same field order as the U03 block; the parser does not depend on order, only on
			// element names.
			serializer.startTag(null, "ConfigData_U04");
			serializer.startTag(null, "ALS");
			serializer.text(tempConfigdata_U04.getALS());
			serializer.endTag(null, "ALS");
			serializer.startTag(null, "ISO");
			serializer.text(tempConfigdata_U04.getISO());
			serializer.endTag(null, "ISO");
			serializer.startTag(null, "Shutter");
			serializer.text(tempConfigdata_U04.getShutter());
			serializer.endTag(null, "Shutter");
			serializer.startTag(null, "LED");
			serializer.text(tempConfigdata_U04.getLED());
			serializer.endTag(null, "LED");
			serializer.startTag(null, "Charger");
			serializer.text(tempConfigdata_U04.getCharger());
			serializer.endTag(null, "Charger");
			serializer.startTag(null, "Threshold");
			serializer.text(tempConfigdata_U04.getThreshold());
			serializer.endTag(null, "Threshold");
			serializer.startTag(null, "Delta");
			serializer.text(tempConfigdata_U04.getDelta());
			serializer.endTag(null, "Delta");
			serializer.startTag(null, "Reserved1");
			serializer.text(tempConfigdata_U04.getReserved1());
			serializer.endTag(null, "Reserved1");
			serializer.startTag(null, "Reserved2");
			serializer.text(tempConfigdata_U04.getReserved2());
			serializer.endTag(null, "Reserved2");
			serializer.startTag(null, "Reserved3");
			serializer.text(tempConfigdata_U04.getReserved3());
			serializer.endTag(null, "Reserved3");
			serializer.startTag(null, "Reserved4");
			serializer.text(tempConfigdata_U04.getReserved4());
			serializer.endTag(null, "Reserved4");
			serializer.startTag(null, "HeadOTG");
			serializer.text(tempConfigdata_U04.getHeadOTG());
			serializer.endTag(null, "HeadOTG");
			serializer.startTag(null, "Tune");
			serializer.text(tempConfigdata_U04.getTune());
			serializer.endTag(null, "Tune");
			serializer.startTag(null, "Resol");
			serializer.text(tempConfigdata_U04.getResol());
			serializer.endTag(null, "Resol");
			serializer.startTag(null, "Distance");
			serializer.text(tempConfigdata_U04.getDistance());
			serializer.endTag(null, "Distance");
			serializer.startTag(null, "Brightness");
			serializer.text(tempConfigdata_U04.getBrightness());
			serializer.endTag(null, "Brightness");
			serializer.startTag(null, "ExposureTime");
			serializer.text(tempConfigdata_U04.getExposureTime());
			serializer.endTag(null, "ExposureTime");
			serializer.endTag(null, "ConfigData_U04");
			
			serializer.endTag(null, "DeviceData");
			serializer.endDocument();

			// Set only after endDocument, so a throw anywhere above leaves null, which Write
			// treats as failure.
			result = writer.toString();

		} catch (Exception e) {
			Log.e(TAG, "writeXml", e);
		}
		return result;
	}

	/**
	 * Returns true only when the document was built and all of its bytes were written; any IO
	 * error ends with false.
	 */
	public boolean Write(ConfigData tempConfigData_U03, ConfigData tempConfigData_U04) {
		boolean result = false;
		File Config_xml = null;
		FileOutputStream outStream = null;
		try {

			Config_xml = new File(FILE_PATH);
			String xml = writeXml(tempConfigData_U03, tempConfigData_U04);
			// The existing file is reused; otherwise it is created. If creation returns false,
			// nothing is written and the result stays false.
			if (xml != null && (Config_xml.exists() || Config_xml.createNewFile())) {
				Log.d(TAG, Config_xml.toString());
				// Append is false, so the old contents are truncated and a shorter document leaves
				// no trailing bytes from the previous one.
				outStream = new FileOutputStream(Config_xml, false);
				// getBytes uses the platform default charset, which is UTF-8 on Android and so
				// matches the declared encoding.
				outStream.write(xml.getBytes());
				outStream.close();
				outStream.close();
				result = true;
			}

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
		}
		return result;

	}

	/**
	 * Parses synchronously on the caller's thread and calls onReadXMLFinish once on every path:
	 * with two nulls if the file is missing or parsing throws, otherwise with the two section
	 * records.
	 */
	public void ReadXML(DeviceDataManager.OnDatabaseListener listener) {
		ConfigData tempConfigdata = null;
		ConfigData tempConfigData_U03 = null;
		ConfigData tempConfigData_U04 = null;
		
		File Config_xml = null;
		Config_xml = new File(FILE_PATH);
		// A missing file is not an error here; the listener simply gets no data.
		if (!Config_xml.exists()) {
			Log.d(TAG, FILE_PATH + "is not exit!");
			listener.onReadXMLFinish(null,null);
		} else {
			FileInputStream inputStream = null;

			try {
				inputStream = new FileInputStream(Config_xml);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputStream, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {

					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						// A fresh object for each section keeps fields read in U03 out of the U04
						// record.
						if (parser.getName().equals("ConfigData_U03") || parser.getName().equals("ConfigData_U04")) {
							eventType = parser.next();
							tempConfigdata = new ConfigData();
							// the event after the section tag is handled as it is, not skipped
							continue;
						} else if (parser.getName().equals("ALS")) {
							eventType = parser.next();
							tempConfigdata.setALS(parser.getText());
						} else if (parser.getName().equals("ISO")) {
							eventType = parser.next();
							tempConfigdata.setISO(parser.getText());
						} else if (parser.getName().equals("Shutter")) {
							eventType = parser.next();
							tempConfigdata.setShutter(parser.getText());
						} else if (parser.getName().equals("LED")) {
							eventType = parser.next();
							tempConfigdata.setLED(parser.getText());
						} else if (parser.getName().equals("Charger")) {
							eventType = parser.next();
							tempConfigdata.setCharger(parser.getText());
						} else if (parser.getName().equals("Threshold")) {
							eventType = parser.next();
							tempConfigdata.setThreshold(parser.getText());
						} else if (parser.getName().equals("Delta")) {
							eventType = parser.next();
							tempConfigdata.setDelta(parser.getText());
						} else if (parser.getName().equals("Reserved1")) {
							eventType = parser.next();
							tempConfigdata.setReserved1(parser.getText());
						} else if (parser.getName().equals("Reserved2")) {
							eventType = parser.next();
							tempConfigdata.setReserved2(parser.getText());
						} else if (parser.getName().equals("Reserved3")) {
							eventType = parser.next();
							tempConfigdata.setReserved3(parser.getText());
						} else if (parser.getName().equals("Reserved4")) {
							eventType = parser.next();
							tempConfigdata.setReserved4(parser.getText());
						} else if (parser.getName().equals("HeadOTG")) {
							eventType = parser.next();
							tempConfigdata.setHeadOTG(parser.getText());
						} else if (parser.getName().equals("Tune")) {
							eventType = parser.next();
							tempConfigdata.setTune(parser.getText());
						} else if (parser.getName().equals("Resol")) {
							eventType = parser.next();
							tempConfigdata.setResol(parser.getText());
						} else if (parser.getName().equals("Distance")) {
							eventType = parser.next();
							tempConfigdata.setDistance(parser.getText());
						} else if (parser.getName().equals("Brightness")) {
							eventType = parser.next();
							tempConfigdata.setBrightness(parser.getText());
						}
						else if (parser.getName().equals("ExposureTime")) {
							eventType = parser.next();
							tempConfigdata.setExposureTime(parser.getText());
						}

						break;

					case XmlPullParser.END_TAG:
						// Reaching a section's end is what publishes its record; a section that is
						// never closed leaves its result null.
						if (parser.getName().equals("ConfigData_U03")) {
							eventType = parser.next();
							// Copied, so that the record stays apart from the working object,
							// which field tags outside a section would still fill.
							tempConfigData_U03 = new ConfigData(tempConfigdata);
							continue;
						}
						else if (parser.getName().equals("ConfigData_U04")) {
							eventType = parser.next();
							tempConfigData_U04 = new ConfigData(tempConfigdata);
							continue;
						}
						break;
					}
					// Tags the switch does not match, such as DeviceData, pass through here with
					// no other effect.
					eventType = parser.next();
				}
			} catch (Exception e) {
				// Any failure while reading or parsing discards everything read so far, even a
				// section that was already complete.
				listener.onReadXMLFinish(null,null);
				e.printStackTrace();
				return;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
			// A section absent from the file leaves its argument null while the other can still be
			// set.
			listener.onReadXMLFinish(tempConfigData_U03, tempConfigData_U04);
		}
	}

}
