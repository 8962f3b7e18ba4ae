// Stand-in for com.android.camera.util.XmpUtil (the camera app's XMP helper, not served here): reads
// and writes the XMP packet of a JPEG file through xmpcore. The packet lives in an APP1 segment
// whose data starts with the XMP namespace "http://ns.adobe.com/xap/1.0/" and a zero byte.
package com.android.camera.util;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.SerializeOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XmpUtil {

    private static final int M_SOI = 0xD8;
    private static final int M_EOI = 0xD9;
    private static final int M_SOS = 0xDA;
    private static final int M_APP0 = 0xE0;
    private static final int M_APP1 = 0xE1;

    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    /** A segment's length field counts itself (2 bytes) and is 16 bits wide. */
    private static final int MAX_SEGMENT_DATA = 0xFFFF - 2;

    private static final String GPANO_NS = "http://ns.google.com/photos/1.0/panorama/";
    private static final String GPANO_PREFIX = "GPano";

    static {
        // The panorama properties are written with the GPano prefix, which xmpcore accepts only for
        // a registered namespace.
        try {
            XMPMetaFactory.getSchemaRegistry().registerNamespace(GPANO_NS, GPANO_PREFIX);
        } catch (XMPException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** One marker segment before the scan: its marker byte and its data (without the length field). */
    private static final class Segment {
        final int marker;
        final byte[] data;

        Segment(int marker, byte[] data) {
            this.marker = marker;
            this.data = data;
        }

        boolean isXmp() {
            return marker == M_APP1 && data.length >= XMP_HEADER.length
                    && Arrays.equals(Arrays.copyOf(data, XMP_HEADER.length), XMP_HEADER);
        }
    }

    /** A JPEG split into the segments before the start of scan and everything from there on. */
    private static final class Jpeg {
        final List<Segment> segments = new ArrayList<Segment>();
        byte[] rest = new byte[0];
    }

    private XmpUtil() {
    }

    /**
     * The XMP metadata of the JPEG file, or new empty metadata when the file has none.
     */
    public static XMPMeta extractOrCreateXMPMeta(String filename) throws IOException, XMPException {
        for (Segment segment : readJpeg(filename).segments) {
            if (segment.isXmp()) {
                return XMPMetaFactory.parseFromBuffer(
                        Arrays.copyOfRange(segment.data, XMP_HEADER.length, segment.data.length));
            }
        }
        return XMPMetaFactory.create();
    }

    /**
     * Writes meta as the XMP packet of the JPEG file, in place of the one it had. The new packet
     * follows the leading APP0 (JFIF) and APP1 (Exif) segments.
     */
    public static void writeXMPMeta(String filename, XMPMeta meta) throws IOException, XMPException {
        Jpeg jpeg = readJpeg(filename);

        byte[] packet = XMPMetaFactory.serializeToBuffer(meta,
                new SerializeOptions().setUseCompactFormat(true).setOmitPacketWrapper(true));
        if (XMP_HEADER.length + packet.length > MAX_SEGMENT_DATA) {
            throw new IOException("XMP packet too large for one JPEG segment: " + packet.length + " bytes");
        }
        byte[] data = new byte[XMP_HEADER.length + packet.length];
        System.arraycopy(XMP_HEADER, 0, data, 0, XMP_HEADER.length);
        System.arraycopy(packet, 0, data, XMP_HEADER.length, packet.length);

        List<Segment> segments = new ArrayList<Segment>();
        for (Segment segment : jpeg.segments) {
            if (!segment.isXmp()) {
                segments.add(segment);
            }
        }
        int insertAt = 0;
        while (insertAt < segments.size()
                && (segments.get(insertAt).marker == M_APP0 || segments.get(insertAt).marker == M_APP1)) {
            insertAt++;
        }
        segments.add(insertAt, new Segment(M_APP1, data));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(M_SOI);
        for (Segment segment : segments) {
            out.write(0xFF);
            out.write(segment.marker);
            int length = segment.data.length + 2;
            out.write(length >> 8);
            out.write(length & 0xFF);
            out.write(segment.data);
        }
        out.write(jpeg.rest);

        OutputStream file = new FileOutputStream(filename);
        try {
            out.writeTo(file);
        } finally {
            file.close();
        }
    }

    /**
     * Reads the marker segments of a JPEG file up to the start of scan (SOS); the SOS segment, the
     * entropy-coded data and the rest of the file are kept as they are.
     */
    private static Jpeg readJpeg(String filename) throws IOException {
        byte[] bytes = readFile(filename);
        if (bytes.length < 4 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != M_SOI) {
            throw new IOException("Not a JPEG file: " + filename);
        }
        Jpeg jpeg = new Jpeg();
        int pos = 2;
        while (pos < bytes.length) {
            if ((bytes[pos] & 0xFF) != 0xFF) {
                throw new IOException("Bad JPEG marker at offset " + pos + ": " + filename);
            }
            // Any number of 0xFF fill bytes may come before a marker.
            int markerPos = pos;
            while (pos < bytes.length && (bytes[pos] & 0xFF) == 0xFF) {
                pos++;
            }
            if (pos >= bytes.length) {
                break;
            }
            int marker = bytes[pos] & 0xFF;
            pos++;
            if (marker == M_SOS || marker == M_EOI) {
                jpeg.rest = Arrays.copyOfRange(bytes, markerPos, bytes.length);
                return jpeg;
            }
            if (pos + 2 > bytes.length) {
                throw new IOException("Truncated JPEG segment: " + filename);
            }
            int length = ((bytes[pos] & 0xFF) << 8) | (bytes[pos + 1] & 0xFF);
            if (length < 2 || pos + length > bytes.length) {
                throw new IOException("Bad JPEG segment length at offset " + pos + ": " + filename);
            }
            jpeg.segments.add(new Segment(marker, Arrays.copyOfRange(bytes, pos + 2, pos + length)));
            pos += length;
        }
        throw new IOException("JPEG file without image data: " + filename);
    }

    private static byte[] readFile(String filename) throws IOException {
        File file = new File(filename);
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
