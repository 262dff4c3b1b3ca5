/*
 * Signs request URLs with HMAC-SHA1, using a key given in URL-safe Base64: the client id is added
 * as a query parameter, the path and query are signed, and the signature is added as a further
 * parameter.
 */
package com.zendabex.util.uri;

import android.util.Base64;

import com.zendabex.debug.dbglog;

import java.net.URL;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UrlSigner{
    private SecretKeySpec sha1Key;
    private String clientId;

    public UrlSigner(String clientId, String privateKey){
        // Maps URL-safe '-' and '_' back to '+' and '/' so that Android's Base64 can decode the
        // key.
        String replaced_privateKey = privateKey.replace('-', '+').replace('_', '/');
        sha1Key = new SecretKeySpec(Base64.decode(replaced_privateKey, Base64.DEFAULT), "HmacSHA1");
        this.clientId = clientId;
    }

    public String signRequest(String inputUrl){
        String result = inputUrl;

        try {
            String url_with_clientId = inputUrl+"&client="+this.clientId;
            URL tmp = new URL(url_with_clientId);
            String resource = tmp.getPath() + '?' + tmp.getQuery();

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(sha1Key);

            byte[] rawHmac = mac.doFinal(resource.getBytes());
            String rawHmacBase64 = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
            String rawHmacBase64_URLsafe_noEquals = rawHmacBase64
                    .replace('+', '-')
                    .replace('/', '_');

            // The result is rebuilt from https, the host and the signed resource; on any exception
            // the input URL is returned unchanged.
            result = "https://"+tmp.getHost()+resource+"&signature="+rawHmacBase64_URLsafe_noEquals;
        } catch (Exception e){
            dbglog.Log("Error: Failed to sign url");
        }

        return result;
    }
}
