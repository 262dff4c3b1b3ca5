/*
 * Holds a rule list together with icon paths, and loads icon bitmaps from a file path or from app
 * assets at double their decoded size.
 */
package com.zendabex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.InputStream;

public class LocationDisplayRuleset {
	private LocationDisplayRules displayRules;
	private String iconBaseUrl;
	private String localPath;

	public LocationDisplayRuleset() {
		displayRules = new LocationDisplayRules();
	}

	public LocationDisplayRules getDisplayRules() {
		return displayRules;
	}

	public void setDisplayRules(LocationDisplayRules displayRules) {
		this.displayRules = displayRules;
	}

	/**
	 * Gives each rule whose icon path occurs within fileName the bitmap at localPath + iconPath +
	 * ".png".
	 */
	private void setIcon(String fileName) {
		for (int i = 0; i < displayRules.size(); i++) {
			LocationDisplayRule r = displayRules.get(i);
			if (fileName.contains(r.getIconPath())) {
				r.setIcon(getLocalBitmap(localPath + r.getIconPath() + ".png"));
			}
		}
	}

	/**
	 * Any failure yields null. That includes undecodable data: decodeStream returns null and
	 * getWidth then throws. A 24x24 image comes back as 48x48.
	 */
	public Bitmap getLocalBitmap(String url) {
		try (FileInputStream fis = new FileInputStream(url)) {
			Bitmap bd = BitmapFactory.decodeStream(fis);
			bd = Bitmap.createScaledBitmap(bd,
					bd.getWidth() * 2,
					bd.getHeight() * 2, true);
			return bd;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap getAssetBitmap(String url, Context c) {
		try (InputStream inputStream = c.getAssets().open(url)) {
			Bitmap bd = BitmapFactory.decodeStream(inputStream);
			bd = Bitmap.createScaledBitmap(bd,
					bd.getWidth() * 2,
					bd.getHeight() * 2, true);
			return bd;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
