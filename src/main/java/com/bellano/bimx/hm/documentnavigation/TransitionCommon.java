/*
 * Java side of native view transitions between 3D camera positions and 2D documents. Enums cross
 * the native boundary as ordinals: flyToItem sends a FlightAnimationType ordinal, and
 * getTransitionMethodForItem maps a native code back through TransitionMethod.values(). Reordering
 * or inserting constants in either enum therefore changes what the native side receives or
 * returns.
 */
package com.bellano.bimx.hm.documentnavigation;

import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.hyperdocument.Address2D;

public class TransitionCommon {

    public enum PostAnimationAction {
        None,
        SignalTransitionCompletion,
        PrepareCrossfadeToParallel,
        PerformCrossfadeToParallel,
        PerformCrossfadeToPerspective
    }

    public native boolean setupCameraToItem(HistoryItem3D historyItem3D);

    public native void setup3dTo2dAnimation(Address2D address2D);

    public native boolean hasGhostFor3dTo2dAnimation(Address2D address2D);

    public native boolean load(String scene, int measureUnit, int elementLocalId, int counterOfNavigateElements);

    static public native void ZoomOnSelectedElement(String scene);

    static public native void cancelFlyToItemAnimation();


    public static boolean flyToItem(HistoryItem3D historyItem3D, FlightAnimationType animationType) {
        // Example: PerspectiveToParallel_FinalPart is sent as code 2, so the constant order must
        // follow the native enum.
        int typeCode = animationType.ordinal();
        return flyToItemImpl(historyItem3D, typeCode);
    }

    //see EngineAnim::FlightAnimationType
    public enum FlightAnimationType {
        Normal,
        RenderSingleFrameForCrossfadingToParallelProjectionMode,
        PerspectiveToParallel_FinalPart,
        RenderSingleFrameForCrossfadingToPerspectiveProjectionMode,
        ParallelToPerspective_FinalPart
    }

    public static TransitionMethod getTransitionMethodForItem(HistoryItem3D historyItem3D) {
        int typeCode = getTransitionMethodForItemImpl(historyItem3D);
        // A native code outside 0 to 3 throws ArrayIndexOutOfBoundsException here; for example,
        // code 2 yields FlyThenCrossfade.
        TransitionMethod transitionMethod = TransitionMethod.values()[typeCode];
        return transitionMethod;
    }

    // ordinals match the native transition method codes
    public enum TransitionMethod {
        Crossfade,
        FlyIn3D,
        FlyThenCrossfade,
        CrossfadeThenFly;

    }

    private static native int getTransitionMethodForItemImpl(HistoryItem3D historyItem3D);

    private static native boolean flyToItemImpl(HistoryItem3D historyItem3D, int animationType);
}
