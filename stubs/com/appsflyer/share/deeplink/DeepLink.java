package com.appsflyer.share.deeplink;

import org.json.JSONObject;

/**
 * Part of the AppsFlyer stand-in (see com.appsflyer.AppsFlyerLib): a found deep link over its JSON
 * object. Each getter reads its snake_case key; a missing key gives null.
 */
public class DeepLink {
    private final JSONObject json;

    public DeepLink(JSONObject json) {
        this.json = json;
    }

    public String getStringValue(String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    public Boolean isDeferred() {
        return json.has("is_deferred") ? json.optBoolean("is_deferred") : null;
    }

    public String getDeepLinkValue() { return getStringValue("deep_link_value"); }

    public String getMatchType() { return getStringValue("match_type"); }

    public String getMediaSource() { return getStringValue("media_source"); }

    public String getCampaign() { return getStringValue("campaign"); }

    public String getCampaignId() { return getStringValue("campaign_id"); }

    public String getAfSub1() { return getStringValue("af_sub1"); }

    public String getAfSub2() { return getStringValue("af_sub2"); }

    public String getAfSub3() { return getStringValue("af_sub3"); }

    public String getAfSub4() { return getStringValue("af_sub4"); }

    public String getAfSub5() { return getStringValue("af_sub5"); }

    public String getClickHttpReferrer() { return getStringValue("click_http_referrer"); }
}
