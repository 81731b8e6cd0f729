/*
 * Service size limits parsed from JSON with unknown fields ignored, held as BigDecimal; toString
 * lists the fields by reflection.
 */
package jp.veltaria.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceParameters {

    public BigDecimal upload_filesize_limit;

    public BigDecimal file_repository_filesize_limit;

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
