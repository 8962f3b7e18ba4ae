/*
 * Stores and reads survey result strings through native calls, keyed by group and result name.
 */
package com.bellano.bimx.hm.survey;

public class SurveyResults
{
	public static native void storeResult( String groupName, String resultName, String result );

	public static native String getResult( String groupName, String resultName );
}
