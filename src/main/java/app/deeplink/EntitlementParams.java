/*
 * Plain holder for the four registration strings that the handlers build from links and pass to
 * the session for saving.
 */
package app.deeplink;

public class EntitlementParams {

    public String apiDomain;
    public String regId;
    public String entCode;
    public String devId;

    public EntitlementParams() { }
    /**
     * The other three fields become empty strings, whereas the no-argument constructor leaves all
     * four null.
     */
    public EntitlementParams(String entcode) {
        this.apiDomain = "";
        this.regId = "";
        this.entCode = entcode;
        this.devId = "";
    }
    public EntitlementParams(String apiDomain, String regId, String entCode, String devId) {
        this.apiDomain = apiDomain;
        this.regId = regId;
        this.entCode = entCode;
        this.devId = devId;
    }
}
