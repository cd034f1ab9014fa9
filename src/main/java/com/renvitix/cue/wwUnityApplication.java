/*
 * Application subclass that initializes WWSignal with itself, turns off the base class's
 * auto-connect manager start, and enables WebView debugging in debuggable builds.
 */
package com.renvitix.cue;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.KITKAT;

import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.libraries.chrome.signal.WWSignal;

public class wwUnityApplication extends WWApplication {
  @Override
  public void willCreateApplication() {
    WWSignal.initialize(this);
  }

  @Override
  public void onCreate() {
    // The flag is set before super.onCreate() so the value is already in place while the base
    // onCreate runs.
    startAutoConnectManagerOnCreate = false;
    super.onCreate();

    if (SDK_INT >= KITKAT) {
      if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
        WebView.setWebContentsDebuggingEnabled(true);
      }
    }
  }
}
