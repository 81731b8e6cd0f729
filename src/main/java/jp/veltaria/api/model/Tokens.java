/*
 * Access and secret token strings parsed from JSON, unknown fields ignored.
 */
package jp.veltaria.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tokens {

    public String access_token;

    public String secret_token;
}
