/*
 * Response whose body holds one url string next to the inherited message; unknown JSON fields are
 * ignored.
 */
package jp.veltaria.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdhocBrowsingResponse extends ClientResponse {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Body {
        public String url;
    }
    
    public Body body;
}
