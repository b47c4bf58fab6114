package com.velledex.cacheengine.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One feature row of the front screen: the feature's icon, its title, a description line under
 * the title and an arrow to the feature's own screen.
 */
public class WelviZaButton extends LinearLayout {

    public final ImageView icon;
    public final TextView title;
    public final TextView description;
    public final TextView nextItem;
    public boolean featureEnabled;

    public WelviZaButton(Context context) {
        // Rows built in code pass no attributes.
        this(context, null);
    }

    public WelviZaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        title = new TextView(context);
        description = new TextView(context);
        texts.addView(title);
        texts.addView(description);
        // Width 0 with weight 1 gives the text column all the space left, which keeps the arrow at
        // the right edge.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        nextItem = new TextView(context);
        nextItem.setText(">");
        addView(nextItem, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void set(int iconId, String titleText, String descriptionText) {
        setIcon(iconId);
        title.setText(titleText);
        setDescription(descriptionText);
    }

    public void setIcon(int iconId) {
        icon.setImageResource(iconId);
    }

    public void setDescription(String text) {
        description.setText(text);
        // GONE rather than INVISIBLE, so without a description the row shrinks to the title alone;
        // null and empty text are treated alike.
        description.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    /** Takes the colour as a hex string such as "#FFFFFF". */
    public void setBackgroundColor(String colorHex) {
        // Color.parseColor takes #RRGGBB or #AARRGGBB and throws IllegalArgumentException on
        // anything it cannot parse.
        setBackgroundColor(Color.parseColor(colorHex));
    }

    /** The title reads dark while the feature is on and grey while it is off. */
    public void setTitleColor(boolean on) {
        title.setTextColor(on ? Color.BLACK : Color.GRAY);
    }

    public void setFeatureEnabled(boolean enabled) {
        featureEnabled = enabled;
        // The selected state reaches the children too, so state-list drawables and colours can
        // show it.
        setSelected(enabled);
    }

    public void setNextItemVisible(boolean visible) {
        nextItem.setVisibility(visible ? VISIBLE : View.GONE);
    }
}
