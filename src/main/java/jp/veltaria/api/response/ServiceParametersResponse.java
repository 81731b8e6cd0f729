/*
 * Response whose body field holds ServiceParameters, alongside the inherited message.
 */
package jp.veltaria.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.veltaria.api.model.ServiceParameters;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceParametersResponse extends ClientResponse {
    public ServiceParameters body;
}
