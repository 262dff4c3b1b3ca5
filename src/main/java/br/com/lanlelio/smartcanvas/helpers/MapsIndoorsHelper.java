/*
 * Builds a bottom-sheet menu of possible route start points; picking one opens the indoor map
 * activity, which receives that start point and the given destination id. Each item's id is the
 * hashCode of its location id, and the click listener maps that number back to a location through
 * the manager. The method returns null when the manager has no locations, so callers must check
 * before showing the menu.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.MapsIndoorsActivity;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.managers.MapsIndoorsManager;

import com.cocosw.bottomsheet.BottomSheet;
import com.zendabex.models.Location;

import java.util.List;

public class MapsIndoorsHelper {
	public static BottomSheet getLocationsMenu(final BaseActivity activity, final String destinationLocationId) {
		List<Location> locations = MapsIndoorsManager.getInstance().getAvailableInitialLocations();
		if (locations == null || locations.size() == 0) return null;
		BottomSheet.Builder builder = new BottomSheet.Builder(activity).title(R.string.title_route_start_point)
			.listener(new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// The which value is the item id given to sheet below, that is, the location
					// id's hashCode. An unresolved lookup shows a retry message instead of
					// navigating.
					Location location = MapsIndoorsManager.getInstance().getLocationByHashedCodeId(which);
					if (location == null) {
						activity.showSnackbar(R.string.general_error_try_again);
					} else {
						Intent intent = MapsIndoorsActivity.newIntent(activity, location,
							destinationLocationId, activity.getClass().getName());
						// Records the calling activity's class name under the support library's
						// parent-activity key, in addition to the argument passed to newIntent.
						intent.putExtra("android.support.PARENT_ACTIVITY", activity.getClass().getName());
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				}
			});
		Drawable locationIcon = ContextCompat.getDrawable(activity, R.drawable.ic_my_location_black);
		for (int i = 0; i < locations.size(); i++) {
			Location location = locations.get(i);
			// Every item shares one icon instance, which is loaded once before the loop.
			builder.sheet(location.getId().hashCode(), locationIcon, location.getName());
		}
		return builder.build();
	}
}
