/*
 * Response whose body wraps a Tokens object next to the inherited message; unknown fields are
 * ignored at both levels.
 */
package jp.veltaria.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.veltaria.api.model.Tokens;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersSessionResponse extends ClientResponse {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Body {
        public Tokens tokens;
    }
    
    public Body body;
}
