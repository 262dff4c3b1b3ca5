/*
 * Wraps ThemeManager so callers can fetch or refresh the theme and get one result on the main
 * thread. Each request method clears the stored error, takes a snapshot of the current theme, and
 * queues at most one manager request when its condition holds. It then sizes a CountDownLatch to
 * the number of queued requests, runs them, and calls waitResponse. The helper is itself the
 * manager's callback: onSuccess and onError store the result and count the latch down. The waiter
 * reads mTheme and mException only after the latch opens, and each new call replaces those fields
 * and the latch.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;

import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.models.themes.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SettingsManagerHelper implements ThemeManager.ThemeManagerCallback {
	private ThemeManager mThemeManager;
	private CountDownLatch mCountDownLatch;
	private Theme mTheme;
	private Exception mException;

	public SettingsManagerHelper(Context context) {
		mThemeManager = ThemeManager.initAndGetInstance(context, false);
	}

	public boolean hasSettingPresent() {
		return mThemeManager.hasTheme();
	}

	public SettingsManagerHelper applyPendingSettingsIfAvailable() {
		mThemeManager.applyPendingTheme(true, true);
		return this;
	}

	/**
	 * Asks for a new theme whenever one exists, passing true to the manager. With no theme, the
	 * latch is zero and the callback receives null.
	 */
	public void updateSettingsIfPresent(final SettingsCallback callback) {
		List<Runnable> requests = new ArrayList<>(1);
		mException = null;
		mTheme = mThemeManager.getCurrentTheme();
		if (mTheme != null)
			requests.add(new Runnable() {
				@Override public void run() {
					mThemeManager.requestNewTheme(SettingsManagerHelper.this, true);
				}
			});
		mCountDownLatch = new CountDownLatch(requests.size());
		for (Runnable request : requests)
			request.run();
		waitResponse(callback);
	}

	/**
	 * Refreshes only a theme that exists and is not marked updated, passing false to the manager.
	 * Otherwise the callback gets the current theme as it is.
	 */
	public void updateSettingsIfNecessary(final SettingsCallback callback) {
		List<Runnable> requests = new ArrayList<>(1);
		mException = null;
		mTheme = mThemeManager.getCurrentTheme();
		if (mTheme != null && !mTheme.isUpdated())
			requests.add(new Runnable() {
				@Override public void run() {
					mThemeManager.requestNewTheme(SettingsManagerHelper.this, false);
				}
			});
		mCountDownLatch = new CountDownLatch(requests.size());
		for (Runnable request : requests)
			request.run();
		waitResponse(callback);
	}

	/**
	 * Retrieves a theme only when none exists; otherwise it reports the current theme unchanged.
	 */
	public void requestSettingsIfNotPresent(final SettingsCallback callback) {
		List<Runnable> requests = new ArrayList<>(1);
		mException = null;
		mTheme = mThemeManager.getCurrentTheme();
		if (mTheme == null)
			requests.add(new Runnable() {
				@Override public void run() {
					mThemeManager.retrieveTheme(SettingsManagerHelper.this, true, true);
				}
			});
		mCountDownLatch = new CountDownLatch(requests.size());
		for (Runnable request : requests)
			request.run();
		waitResponse(callback);
	}

	/**
	 * Retrieves a theme when none exists or the current one is not updated.
	 */
	public void requestSettingsIfNecessary(final SettingsCallback callback) {
		List<Runnable> requests = new ArrayList<>(1);
		mException = null;
		mTheme = mThemeManager.getCurrentTheme();
		if (mTheme == null || !mTheme.isUpdated())
			requests.add(new Runnable() {
				@Override public void run() {
					mThemeManager.retrieveTheme(SettingsManagerHelper.this, true, true);
				}
			});
		mCountDownLatch = new CountDownLatch(requests.size());
		for (Runnable request : requests)
			request.run();
		waitResponse(callback);
	}

	/**
	 * Falls back to the manager when no request has stored a theme yet.
	 */
	public Theme getCurrentTheme() {
		return mTheme != null ? mTheme : mThemeManager.getCurrentTheme();
	}

	private synchronized void countDown() {
		if (mCountDownLatch != null)
			mCountDownLatch.countDown();
	}

	private synchronized void waitResponse(final SettingsCallback callback) {
		if (mCountDownLatch != null) {
			AppHelper.runInBackgroundThread(new Runnable() {
				@Override public void run() {
					try {
						// The latch field is read when this thread runs, not when the thread is
						// created, so a newer call can swap it in the meantime.
						mCountDownLatch.await();
						AppHelper.runOnMainThread(new Runnable() {
							@Override public void run() {
								// An error takes priority, even if a theme was also stored.
								if (mException != null) {
									if (callback != null)
										callback.onError(mException);
								} else {
									if (callback != null)
										callback.onSuccess(mTheme);
								}
							}
						});
					} catch (final InterruptedException e) {
						AppHelper.runOnMainThread(new Runnable() {
							@Override public void run() {
								if (callback != null)
									callback.onError(e);
							}
						});
					}
				}
			});
		}
	}

	@Override public void onSuccess(Theme theme) {
		this.mTheme = theme;
		countDown();
	}

	@Override public void onError(Exception error) {
		this.mException = error;
		countDown();
	}

	public interface SettingsCallback {
		void onSuccess(Theme theme);

		void onError(Exception error);
	}
}
