package app.support.ui.text;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.velledex.common.config.LocalizedTextConfig;

/**
 * Puts the configured (localized) texts on screen labels.
 */
public final class FormatHelper {

    private FormatHelper() {
    }

    /** Sets the label's text to the configured text for the key. */
    public static void setLabelText(LocalizedTextConfig.CustomizableStrings key, TextView view) {
        view.setText(LocalizedTextConfig.get(key.name()));
    }

    public static void applyConfigText(LocalizedTextConfig.CustomizableStrings key, TextView view) {
        setLabelText(key, view);
    }

    /** Sets the configured text for the key as HTML, with its links clickable. */
    public static void setLinkedText(LocalizedTextConfig.CustomizableStrings key, TextView view) {
        String text = LocalizedTextConfig.get(key.name());
        view.setText(text == null ? null : Html.fromHtml(text));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** The pieces joined in order. */
    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
