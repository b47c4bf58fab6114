/*
 * Base application that installs multidex and secondary dexes when its context attaches. In
 * onCreate it registers itself as the shared context, clears a preferences filename and a platform
 * flag, applies StrictMode policies if the subclass asks, and builds the cache root. Only then
 * does it call the subclass hook onAppInitialized.
 */
package com.velledex.cacheengine;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import app.di.AppContextHolder;
import app.di.MelvinorModule;
import app.di.ValueHolder;
import app.prefs.PlatformFlags;

import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.STACK_TRACE, ReportField.LOGCAT },
		formKey = "",
		mailTo = "problemreport.mobile@example.com"
	)
abstract public class WelviZaApplication extends Application implements ValueHolder
{
	public MelvinorModule cacheRoot;
	public Object initLock = new Object();

	@Override
	public void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		MultiDex.install(this);
		// Install the secondary dexes before any classes from them are loaded.
		CacheUtilities.installSecondaryDexes(base);
	}

	@Override
	public void onCreate()
	{
		// Sets the context while holding initLock, so code that locks the same object sees it set.
		synchronized (initLock)
		{
			AppContextHolder.INSTANCE.setContext(this);
		}
		CacheUtilities.MELVINOR_SHAREDPREFS_FILENAME = null;
		PlatformFlags.enabledFlag = false;
		if (isStrictModeEnabled())
		{
			StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectNetwork().detectCustomSlowCalls().penaltyLog().penaltyFlashScreen();
			// detectUnbufferedIo exists only from API level 26, so older devices skip it.
			if (Build.VERSION.SDK_INT >= 26)
			{
				builder.detectUnbufferedIo();
			}
			StrictMode.setThreadPolicy(builder.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().build());
		}
		super.onCreate();
		// cacheRoot is assigned after super.onCreate and before the hook, so onAppInitialized can
		// rely on it.
		cacheRoot = CacheUtilities.initApplication(this);
		onAppInitialized();
	}

	abstract public boolean isStrictModeEnabled();
	abstract public void onAppInitialized();
}
