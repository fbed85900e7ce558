// Stand-in for the phone maker's EXIF library (labels kept in a JPEG's EXIF), which no registry serves.
package com.asus.utility.exif;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Reads a JPEG's EXIF and its labels, lets labels be put in front, and writes the picture with
 * them. The labels are the EXIF keywords (XPKeywords: UTF-16LE, separated by ";").
 */
public class ExifUtility {
	private static final String TAG = "ExifUtility";
	private static final String SEPARATOR = ";";

	private TiffOutputSet mOutputSet = null;
	private List<String> mTags = new ArrayList<String>();

	public void readExif(byte[] data) {
		try {
			read(Sanselan.getMetadata(data));
		} catch (Exception e) {
			Log.w(TAG, "cannot read exif: " + e);
			read(null);
		}
	}

	public void readExif(String path) {
		try {
			read(Sanselan.getMetadata(new File(path)));
		} catch (Exception e) {
			Log.w(TAG, "cannot read exif: " + e);
			read(null);
		}
	}

	private void read(IImageMetadata metadata) {
		mOutputSet = null;
		mTags = new ArrayList<String>();
		TiffImageMetadata exif = null;
		if (metadata instanceof JpegImageMetadata) {
			exif = ((JpegImageMetadata) metadata).getExif();
		}
		if (exif == null) {
			return;
		}
		try {
			mOutputSet = exif.getOutputSet();
			TiffField field = exif.findField(ExifTagConstants.EXIF_TAG_XPKEYWORDS);
			if (field != null) {
				String text = new String(field.getByteArrayValue(), StandardCharsets.UTF_16LE);
				for (String tag : text.replace("\0", "").split(SEPARATOR)) {
					if (tag.length() > 0) {
						mTags.add(tag);
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot read the labels: " + e);
		}
	}

	public List<String> getZenCircleTags() {
		return mTags;
	}

	public void setZenCircleTagsPrepend(List<String> tags) {
		mTags.addAll(0, tags);
	}

	/**
	 * Writes data to path with the EXIF read before and the current labels.
	 */
	public void writeExif(byte[] data, String path) {
		OutputStream os = null;
		try {
			TiffOutputSet outputSet = mOutputSet != null ? mOutputSet : new TiffOutputSet();
			TiffOutputDirectory root = outputSet.getOrCreateRootDirectory();
			root.removeField(ExifTagConstants.EXIF_TAG_XPKEYWORDS);
			if (!mTags.isEmpty()) {
				StringBuilder text = new StringBuilder();
				for (String tag : mTags) {
					text.append(text.length() > 0 ? SEPARATOR : "").append(tag);
				}
				byte[] value = (text + "\0").getBytes(StandardCharsets.UTF_16LE);
				root.add(new TiffOutputField(ExifTagConstants.EXIF_TAG_XPKEYWORDS,
						TiffFieldTypeConstants.FIELD_TYPE_BYTE, value.length, value));
			}
			os = new BufferedOutputStream(new FileOutputStream(path));
			new ExifRewriter().updateExifMetadataLossless(data, os, outputSet);
		} catch (Exception e) {
			Log.e(TAG, "cannot write " + path + ": " + e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
