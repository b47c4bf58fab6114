/*
 * Builds a notification message from a JSON node by copying the title, description, icons, Android
 * flags and a sound switch out of an object node. Any other kind of node leaves every field at its
 * default.
 */
package f.g.notification;

import app.logging.LoggerProvider;
import app.json.JsonNode;
import app.json.JsonObjectNode;
import app.json.JsonValue;

import org.slf4j.Logger;

public class UserMessage {

    public int flagsAndroid;
    public int iconIos;
    public int iconAndroid = 0;
    public String title;
    public String description;
    public boolean playSound;

    public final static Logger log = LoggerProvider.INSTANCE.loggerFactory.getLogger(UserMessage.class.getName());
    public UserMessage(JsonNode node) {
        if (node.isObject()) {
            JsonObjectNode dm = (JsonObjectNode) node;
            JsonNode desc = dm.get("description");
            if(desc.isValue()) {
                description = ((JsonValue) desc).asString();
            }
            JsonNode title = dm.get("title");
            if(title.isValue()) {
                this.title = ((JsonValue) title).asString();
            }

            // Each get below returns null for a missing key, so the isValue call that follows
            // throws and the catch logs a warning. Fields assigned before that point keep their
            // values, while the later ones stay 0 or false.
            try {
                JsonNode flagsAndroid = dm.get("flagsAndroid");
                if(flagsAndroid.isValue()) {
                    // asInt gives 0 for any value not typed as an integer, so such a value stores
                    // 0 here.
                    this.flagsAndroid = ((JsonValue) flagsAndroid).asInt();
                }
                JsonNode flagsIos = dm.get("flagsIos");
                if(flagsIos.isValue()) {
                    int flagsI = ((JsonValue) flagsIos).asInt();
                }
                JsonNode iconAndroid = dm.get("iconAndroid");
                if(iconAndroid.isValue()) {
                    this.iconAndroid = ((JsonValue) iconAndroid).asInt();
                }
                JsonNode iconIos = dm.get("iconIos");
                if(iconIos.isValue()) {
                    this.iconIos = ((JsonValue) iconIos).asInt();
                }

                JsonNode playSound = dm.get("playSound");
                if(playSound.isValue()) {
                    this.playSound = ((JsonValue) playSound).asBoolean();
                }
            } catch (Exception e) {
                log.warn("FCM: usrmsg parsing failed: {}", e);
            }
        }
    }
}
