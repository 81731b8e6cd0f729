/*
 * Wraps a single syncpoint in a body object and ignores unknown JSON fields at both levels.
 */
package jp.veltaria.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.veltaria.api.model.Syncpoint;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncpointsResponse extends ClientResponse {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Body {
        public Syncpoint syncpoint;
    }
    
    public Body body;
}
