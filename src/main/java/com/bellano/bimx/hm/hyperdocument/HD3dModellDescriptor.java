/*
 * Builds a serializable description of a model file from its path: the formatted file size, plus
 * architect, company, client, project name, restricted-navigation flag and notes read from the
 * file's metadata XML. When the metadata has no project name, the name falls back to the caption
 * of the matching index node in the currently open document. That node is found by reading the
 * file name as a GUID. If that fails, the last path component is used.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bimx.BaseActivity;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bxengine.utility.BXGuid;
import com.bellano.bxengine.utility.BXHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class HD3dModellDescriptor implements Serializable {

    public String  url;
    public String  size;

    public String  architect;
    public String  company;
    public String  client;
    public String  notes;

    public String  keywords;
    public String  hypermodelName;
    public String  image;
    public boolean isOutdated;
    public boolean isNavigationRestricted;

    public HD3dModellDescriptor(String url) {
        this.url = url;
        File file = new File(url);

        long fileSize = file.length();
        // File.length returns 0 for a missing file as well as an empty one, and in both cases size
        // stays null.
        if (fileSize > 0) {
            size = BaseActivity.fileSizeToString(BaseApplication.getInstance(), fileSize);
        }

        BIMxFile bimxFile = new BIMxFile(file);
        bimxFile.loadMetadataXML();
        Map<BIMxFile.Metadata, String> metadata = bimxFile.getMetadata();
        architect = metadata.get(BIMxFile.Metadata.Architect);
        company = metadata.get(BIMxFile.Metadata.Company);
        client = metadata.get(BIMxFile.Metadata.Client);
        hypermodelName = metadata.get(BIMxFile.Metadata.ProjectName);
        if (hypermodelName == null) {
           hypermodelName = find3DNameAlias(url);
        }
        // parseBoolean yields false for a missing key (null) and for any text other than "true",
        // ignoring case.
        isNavigationRestricted = Boolean.parseBoolean(metadata.get(BIMxFile.Metadata.RestrictedNavigation));
        notes = metadata.get(BIMxFile.Metadata.data);

    }

    public String find3DNameAlias(String pathName) {
        String result = null;

        if (pathName == null) {
            return null;
        }


        //Compare with document
        String fileName = BXHelper.GetPathLastComponent(pathName);
        // The name returned by GetOnlyFileName is parsed as a GUID, and only a valid GUID triggers
        // the lookup in the open document.
        String guidStr = BXHelper.GetOnlyFileName(fileName);
          BXGuid guid = BXGuid.fromString(guidStr);

          if (guid.IsValid()) {
              ModelManager modelManager = ModelManager.Get();
              if (modelManager.IsDocumentOpened()) {

                  HyperDocument hyperDocument = modelManager.GetCurrentDocument();
                  if (hyperDocument != null) {
                      IndexNode item3DNode = hyperDocument.FindObject(guid);
                      if (item3DNode != null) {
                          result = item3DNode.GetCaption();
                      }
                  }
              }
          }

        // This fallback covers an invalid GUID, no open document, no current document, no matching
        // node, and a null caption.
        if (result == null) {
            result = BXHelper.GetPathLastComponent(pathName);
        }
        return result;
    }

}
