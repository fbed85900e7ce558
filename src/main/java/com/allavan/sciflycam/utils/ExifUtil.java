/*
 * Merges EXIF metadata from one JPEG into another and reads or writes a few extra tags.
 * copyExifData builds editable metadata sets for both files and copies each source directory's
 * fields into the sink's directory of the same type. It may swap in a recompressed thumbnail and a
 * user comment, then rewrites the sink losslessly into a temporary file that replaces it.
 * getExifOrientation turns the Orientation tag into degrees. writeASUSTags and readASUSTags go
 * through ExifUtility to prepend labels to a picture's tag list or to show that list in a toast.
 */
package com.allavan.sciflycam.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.asus.utility.exif.ExifUtility;
import com.allavan.sciflycam.base.CameraPreference;
import com.allavan.sciflycam.base.ExposureCorrect;
import com.zalverex.asuszenflash3.CameraApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.BinaryConstants;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.JpegImageData;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * 
 * EXIF helpers for copying metadata and reading/writing ASUS tags.
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExifUtil {

    /**
     * Copy EXIF data from one picture to another.
     * 
     * @return Whether we succeeded.
     */
    public static boolean copyExifData(File source, File sink,
            List<TagInfo> exclude, String userComment, ExposureCorrect mExposureCorrect, int positon) {
        File tempFile = null;
        boolean success = true;
        
        // The temporary file sits beside the sink, so the final renameTo stays within the same
        // directory.
        String tempPath = sink.getAbsolutePath() + ".tmp";
        OutputStream os = null;

        try {
            tempFile = new File(tempPath);

            // Copy metadata.
            TiffOutputSet inputExif = getSanselanOutputSet(source,
                    BinaryConstants.BYTE_ORDER_INTEL);
            // The sink's set is built with the source's byte order as its default, so a sink with
            // no EXIF takes the source's order. A sink whose existing EXIF uses the other order
            // makes the check below return false before any file is written.
            TiffOutputSet outputExif = getSanselanOutputSet(sink,
                    inputExif.byteOrder);
            if (inputExif.byteOrder != outputExif.byteOrder)
                return false;

            // The EXIF directory is created up front even when the source has none.
            outputExif.getOrCreateExifDirectory();
			List<TiffOutputDirectory> dirs = inputExif.getDirectories();
			for (int i = 0; i < dirs.size(); i++) {
				TiffOutputDirectory outDir = dirs.get(i);
				// Source and sink directories are matched by type, so for example a source type 1
				// directory merges into the sink's type 1 directory. A null result means adding
				// the new directory failed, and that whole directory is skipped.
				TiffOutputDirectory directory = getOrCreateExifDirectory(outputExif, outDir);
				if (directory != null) {

					// Only directories of type 1 or 2 that hold an embedded thumbnail get it
					// copied or rebuilt.
					if ((1 == outDir.type || 2 == outDir.type) && null != outDir.getRawJpegImageData()) {
						// On this model above Android M, the stored thumbnail is decoded only to
						// learn its width and height. The new thumbnail is made by scaling the
						// full source picture to that size. If either decode fails, nothing is set
						// on the directory here.
						if (PhoneModel.isASUS_ZU680KL() && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inMutable = false;
							opts.inPurgeable = true;
							Bitmap thumbBitmap = BitmapFactory.decodeByteArray(outDir.getRawJpegImageData().data, 0, outDir.getRawJpegImageData().data.length,opts);
							if (null != thumbBitmap) {
								// 输出文件
								Bitmap bmp = BitmapFactory.decodeFile(source.getPath(),opts);
								bmp = ImageTools.resizeBitmap(bmp, thumbBitmap.getWidth(), thumbBitmap.getHeight());
								if (null != bmp) {

									if(null != mExposureCorrect){
									
										// Correction runs only when positon differs from
										// Constants.originalIndex. Its last argument is 2 for
										// positions below Constants.index and 0 otherwise, and
										// Constants.u and Constants.v are indexed by positon.
										if(positon != Constants.originalIndex){
											mExposureCorrect.whitebalance_correct(bmp, bmp.getWidth(), bmp.getHeight(), Constants.u[positon], Constants.v[positon], positon < Constants.index?2:0);
										}
									}
									// 构造新的输出流的JPEG
									ByteArrayOutputStream output = new ByteArrayOutputStream();
									// Quality 10 on the 0 to 100 JPEG scale keeps the thumbnail
									// small. The new JpegImageData keeps the old thumbnail's
									// offset, and its length is output.size(), which equals
									// jpegBytes.length.
									bmp.compress(Bitmap.CompressFormat.JPEG, 10, output);
									byte jpegBytes[] = output.toByteArray();
									JpegImageData data = new JpegImageData(outDir.getRawJpegImageData().offset,
											output.size(), jpegBytes);
									directory.setJpegImageData(data);
								}
							}
						} else {
							// On other devices, the stored thumbnail is copied unchanged when
							// there is no mExposureCorrect or positon equals
							// Constants.originalIndex. Otherwise the thumbnail itself is decoded,
							// corrected and recompressed at quality 10.
							if(null != mExposureCorrect){
								if(positon != Constants.originalIndex){
									BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inMutable = false;
								opts.inPurgeable = true;
								Bitmap thumbBitmap = BitmapFactory.decodeByteArray(outDir.getRawJpegImageData().data, 0, outDir.getRawJpegImageData().data.length,opts);
								// An undecodable thumbnail is not carried over.
								if (null != thumbBitmap) {
								mExposureCorrect.whitebalance_correct(thumbBitmap, thumbBitmap.getWidth(), thumbBitmap.getHeight(), Constants.u[positon], Constants.v[positon], positon < Constants.index?2:0);
								// 构造新的输出流的JPEG
								ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
								thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 10, mByteArrayOutputStream);
								byte[] jpegBytes = mByteArrayOutputStream.toByteArray();
								JpegImageData data = new JpegImageData(outDir.getRawJpegImageData().offset,
										mByteArrayOutputStream.size(), jpegBytes);
								directory.setJpegImageData(data);
								}
								} else {
									directory.setJpegImageData(outDir.getRawJpegImageData());
								}
							} else { // save original thumbnail
									directory.setJpegImageData(outDir.getRawJpegImageData());
							}
						}
					}

					// Each source field first removes any sink field with the same tag and is then
					// added, so source values win. Tags in exclude are removed from the sink even
					// when only the sink had them, so listing a tag in exclude strips it from the
					// result.
					List<TiffOutputField> fields = outDir.getFields();
					for (int i2 = 0; i2 < fields.size(); i2++) {
						TiffOutputField field = fields.get(i2);
						if (exclude != null && exclude.contains(field.tagInfo))
							directory.removeField(field.tagInfo);
						else {
							directory.removeField(field.tagInfo);
							directory.add(field);
						}
					}
				}
			}
            

            // Any existing user comment is replaced. The text is encoded as ASCII in the source's
            // byte order, and the field count is the encoded byte length.
            if (userComment != null) {
                TiffOutputDirectory exifDirectory = outputExif
                        .getOrCreateExifDirectory();
                if (exifDirectory != null) {
                    exifDirectory.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT.tag);

                    byte[] bytes = ExifTagConstants.EXIF_TAG_USER_COMMENT.encodeValue(
                            TiffFieldTypeConstants.FIELD_TYPE_ASCII,
                            userComment, inputExif.byteOrder);
                    final TiffOutputField userCommentField = new TiffOutputField(
                            ExifTagConstants.EXIF_TAG_USER_COMMENT,
                            ExifTagConstants.EXIF_TAG_USER_COMMENT.dataTypes[0], bytes.length,
                            bytes);
                    exifDirectory.add(userCommentField);
                }
            }

            // The lossless rewrite keeps the sink's image data and writes only the new metadata
            // around it into the temporary file. os is nulled after closing so finally does not
            // close it again.
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            new ExifRewriter().updateExifMetadataLossless(sink, os, outputExif);
            os.close();
            os = null;

            // If the sink cannot be deleted, it keeps its old metadata, the temporary file is
            // removed in finally and false is returned. If the rename fails after the delete, the
            // temporary file is kept, as it is then the only copy of the picture.
            if (!sink.delete() || !tempFile.renameTo(sink)) {
                success = false;
            }

        } catch (ImageReadException e) {
            // Every read, write or I/O failure is reported only by the false return value and a
            // stack trace.
            e.printStackTrace();
            success = false;
        } catch (ImageWriteException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Ignore failure to close.
                }
            }
            // After a successful rename the temporary file no longer exists, so this only cleans
            // up after a failure or a failed delete, while the sink still stands.
            if (tempFile != null && tempFile.exists() && sink.exists()) {
                // Try to remove to avoid filling up storage.
                tempFile.delete();
            }
        }
        
        return success;
    }

    /**
     * Returns an editable copy of the file's EXIF. When the file has no EXIF, an empty set is
     * returned instead, using the header's byte order if a header was read, or else
     * defaultByteOrder.
     */
    private static TiffOutputSet getSanselanOutputSet(File jpegImageFile,
            int defaultByteOrder) throws IOException, ImageReadException,
            ImageWriteException {
        
        TiffImageMetadata exif = null;
        TiffOutputSet outputSet = null;
        IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        if (null != jpegMetadata) {
            exif = jpegMetadata.getExif();

            if (null != exif)
                outputSet = exif.getOutputSet();
        }

        if (null == outputSet){
            int byteOrder = exif != null ? exif.contents.header.byteOrder
                    : defaultByteOrder;
            outputSet = new TiffOutputSet(byteOrder);
        }
        return outputSet;
    }

    /**
     * Looks up the output set's directory with the same type as altDir and adds a new empty one
     * when none exists. It returns null if the set refuses the new directory.
     */
    private static TiffOutputDirectory getOrCreateExifDirectory(
            TiffOutputSet outputSet, TiffOutputDirectory altDir) {
        TiffOutputDirectory directory = outputSet.findDirectory(altDir.type);
        if (directory == null) {
            directory = new TiffOutputDirectory(altDir.type);
            try {
                outputSet.addDirectory(directory);
            } catch (ImageWriteException e) {
                directory = null;
            }
        }

        return directory;
    }
    
	/**
	 * Only the three plain rotation values map to 90, 180 or 270. An unreadable file, a missing
	 * tag and every other orientation, including the mirrored ones, give 0.
	 */
	public static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
			Log.d("ExifUtil", "cannot read exif" + ex);
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				default:
					break;
				}
			}
		}
		return degree;
	}

        /**
         * Labels are the app name with its spaces removed, then the external flash mode
         * ("LowNoiseMode" by default) when the flash light preference is on. data's EXIF must be
         * read before the labels are prepended, and the result is written with data to path.
         */
        public static void writeASUSTags (byte[] data, String path){
            Log.i("ExifUtil", "writeASUSTags : " + path);
            List<String> labels = new ArrayList<String>();

            String mApkName = CameraApplication.getInstance().getApkName();
            if (mApkName != null){
                labels.add(mApkName.replaceAll(" ", ""));
            }

            boolean FlashLightState = CameraPreference.getBooleanValue("CAMERA_PREFRENCES_MAIN",CameraPreference.getFlashLightStatePreferenceKey(), false);
            if (FlashLightState){
                String externalFlashMode = CameraPreference.getStringValue("CAMERA_PREFRENCES_ADV",CameraPreference.getExternalFlashModePreferenceKey(), "LowNoiseMode");
                labels.add(externalFlashMode);
            }

            ExifUtility util = new ExifUtility();
            util.readExif(data);
            util.setZenCircleTagsPrepend (labels);
            util.writeExif(data, path);
        }

        /**
         * Reads the tags from the file at path, logs each one and joins them with two spaces. A
         * toast is shown only when a context is given and at least one tag was read; a null path
         * does nothing.
         */
        public static void readASUSTags (Context context, String path){
            if (path != null){
                File file = new File(path);
                if (file != null){
                    ExifUtility util = new ExifUtility();
                    util.readExif(file.getPath());
                    List<String> tags = util.getZenCircleTags();
                    if (tags != null){
                        String messageString = "";
                        for(int i=0;i<tags.size();i++){
                            Log.i("ExifUtil", "asus tag : " + tags.get(i));
                            messageString = messageString + tags.get(i) + "  ";
                        }
                        if (context != null && messageString != null && messageString.length()>0){
                            Toast.makeText (context, messageString, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
}
