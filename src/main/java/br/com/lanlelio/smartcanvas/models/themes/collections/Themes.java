package br.com.lanlelio.smartcanvas.models.themes.collections;

import br.com.lanlelio.smartcanvas.models.themes.Theme;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The themes of settings/themes.json's "data" array. The default theme is the one marked
 * "default": true, else the first.
 */
public class Themes extends ArrayList<Theme> {

	private static final long serialVersionUID = -6968094839733453113L;

	private int mDefaultIndex;

	public Themes(final JSONArray themesJson) throws JSONException {
		for (int i = 0; i < themesJson.length(); i++) {
			final JSONObject themeJson = themesJson.getJSONObject(i);
			if (themeJson.optBoolean("default")) {
				mDefaultIndex = size();
			}
			add(new Theme(themeJson));
		}
	}

	/**
	 * Null when there is no theme.
	 */
	public Theme getDefaultTheme() {
		return isEmpty() ? null : get(mDefaultIndex);
	}
}
