/*
 * Holds one content entry as it arrives in JSON and as it is stored in the contents table. Its
 * identity is the pair syncpoint_id and id: the unique index, equals and hashCode all use those
 * two fields. Fields without a database annotation stay on the object and are not written to the
 * table.
 */
package jp.veltaria.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.def.SyncpointType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "contents")
public class Content {
    
    @DatabaseField
    public UUID session_id;

    /**
     * Forms a composite unique key with syncpoint_id, so the same id may repeat across syncpoints
     * but not within one.
     */
    @DatabaseField(canBeNull = false, index = true, uniqueCombo = true)
    public String id;
    
    @DatabaseField(canBeNull = false, index = true, uniqueCombo = true)
    public String syncpoint_id;
    
    @DatabaseField
    public BigDecimal version;

    /**
     * Has no database annotation, so ORMLite does not store it and it is empty on rows read back.
     */
    public SyncpointType syncpoint_type;

    @DatabaseField(canBeNull = false, index = true)
    public ContentType content_type;

    @DatabaseField
    public String parent_id;

    @DatabaseField(canBeNull = false)
    public String title;

    @DatabaseField
    public String description;

    @DatabaseField
    public String content_path;

    @DatabaseField
    public String mime_type;

    @DatabaseField
    public BigDecimal content_length;

    @DatabaseField
    public String body_sha1;

    @DatabaseField
    public String body_hash;

    @DatabaseField
    public BigDecimal body_updated;

    @DatabaseField
    public String resource;

    @DatabaseField
    public BigDecimal expiration_from;

    @DatabaseField
    public BigDecimal expiration_to;

    @DatabaseField
    public Boolean is_cooperate_app;

    @DatabaseField
    public BigDecimal preview_created;

    @DatabaseField
    public BigDecimal order_number;

    public class DesignTemplate {
        public String hash;
        public BigDecimal size;
        public BigDecimal updated;
    }
    public DesignTemplate design_template;

    public class SharedAnnotation {
        public BigDecimal content_id;
        public String sha1;
        public String mime_type;
        public BigDecimal size;
        public BigDecimal updated;
    }
    public SharedAnnotation shared_annotation;    
       
    @DatabaseField
    public String mixed_field;

    @DatabaseField
    public BigDecimal created;

    @DatabaseField
    public BigDecimal updated;
    
    public List<String> tags;
    
    /**
     * Kept in memory only, like tags and the nested template and annotation objects.
     */
    public List<Content> children;
   
    @Override
    public String toString() {
        // Each id is right-aligned in six characters: syncpoint 12, id 345 and path /a give "(
        // 12:   345)  /a".
        return String.format("(%6s:%6s)  %s", syncpoint_id, id, content_path);
    }
    
    @Override
    public boolean equals(Object c) {
        // StringUtils.equals treats two nulls as equal, so contents that lack both ids compare
        // equal.
        return (c instanceof Content) && StringUtils.equals(syncpoint_id, ((Content) c).syncpoint_id) && StringUtils.equals(id, ((Content) c).id);
        
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hash-based sets and maps
        // consistent.
        return Objects.hash(syncpoint_id, id);
    }

    public String toLogString() {
        // Prints every field by reflection, for logs where toString is too terse.
        return ToStringBuilder.reflectionToString(this);
    }
}
