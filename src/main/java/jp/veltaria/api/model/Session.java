/*
 * A stored login, kept as an ORMLite row in the sessions table with a generated UUID key.
 * ClientApiHttpClient reads its server URL and both tokens to build authenticated requests.
 */
package jp.veltaria.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

@DatabaseTable(tableName = "sessions")
public class Session {

    @DatabaseField(generatedId = true)
    public UUID id;

    @DatabaseField
    public String server_url;

    @DatabaseField
    public String user_name;

    @DatabaseField
    public String display_name;

    @DatabaseField
    public String access_token;

    @DatabaseField
    public String secret_token;
}
