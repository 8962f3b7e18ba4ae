package com.bellano.bimx.hm.documentnavigation;

/**
 * Receives completion notifications of {@link TransitionItem} tasks.
 */
public interface TransitionController {
    /**
     * Task is done, clean references
     *
     * @param task the completed transition
     */
    void transitionCompleted(TransitionItem task);

}
