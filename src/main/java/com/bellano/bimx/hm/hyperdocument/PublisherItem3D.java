/*
 * Native-backed 3D publisher item that returns its 3D model and tests whether it contains an
 * element GUID.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bxengine.utility.BXGuid;

public class PublisherItem3D extends ArchiCADObject {
    native public BIMx3DModel Get3DModel();
    native public boolean HasElement(BXGuid element);
}
