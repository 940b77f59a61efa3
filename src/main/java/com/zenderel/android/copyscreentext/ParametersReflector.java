package com.zenderel.android.copyscreentext;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ParametersReflector {

  private static Method Parameters_Activity_overridePendingTransition;
  private static Method Parameters_PowerManager_isScreenOn;
  private static Field Parameters_Intent_FLAG_ACTIVITY_NO_ANIMATION;

  static {
    initCompatibility();
  }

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
  }

  public static Boolean isScreenOn(PowerManager powerManager) {
	  Boolean bValue = Boolean.TRUE;
	  
	  try {
	      if (Parameters_PowerManager_isScreenOn != null) {
	    	  bValue = (Boolean) Parameters_PowerManager_isScreenOn.invoke( powerManager);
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
	  
	  return bValue;
 }
  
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
	  
	  int iValue = 0;
      try {
          if (Parameters_Intent_FLAG_ACTIVITY_NO_ANIMATION != null) {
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
}
