/*
 * Bridges the autotest harness to native code. Each instance allocates its native side in the
 * constructor and forwards stop and destroy to it. The static wrappers pass strings and timer ids
 * straight to native functions and turn nonzero int results into true where a boolean is returned.
 */
package com.bellano.bimx;

public class GSAutoTest
{
    private static final String TAG = "GSAutoTest";
    
    private float mScale = 0.0f;
    
    public GSAutoTest()
    {
        // The native side exists from construction, before stop or destroy can be called.
        allocNative ();
    }
    
    private native void allocNative ();
    
    // stop the native side
    public void stop()
    {
        stopNative ();
    }
    
    // deallocate resources
    public void destroy()
    {
    	destroyNative ();
    }        
    
    private native void stopNative ();
    
    private native void destroyNative ();
    // stop native application
	private static native int      Autotest_StopRunning();
	private static native int      Autotest_StartRunning(String strUTF8);
	private static native int      Autotest_IsRunning();
	
	private static native void     Autotest_LogStartNextFileU   (String strUTF8);
	private static native void     Autotest_LogFinishedFile     ();
	private	static native int      Autotest_ReadyWidthFile      ();
	private	static native String   Autotest_GetTriggerFileNameU ();

	private	static native String   Autotest_GetATFileNameBeginsWithU  ();

	/**
	 * Variadic strings reach native code as a String array; a call with no arguments passes an
	 * empty array.
	 */
	private static native void     Autotest_Printf ( String... strs );
	private static native void     Autotest_Err(String strUTF8, String... strs );


    // start timer with given id
    private static native int      Autotest_TimerReset (int tid);
    // read timer with given id
    private static native float    Autotest_TimerLap   (int tid, String unitname);
    
    public static final int XXINTERACTION_TIMER_DELAY = 1000;
    private static final int XXX = 0;

    /*
     * Forwards the strings to the native Autotest_Printf
     */
    public static void   Printf ( String ... s )
    {
    	Autotest_Printf( s );
    }
    public static void   Err(String strUTF8, String... strs )
    {
    	Autotest_Err ( strUTF8, strs );
    }
    

    public static int    StartTest ( String s )
    {
    	return Autotest_StartRunning (s);
    }
    public static int    StopTest ()
    {
    	return Autotest_StopRunning ();
    }
    /**
     * Any nonzero native result counts as running, and the same conversion applies to
     * ReadyWidthFile.
     */
    public static boolean IsRunning () 
    {
    	return ( Autotest_IsRunning () != 0);
    }
    public static void   Set_NextFileUTF8 ( String ufilename )
    {
    	Autotest_LogStartNextFileU (ufilename );
    }
    public static void   FinishedFile()
    {
    	Autotest_LogFinishedFile ();
    }
    public static boolean  ReadyWidthFile()
    {
    	return ( Autotest_ReadyWidthFile () != 0 );
    }
	public static String  GetTriggerFileName()
	{
		return Autotest_GetTriggerFileNameU ();
	}

	public static String  GetATFileNameBeginsWith()
	{
		return Autotest_GetATFileNameBeginsWithU ();
	}

    // start timer with given id
    public static int        TimerReset ( int tid)
    {
    	return Autotest_TimerReset (tid);
    }
    // read timer with given id
    public static float    TimerLap (int  tid, String utf)
    {
    	// The unit name goes with the timer id to the native lap read, and the float comes back
    	// unchanged.
    	return Autotest_TimerLap (tid, utf);
    }
}
