/*
 * Holds one syncpoint as stored in the syncpoints table, keyed by id as its primary key, so saving
 * with an existing id addresses that row. The database requires only name and type to be non-null.
 * toString gives a short display form and toLogString a full dump.
 */
package jp.veltaria.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.UUID;

import jp.veltaria.api.def.SyncpointType;

import org.apache.commons.lang3.builder.ToStringBuilder;

@DatabaseTable(tableName = "syncpoints")
public class Syncpoint {

    @DatabaseField
    public UUID session_id;
    
    /**
     * Primary key: ORMLite looks rows up and updates them by this value.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField(canBeNull = false)
    public String name;

    @DatabaseField(canBeNull = false)
    public SyncpointType type;

    @DatabaseField
    public BigDecimal order_number;
    
    @DatabaseField
    public BigDecimal created;
    
    @DatabaseField
    public BigDecimal updated;

    @DatabaseField
    public String contents_root_id;
    
    @DatabaseField
    public Boolean always_send_browse_event;
    
    @DatabaseField
    public Boolean is_writable;
    
    @DatabaseField
    public Boolean is_required_online;
    
    @DatabaseField
    public Boolean public_meetings;
    
    @DatabaseField
    public BigDecimal refresh_time;
    
    @DatabaseField
    public BigDecimal storage_used_size;
    
    @DatabaseField
    public BigDecimal storage_limit_size;
    
    @DatabaseField
    public BigDecimal storage_available_size;
    
    @DatabaseField
    public BigDecimal content_folder_count;
    
    @DatabaseField
    public BigDecimal content_file_count;
    
    @DatabaseField
    public BigDecimal content_url_count;
    
    @DatabaseField
    public BigDecimal contents_modified;
    
    @Override
    public String toString() {
        // Returns only the name, which suits display lists. It is null if no name was set.
        return name;
    }
    
    public String toLogString() {
        // For diagnostics: reflection prints every field, including the storage counts and flags.
        return ToStringBuilder.reflectionToString(this);
    }
}
