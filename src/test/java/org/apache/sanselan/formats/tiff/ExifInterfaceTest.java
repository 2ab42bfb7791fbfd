/*
 * Round-trips EXIF metadata through ExifInterface on JPEG files written to a temporary folder. A
 * file is first built with Sanselan's writer: a Make in the root directory, a GPS altitude below
 * sea level and a thumbnail directory. ExifInterface then reads that file, sets tags of several
 * kinds and saves, and a fresh instance reads the values back. Sanselan's own metadata reader
 * checks that the Make is not duplicated. Raw byte values are also written and read back, and a
 * JPEG without EXIF shows the fallbacks. jpeg makes the small solid-colour images used throughout.
 */
package org.apache.sanselan.formats.tiff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class ExifInterfaceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedTagsGpsAltitudeAndDatesReadBackWithTheThumbnail() throws Exception {
        // The thumbnail is its own JPEG so that its bytes can be compared exactly after each save.
        byte[] thumbnail = jpeg(16, 12, Color.RED);
        File file = folder.newFile("photo.jpg");
        // A camera-like JPEG: a Make in IFD0, Exif with a thumbnail in IFD1 and an altitude 120.5 m below sea level
        TiffOutputSet set = new TiffOutputSet();
        // Count 6 is the byte length of OldCam, written without a terminating zero.
        set.getOrCreateRootDirectory().add(new TiffOutputField(TiffTagConstants.TIFF_TAG_MAKE, TiffFieldTypeConstants.FIELD_TYPE_ASCII, 6, "OldCam".getBytes()));
        TiffOutputDirectory gps = set.getOrCreateGPSDirectory();
        // Altitude ref 1 marks below sea level, so with 241/2 = 120.5 the expected altitude is
        // -120.5.
        gps.add(new TiffOutputField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF, TiffFieldTypeConstants.FIELD_TYPE_BYTE, 1, new byte[] { 1 }));
        gps.add(new TiffOutputField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, 1,
                TiffFieldTypeConstants.FIELD_TYPE_RATIONAL.writeData(new RationalNumber[] { new RationalNumber(241, 2) }, set.byteOrder)));
        // The directory holding JPEG image data is what hasThumbnail and getThumbnail find below.
        TiffOutputDirectory ifd1 = new TiffOutputDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_SUB);
        ifd1.setJpegImageData(new JpegImageData(0, thumbnail.length, thumbnail));
        set.addDirectory(ifd1);
        try (OutputStream out = new FileOutputStream(file)) {
            // The blue 64 by 48 image is the main picture, different in size and colour from the
            // thumbnail.
            new ExifRewriter().updateExifMetadataLossless(jpeg(64, 48, Color.BLUE), out, set);
        }

        ExifInterface exif = new ExifInterface(file.getPath());
        assertTrue(exif.hasThumbnail());
        assertArrayEquals(thumbnail, exif.getThumbnail());
        // Seeded with 9 so the test can show that a false getLatLong leaves the array untouched.
        float[] latLong = { 9, 9 };
        assertFalse(exif.getLatLong(latLong));
        assertEquals(9, latLong[0], 0);
        // Missing dates read as -1 and a missing tag as null.
        assertEquals(-1, exif.getDateTime());
        assertEquals(-1, exif.getGpsDateTime());
        assertEquals(-120.5, exif.getAltitude(0), 1e-9);
        assertNull(exif.getAttribute(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
        assertEquals("OldCam", exif.getAttributeString(TiffTagConstants.TIFF_TAG_MAKE, null));

        exif.setAttribute(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2014:05:06 07:08:09");
        exif.setAttribute(ExifTagConstants.EXIF_TAG_ISO, 200);
        exif.setAttribute(GPSTagConstants.GPS_TAG_GPS_DATE_STAMP, "2014:05:06");
        exif.setAttribute(GPSTagConstants.GPS_TAG_GPS_TIME_STAMP,
                new RationalNumber[] { new RationalNumber(10, 1), new RationalNumber(11, 1), new RationalNumber(12, 1) });
        // Longitude comes first: the read-back puts 40.25 in latLong[0] as latitude and -73.5 in
        // latLong[1].
        exif.setGPSInDegrees(-73.5, 40.25);
        // The new altitude is 301/2 = 150.5 while the ref stays 1, so getAltitude gives -150.5 but
        // getAttributeDouble gives the unsigned 150.5.
        exif.setAttribute(GPSTagConstants.GPS_TAG_GPS_ALTITUDE, new RationalNumber(301, 2));
        exif.setAttribute(TiffTagConstants.TIFF_TAG_MAKE, "NewCam");
        exif.saveAttributes();
        // No .tmp file may remain next to the photo after saving.
        assertFalse(new File(file.getPath() + ".tmp").exists());

        ExifInterface read = new ExifInterface(file.getPath());
        assertEquals("2014:05:06 07:08:09", read.getAttributeString(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, null));
        // Both times now return milliseconds: getDateTime built from the saved original date,
        // getGpsDateTime from the GPS date stamp with the 10, 11, 12 time stamp.
        assertEquals(1399360089000L, read.getDateTime());
        assertEquals(1399371072000L, read.getGpsDateTime());
        assertEquals(200, read.getAttributeInt(ExifTagConstants.EXIF_TAG_ISO, 0));
        assertEquals(150.5, read.getAttributeDouble(GPSTagConstants.GPS_TAG_GPS_ALTITUDE, 0), 1e-9);
        assertEquals(-150.5, read.getAltitude(0), 1e-9);
        assertTrue(read.getLatLong(latLong));
        assertEquals(40.25, latLong[0], 1e-4);
        assertEquals(-73.5, latLong[1], 1e-4);
        assertTrue(read.hasThumbnail());
        assertArrayEquals(thumbnail, read.getThumbnail());
        assertEquals("NewCam", read.getAttributeString(TiffTagConstants.TIFF_TAG_MAKE, null));
        // Counts Make fields across all directories; exactly one, in the root, shows that
        // setAttribute replaced OldCam instead of adding a second Make.
        int makes = 0;
        for (Object dir : ((JpegImageMetadata) Sanselan.getMetadata(file)).getExif().getDirectories()) {
            for (Object field : ((TiffImageMetadata.Directory) dir).getAllFields()) {
                if (((TiffField) field).tag == TiffTagConstants.TIFF_TAG_MAKE.tag) {
                    assertEquals(TiffDirectoryConstants.DIRECTORY_TYPE_ROOT, ((TiffImageMetadata.Directory) dir).type);
                    makes++;
                }
            }
        }
        assertEquals(1, makes);

        // Raw bytes of one rational and of one byte, 25.3 m above sea level
        read.setAttribute(GPSTagConstants.GPS_TAG_GPS_ALTITUDE,
                TiffFieldTypeConstants.FIELD_TYPE_RATIONAL.writeData(new Number[] { new RationalNumber(253, 10) }, set.byteOrder));
        // The altitude is set as raw rational bytes and the ref as a raw byte 0, above sea level,
        // so 253/10 reads back as +25.3.
        read.setAttribute(GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF, new byte[] { 0 });
        read.saveAttributes();
        assertEquals(25.3, new ExifInterface(file.getPath()).getAltitude(0), 1e-9);

        File plain = folder.newFile("plain.jpg");
        Files.write(plain.toPath(), jpeg(8, 8, Color.GREEN));
        // A JPEG with no EXIF at all: there is no thumbnail, and the getters return the defaults
        // passed to them.
        ExifInterface none = new ExifInterface(plain.getPath());
        assertFalse(none.hasThumbnail());
        assertNull(none.getThumbnail());
        assertEquals(7.5, none.getAltitude(7.5), 0);
        assertEquals(3, none.getAttributeInt(ExifTagConstants.EXIF_TAG_ISO, 3));
    }

    /**
     * Draws a solid-colour RGB image and encodes it with ImageIO; the assertion fails if no JPEG
     * writer is available.
     */
    private static byte[] jpeg(int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, "jpg", bytes));
        return bytes.toByteArray();
    }
}
