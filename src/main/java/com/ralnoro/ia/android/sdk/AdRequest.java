/*
 * Builds the ad server request URL from a domain, a customer and a parameter map. toString gives
 * the full URL used as the ad script source, and baseURL gives only the scheme and domain for
 * resolving relative URLs.
 */
package com.ralnoro.ia.android.sdk;

import java.util.Map;

public class AdRequest {
    private String baseURL;
    private String url;

    public AdRequest(String domain, String customer, Map<String, String> params) {
        StringBuilder sbUrl = new StringBuilder();

        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            sbUrl.append("http://").append(domain);
        } else {
            sbUrl.append(domain);
        }
        
        baseURL = sbUrl.toString();
        
        sbUrl.append("/").append(customer).append("/").append("jserver");

        if (params != null) {
            for (Map.Entry<String, String> param: params.entrySet()) {
                sbUrl.append("/").append(param.getKey());

                if (param.getValue() != null)
                    sbUrl.append("=").append(param.getValue());
            }
        }
        
        url = sbUrl.toString();
    }

    public String toString() {
        return url;
    }
    
    String baseURL()
    {
        return baseURL;
    }
}
