package com.selvato.json.log;

import android.util.Log;

/**
 * A facade for the Android's log mechanism. Unlike the vanilla log class,  
 * this class is control-able and the levels can be turned on / off depending 
 * on the need and also provides facilities for simple tracing.
 * 
 * All of the methods in this class are static.
 * 
 */
public final class AppLog 
{

  public static boolean verboseEnabled  = false;
  public static boolean debugEnabled    = true;
  public static boolean infoEnabled     = true;
  public static boolean warnEnabled     = true;

  public static boolean errorEnabled    = true;
  public static boolean entryEnabled    = false;
  public static boolean exitEnabled     = false;

  public static boolean traceEnabled    = false;

  /**
   * Copied once at class load, so later changes to debugEnabled do not update this field.
   */
  public static boolean debugFallback   = AppLog.debugEnabled;
  public static boolean stackTraceEnabled = false;

  // when set, logging on a disabled level throws instead of reporting an error
  public static boolean failOnError     = false;

  public static boolean profileEnabled  = false;
  public static boolean timingEnabled   = false;

// ------------------------------------------------------------------------
// C L A S S   M E T H O D S
// ------------------------------------------------------------------------

  /**
   * Sends an {@link Log#VERBOSE VERBOSE} log message.
   * 
   * @param tag Used to identify the source of a log message.  It usually identifies
   * the class or activity where the log call occurs.
   * 
   * @param msg The message you would like logged.
   */
  public static final void verbose(String tag, String msg)
  {
    // The message is logged even when the level is off; the check only reports the misuse. Callers
    // are expected to test verboseEnabled first, as JsonParcelCodec does.
    if(!verboseEnabled)
      reportFailure("Trying to log when VERBOSE is disabled");
    Log.v(tag, msg);
  }

  /**
   * Sends an {@link Log#DEBUG DEBUG} log message.
   * 
   * @param tag Used to identify the source of a log message.  It usually identifies
   * the class or activity where the log call occurs.
   * 
   * @param msg The message you would like logged.
   */
  public static final void debug(String tag, String msg)
  {
    if(!debugEnabled)
      reportFailure("Trying to log when DEBUG is disabled");
    Log.d(tag, msg);
  }

  /**
   * Sends an {@link Log#INFO INFO} log message.
   * 
   * @param tag Used to identify the source of a log message.  It usually identifies
   * the class or activity where the log call occurs.
   * 
   * @param msg The message you would like logged.
   */
  public static final void info(String tag, String msg)
  {
    if (!infoEnabled) {
      reportFailure("Trying to log when INFO is disabled");
    }
    Log.i(tag, msg);
  }

  /**
   * Sends an {@link Log#ERROR ERROR} log message.
   * 
   * @param tag Used to identify the source of a log message.  It usually identifies
   * the class or activity where the log call occurs.
   * 
   * @param msg The message you would like logged.
   */
  public static final void error(String tag, String msg)
  {
    if(!errorEnabled) {
      reportFailure("Trying to log when ERROR is disabled");
    }
    Log.e(tag, msg);
  }

  /**
   * Sends an {@link Log#ERROR ERROR} log message and the stack-trace of 
   * the {@link Throwable} passed as pramaeter.
   * 
   * @param tag Used to identify the source of a log message.  It usually identifies
   * the class or activity where the log call occurs.
   * 
   * @param msg The message you would like logged.
   */
  public static final void errorWithCause(String tag, String msg, Throwable e)
  {
    if(!errorEnabled)
      reportFailure("Trying to log when ERROR is disabled");
    Log.e(tag, msg, e);
  }

  /**
   * Facility for simple function-entry tracing
   * 
   * @param tag Used to identify the source of a log message.  It usually identifies
   * the class or activity where the log call occurs.
   * 
   * @param msg The message you would like logged.
   */
  public static final void entry(String tag, String msg)
  {
    // Entry tracing goes to the debug level with a "[>]" prefix so entries and exits can be told
    // apart in the log.
    if(!entryEnabled)
      reportFailure("Trying to log when ENTRY is disabled");
    Log.d(tag, "[>] " + msg);
  }

  /**
   * Facility for simple function-exit tracing
   * 
   * @param tag Used to identify the source of a log message.  It usually identifies
   * the class or activity where the log call occurs.
   * 
   * @param msg The message you would like logged.
   */
  public static final void exit(String tag, String msg)
  {
    // Exit lines use the "[<]" prefix to pair with entry lines.
    if(!exitEnabled)
      reportFailure("Trying to log when EXIT is disabled");
    Log.d(tag, "[<] " + msg);
  }

// ------------------------------------------------------------------------
// C O N S T R U C T O R S
// ------------------------------------------------------------------------

  private AppLog()
  {
    // Throws so that even a reflective call cannot create an instance of this static-only class.
    throw new AssertionError();
  }

// ------------------------------------------------------------------------
// I N T E R N A L   M E T H O D S
// ------------------------------------------------------------------------

  private static void reportFailure(String msg)
  {
    // When enabled, logging on a disabled level throws inside the calling code instead of only
    // logging an error.
    if (failOnError) {
      throw new IllegalStateException(msg);
    }
    else {
      Log.e("Log", msg);
    }
  }
}
