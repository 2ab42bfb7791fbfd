package org.apache.sanselan.formats.tiff;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Wrapper class for using the Apache Sanselan library to provide an interface 
 * equivalent to the android.media.ExifInterface class.
 */
public class ExifInterface
{
    /**
     * Exif date strings carry no zone, so they are read as UTC to produce the millisecond values
     * returned below.
     */
    private static SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    static
    {
        sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private String jpegFilePath;
    private JpegImageMetadata jpegMetadata;
    private TiffOutputSet outputSet;
    private ImageWriteException outputSetError;

    /**
     * Reads the file's metadata right away, so an unreadable file throws here rather than later.
     */
    public ExifInterface(String filePath) throws IOException, ImageReadException
    {
        this.jpegFilePath = filePath;
        // Read all images metadata on construction
        init();
    }

    /**
     * False both when the file gave no JPEG metadata and when the tag is absent.
     */
    private boolean tagExists(TagInfo tag)
    {
        return (jpegMetadata != null) && (jpegMetadata.findEXIFValue(tag) != null);
    }

    /**
     * Null when the tag is missing or its value can't be read; read errors are not reported.
     */
    public Object getAttribute(TagInfo tag)
    {
        Object value = null;
        if (tagExists(tag))
        {
            try
            {
                value = jpegMetadata.findEXIFValue(tag).getValue();
            }
            catch (ImageReadException e)
            {
            }
        }

        return value;
    }
    
    /**
     * A read failure returns defaultValue, exactly as a missing tag does.
     */
    public String getAttributeString(TagInfo tag, String defaultValue)
    {
        if (tagExists(tag))
        {
            try
            {
                return jpegMetadata.findEXIFValue(tag).getStringValue();
            }
            catch (ImageReadException e)
            {
            }
        }

        return defaultValue;
    }

    public int getAttributeInt(TagInfo tag, int defaultValue)
    {
        if (tagExists(tag))
        {
            try
            {
                return jpegMetadata.findEXIFValue(tag).getIntValue();
            }
            catch (ImageReadException e)
            {
            }
        }
        return defaultValue;
    }

    public double getAttributeDouble(TagInfo tag, double defaultValue)
    {
        if (tagExists(tag))
        {
            try
            {
                return jpegMetadata.findEXIFValue(tag).getDoubleValue();
            }
            catch (ImageReadException e)
            {
            }
        }

        return defaultValue;
    }

    /**
     * Changes only the in-memory output set, and the file is untouched until saveAttributes. The
     * old field is removed first, so the tag ends up with exactly one value.
     */
    public void setAttribute(TagInfo tag, Object value) throws ImageWriteException
    {
        TiffOutputDirectory exif;

        // fetch existing (or create) the appropriate exif directory
        if (tag.directoryType.directoryType == TiffDirectoryConstants.DIRECTORY_TYPE_GPS)
        {
            exif = outputSet.getOrCreateGPSDirectory();
        }
        else if (tag.directoryType.directoryType == TiffDirectoryConstants.DIRECTORY_TYPE_ROOT)
        {
            exif = outputSet.getOrCreateRootDirectory();
        }
        else
        {
            exif = outputSet.getOrCreateExifDirectory();
        }
        
        // Delete existing
        exif.removeField(tag);

        TiffOutputField field;
        if (value instanceof String)
        {
            // 0.97's create(tag, byteOrder, String) writes a count of 1, so the bytes are given with their length
            byte[] asciiBytes = ((String) value).getBytes();
            field = new TiffOutputField(tag, TiffOutputField.FIELD_TYPE_ASCII, asciiBytes.length, asciiBytes);
        }
        else if (value instanceof Number)
        {
            Number number = (Number) value;
            // 0.97's create(tag, byteOrder, Number) refuses tags of unknown length, such as most GPS tags
            field = new TiffOutputField(tag, tag.dataTypes[0], 1, tag.dataTypes[0].writeData(number, outputSet.byteOrder));
        }
        else if (value instanceof Number[])
        {
            Number[] array = (Number[]) value;
            field = TiffOutputField.create(tag, outputSet.byteOrder, array);
        }
        else if (value instanceof byte[])
        {
            byte[] byteArray = (byte[]) value;
            // the count is the number of values, not of bytes
            field = new TiffOutputField(tag, tag.dataTypes[0], byteArray.length / tag.dataTypes[0].length, byteArray);
        }
        else
        {
            // A null value also lands here, because instanceof is false for null.
            throw new ImageWriteException("Unsupported datatype: " + value);
        }

        // Write the field with the value
        exif.add(field);
    }
        
    /**
     * Update the values of this object
     * 
     * @throws IOException
     * @throws ImageReadException
     */
    private void refreshAttributes() throws IOException, ImageReadException
    {
        init();
    }

    /**
     * Initialise the Sanselan objects
     * 
     * @throws IOException
     * @throws ImageReadException
     */
    private void init() throws IOException, ImageReadException
    {
        loadAttributes();
        loadOutputSet();
    }

    /**
     * Falls back to an empty set, so setAttribute never sees null. On a reload that finds no Exif,
     * the previous set is kept, because outputSet is not cleared first. A set that cannot be built
     * from the file's Exif is kept as its error, which saveAttributes throws, so that the empty
     * set is never written over the file's tags.
     */
    private void loadOutputSet()
    {
        if (jpegMetadata != null)
        {
            TiffImageMetadata exif = jpegMetadata.getExif();

            if (exif != null)
            {
                try
                {
                    outputSet = exif.getOutputSet();
                }
                catch (ImageWriteException e)
                {
                    outputSetError = e;
                }
            }
        }

        if (outputSet == null)
        {
            outputSet = new TiffOutputSet();
        }
    }

    private void loadAttributes() throws ImageReadException, IOException
    {
        IImageMetadata metadata = Sanselan.getMetadata(new File(jpegFilePath));
        // A null result stays null and leaves every getter returning its default; non-JPEG
        // metadata makes the cast throw.
        jpegMetadata = (JpegImageMetadata) metadata;
    }

    /**
     * Rewrite the exif tags back into the JPEG file
     * 
     * @throws IOException
     * @throws ImageWriteException
     * @throws ImageReadException
     */
    public synchronized void saveAttributes() throws IOException,
            ImageWriteException, ImageReadException
    {
        // Writes to a sibling ".tmp" file, then deletes the source and renames the copy over it.
        // If the delete fails, the original stays and the .tmp file remains.
        if (outputSetError != null)
            throw outputSetError;
        OutputStream os = null;
        try
        {
            File dstFile = new File(jpegFilePath + ".tmp");
            File srcFile = new File(jpegFilePath);
            os = new FileOutputStream(dstFile);
            os = new BufferedOutputStream(os);

            new ExifRewriter().updateExifMetadataLossless(srcFile, os, outputSet);
            
            if (srcFile.delete())
            {
                dstFile.renameTo(srcFile);
            }

            // Reread attributes so that everything's in sync
            refreshAttributes();
        }
        finally
        {
            if (os != null)
                try
                {
                    os.close();
                }
                catch (final IOException ioe) {}
        }
    }

    /**
     * Returns true when there is a thumbnail image embedded in the Exif
     */
    public boolean hasThumbnail()
    {
        boolean result = false;
        if (jpegMetadata != null)
        {
            try
            {
                result = (getThumbnail() != null) || (jpegMetadata.getEXIFThumbnail() != null);
            }
            catch (ImageReadException | IOException e)
            {
            }
        }
        return result;
    }

    /**
     * Returns the embedded thumbnail
     * 
     * 
     * @return the embedded thumbnail as a compressed image (eg jpeg) or
     *         null if none can be found
     */
    public byte[] getThumbnail()
    {
        byte[] thumbdata = null;
        // Try to get the thumbnail
        if (jpegMetadata != null && jpegMetadata.getExif() != null)
        {
            for (Object dir : jpegMetadata.getExif().getDirectories())
            {
                JpegImageData jpegImageData = ((TiffImageMetadata.Directory) dir).getJpegImageData();
                if (thumbdata == null && jpegImageData != null)
                    thumbdata = jpegImageData.data;
            }
        }
        return thumbdata;
    }

    /**
     * output must hold at least two slots: [0] gets latitude, positive north, and [1] gets
     * longitude, positive east. When there is no GPS data it returns false and leaves output
     * untouched.
     */
    public boolean getLatLong(float[] output)
    {
        boolean found = false;
        if (jpegMetadata != null)
        {
            try
            {
                TiffImageMetadata exif = jpegMetadata.getExif();
                TiffImageMetadata.GPSInfo gps = (exif != null) ? exif.getGPS() : null;

                if (gps != null)
                {
                    output[0] = (float) gps.getLatitudeAsDegreesNorth();
                    output[1] = (float) gps.getLongitudeAsDegreesEast();
                    found = true;
                }
            }
            catch (ImageReadException e)
            {
            }
        }
        return found;
    }

    /**
     * Returns altitude in meters
     * 
     * @param defaultValue the value to return if no valid altitude value is found
     * @return altitude in meters if found
     */
    public double getAltitude(double defaultValue)
    {
        // -1 marks a missing value. Ref 1 means below sea level, so an altitude of 120 with ref 1
        // gives -120.0.
        final double altitude = getAttributeDouble(GPSTagConstants.GPS_TAG_GPS_ALTITUDE, -1);
        final int ref = getAttributeInt(GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF, -1);

        double alt = defaultValue;
        if ((altitude >= 0) && (ref >= 0))
        {
            alt = altitude * (ref == 1 ? -1 : 1);
        }

        return alt;
    }

    /**
     * Milliseconds since the epoch from DateTimeOriginal read as UTC, or -1 when it is absent or
     * doesn't parse.
     */
    public long getDateTime()
    {
        long timestamp = -1;
        if (jpegMetadata != null)
        {
            final String dateTimeString = getAttributeString(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "");
            if (!dateTimeString.isEmpty())
            {
                // parse with a ParsePosition returns null on failure instead of throwing, and it
                // ignores text after a matching prefix.
                final ParsePosition pos = new ParsePosition(0);
                try
                {
                    final Date datetime = sFormatter.parse(dateTimeString, pos);
                    if (datetime != null)
                    {
                        timestamp = datetime.getTime();
                    }
                }
                catch (IllegalArgumentException ex) {}
            }
        }
        return timestamp;
    }

    public long getGpsDateTime()
    {
        long timestamp = -1;
        final Object date = getAttribute(GPSTagConstants.GPS_TAG_GPS_DATE_STAMP);
        final Object time = getAttribute(GPSTagConstants.GPS_TAG_GPS_TIME_STAMP);
        if (date != null && time != null)
        {
            // The space matches the formatter pattern, so this parses only if the two values print
            // as "yyyy:MM:dd" and "HH:mm:ss".
            final RationalNumber[] hms = (time instanceof RationalNumber[]) ? (RationalNumber[]) time : null;
            final String dateTimeString = date.toString().trim() + ' ' + ((hms != null && hms.length == 3)
                    ? String.format("%02d:%02d:%02d", hms[0].intValue(), hms[1].intValue(), hms[2].intValue()) : time.toString());
            if (!dateTimeString.isEmpty())
            {
                final ParsePosition pos = new ParsePosition(0);
                try
                {
                    final Date datetime = sFormatter.parse(dateTimeString, pos);
                    if (datetime != null)
                    {
                        timestamp = datetime.getTime();
                    }
                }
                catch (IllegalArgumentException ex) {}
            }
        }
        return timestamp;
    }
    
    /**
     * Takes longitude first and passes both on in that order. Like setAttribute, it only changes
     * the output set until saveAttributes.
     */
    public void setGPSInDegrees(double longitude, double latitude) throws ImageWriteException
    {
        outputSet.setGPSInDegrees(longitude, latitude);
    }
}
