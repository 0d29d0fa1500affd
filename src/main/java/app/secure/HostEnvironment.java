/*
 * Services that the secure key code needs from the hosting app: the application, logging and error
 * reporting, feature, support and registration checks, the platform accessor, the key bytes,
 * main-thread execution and error mapping.
 */
package app.secure;

import IBKeyApi.IPlatformAccessor;
import IBKeyApi.KeyCallbackError;
import IBKeyApi.PhoneType;

import android.app.Application;

import java.util.Map;

import keyerror.KeyErrorInfo;

public interface HostEnvironment {

  Application getApplication();

  void debug(String msg);

  String getPhoneTypeName(PhoneType phoneType);

  boolean isFeatureEnabled();

  boolean isSupported();

  IPlatformAccessor getPlatformAccessor();

  void err(String msg, Throwable t);

  void log(String msg);

  void log(String msg, boolean needAppend);

  boolean extLogEnabled();

  Map getProperties();

  String getSdkVersion();

  void runOnMainThread(Runnable r);

  String getAppVersion();

  boolean isRegistered();

  void setAccount(String account);

  byte[] getKey();

  void prepare();

  void reset();

  KeyErrorInfo mapError(KeyCallbackError e);

}
