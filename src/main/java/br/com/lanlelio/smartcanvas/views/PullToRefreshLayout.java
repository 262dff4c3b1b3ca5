package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import br.com.lanlelio.smartcanvas.models.themes.Theme;

/**
 * Pull-to-refresh container of the card lists, with its spinner colored from the theme.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The spinner cycles between the accent color and the primary color. A null theme leaves the
     * current colors.
     */
    public void setTheme(Theme theme) {
        if (theme != null) {
            setColorSchemeColors(theme.getAccentColor().getColor(),
                    theme.getPrimaryColorFromHue(Theme.Hue.N500).getColor());
        }
    }
}
