package br.com.lanlelio.smartcanvas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.ResizableNavigationView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;

import standin.Device;
import standin.StandInServer;

/** The theme from settings/themes.json on the toolbar, the tabs, the drawer menu and the toolbar's menu icons. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void themeFromSettingsColoursToolbarTabsAndMenus() throws Exception {
        JSONObject theme = new JSONObject(new String(RuntimeEnvironment.getApplication().getAssets()
                .open("settings/themes.json").readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").getJSONObject(0);
        try (StandInServer server = Device.setUp("ana.silva@company.example")) {
            LoginActivityTest.freshSession();
            CardsListActivity list = Device.signIn();
            ToolbarView toolbar = list.getToolbarView();
            assertEquals(Color.parseColor(theme.getString("toolbar")), ((ColorDrawable) toolbar.getBackground()).getColor());
            // the schedule's day tabs, in the tab bar colour (a filter over the tabs' background)
            View tabs = list.getTabLayout();
            assertTrue(tabs.isShown());
            assertEquals(filter(Color.parseColor(theme.getString("tabbar"))), tabs.getBackground().getCurrent().getColorFilter());
            // the drawer menu in the menu bar colour, its items in that colour's contrast
            ResizableNavigationView drawer = (ResizableNavigationView) list.findViewById(R.id.menu_drawer);
            assertEquals(Color.parseColor(theme.getString("menubar")), ((ColorDrawable) drawer.getBackground()).getColor());
            assertEquals(drawer.getContrast().getContrastColor(ResizableNavigationView.getDefaultViewType(drawer)),
                    drawer.getItemTextColor().getDefaultColor());

            // the toolbar's menu: icons in the toolbar's contrast colour
            Menu menu = Shadows.shadowOf(list).getOptionsMenu();
            assertEquals(filter(contrast(toolbar, ToolbarView.getDefaultViewType(toolbar))), menu.findItem(R.id.action_menu_search).getIcon().getColorFilter());

            // a card's details: the like and bookmark icons are their selectors' icons, in that colour (not blank)
            card(list.getWindow().getDecorView()).findViewById(R.id.card_view_container).performClick();
            CardsDetailsActivity details = Device.next(list, CardsDetailsActivity.class);
            Menu actions = Shadows.shadowOf(details).getOptionsMenu();
            Device.waitUntil("the like item", () -> actions.findItem(R.id.action_like).isVisible());
            // not liked yet: the normal icon; bookmarked: the highlighted one
            ToolbarView bar = details.getToolbarView();
            assertIcon(actions.findItem(R.id.action_like).getIcon(), R.drawable.ic_card_like_off, contrast(bar, ToolbarView.getDefaultViewType(bar)));
            assertIcon(actions.findItem(R.id.action_pin).getIcon(), R.drawable.ic_card_pin_on, contrast(bar, ToolbarView.getCheckedViewType(bar)));
        }
    }

    private static int contrast(ToolbarView toolbar, Theme.ViewType type) {
        return toolbar.getContrast().getContrastColor(type);
    }

    /** The picture of the item's selector for its state (on: a highlighted state's; else the normal one), tinted. */
    private static void assertIcon(Drawable icon, int picture, int color) {
        assertTrue(String.valueOf(icon), icon instanceof BitmapDrawable);
        assertEquals(picture, Shadows.shadowOf(((BitmapDrawable) icon).getBitmap()).getCreatedFromResId());
        assertEquals(color, ((PorterDuffColorFilter) icon.getColorFilter()).getColor());
    }

    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private static CardView card(View view) {
        if (view instanceof CardView) {
            return (CardView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CardView found = card(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
