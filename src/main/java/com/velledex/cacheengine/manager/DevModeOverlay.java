/*
 * Draws a small translucent text label over other windows. Constructing a DevModeOverlay attaches
 * it to the given WindowManager at once. The nested DevModeOverlayService creates one in the
 * bottom-left corner when started and removes it when destroyed. setFragment keeps indexed text
 * pieces in a map, guarded by the map's own lock.
 */
package com.velledex.cacheengine.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.prefs.Diagnostics;

import java.util.HashMap;
import java.util.Map;

/**
 * Overlay class that is used for dev mode
 */
public class DevModeOverlay extends AppCompatTextView
{
	public Map<Integer, String> fragments = new HashMap<>();

	public DevModeOverlay(final Context context, final WindowManager manager, final int x, final int y, final int gravity)
	{
		super(context);
		this.setText("GO VANTIX!!");
		// From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY, so TYPE_SYSTEM_ALERT is
		// kept for older releases only.
		final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		// FLAG_NOT_FOCUSABLE keeps key input going to the window underneath, and TRANSLUCENT lets
		// the half-transparent background show through.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = gravity;
		params.x = x;
		params.y = y;
		// Padding and colours are set after the view is attached and apply to the live overlay.
		manager.addView(this, params);
		this.setPadding(10, 0, 10, 0);
		this.setBackgroundColor(Color.parseColor("#80000000"));
		this.setTextColor(Color.GREEN);
		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
	}

	public static class DevModeOverlayService extends Service
	{
		public WindowManager windowManager;

		public TextView overlayView;

		@Override
		public IBinder onBind(final Intent intent)
		{
			// Returning null means the service can only be started, not bound.
			return null;
		}

		@Override
		public void onCreate()
		{
			super.onCreate();

			this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			// Offsets of 0 with BOTTOM|LEFT gravity pin the label to the bottom-left corner.
			this.overlayView = new DevModeOverlay(this, this.windowManager, 0, 0, Gravity.BOTTOM | Gravity.LEFT);

		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			if (this.overlayView != null)
			{
				this.windowManager.removeView(this.overlayView);
			}

		}
	}

	public void setFragment(final int index, final String info)
	{

		// HashMap is not thread-safe, so every change locks the map itself.
		synchronized (this.fragments)
		{
			try
			{
				// A null info deletes the entry for that index; anything else adds or replaces it.
				// Because the map is keyed by Integer, index is boxed as a key and is not a list
				// position.
				if (null == info)
				{
					this.fragments.remove(index);
				}
				else
				{
					this.fragments.put(index, info);
				}
			}
			catch (final IndexOutOfBoundsException ex)
			{
				Diagnostics.assertWithMessage(false, "not possible");
			}
		}
	}
}
