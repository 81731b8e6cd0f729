/*
 * Base JSON response carrying a message; unknown fields are ignored.
 */
package jp.veltaria.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientResponse {
    public String message;
}
