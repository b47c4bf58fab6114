package app.requestid;

import android.content.Context;

import com.velledex.cacheengine.manager.ServiceManager;

import app.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * 
 * Message format contains: url,cacheable
 * 
 */
public class RequestTag {
  public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(RequestTag.class.getSimpleName());
  
  public String url;
  public Integer requestId; 
  public boolean cacheable = false;
  
  public static RequestTag parse(String rawTag) {
    // Splits on every comma, so a url that contains a comma shifts the fields and the cacheable
    // flag is read from part of the url.
    String[] split = rawTag.split(",");
    
    RequestTag tag = new RequestTag();

    // With fewer than two fields the tag stays empty: url null, cacheable false, requestId null.
    if(split.length >= 2) {
      tag.url = split[0];
      tag.cacheable = Boolean.valueOf(split[1]);
      // A request id is read only when there are exactly three fields; any extra field drops it.
      if(split.length == 3) {
        try {
          tag.requestId = Integer.parseInt(split[2]);
        } catch(NumberFormatException nfe) {
          logger.warn("Invalid request ID: " + split[2]);
        }
      }
    }
    
    return tag;
  }
  
  /**
   * The sent tag always carries cacheable=false, so the message reads "url,false" or
   * "url,false,id".
   */
  public static void send(Context context, int msg, String url, Integer tag) {
    RequestTag sendTag = new RequestTag();
    sendTag.url = url;
    if (tag != null) {
      sendTag.requestId = tag;
    }

    ServiceManager.sendCommandExtra(context, msg, "string", sendTag.toString());
  }
  
  /**
   * Formats the url and the cacheable flag as "url,cacheable".
   */
  public final String formatBase() {
    return url + "," + Boolean.toString(cacheable);
  }
  
  /**
   * Produces the format parse reads back: "url,cacheable" plus ",requestId" when an id is set.
   */
  @Override
  public String toString() {
    if(requestId == null) {
      return formatBase();
    } else {
      return formatBase() + "," + requestId.toString();
    }
  }
}
