package br.com.lanlelio.smartcanvas.exceptions;

/**
 * Thrown when a screen needs the theme and none is loaded yet.
 */
public class ThemeNotLoadedException extends RuntimeException {

    private static final long serialVersionUID = 2984436377913571409L;

    /**
     * @param themeIsNotReady true when the check found no current theme; it goes into the message.
     */
    public ThemeNotLoadedException(boolean themeIsNotReady) {
        super("Theme not loaded (not ready: " + themeIsNotReady + ")");
    }
}
