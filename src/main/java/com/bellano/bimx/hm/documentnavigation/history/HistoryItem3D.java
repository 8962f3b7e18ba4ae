/*
 * Records one 3D viewpoint as a navigation history entry: camera position and direction, cut and
 * ghost planes with optional box bounds, render and projection modes, the model file name, and
 * references to a publisher item and a ghost object. An item is built either from an Address3D or
 * by parsing a JSONObject, and toJSON writes the same keys back so the parsing constructor can
 * rebuild it. Compare decides whether two entries show the same view. Accessors expose every field
 * and store or return arrays and lists by reference.
 */
package com.bellano.bimx.hm.documentnavigation.history;

import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryItem3D extends HistoryItem {

    /**
     * Runtime-only flag: toJSON does not write it and the JSON constructor does not read it, so it
     * resets to false after a round trip.
     */
    private boolean mRenderEnabled = false;
    /**
     * Not serialized by toJSON; starts as an empty list that addElementGuid appends to.
     */
    private ArrayList<String> elementGuids = new ArrayList<String>();

    /**
     * JSON key names shared by toJSON and the JSON constructor; renaming one breaks reading of
     * JSON already written with the old name.
     */
    public static final String MGUIDSTRING = "mGUIDString";
    private static final String GHOST_PATH = "GHOST_PATH";
    public static final String DEST_PATH_ARR = "DEST_PATH_ARR";
    // Address3D
    private static final String ADDRESS3D = "ADDRESS3D";
    public static final String BIMXFILENAME = "BIMXFILENAME";

    public static final String PREVIEWPATH = "previewPath";
    public static final String POSITION = "position";
    public static final String DIRECTION = "direction";
    public static final String CUTPLANE = "cutPlane";
    public static final String CUTENABLED = "cutEnabled";
    public static final String PARTIALCUT = "partialCut";
    public static final String GHOSTPLANE = "ghostPlane";
    public static final String GHOSTENABLED = "ghostEnabled";
    public static final String HAS_GHOST_MIN = "HAS_GHOST_MIN";
    public static final String GHOST_BOX_MIN = "GHOST_BOX_MIN";
    public static final String HAS_GHOST_MAX = "HAS_GHOST_MAX";
    public static final String GHOST_BOX_MAX = "GHOST_BOX_MAX";
    public static final String HAS_CUTPLANE_MIN = "HAS_CUTPLANE_MIN";
    public static final String CUTPLANE_BOX_MIN = "CUTPLANE_BOX_MIN";
    public static final String HAS_CUTPLANE_MAX = "HAS_CUTPLANE_MAX";
    public static final String CUTPLANE_BOX_MAX = "CUTPLANE_BOX_MAX";
    public static final String PROJECTIONTYPE = "projectionType";
    public static final String RENDERMODE = "RenderMode";

    private String previewPath;
    /**
     * Three components; the JSON constructor always allocates it, while the Address3D constructor
     * leaves it null until setPosition is called.
     */
    private float[] position;
    private float[] direction;
    private boolean cutEnabled;
    private boolean partialCut;
    /**
     * Four components, allocated by the JSON constructor only when cutEnabled is true, so it can
     * be null for items with cutting off.
     */
    private float[] cutPlane;
    /**
     * Three components; null means no bound, which toJSON records as HAS_CUTPLANE_MIN false. The
     * other three box arrays follow the same rule.
     */
    private float[] cutPlaneBoxMin;
    private float[] cutPlaneBoxMax;
    private boolean ghostEnabled;
    private float[] ghostPlane;
    private float[] ghostBoxMin;
    private float[] ghostBoxMax;
    private int RenderMode;
    private int projectionType;
    private String bimxFileName;
    /**
     * Its GuidString is written under MGUIDSTRING and is the identity Compare checks.
     */
    private Address3D mPublisherItem;
    /**
     * Written as its GuidString under GHOST_PATH and read back through Address2D.FromString and
     * PickACObjectFromZoom.
     */
    private AddressACObj mGhost;
    private boolean mPlayAnimation;

    /**
     * Sets only the publisher item; arrays stay null, booleans false and ints 0 until the setters
     * are called.
     */
    public HistoryItem3D(Address3D item) {
        super();
        mPublisherItem = item;
    }

    /**
     * Reads fields in a fixed order inside one try block. getBoolean, getInt, getString and
     * getDouble throw JSONException on a missing or mistyped value, which jumps to the catch, so
     * every field after the failing key keeps its Java default. Example: if HAS_CUTPLANE_MIN is
     * absent, the cut box, ghost fields, RenderMode, projectionType and bimxFileName all stay
     * null, false or 0.
     */
    public HistoryItem3D(JSONObject json) {
        super(json);

        try {
            // todo error handling
        String publisherItemGuid = json.optString(MGUIDSTRING);
        if (publisherItemGuid != null) {
            mPublisherItem = Address3D.FromString(publisherItemGuid);
        }
        String ghostPath = json.optString(GHOST_PATH);
        if (ghostPath != null) {
            Address2D ghostAddress = Address2D.FromString(ghostPath);
            if (ghostAddress != null) {
                // The ghost object is chosen from the zoom of the parsed 2D address, not stored
                // directly; mGhost stays null if parsing yields no address.
                mGhost = ghostAddress.PickACObjectFromZoom();
            }
        }


        previewPath = json.optString(PREVIEWPATH);
        // Allocated before the array is checked, so a missing POSITION key leaves position as {0,
        // 0, 0} rather than null.
        position = new float[3];
        JSONArray positionarr = json.optJSONArray(POSITION);
        if (positionarr != null) {
            for (int t = 0; t < 3; t++) {
                // Reads exactly three entries; a shorter array throws here and ends parsing
                // through the catch block.
                position[t] = (float) positionarr.getDouble(t);
            }
        }
        direction = new float[3];
        JSONArray directionarr = json.optJSONArray(DIRECTION);
        if (directionarr != null) {
            for (int t = 0; t < 3; t++) {
                direction[t] = (float) directionarr.getDouble(t);
            }
        }

        // partialCut and cutEnabled are required keys: unlike the optional arrays above, a missing
        // one aborts the rest of parsing.
        partialCut = json.getBoolean(PARTIALCUT);

        cutEnabled = json.getBoolean(CUTENABLED);

        // The plane is read only when cutting is enabled. If enabled but CUTPLANE is absent, the
        // plane becomes {0, 0, 0, 0}.
        if (cutEnabled) {
            cutPlane = new float[4];
            JSONArray cutPlanearr = json.optJSONArray(CUTPLANE);
            if (cutPlanearr != null) {
                for (int t = 0; t < 4; t++) {
                    cutPlane[t] = (float) cutPlanearr.getDouble(t);
                }
            }
        }

        // The HAS_ flag, not the presence of the array, decides whether the bound exists: flag
        // true with no array gives {0, 0, 0}, and flag false leaves the field null even if an
        // array is present.
        if(json.getBoolean(HAS_CUTPLANE_MIN)) {
            cutPlaneBoxMin = new float[3];
            JSONArray arr = json.optJSONArray(CUTPLANE_BOX_MIN);
            if (arr != null) {
                for (int i = 0; i < 3; ++i) {
                    cutPlaneBoxMin[i] = (float)arr.getDouble(i);
                }
            }
        }

        if(json.getBoolean(HAS_CUTPLANE_MAX)) {
            cutPlaneBoxMax = new float[3];
            JSONArray arr = json.optJSONArray(CUTPLANE_BOX_MAX);
            if (arr != null) {
                for (int i = 0; i < 3; ++i) {
                    cutPlaneBoxMax[i] = (float)arr.getDouble(i);
                }
            }
        }

        // Same pattern as the cut plane: flag first, then a four-value plane allocated only when
        // enabled.
        ghostEnabled = json.getBoolean(GHOSTENABLED);

        if (ghostEnabled) {
            ghostPlane = new float[4];
            JSONArray ghostPlanearr = json.optJSONArray(GHOSTPLANE);
            if (ghostPlanearr != null) {
                for (int t = 0; t < 4; t++) {
                    ghostPlane[t] = (float) ghostPlanearr.getDouble(t);
                }
            }
        }

        if(json.getBoolean(HAS_GHOST_MIN)) {
            ghostBoxMin = new float[3];
            JSONArray arr = json.optJSONArray(GHOST_BOX_MIN);
            if (arr != null) {
                for (int i = 0; i < 3; ++i) {
                    ghostBoxMin[i] = (float)arr.getDouble(i);
                }
            }
        }

        if(json.getBoolean(HAS_GHOST_MAX)) {
            ghostBoxMax = new float[3];
            JSONArray arr = json.optJSONArray(GHOST_BOX_MAX);
            if (arr != null) {
                for (int i = 0; i < 3; ++i) {
                    ghostBoxMax[i] = (float)arr.getDouble(i);
                }
            }
        }

        RenderMode = json.getInt(RENDERMODE);
        projectionType = json.getInt(PROJECTIONTYPE);

        // Last key read, so any earlier failure leaves bimxFileName null.
        bimxFileName = json.getString(BIMXFILENAME);
        }
        catch (JSONException e) {
            e.printStackTrace();
            //todo error handling
        }
    }

    /**
     * Two items match when position, direction, both cut flags, render mode, projection type and
     * publisher GUID are equal; previewPath, box bounds, file name, ghost object and element GUIDs
     * are not compared. Floats are compared with !=, so 0.1f versus 0.10000001f counts as
     * different.
     */
    public boolean Compare(HistoryItem3D other)
    {
        if (position[0] != other.position[0])
            return false;
        if (position[1] != other.position[1])
            return false;
        if (position[2] != other.position[2])
            return false;
        if (direction[0] != other.direction[0])
            return false;
        if (direction[1] != other.direction[1])
            return false;
        if (direction[2] != other.direction[2])
            return false;
        if (partialCut != other.partialCut)
            return false;
        if (cutEnabled != other.cutEnabled)
            return false;
        // cutEnabled equality was checked just above, so the planes are compared only when both
        // items have cutting on; with cutting off on both, differing stored planes still match.
        if (cutEnabled && other.cutEnabled)
        {
            if (cutPlane[0] != other.cutPlane[0])
                return false;
            if (cutPlane[1] != other.cutPlane[1])
                return false;
            if (cutPlane[2] != other.cutPlane[2])
                return false;
            if (cutPlane[3] != other.cutPlane[3])
                return false;
        }
        // Ghost planes are compared only when both items have ghosting enabled; otherwise this
        // block is skipped.
        if (ghostEnabled && other.ghostEnabled)
        {
            if (ghostPlane[0] != other.ghostPlane[0])
                return false;
            if (ghostPlane[1] != other.ghostPlane[1])
                return false;
            if (ghostPlane[2] != other.ghostPlane[2])
                return false;
            if (ghostPlane[3] != other.ghostPlane[3])
                return false;
        }
        if (RenderMode != other.RenderMode)
            return false;
        if (projectionType != other.projectionType)
            return false;
        // Both publisher items must be non-null; if either is null the items never match, even
        // when both are null.
        if (mPublisherItem != null && other.getPublisherItem() != null)
        {
            if (!mPublisherItem.GuidString().equals(other.getPublisherItem().GuidString()))
                return false;
        }
        else return false;

        return true;
    }

    /**
     * Builds on the base class JSON and adds this item's keys. Array fields are written at their
     * actual length, while the constructor reads fixed counts (three or four), so arrays must keep
     * those lengths to round-trip.
     */
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // Tags the JSON as this 3D kind of history item.
            json.put("Type", 2);

            if (mPublisherItem != null) {
                json.put(MGUIDSTRING, mPublisherItem.GuidString());
            }
            if (mGhost != null) {
                json.put(GHOST_PATH, mGhost.GuidString());
            }

            json.put(PREVIEWPATH, previewPath);
            // position and direction are omitted when null; the constructor then reads them back
            // as zero-filled arrays.
            if (position != null) {
                JSONArray arr = new JSONArray();

                for (int i = 0; i < position.length; ++i) {
                    arr.put(position[i]);
                }
                json.put(POSITION, arr);
            }
            if (direction != null) {
                JSONArray arr = new JSONArray();

                for (int i = 0; i < direction.length; ++i) {
                    arr.put(direction[i]);
                }
                json.put(DIRECTION, arr);
            }

            json.put(PARTIALCUT, partialCut);

            json.put(CUTENABLED, cutEnabled);

            // The plane is written only when cutting is on and a plane exists; cutEnabled true
            // with a null plane writes no CUTPLANE, which reads back as {0, 0, 0, 0}.
            if (cutEnabled && cutPlane != null) {
                JSONArray arr = new JSONArray();

                for (int i = 0; i < cutPlane.length; ++i) {
                    arr.put(cutPlane[i]);
                }
                json.put(CUTPLANE, arr);
            }

            // Each box bound writes a HAS_ flag and, when true, the array, because the constructor
            // reads that flag with getBoolean and aborts if it is missing.
            if (cutPlaneBoxMin != null) {
                json.put(HAS_CUTPLANE_MIN, true);
                if (cutPlaneBoxMin != null) {
                    JSONArray arr = new JSONArray();

                    for (int i = 0; i < cutPlaneBoxMin.length; ++i) {
                        arr.put(cutPlaneBoxMin[i]);
                    }
                    json.put(CUTPLANE_BOX_MIN, arr);
                }
            }
            else {
                json.put(HAS_CUTPLANE_MIN, false);
            }

            if (cutPlaneBoxMax != null) {
                json.put(HAS_CUTPLANE_MAX, true);
                if (cutPlaneBoxMax != null) {
                    JSONArray arr = new JSONArray();

                    for (int i = 0; i < cutPlaneBoxMax.length; ++i) {
                        arr.put(cutPlaneBoxMax[i]);
                    }
                    json.put(CUTPLANE_BOX_MAX, arr);
                }
            }
            else {
                json.put(HAS_CUTPLANE_MAX, false);
            }

            // Ghost fields mirror the cut fields: an enabled flag, a conditional plane, then
            // flagged min and max boxes.
            json.put(GHOSTENABLED, ghostEnabled);

            if (ghostEnabled && ghostPlane != null) {
                JSONArray arr = new JSONArray();

                for (int i = 0; i < ghostPlane.length; ++i) {
                    arr.put(ghostPlane[i]);
                }
                json.put(GHOSTPLANE, arr);
            }

            if (ghostBoxMin != null) {
                json.put(HAS_GHOST_MIN, true);

                if(ghostBoxMin != null) {
                    JSONArray arr = new JSONArray();

                    for (int i = 0; i < ghostBoxMin.length; ++i) {
                        arr.put(ghostBoxMin[i]);
                    }
                    json.put(GHOST_BOX_MIN, arr);
                }
            }
            else {
                json.put(HAS_GHOST_MIN, false);
            }

            if (ghostBoxMax != null) {
                json.put(HAS_GHOST_MAX, true);

                if(ghostBoxMax != null) {
                    JSONArray arr = new JSONArray();

                    for (int i = 0; i < ghostBoxMax.length; ++i) {
                        arr.put(ghostBoxMax[i]);
                    }
                    json.put(GHOST_BOX_MAX, arr);
                }
            }
            else {
                json.put(HAS_GHOST_MAX, false);
            }

            json.put(RENDERMODE, RenderMode);

            json.put(PROJECTIONTYPE, projectionType);

            json.put(BIMXFILENAME, bimxFileName);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
    /**
     * @param previewPath the previewPath to set
     */
    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }
    /**
     * @return the previewPath
     */
    public String getPreviewPath() {
        return previewPath;
    }
    /**
     * @return the position
     */
    public float[] getPosition() {
        // Returns the stored array itself, so writes to it change this item and what Compare and
        // toJSON see.
        return position;
    }
    /**
     * @param position the position to set
     */
    public void setPosition(float[] position) {
        // Stores the caller's array without copying; toJSON writes whatever length it has, but
        // only the first three values are read back.
        this.position = position;
    }
    /**
     * @return the direction
     */
    public float[] getDirection() {
        return direction;
    }
    /**
     * @param direction the direction to set
     */
    public void setDirection(float[] direction) {
        this.direction = direction;
    }
    /**
     * @return the cutEnabled
     */
    public boolean isCutEnabled() {
        return cutEnabled;
    }
    /**
     * @param cutEnabled the cutEnabled to set
     */
    public void setCutEnabled(boolean cutEnabled) {
        this.cutEnabled = cutEnabled;
    }
    /**
     * @return the partialCut
     */
    public boolean isPartialCut() {
        return partialCut;
    }
    /**
     * @param partialCut the partialCut to set
     */
    public void setPartialCut(boolean partialCut) {
        this.partialCut = partialCut;
    }
    /**
     * @return the cutPlane
     */
    public float[] getCutPlane() {
        return cutPlane;
    }
    /**
     * @param cutPlane the cutPlane to set
     */
    public void setCutPlane(float[] cutPlane) {
        // Set a four-value array; toJSON writes it only while cutEnabled is true.
        this.cutPlane = cutPlane;
    }
    /**
     * @return the renderMode
     */
    public int getRenderMode() {
        return RenderMode;
    }
    /**
     * @param renderMode the renderMode to set
     */
    public void setRenderMode(int renderMode) {
        this.RenderMode = renderMode;
    }
    /**
     * @return the projectionType
     */
    public int getProjectionType() {
        return projectionType;
    }
    /**
     * @param projectionType the projectionType to set
     */
    public void setProjectionType(int projectionType) {
        this.projectionType = projectionType;
    }
    /**
     * @return the ghostPlane
     */
    public float[] getGhostPlane() {
        return ghostPlane;
    }
    /**
     * @param ghostPlane the ghostPlane to set
     */
    public void setGhostPlane(float[] ghostPlane) {
        this.ghostPlane = ghostPlane;
    }
    /**
     * @param ghostBoxMin the ghostBoxMin to set
     */
    public void setGhostBoxMin(float[] ghostBoxMin) {
        // Null here makes toJSON write HAS_GHOST_MIN false.
        this.ghostBoxMin = ghostBoxMin;
    }
    /**
     * @param ghostBoxMax the ghostBoxMax to set
     */
    public void setGhostBoxMax(float[] ghostBoxMax) {
        this.ghostBoxMax = ghostBoxMax;
    }
    /**
     * @param cutPlaneBoxMin the cutPlaneBoxMin to set
     */
    public void setCutPlaneBoxMin(float[] cutPlaneBoxMin) {
        this.cutPlaneBoxMin = cutPlaneBoxMin;
    }
    /**
     * @param cutPlaneBoxMax the cutPlaneBoxMax to set
     */
    public void setCutPlaneBoxMax(float[] cutPlaneBoxMax) {
        this.cutPlaneBoxMax = cutPlaneBoxMax;
    }
    /**
     * @return the ghostEnabled
     */
    public boolean isGhostEnabled() {
        return ghostEnabled;
    }
    /**
     * @param ghostEnabled the ghostEnabled to set
     */
    public void setGhostEnabled(boolean ghostEnabled) {
        this.ghostEnabled = ghostEnabled;
    }
    /**
     * @return the ghostBoxMin
     */
    public float[] getGhostBoxMin() {
        return ghostBoxMin;
    }
    /**
     * @return the ghostBoxMax
     */
    public float[] getGhostBoxMax() {
        return ghostBoxMax;
    }
    /**
     * @return the cutPlaneBoxMin
     */
    public float[] getCutPlaneBoxMin() {
        return cutPlaneBoxMin;
    }
    /**
     * @return the cutPlaneBoxMax
     */
    public float[] getCutPlaneBoxMax() {
        return cutPlaneBoxMax;
    }
    /**
     * @param publisherItem the publisherItem to set
     */
    public void setPublisherItem(Address3D publisherItem) {
        // Changing the publisher item changes the GUID that Compare matches on and that toJSON
        // writes.
        this.mPublisherItem = publisherItem;
    }
    /**
     * @return the publisherItem
     */
    public Address3D getPublisherItem() {
        return mPublisherItem;
    }
    /**
     * @param ghost the ghost to set
     */
    public void setGhost(AddressACObj ghost) {
        this.mGhost = ghost;
    }
    /**
     * @return the ghost
     */
    public AddressACObj getGhost() {
        return mGhost;
    }
    /**
     * @param mPlayAnimation the mPlayAnimation to set
     */
    public void setPlayAnimation(boolean mPlayAnimation) {
        // Like mRenderEnabled, this flag is not serialized and is lost in a JSON round trip.
        this.mPlayAnimation = mPlayAnimation;
    }
    /**
     * @return the mPlayAnimation
     */
    public boolean isPlayAnimation() {
        return mPlayAnimation;
    }

    /**
     * @param mRenderEnabled the mRenderEnabled to set
     */
    public void setRenderEnabled(boolean mRenderEnabled) {
        this.mRenderEnabled = mRenderEnabled;
    }

    /**
     * @return the mRenderEnabled
     */
    public boolean isRenderEnabled() {
        return mRenderEnabled;
    }

    /**
     * @param elementGuids the elementGuids to set
     */
    public void setElementGuids(ArrayList<String> elementGuids) {
        // Replaces the list by reference; passing null makes a later addElementGuid throw
        // NullPointerException.
        this.elementGuids = elementGuids;
    }

    /**
     * @return the elementGuids
     */
    public ArrayList<String> getElementGuids() {
        return elementGuids;
    }

    /**
     * Appends without checking for duplicates, so the same GUID can appear more than once.
     */
    public void addElementGuid(String guid) {
        this.elementGuids.add(guid);
    }
}
