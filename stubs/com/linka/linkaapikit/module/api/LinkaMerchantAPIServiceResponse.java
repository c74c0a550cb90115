// Stand-in for the lock maker's SDK (no registry serves it): the body of a merchant API answer.
package com.linka.linkaapikit.module.api;

public class LinkaMerchantAPIServiceResponse {
    public int statusCode;
    public String message;
    public String access_token;
}
