/*
 * Sends license requests to a management console through an MmcClient and turns the JSON replies
 * into ClientMessage objects and License lists. getLicenses3 and updateExpiration each get a
 * header map from MessageParamBuilder, add their own headers and call sendMessage. sendMessage
 * checks the MMC address and the agent guid, sends the request, tries once more after a 504 or a
 * null reply, and passes a 200 JSON reply to parseResponse. encodePurchases and attachPurchases
 * serialize purchase lists into a UTF-8 JSON body and add the matching content headers to the same
 * map.
 */
package agent.license.message;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;

import app.console.MmcClient;
import app.json.JsonValue;
import app.json.tree.GsonJsonMapper;
import app.json.tree.JsonObjectNode;
import app.license.License;
import app.prefs.PrefKey;
import app.prefs.PreferencesApi;
import app.logging.LoggerProvider;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class LicenseMessageClient {

    /**
     * One static codec serves every instance: parseResponse uses it to read replies, and
     * encodePurchases uses its gson field to write request bodies.
     */
    public static final GsonJsonMapper jsonCodec = new GsonJsonMapper();

    public static final Logger logger = LoggerProvider.INSTANCE.loggerFactory.getLogger(LicenseMessageClient.class.getSimpleName());

    public MessageParamBuilder paramBuilder;
    public PreferencesApi settings;
    /**
     * Passed to buildParamMap; when true, that call first waits for an agent guid to be stored
     * before it builds the headers.
     */
    public final boolean waitForGuid;

    public final MmcClient connection;

    public final String productId;

    public LicenseMessageClient(String productId, MessageParamBuilder paramBuilder, PreferencesApi settings, boolean wait, MmcClient connection) {
        this.productId = productId;
        this.paramBuilder = paramBuilder;
        this.settings = settings;
        this.waitForGuid = wait;
        this.connection = connection;
    }

    @SuppressWarnings("unchecked")
    public static ClientMessage<?> parseResponse(ClientControlMessage response, String messageType) {
    // messageType selects the item class from ClientControlMessage.messageClasses, and the
    // itemList entries below are parsed as that class.
    final Class itemClass = ClientControlMessage.messageClasses.get(messageType);

    final JsonObjectNode jo = (JsonObjectNode) jsonCodec.parseTree(response.getContentText());

        // error
        String error = null;
        // Any RuntimeException while reading the "error" field is logged and leaves error as null.
        try {
            error = jo.get("error").toString();
        } catch (RuntimeException ex) {
            logger.debug("JSON Parsing: error is null");
        }

        ClientResult clientResult = null;
        try {
            // clientResult must be a string that names a ClientResult constant; a missing field, a
            // value of another type or an unknown name leaves clientResult null.
            JsonValue clientResultString = (JsonValue) jo.get("clientResult");
            clientResult = ClientResult.valueOf(clientResultString.asString());
            logger.warn("clientResult: {}", clientResult.toString());
        } catch (RuntimeException ex) {
            logger.warn("JSON Parsing: ClientResult");
        }

        List<?> itemList = null;

        // With null or empty content, itemList stays null, which sendMessage reports as "No Items
        // found".
        if (response.getContentText()!= null && !response.getContentText().isEmpty()) {
            try {
                // The content is parsed a second time to reach the raw jsonObject. String.valueOf
                // turns a null lookup into the text "null", so a missing itemList and a JSON null
                // both take the empty-list branch.
                String itemListString = String.valueOf(((app.json.tree.JsonObjectNode) jsonCodec.parseTree(response.getContentText())).jsonObject.get("itemList"));

                if (itemListString != null && !itemListString.equalsIgnoreCase("null")) {
                    itemList = jsonCodec.parseList(itemListString, itemClass);
                } else {
                    itemList = new ArrayList();
                }
                logger.warn("{} itemList size: {}", messageType, itemList.size());
            } catch (Exception ex) {
                // Any failure while parsing items resets itemList to null, so callers see it the
                // same way as a reply with no items.
                logger.warn("itemList Parse Exception: ", ex);
                itemList = null;
            }
        }
        // error, clientResult and itemList are filled independently, and any of them may be null.
        return new ClientMessage(error, clientResult, itemList);
    }

    /**
     * response[0] is an out-parameter that receives the last non-null raw reply. The method
     * returns a parsed message only for a 200 "application/json" reply whose items are null or
     * whose result is null or SUCCESSFUL. It returns a message with the text "MMC Disabled" when
     * no address is set, and null in every other case. The MMC address is read from the settings
     * argument, not from the field.
     */
    public ClientMessage<?> sendMessage(ClientControlMessage[] response, Map<String, String> nameValuePairMap, String messageType, byte[] content, PreferencesApi settings, Logger alogger) {
        ClientControlMessage result;

        ClientMessage<?> clientMessage = null;

        /*************************************************************
         MMC Disabled, no need to continue
         *************************************************************/
        String serverUrl = settings.getString(PrefKey.MMC_ADDRESS);
        // An empty address returns at once, with no network call and only the error text set.
        if (serverUrl.isEmpty()) {
            alogger.debug("doClientMessage - MMC DISABLED");
            clientMessage = new ClientMessage("MMC Disabled", null, null);
            return clientMessage;
        }

        String agentGuid = nameValuePairMap.get(AgentRequestHeader.AGENT_GUID.getToken());

        alogger.warn("doClientMessage agentGuid: {} messageType: {}", agentGuid, messageType);

        // "0" is the fallback that MessageParamBuilder stores when no agent guid is saved, so such
        // a device never sends the request.
        if (agentGuid != null && !agentGuid.equals("0")) {

            // There are at most two attempts: only a 504 or a null reply lets the loop go round
            // again, and every other outcome breaks.
            for (int i = 0; i < 2; i++) {

                try {

                    alogger.debug("i: {}", i);
                    if (content != null) {
                        alogger.warn("blob size: " + content.length);
                    }
                    alogger.warn("nameValuePairMap size: " + nameValuePairMap.size());

                    result = connection.sendClientMessageLogged(messageType, nameValuePairMap, content, true, settings, alogger);

                    //If there are no problems with the connection
                    if (result != null) { //continue with processing response content
                        // Overwritten on every non-null reply, so after a 504 retry it holds the
                        // second reply.
                        response[0] = result;
                        String responseCode = result.getResponseCode();

                        // A missing response code stops without a retry, and the method returns
                        // null.
                        if (responseCode == null || responseCode.equals("")) {
                            alogger.error("ERROR: Missing responseCode.");
                            break;
                        } else if (responseCode.equals("504")) { // gateway timeout, resend
                            alogger.warn("responseCode was 504.");

                        } else if (responseCode.equals("200")) {
                            // The content type must equal "application/json" exactly; any other
                            // value is logged and leaves the result null.
                            String contentType = result.getContentType();

                            /*************************************************************
                             If message response contains JSON data
                             *************************************************************/
                            if (contentType.equals("application/json")) {

                                alogger.warn("Got client msg: type: {} responseCode: {}", messageType, result.getResponseCode());

                                clientMessage = parseResponse(result, messageType);

                                // The message is still returned when items are null, even if
                                // clientResult reports a failure.
                                if (clientMessage.getItemList() == null) {
                                    alogger.warn("No Items found...");
                                } else if (clientMessage.getClientResult() == null || clientMessage.getClientResult().equals(ClientResult.SUCCESSFUL)) {

                                } else {
                                    // Items were parsed but the result is not SUCCESSFUL, so the
                                    // parsed message is dropped and the caller gets null.
                                    alogger.error("clientMessage error: {}", clientMessage.getError());
                                    clientMessage = null;
                                }
                            } else {
                                alogger.error("Invalid content type =" + contentType);
                            }
                            break; //break if recovered any responseCode
                        } else {
                            alogger.error("Exception on server side, error code: " + responseCode);
                            break;
                        }
                    } else {
                        alogger.error("ClientControlMessage is null but shouldn't be.");
                    }

                } catch (Exception e) {
                    // Any exception ends the attempts; clientMessage is only set just before a
                    // break, so it is still null here.
                    alogger.error("error for Class.forName " + e);
                    e.printStackTrace();
                    break;
                }
            }

            return clientMessage;

        } else {
            alogger.warn("no agent guid found");
            return null;
        }
    }

    /**
     * A null list is replaced by a list with one default Purchase, so the body always carries an
     * itemList. Returns the JSON as UTF-8 bytes, or null if serialization gives null.
     */
    public final byte[] encodePurchases(List<Purchase> purchaseItems) throws IOException {
        ClientMessage clientMsg = new ClientMessage();

        if(purchaseItems == null) {

            List<Purchase> purchases = new ArrayList();
            Purchase purchase = new Purchase();
            purchases.add(purchase);
            purchaseItems = purchases;
        }

        clientMsg.setItemList(purchaseItems);

        //Serialize to JSON
        String jsonStr = jsonCodec.gson.toJson(clientMsg);

        byte[] sendBytes = null;

        if (jsonStr != null) {

            logger.info("encodePurchases JSON=" + jsonStr);

            sendBytes = jsonStr.getBytes(Charset.forName("UTF-8"));
        }

        // The data/bytes to POST
        return sendBytes;
    }

    /**
     * When encoding fails, the error is logged, null is returned and the map is left unchanged.
     * Otherwise contentLength is the byte count of the UTF-8 body, which can differ from its
     * character count.
     */
    public final byte[] attachPurchases(List<Purchase> purchaseItems, Map<String, String> nameValuePairMap) {

        byte[] sendBytes = null;
        try {
            sendBytes = encodePurchases(purchaseItems);
        } catch (IOException e) {
            logger.error("could not encode purchases ", e);
        }

        // The POST headers
        if (sendBytes != null) {
            nameValuePairMap.put("contentType", "application/json");
            nameValuePairMap.put("contentLength", String.valueOf(sendBytes.length));
        }

       return sendBytes;

    }

    /**
     * Returns null when the header map cannot be built, when sendMessage returns null, when
     * itemList is null or empty, or as soon as any item fails licenseIsValid, so one invalid item
     * discards the whole list. Items of any class other than ProductLicenseForClient are logged
     * and skipped.
     */
    public List<License> getLicenses3(String productId) {
        logger.debug("getLicenses()");

        ClientControlMessage[] response = new ClientControlMessage[1];

        Map<String, String> nameValuePairMap = null;

        try {
            nameValuePairMap = paramBuilder.buildParamMap(waitForGuid);
        }catch (Exception e) {
            logger.error("getBasicParameterMap error: " + e);
            return null; //Indicates we could not create a valid request
        }

        // Uses the productId argument, not the field of the same name.
        nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);

        includeInvisibleLicenses(nameValuePairMap);

        logger.warn("getLicense, nameValuePairMap: {}", nameValuePairMap);

    ClientMessage<?> clientMessage = sendMessage(response, nameValuePairMap, "getActiveLicense", null, settings, logger);

        ArrayList<License> licenses = null;
        if (clientMessage != null && clientMessage.getItemList() != null) {
            if (clientMessage.getItemList().size() > 0) {
                licenses = new ArrayList<License>();
            } else {
                logger.warn("No Licenses for Client.");
            }

            for (int i = 0; i < clientMessage.getItemList().size(); i++) {
                if (clientMessage.getItemList().get(i) instanceof ProductLicenseForClient) {
                    ProductLicenseForClient item = (ProductLicenseForClient) clientMessage.getItemList().get(i);
                    if (!item.licenseIsValid()) return null;

                    // Each License gets the grace period stored under BILLING_SUB_GRACE_PERIOD_MS.
                    licenses.add(new License(item, settings.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS)));
                } else {
                    logger.error("Invalid class expected: ProductLicenseForClient was: "
                            + clientMessage.getItemList().get(i).getClass().getName());
                }
            }
        }

        return licenses;
    }

    /**
     * Changes the given map in place and returns that same map, so callers can ignore the return
     * value.
     */
    public final Map<String, String> includeInvisibleLicenses(Map<String, String> nameValuePairMap) {
        nameValuePairMap.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE.getToken(), "TRUE");
        return nameValuePairMap;
    }

    /**
     * Sends a changeExpDate request, with expiryMillis as a decimal string, for the license's
     * product and id. The log shows the license's current expirationDate, not the new value.
     */
    public boolean updateExpiration(License license, long expiryMillis) {

        logger.warn("updateExpiration: {} {}", license.licenseId, license.expirationDate);

        ClientControlMessage[] response = new ClientControlMessage[1];

        Map<String, String> nameValuePairMap = null;

        try {
            nameValuePairMap = paramBuilder.buildParamMap(waitForGuid);
        } catch (Exception e) {
            logger.error("getBasicParameterMap error: " + e);
            return false;
        }

        nameValuePairMap.put(AgentRequestHeader.PRODUCT_ID.getToken(), license.productId);
        nameValuePairMap.put(AgentRequestHeader.LICENSE_ID.getToken(), license.licenseId);
        nameValuePairMap.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE.getToken(), String.valueOf(expiryMillis));

        includeInvisibleLicenses(nameValuePairMap);

    ClientMessage<?> clientMessage = sendMessage(response, nameValuePairMap, "changeExpDate",  null, settings, logger);

        // true only when the reply carries clientResult SUCCESSFUL; a 200 reply with no
        // clientResult, which sendMessage still returns, counts as failure.
        return clientMessage !=null && clientMessage.getClientResult() != null && clientMessage.getClientResult().equals(ClientResult.SUCCESSFUL);
    }

}
