/*
 * Keeps a list of pending imports in import.txt in the app's private documents directory, one file
 * path per line. Both readers drop lines whose files no longer exist. fileImported rewrites the
 * list without the path that was just imported, so the list shrinks as files are handled.
 * getModelsToImportFromSDCard turns each remaining path into a model built from the file's
 * metadata. getThumbnailPath maps a file to a cached preview name under importThumbnails.
 */
package com.bellano.bimx.utils;

import android.util.Log;

import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.modelmanager.CompatBIMx3DModel;
import com.bellano.bxengine.utility.BXHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class FileScanner
{
    private static final String   TAG                       = "FileScanner";

    private static final String      NO_MEDIA                  = ".nomedia";                                            //$NON-NLS-1$

    private static final String      BIMX_FILE_EXTENSION       = ".bimx";                                               //$NON-NLS-1$

    private final String   mPath;

    public FileScanner( String externalStorage )
    {
        mPath = externalStorage;
    }

    /**
     * The directory string is joined without a separator, so the path relies on that string
     * already ending with one.
     */
    private static File importTextFile()
    {
        return new File( BXHelper.GetPrivateDocumentsDirectory() + "import.txt" );
    }

    /**
     * Does nothing when there is no list. Otherwise it rewrites the list without importedFile,
     * compared case-insensitively, and stale paths drop out as well. For example, the lines
     * "a.bimx" and "B.bimx" with importedFile "b.bimx" leave just "a.bimx".
     */
    public static void fileImported( String importedFile )
    {

        ArrayList<String> filesToImport = getFilesToImportFromSDCard();
        if( filesToImport == null )
            return;
        File importFile = importTextFile();
        if( importFile.exists() ) {
            importFile.delete();
        }

        BufferedWriter bos = null;
        try {
            try {
                bos = new BufferedWriter( new FileWriter( importFile ) );
                for( String file : filesToImport ) {
                    if( !file.equalsIgnoreCase( importedFile ) ) {
                        // The newline is added back per path, because readLine removed it when the
                        // list was read.
                        file += "\n";
                        bos.write( file );
                    }
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        } finally {
            if( bos != null ) {
                try {
                    bos.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Builds the model from the metadata's project name and the file size in bytes, as given by
     * File.length.
     */
    private static CompatBIMx3DModel getInfo( String path )
    {
        File f = new File( path );
        BIMxFile bimxFile = new BIMxFile( f );
        bimxFile.loadMetadataXML();
        Map<BIMxFile.Metadata, String> metadata = bimxFile.getMetadata();
        return new CompatBIMx3DModel( path, metadata.get( BIMxFile.Metadata.ProjectName ), f.length() );

    }

    /**
     * Returns null when there is no list file or reading fails, and an empty list when every
     * listed file is missing.
     */
    private static ArrayList<String> getFilesToImportFromSDCard()
    {
        File importFile = importTextFile();
        if( !importFile.exists() ) {
            return null;
        }
        ArrayList<String> importList;
        BufferedReader br;
        try {
            importList = new ArrayList<String>();
            br = new BufferedReader( new FileReader( importFile ) );
            String line;
            while( ( line = br.readLine() ) != null ) {
                // process the line.
                if( ( new File( line ) ).exists() ) {
                    importList.add( line );
                }

            }
            br.close();
            return importList;

        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Follows the same null and filtering rules as getFilesToImportFromSDCard, but builds a model
     * from each file's metadata.
     */
    public static ArrayList<CompatBIMx3DModel> getModelsToImportFromSDCard()
    {
        File importFile = importTextFile();
        if( !importFile.exists() ) {
            return null;
        }
        ArrayList<CompatBIMx3DModel> importList;
        BufferedReader br;
        try {
            importList = new ArrayList<CompatBIMx3DModel>();
            br = new BufferedReader( new FileReader( importFile ) );
            String line;
            while( ( line = br.readLine() ) != null ) {
                // process the line.
                if( ( new File( line ) ).exists() ) {
                    importList.add( getInfo( line ) );
                }

            }
            br.close();

            return importList;

        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return null;

    }

    public static String getThumbnailPath( String path )
    {
        File f = new File( path );
        if( !f.exists() ) {
            return null;
        }
        // Returns null for a missing file. The cached name is BIMxFilePreviewQueue.md5 of the full
        // path, so two files with the same name in different folders get different entries.
        File internalPath = new File( BXHelper.GetPrivateDocumentsDirectory() + "importThumbnails" );
        Log.d( TAG, "preview path: " + internalPath.getAbsolutePath() + "/" + f.getName() );
        // The log shows the plain file name, while the returned path uses the md5 of the path.
        return internalPath.getAbsolutePath() + "/" + BIMxFilePreviewQueue.md5( f.toString() );
    }
}
