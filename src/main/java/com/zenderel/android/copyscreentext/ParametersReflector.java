/*
 * Wraps Android APIs that older platform versions lack behind static methods that can be called on
 * any version. The static initializer runs initCompatibility once, when the class is first used,
 * and looks up each method or constant by reflection; a failed lookup leaves its field null. Each
 * public method then calls or reads the member when its field is set, and otherwise returns a
 * fixed fallback, so callers never branch on platform version themselves.
 */
package com.zenderel.android.copyscreentext;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ParametersReflector {

  /**
   * These cached reflective handles are each null when the running platform lacks the member, and
   * only initCompatibility writes them.
   */
  private static Method Parameters_Activity_overridePendingTransition;
  private static Method Parameters_PowerManager_isScreenOn;
  private static Field Parameters_Intent_FLAG_ACTIVITY_NO_ANIMATION;
  private static Method Parameters_View_setScrollbarFadingEnabled;
  private static Field Parameters_Build_MANUFACTURER;
  private static Method Parameters_Environment_getExternalStoragePublicDirectory;
  private static Field Parameters_Environment_DIRECTORY_PICTURES;

  static {
    initCompatibility();
  }

  /**
   * Each lookup has its own try block, so one missing member does not stop the remaining ones from
   * being resolved.
   */
  private static void initCompatibility() {
    try {
      Parameters_Activity_overridePendingTransition =
          Activity.class.getMethod("overridePendingTransition", new Class[] {int.class, int.class} );
      /* success, this is a newer device */
    } catch (NoSuchMethodException nsme) {
      /* failure, must be older device */
    }
    try {
    	Parameters_PowerManager_isScreenOn = PowerManager.class.getMethod("isScreenOn" );
        /* success, this is a newer device */
      } catch (NoSuchMethodException nsme) {
        /* failure, must be older device */
    }
    try {
    	Parameters_Intent_FLAG_ACTIVITY_NO_ANIMATION = Intent.class.getField("FLAG_ACTIVITY_NO_ANIMATION");
        /* success, this is a newer device */
      } catch (NoSuchFieldException nsfe) {
        /* failure, must be older device */
    }
    try {
    	Parameters_View_setScrollbarFadingEnabled = View.class.getMethod("setScrollbarFadingEnabled", new Class[] {boolean.class} );
        /* success, this is a newer device */
      } catch (NoSuchMethodException nsme) {
        /* failure, must be older device */
    }
    try {
    	Parameters_Build_MANUFACTURER = Build.class.getField("MANUFACTURER");
        /* success, this is a newer device */
      } catch (NoSuchFieldException nsfe) {
        /* failure, must be older device */
    }
    try {
    	Parameters_Environment_getExternalStoragePublicDirectory = Environment.class.getMethod("getExternalStoragePublicDirectory", new Class[] {String.class} );
        /* success, this is a newer device */
      } catch (NoSuchMethodException nsme) {
        /* failure, must be older device */
    }
    try {
    	Parameters_Environment_DIRECTORY_PICTURES = Environment.class.getField("DIRECTORY_PICTURES");
        /* success, this is a newer device */
      } catch (NoSuchFieldException nsfe) {
        /* failure, must be older device */
    }
  }

  public static Boolean isScreenOn(PowerManager powerManager) {
	  // TRUE is the fallback when isScreenOn cannot be found, so callers treat the screen as on.
	  Boolean bValue = Boolean.TRUE;
	  
	  try {
	      if (Parameters_PowerManager_isScreenOn != null) {
	    	  bValue = (Boolean) Parameters_PowerManager_isScreenOn.invoke( powerManager);
          }
      } catch (InvocationTargetException ite) {
          /* unpack original exception when possible */
          Throwable cause = ite.getCause();
          // An exception thrown by the invoked method itself is rethrown as is if unchecked, or
          // wrapped in a RuntimeException if checked. These rethrows leave the method, because the
          // later catch clauses of the same try do not catch exceptions thrown from a sibling
          // catch block.
          if (cause instanceof RuntimeException) {
              throw (RuntimeException) cause;
          } else if (cause instanceof Error) {
              throw (Error) cause;
          } else {
              /* unexpected checked exception; wrap and re-throw */
              throw new RuntimeException(ite);
          }
      } catch (IllegalAccessException ie) {
          // Access failures and other reflection errors are only printed, and the fallback value
          // is returned.
          System.err.println("unexpected " + ie);
      } catch (Exception e) {
          e.printStackTrace();
      } 
	  
	  return bValue;
 }
  
  /**
   * This does nothing when overridePendingTransition is unavailable, so the platform's default
   * transition plays.
   */
  public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
      try {
          if (Parameters_Activity_overridePendingTransition != null) {
        	  Parameters_Activity_overridePendingTransition.invoke( activity, enterAnim, exitAnim);
          }
      } catch (InvocationTargetException ite) {
          /* unpack original exception when possible */
          Throwable cause = ite.getCause();
          if (cause instanceof RuntimeException) {
              throw (RuntimeException) cause;
          } else if (cause instanceof Error) {
              throw (Error) cause;
          } else {
              /* unexpected checked exception; wrap and re-throw */
              throw new RuntimeException(ite);
          }
      } catch (IllegalAccessException ie) {
          System.err.println("unexpected " + ie);
      } catch (Exception e) {
          e.printStackTrace();
      } 
  }
  
  public static int FLAG_ACTIVITY_NO_ANIMATION() {
	  
	  // 0 is the fallback when the flag is unknown, so OR-ing the result into intent flags adds no
	  // bits.
	  int iValue = 0;
      try {
          if (Parameters_Intent_FLAG_ACTIVITY_NO_ANIMATION != null) {
        	  // getInt(null) reads a static field, so no Intent instance is needed.
        	  iValue = Parameters_Intent_FLAG_ACTIVITY_NO_ANIMATION.getInt(null);
          }
      } catch (IllegalArgumentException iae) {
          System.err.println("unexpected " + iae);
      } catch (IllegalAccessException ie) {
          System.err.println("unexpected " + ie);
      } catch (Exception e) {
          e.printStackTrace();
      } 
      
      return iValue;
  }
  
  /**
   * This is a no-op without the method, leaving scrollbar fading at the view's default.
   */
  public static void setScrollbarFadingEnabled(View view, boolean fadeScrollbars) {
      try {
          if (Parameters_View_setScrollbarFadingEnabled != null) {
        	  Parameters_View_setScrollbarFadingEnabled.invoke( view, fadeScrollbars);
          }
      } catch (InvocationTargetException ite) {
          /* unpack original exception when possible */
          Throwable cause = ite.getCause();
          if (cause instanceof RuntimeException) {
              throw (RuntimeException) cause;
          } else if (cause instanceof Error) {
              throw (Error) cause;
          } else {
              /* unexpected checked exception; wrap and re-throw */
              throw new RuntimeException(ite);
          }
      } catch (IllegalAccessException ie) {
          System.err.println("unexpected " + ie);
      } catch (Exception e) {
          e.printStackTrace();
      } 
  }
  
  public static String MANUFACTURER() {
	  
	  // An empty string is returned when Build has no MANUFACTURER field.
	  String strValue = "";
      try {
          if (Parameters_Build_MANUFACTURER != null) {
        	  strValue = (String) Parameters_Build_MANUFACTURER.get(null);
          }
      } catch (IllegalArgumentException iae) {
          System.err.println("unexpected " + iae);
      } catch (IllegalAccessException ie) {
          System.err.println("unexpected " + ie);
      } catch (Exception e) {
          e.printStackTrace();
      } 
      
      return strValue;
  }
  
  public static File getExternalStoragePublicDirectory(String type) {
	  // The fallback is the type as a subdirectory of the external storage root, for example
	  // "Pictures" under it. It is built even when the platform method exists and is then replaced
	  // by that method's result.
	  File fValue = new File(Environment.getExternalStorageDirectory(), type);
	  
	  try {
	      if (Parameters_Environment_getExternalStoragePublicDirectory != null) {
	    	  // The method is static, so it is invoked with a null receiver.
	    	  fValue = (File) Parameters_Environment_getExternalStoragePublicDirectory.invoke( null, type);
          }
      } catch (InvocationTargetException ite) {
          /* unpack original exception when possible */
          Throwable cause = ite.getCause();
          if (cause instanceof RuntimeException) {
              throw (RuntimeException) cause;
          } else if (cause instanceof Error) {
              throw (Error) cause;
          } else {
              /* unexpected checked exception; wrap and re-throw */
              throw new RuntimeException(ite);
          }
      } catch (IllegalAccessException ie) {
          System.err.println("unexpected " + ie);
      } catch (Exception e) {
          e.printStackTrace();
      } 
	  
	  return fValue;
  }
  
  public static String DIRECTORY_PICTURES() {
	  
	  // This literal is the fallback when the constant is missing, so callers still get a
	  // directory name to pass to getExternalStoragePublicDirectory.
	  String strValue = "Pictures";
      try {
          if (Parameters_Environment_DIRECTORY_PICTURES != null) {
        	  strValue = (String) Parameters_Environment_DIRECTORY_PICTURES.get(null);
          }
      } catch (IllegalArgumentException iae) {
          System.err.println("unexpected " + iae);
      } catch (IllegalAccessException ie) {
          System.err.println("unexpected " + ie);
      } catch (Exception e) {
          e.printStackTrace();
      } 
      
      return strValue;
  }
}
