/*
 * Wraps a native element-properties store through native methods only. init takes project, element
 * and search pubItem ids. The getters then expose blocks of properties under a 3D pubItem index,
 * which ElementPropertiesDataSource walks block by block, while getConflict and getDetailsData
 * look properties up by key.
 */
package com.bellano.bimx.hm.elementinfo;

import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class ElementPropertiesData {
    native public boolean           init(BXGuid inProjectID, BXGuid elementGuid, BXGuid searchPubItemGuid);

    native public int               getInfoSourcePubItem3dIndex();
    native public int               getBlockCount(int pubItem3dIndex);
    native public String            getBlockName(int pubItem3dIndex, int blockIndex);
    native public int               getPropertyCount(int pubItem3dIndex, int blockIndex);
    native public ElementProperty   getProperty(int pubItem3dIndex, int blockIndex, int propertyIndex);

    native public boolean           getConflict(String key);
    
    native public ArrayList<ElementPropertyDetailsBlockData> 
                                    getDetailsData(String key);
}
