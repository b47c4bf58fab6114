/*
 * Holds web-related settings: two DNS setting values with a key, one post-data string per mobile
 * platform, a test page URL, and four URLs seeded from the nested enum. Each field starts with a
 * default that its setter can replace on one instance. The enum supplies fixed URL defaults once
 * per instance, and validate adds no checks.
 */
package com.velledex.common.config.smf;

import com.velledex.common.config.MoboConfigBase;

public class SSWFWebConfig implements MoboConfigBase {
    private String dns_setting_sell = "Sell";
    private String dns_setting_do_not_sell = "DoNotSell";
    /**
     * The default key is a bracketed token, and nothing in this class reads or substitutes it, so
     * any use of it happens in callers.
     */
    private String dns_setting_key = "<dnsSetting>";
    /**
     * Both post-data defaults are ampersand-separated key=value pairs, and the Android and iOS
     * values share the Site and Brand pairs and differ only in Origin_URL.
     */
    private String post_data_android = "Origin_URL=com.examplevendor.northwind.securewifi&Site=NoSell_App&Brand=Northwind";
    private String post_data_ios = "Origin_URL=com.examplevendor.ios.Northwind-Secure-WiFi&Site=NoSell_App&Brand=Northwind";
    private String url_test_dns_page_url = "https://qlab02.carrier.example/dns";
    /**
     * The four URL fields copy the enum's value when the instance is created, so a later setter
     * call changes only this instance's field and never the enum constant.
     */
    private String url_terms_and_condition = SmfWebConnections.TERMS_AND_CONDITION.getUrl();
    private String url_privacy_center = SmfWebConnections.PRIVACY_CENTER.getUrl();
    private String url_do_not_sell = SmfWebConnections.DO_NOT_SELL.getUrl();
    private String url_privacy_policy = SmfWebConnections.PRIVACY_POLICY.getUrl();

    public String getDns_setting_do_not_sell() {
        return this.dns_setting_do_not_sell;
    }

    public String getDns_setting_key() {
        return this.dns_setting_key;
    }

    public String getDns_setting_sell() {
        return this.dns_setting_sell;
    }

    public String getPost_data_android() {
        return this.post_data_android;
    }

    public String getPost_data_ios() {
        return this.post_data_ios;
    }

    public String getUrl_do_not_sell() {
        return this.url_do_not_sell;
    }

    public String getUrl_privacy_center() {
        return this.url_privacy_center;
    }

    public String getUrl_privacy_policy() {
        return this.url_privacy_policy;
    }

    public String getUrl_terms_and_condition() {
        return this.url_terms_and_condition;
    }

    public String getUrl_test_dns_page_url() {
        return this.url_test_dns_page_url;
    }

    public void setDns_setting_do_not_sell(String dns_setting_do_not_sell) {
        this.dns_setting_do_not_sell = dns_setting_do_not_sell;
    }

    public void setDns_setting_key(String dns_setting_key) {
        this.dns_setting_key = dns_setting_key;
    }

    public void setDns_setting_sell(String dns_setting_sell) {
        this.dns_setting_sell = dns_setting_sell;
    }

    public void setPost_data_android(String post_data_android) {
        this.post_data_android = post_data_android;
    }

    public void setPost_data_ios(String post_data_ios) {
        this.post_data_ios = post_data_ios;
    }

    public void setUrl_do_not_sell(String url_do_not_sell) {
        this.url_do_not_sell = url_do_not_sell;
    }

    public void setUrl_privacy_center(String url_privacy_center) {
        this.url_privacy_center = url_privacy_center;
    }

    public void setUrl_privacy_policy(String url_privacy_policy) {
        this.url_privacy_policy = url_privacy_policy;
    }

    public void setUrl_terms_and_condition(String url_terms_and_condition) {
        this.url_terms_and_condition = url_terms_and_condition;
    }

    public void setUrl_test_dns_page_url(String url_test_dns_page_url) {
        this.url_test_dns_page_url = url_test_dns_page_url;
    }

    /**
     * Empty body, so every field value passes, including null and empty strings.
     */
    public void validate() throws IllegalArgumentException {
    }

    /**
     * Each constant binds one fixed URL through its private constructor, and getUrl returns it
     * unchanged; the instance fields above read these as their defaults.
     */
    public enum SmfWebConnections {
        TERMS_AND_CONDITION("https://static.vendor.example/Customers/Northwind/HTML/sswf_privacy_and_terms.html"),
        PRIVACY_CENTER("https://www.carrier.example/privacy-center"),
        DO_NOT_SELL("https://www.carrier.example/dns"),
        PRIVACY_POLICY("https://www.carrier.example/privacy-center/our-practices/privacy-policy");
        /**
         * Assigned only in the constructor and no setter exists, so a constant's URL stays as
         * declared.
         */
        private String url;

        private SmfWebConnections(String url) {
            this.url = url;
        }

        public String getUrl() {
            return this.url;
        }
    }
}
