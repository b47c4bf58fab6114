/*
 * Stand-in for the AHBottomNavigation library (com.aurelhubert:ahbottomnavigation), which Maven
 * Central does not serve: one tab of the bottom bar, a title and an icon resource.
 */
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    public final String title;
    public final int drawableRes;
    /** The tab's own colour (0: the bar's colours). */
    public int color;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
