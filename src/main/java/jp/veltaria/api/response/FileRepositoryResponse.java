/*
 * Response whose body holds one file string next to the inherited message; unknown JSON fields are
 * ignored.
 */
package jp.veltaria.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileRepositoryResponse extends ClientResponse {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Body {
        public String file;
    }
    
    public Body body;
}
