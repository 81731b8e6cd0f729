/*
 * Response whose body holds a list of Content entries next to the inherited message; unknown JSON
 * fields are ignored at both levels.
 */
package jp.veltaria.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import jp.veltaria.api.model.Content;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncpointsContentsResponse extends ClientResponse {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Body {
        public List<Content> contents;
    }
    
    public Body body;
}
