/*
 * Runnable that paints the screen's footer label with a hex color string; the string is parsed
 * only when run is called, so a malformed value fails at that point.
 */
package app.welviza;

import android.graphics.Color;

public class FooterColorUpdater implements Runnable
{
    public final WelviZaScreen owner;
    public final String colorHex;

    public FooterColorUpdater(WelviZaScreen owner, String footerColor)
    {
        this.owner = owner;
        this.colorHex = footerColor;
    }

    @Override
    public void run()
    {
        owner.footerLabel.setBackgroundColor(Color.parseColor(colorHex));
    }
}
