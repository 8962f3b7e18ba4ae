/*
 * Reads BIMx model files: it checks whether a file is BIMx by the four-byte footer at its end, and
 * it pulls named metadata values out of an embedded Metadata.xml into a map keyed by the Metadata
 * enum. An instance wraps one file; loadMetadataXML must run before getMetadata returns anything,
 * because parse is the only code that fills the map. The static helpers work on any file or path
 * and need no instance.
 */
package com.bellano.bimx.utils;

import com.bellano.bimx.engine.Resources;
import com.bellano.bxengine.utility.BXGuid;
import com.bellano.bxengine.utility.BXHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BIMxFile {

    private static final String TAG = "BIMxFile";

    public static final String DEMO_FILE_NAME = "Demo.bimx";
    public static final String DEMO_PATH_PATTERN = "#PKGPATH#";
    /**
     * Recognised footer markers; a file counts as BIMx when its last four bytes spell either one.
     */
    private static final String ZRES = "ZRES";
    private static final String KPXB = "KPXB";
    private static final String EXTENSION = ".bimx";

    private Map<Metadata, String> metadata;

    private File mBIMxFile;

    public enum Metadata {
        Client,
        ModelVersion,
        ProjectName,
        Company,
        Architect,
        data,
        RestrictedNavigation
    }

    public BIMxFile(File bimxFile) {
        mBIMxFile = bimxFile;
        metadata = new HashMap<Metadata, String>();
    }

    /**
     * Failures from the parser or from reading are logged and swallowed, so the map keeps whatever
     * was stored before the error.
     */
    public void loadMetadataXML() {
        String filepath = mBIMxFile.getAbsolutePath();
        String filename = "Metadata.xml";
        byte[] content = Resources.getResourceExtU(filepath, filename, false);
        InputStream is = new ByteArrayInputStream(content);
        try {
            parse(is);
        } catch (XmlPullParserException e) {
            XLog.e(TAG, "XPPE", e);
        } catch (IOException e) {
            XLog.e(TAG, "IOE", e);
        }
    }

    /**
     * Keeps a one-tag state machine: a start tag naming an enum constant opens a slot, text fills
     * it, and the matching end tag stores it.
     */
    private void parse(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(inputStream, "UTF-8");

        int eventType = xpp.getEventType();
        Metadata currentMetadata = null;
        String value = null;

        // Names are collected first because Metadata.valueOf throws on unknown names; tags outside
        // the enum are simply ignored.
        ArrayList<String> metadataNames = new ArrayList<String>();
        for (Metadata metadataEnum : Metadata.values()) {
            metadataNames.add(metadataEnum.name());
        }

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (metadataNames.contains(xpp.getName())) {
                        currentMetadata = Metadata.valueOf(xpp.getName());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Metadata endMetadata = (metadataNames.contains(xpp.getName())) ? Metadata.valueOf(xpp.getName()) : null;
                    // An element with no text is not stored, and a mismatched end tag leaves the
                    // open slot waiting.
                    if (currentMetadata != null && value != null && endMetadata == currentMetadata) {
                        metadata.put(currentMetadata, value);
                        currentMetadata = null;
                        value = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (currentMetadata != null) {
                        // Each text event overwrites the previous one, so only the last text chunk
                        // before the end tag is kept.
                        value = xpp.getText();
                    }
                    break;
            }
            eventType = xpp.next();
        }
    }

    public Map<Metadata, String> getMetadata() {
        return metadata;
    }

    public static boolean isLegacy3DFile(File file) {
        if (isBIMxFile(file)) {
            // The file name without directory or extension is parsed as a GUID, e.g. "/m/abc.bimx"
            // tries "abc".
            BXGuid guid = BXGuid.fromString(BXHelper.GetOnlyFileName(BXHelper.GetPathLastComponent(file.getAbsolutePath())));
            if (guid != null && !guid.IsEmpty()) {
                String indexFile = BXHelper.GetPathWithoutLastComponent(file.getAbsolutePath()) + "/index.xml";
                // A file with a non-empty GUID name is legacy only when no index.xml sits beside
                // it; any other BIMx file counts as legacy.
                return !(new File(indexFile)).exists();
            }
            return true;
        }
        return false;
    }

    public static boolean isBIMxFile(File file) {
        // Files shorter than the footer are rejected before the stream is opened.
        if (file.length() < 4) return false;
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.skip(file.length() - 4);
            byte[] footer = new byte[4];
            fileInputStream.read(footer);
            fileInputStream.close();
            // Decoded with the platform default charset, then compared against the two markers.
            String footerString = new String(footer);
            if (ZRES.equals(footerString)) {
                return true;
            } else if (KPXB.equals(footerString)) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            XLog.e(TAG, "cannot read file: %s", file);
        }
        return false;
    }

    public static boolean hasBIMxFileExtension(String path) {
        return path != null && path.endsWith(EXTENSION);
    }

    /**
     * For example "plan" becomes "plan.bimx", while "plan.bimx" is returned unchanged.
     */
    public static String ensureBIMxFileExtension(String path) {
        return hasBIMxFileExtension(path) ? path : path + EXTENSION;
    }
}
