/*
 * Response whose body holds a list of Syncpoint entries next to the inherited message; unknown
 * JSON fields are ignored at both levels.
 */
package jp.veltaria.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import jp.veltaria.api.model.Syncpoint;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersSyncpointsResponse extends ClientResponse {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Body {
        public List<Syncpoint> syncpoints;
    }
    
    public Body body;
}
