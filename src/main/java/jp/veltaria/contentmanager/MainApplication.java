/*
 * Starts the desktop program and holds the state its screens share: the settings read from a JSON
 * file in the home folder, the current session and a local SQLite database opened through ORMLite.
 * On start it makes the folders, reads the settings, reads the installed Office versions on
 * Windows, opens the database and only then shows the splash scene; stop closes the database. Each
 * save method changes some fields of the one settings object and writes the whole object back to
 * the file. The database keeps sessions, operation history and, per session, the syncpoints and
 * contents cached in load-all mode; these are rebuilt into per-syncpoint maps on load and replaced
 * as a whole on store. Office conversion runs external commands whose output is returned, or null
 * on failure.
 */
package jp.veltaria.contentmanager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.Session;
import jp.veltaria.api.model.Syncpoint;
import jp.veltaria.app.BaseApplication;
import jp.veltaria.app.def.URLLinkFormat;
import jp.veltaria.app.def.UseProxy;
import jp.veltaria.contentmanager.controller.ContentListController;
import jp.veltaria.contentmanager.db.OperationHistory;
import jp.veltaria.contentmanager.def.AdhocURLTime;
import jp.veltaria.contentmanager.def.AppScene;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The single running instance is reachable through getInstance once start has run, so controllers
 * read settings and session from it.
 */
public class MainApplication extends BaseApplication {

    private static final Log sLog = LogFactory.getLog(MainApplication.class);

    public static final String APPLICATION_NAME = "VELTARIA Content Manager";
    public static final String APPLICATION_VERSION = "1.0.0";
    /**
     * Home folder for settings, database and temporary files; start creates it through the mkdirs
     * of the temporary folder below it.
     */
    public static final String APPLICATION_HOME = SystemUtils.USER_HOME + SystemUtils.FILE_SEPARATOR + ".veltaria_contentmanager";
    public static final String APPLICATION_TMPDIR = APPLICATION_HOME + SystemUtils.FILE_SEPARATOR + "tmp";

    private static final String SETTINGS_FILE = APPLICATION_HOME + SystemUtils.FILE_SEPARATOR + "settings.json";
    private static final String DATABASE_FILE = APPLICATION_HOME + SystemUtils.FILE_SEPARATOR + "contentmanager.db";
    /**
     * Unknown keys in the settings file are ignored, so a file with extra or removed fields still
     * loads instead of falling back to defaults.
     */
    private static final ObjectMapper sMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Captured when the class loads, before setProxySettings can replace the default, so the
     * default proxy mode can put the system selector back.
     */
    private static final ProxySelector sDefaultProxySelector = ProxySelector.getDefault();

    /**
     * Null until start runs.
     */
    private static MainApplication sInstance;

    /**
     * Never null after start, because loadSettings falls back to a new Settings object.
     */
    public Settings settings;

    /**
     * The logged-in session, or null; the history queries read session.id and need it set.
     */
    public Session session;

    private ConnectionSource mConnectionSource;
    private Dao<Session, UUID> mSessionDao;
    private Dao<OperationHistory, Long> mOperationHistoryDao;
    private Dao<Syncpoint, String> mSyncpointDao;
    /**
     * Content has no id type, so its rows are removed with delete builders rather than by id.
     */
    private Dao<Content, Void> mContentDao;

    /**
     * 設定ファイル (APPLICATION_HOME/settings.json) の内容
     */
    public static class Settings {
        /**
         * The last session's UUID as text; saveSettings(null) clears it.
         */
        public String session_id;

        public UseProxy use_proxy = UseProxy.DEFAULT;
        public String proxy_host;
        /**
         * Kept as text and parsed only in setProxySettings, where a blank or non-numeric port
         * throws.
         */
        public String proxy_port;
        public String proxy_user;
        public String proxy_password;

        /**
         * Only when true does storeSessionContents write the content list into the database.
         */
        public boolean loadAllContents;

        public String operationLogFilename = "operation_log";
        public String operationLogCharset = CHARSET_UTF8;
        public String contentListFilename = "content_list";
        public String contentListCharset = CHARSET_UTF8;
        public String contentListCallback;

        public String excludePatterns;
        public boolean urlLinkConvert = true;

        /**
         * Not user settings: on Windows start overwrites these four from the registry, leaving
         * null where a program is not registered.
         */
        public String excelVersion;
        public String wordVersion;
        public String powerpointVersion;
        public String visioVersion;
        /**
         * Each ToPDF flag pairs with the PDFOnly flag below it, one pair per Office program.
         */
        public boolean excelToPDF;
        public boolean excelPDFOnly;
        public boolean wordToPDF;
        public boolean wordPDFOnly;
        public boolean powerpointToPDF;
        public boolean powerpointPDFOnly;
        public boolean visioToPDF;
        public boolean visioPDFOnly;

        public String downloadDirectory = SystemUtils.USER_HOME + SystemUtils.FILE_SEPARATOR + "Downloads";
        public boolean askDownloadDir;
        public URLLinkFormat urlLinkFormat = SystemUtils.IS_OS_MAC_OSX ? URLLinkFormat.WEBLOC : URLLinkFormat.URL;

        /**
         * Numbers held as text, as the settings screen stores them.
         */
        public String adhocUrlBrowse = "10";
        public String adhocUrlDateAdd = "7";
        public AdhocURLTime adhocUrlTime = AdhocURLTime.EMPTY;
        public String adhocUrlTimeAdd = "1";
        public String adhocUrlTimeSpecific;

        public boolean showStatusBar = true;
    }

    /**
     * Null before start.
     */
    public static MainApplication getInstance() {
        return sInstance;
    }

    public static void main(String[] args) throws Exception {
        // JavaFX creates the instance and calls start on its application thread.
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // Set first, so code reached from the later steps can already use getInstance.
        sInstance = this;
        // Creates the home folder too, which must exist before the settings file is written or the
        // SQLite file is created.
        new File(APPLICATION_TMPDIR).mkdirs();
        settings = loadSettings();
        // The settings file may hold null here, so no folder is made then.
        if (settings.downloadDirectory != null) {
            new File(settings.downloadDirectory).mkdirs();
        }
        // Only Windows has the reg command used by officeVersion.
        if (SystemUtils.IS_OS_WINDOWS) {
            settings.excelVersion = officeVersion("Excel.Application");
            settings.wordVersion = officeVersion("Word.Application");
            settings.powerpointVersion = officeVersion("PowerPoint.Application");
            settings.visioVersion = officeVersion("Visio.Application");
        }
        // A SQLException here leaves start, and no window is shown.
        openDatabase();

        // Progress overlay with a translucent dark background, hidden until work is shown.
        mProgressIndicator = new ProgressIndicator();
        mProgressPane = new BorderPane(mProgressIndicator);
        mProgressPane.setStyle("-fx-background-color: rgba(0, 0, 0, 0.2);");
        mProgressPane.setVisible(false);

        mMainStage = stage;
        stage.setTitle(APPLICATION_NAME);
        stage.setWidth(1000);
        stage.setHeight(700);
        // The splash scene is set before the stage is shown, so the first frame is not empty.
        changeScene(AppScene.SPLASH);
        stage.show();
    }

    @Override
    public void stop() throws Exception {
        // Null when start failed before openDatabase.
        if (mConnectionSource != null) {
            mConnectionSource.close();
        }
    }

    @Override
    protected String getApplicationName() {
        return APPLICATION_NAME;
    }

    @Override
    protected String getUpdateCheckServer() {
        return DEFAULT_ENDPOINT;
    }

    @Override
    protected String getUpdateCheckPath() {
        return "/contentmanager/version.json";
    }

    @Override
    protected String getDownloadDirectory() {
        return settings.downloadDirectory;
    }

    @Override
    protected String getCurrentVersion() {
        return APPLICATION_VERSION;
    }

    @Override
    protected String getOnlineManualUrl() {
        return DEFAULT_ENDPOINT + "/contentmanager/manual/";
    }

    // ------------------------------------------------------------------
    // 設定
    // ------------------------------------------------------------------

    private Settings loadSettings() {
        // Returns defaults when the file is missing or cannot be parsed; a parse error is only
        // logged and the bad file stays until the next save overwrites it.
        File file = new File(SETTINGS_FILE);
        if (file.exists()) {
            try {
                return sMapper.readValue(file, Settings.class);
            } catch (Exception e) {
                sLog.error("Failed to read settings: " + file, e);
            }
        }
        return new Settings();
    }

    /**
     * Synchronized so two saves never write the file at once; each write holds every field of
     * settings, and a failure is only logged.
     */
    private synchronized void writeSettings() {
        try {
            sMapper.writerWithDefaultPrettyPrinter().writeValue(new File(SETTINGS_FILE), settings);
        } catch (Exception e) {
            sLog.error("Failed to write settings.", e);
        }
    }

    public void saveSettings(UUID session_id) {
        // A null session clears the saved id, so the next start has no session to resume.
        settings.session_id = session_id != null ? session_id.toString() : null;
        writeSettings();
    }

    /**
     * Applies a proxy mode to the whole JVM: NO_PROXY installs a selector that always connects
     * directly, SPECIFIC sends every connection through host and port, and any other mode restores
     * the selector found at class load.
     */
    public void setProxySettings(Settings s) {
        if (s.use_proxy == UseProxy.NO_PROXY) {
            ProxySelector.setDefault(ProxySelector.of(null));
        } else if (s.use_proxy == UseProxy.SPECIFIC) {
            // Integer.parseInt throws NumberFormatException for a null, blank or non-numeric port,
            // which leaves the earlier selector in place.
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(s.proxy_host, Integer.parseInt(s.proxy_port))));
            final String user = s.proxy_user;
            // A null password becomes an empty one, so toCharArray below never meets null.
            final String password = StringUtils.defaultString(s.proxy_password);
            // A blank user name removes the default authenticator, so the proxy gets no
            // credentials.
            Authenticator.setDefault(StringUtils.isBlank(user) ? null : new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Answers proxy challenges only; a web server asking for credentials gets
                    // null.
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password.toCharArray()) : null;
                }
            });
        } else {
            ProxySelector.setDefault(sDefaultProxySelector);
        }
    }

    /**
     * Applies the new proxy before storing it: if setProxySettings throws, for example on port
     * "abc", the fields below stay unchanged and nothing is written.
     */
    public void saveProxySettings(UseProxy use_proxy, String host, String port, String user, String password) {
        Settings s = new Settings();
        // A null mode is stored as DEFAULT.
        s.use_proxy = use_proxy != null ? use_proxy : UseProxy.DEFAULT;
        s.proxy_host = host;
        s.proxy_port = port;
        s.proxy_user = user;
        s.proxy_password = password;
        setProxySettings(s);
        settings.use_proxy = s.use_proxy;
        settings.proxy_host = host;
        settings.proxy_port = port;
        settings.proxy_user = user;
        settings.proxy_password = password;
        writeSettings();
    }

    public void saveGeneralSettings(boolean loadAllContents) {
        settings.loadAllContents = loadAllContents;
        writeSettings();
    }

    public void saveExportSettings(String operationLogFilename, String operationLogCharset,
            String contentListFilename, String contentListCharset, String contentListCallback) {
        settings.operationLogFilename = operationLogFilename;
        settings.operationLogCharset = operationLogCharset;
        settings.contentListFilename = contentListFilename;
        settings.contentListCharset = contentListCharset;
        settings.contentListCallback = contentListCallback;
        writeSettings();
    }

    public void saveTransferSettings(String excludePatterns, boolean urlLinkConvert) {
        settings.excludePatterns = excludePatterns;
        settings.urlLinkConvert = urlLinkConvert;
        writeSettings();
    }

    public void saveOfficeSettings(boolean excelToPDF, boolean excelPDFOnly, boolean wordToPDF, boolean wordPDFOnly,
            boolean powerpointToPDF, boolean powerpointPDFOnly, boolean visioToPDF, boolean visioPDFOnly) {
        settings.excelToPDF = excelToPDF;
        settings.excelPDFOnly = excelPDFOnly;
        settings.wordToPDF = wordToPDF;
        settings.wordPDFOnly = wordPDFOnly;
        settings.powerpointToPDF = powerpointToPDF;
        settings.powerpointPDFOnly = powerpointPDFOnly;
        settings.visioToPDF = visioToPDF;
        settings.visioPDFOnly = visioPDFOnly;
        writeSettings();
    }

    public void saveDownloadSettings(String downloadDirectory, boolean askDownloadDir, URLLinkFormat urlLinkFormat) {
        settings.downloadDirectory = downloadDirectory;
        settings.askDownloadDir = askDownloadDir;
        settings.urlLinkFormat = urlLinkFormat;
        writeSettings();
    }

    public void saveAdhocUrlSettings(String adhocUrlBrowse, String adhocUrlDateAdd, AdhocURLTime adhocUrlTime,
            String adhocUrlTimeAdd, String adhocUrlTimeSpecific) {
        settings.adhocUrlBrowse = adhocUrlBrowse;
        settings.adhocUrlDateAdd = adhocUrlDateAdd;
        settings.adhocUrlTime = adhocUrlTime;
        settings.adhocUrlTimeAdd = adhocUrlTimeAdd;
        settings.adhocUrlTimeSpecific = adhocUrlTimeSpecific;
        writeSettings();
    }

    public void saveViewSettings(boolean showStatusBar) {
        settings.showStatusBar = showStatusBar;
        writeSettings();
    }

    // ------------------------------------------------------------------
    // ローカルデータベース
    // ------------------------------------------------------------------

    private void openDatabase() throws SQLException {
        // The database file lives in the home folder; tables are created only when missing, so
        // data from earlier runs is kept.
        mConnectionSource = new JdbcConnectionSource("jdbc:sqlite:" + DATABASE_FILE);
        TableUtils.createTableIfNotExists(mConnectionSource, Session.class);
        TableUtils.createTableIfNotExists(mConnectionSource, OperationHistory.class);
        TableUtils.createTableIfNotExists(mConnectionSource, Syncpoint.class);
        TableUtils.createTableIfNotExists(mConnectionSource, Content.class);
        mSessionDao = DaoManager.createDao(mConnectionSource, Session.class);
        mOperationHistoryDao = DaoManager.createDao(mConnectionSource, OperationHistory.class);
        mSyncpointDao = DaoManager.createDao(mConnectionSource, Syncpoint.class);
        mContentDao = DaoManager.createDao(mConnectionSource, Content.class);
    }

    /**
     * Returns null both when no row has this id and when the text is not a UUID, since the
     * IllegalArgumentException of fromString is caught with the rest.
     */
    public synchronized Session loadSession(String id) {
        try {
            return mSessionDao.queryForId(UUID.fromString(id));
        } catch (Exception e) {
            sLog.error("Failed to load session: " + id, e);
            return null;
        }
    }

    /**
     * At most one session per server URL and user name is returned, the first one the query
     * yields.
     */
    public synchronized Session loadSession(String serverURL, String userName) {
        try {
            return mSessionDao.queryBuilder().where().eq("server_url", serverURL).and().eq("user_name", userName).queryForFirst();
        } catch (SQLException e) {
            sLog.error("Failed to load session: " + userName + " @ " + serverURL, e);
            return null;
        }
    }

    /**
     * Returns null on a database error, unlike the history queries, which return an empty list;
     * callers must check.
     */
    public synchronized List<Session> loadSessions() {
        try {
            return mSessionDao.queryForAll();
        } catch (SQLException e) {
            sLog.error("Failed to load sessions.", e);
            return null;
        }
    }

    /**
     * Inserts a session with a new id and updates one already stored.
     */
    public synchronized void saveSession(Session s) {
        try {
            mSessionDao.createOrUpdate(s);
        } catch (SQLException e) {
            sLog.error("Failed to save session: " + s.user_name, e);
        }
    }

    /**
     * Deletes the session row only; its history and cached contents are removed by
     * deleteOperationHistory and deleteSessionContents.
     */
    public synchronized void deleteSession(Session s) {
        try {
            mSessionDao.delete(s);
        } catch (SQLException e) {
            sLog.error("Failed to delete session: " + s.user_name, e);
        }
    }

    /**
     * Keeps the account for later choice but forgets its tokens; does nothing when nobody is
     * logged in.
     */
    public synchronized void clearSessionTokens() {
        if (session == null) {
            return;
        }
        session.access_token = null;
        session.secret_token = null;
        saveSession(session);
    }

    public synchronized void saveOperationHistory(OperationHistory h) {
        try {
            // Inserts a new row on every call; rows are never merged.
            mOperationHistoryDao.create(h);
        } catch (SQLException e) {
            sLog.error("Failed to save operation history.", e);
        }
    }

    /**
     * One page of the current session's history ordered by id; for example offset 20, limit 10 and
     * ascending false give the 21st to the 30th newest rows.
     */
    public synchronized List<OperationHistory> loadOperationHistory(long offset, long limit, boolean ascending) {
        try {
            return mOperationHistoryDao.queryBuilder().offset(offset).limit(limit).orderBy("operation_history_id", ascending)
                    .where().eq("session_id", session.id).query();
        } catch (SQLException e) {
            sLog.error("Failed to load operation history.", e);
            return new ArrayList<>();
        }
    }

    public synchronized List<OperationHistory> loadAllOperationHistory() {
        try {
            return mOperationHistoryDao.queryBuilder().orderBy("operation_history_id", true)
                    .where().eq("session_id", session.id).query();
        } catch (SQLException e) {
            sLog.error("Failed to load operation history.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Removes the history of the given session, which need not be the current one.
     */
    public synchronized void deleteOperationHistory(Session s) {
        try {
            DeleteBuilder<OperationHistory, Long> builder = mOperationHistoryDao.deleteBuilder();
            builder.where().eq("session_id", s.id);
            builder.delete();
        } catch (SQLException e) {
            sLog.error("Failed to delete operation history.", e);
        }
    }

    /**
     * Fills the four caller maps, each keyed by syncpoint id: the syncpoint itself, its contents
     * by id, its folder paths mapped to folder ids, and each parent id mapped to its child ids. A
     * syncpoint whose contents query fails stops the loop, and the maps keep only the syncpoints
     * done before it.
     */
    public synchronized void loadSessionContents(UUID session_id, Map<String, Syncpoint> syncpointMap,
            Map<String, Map<String, Content>> contentsMap, Map<String, Map<String, String>> folderMap,
            Map<String, Map<String, Set<String>>> folderChildrenMap) {
        try {
            for (Syncpoint s : mSyncpointDao.queryForEq("session_id", session_id)) {
                Map<String, Content> contents = new HashMap<>();
                Map<String, String> folders = new HashMap<>();
                Map<String, Set<String>> children = new HashMap<>();
                for (Content c : mContentDao.queryBuilder().where().eq("session_id", session_id).and().eq("syncpoint_id", s.id).query()) {
                    // The syncpoint's type is copied into each content read back for it.
                    c.syncpoint_type = s.type;
                    contents.put(c.id, c);
                    // Folders and syncpoint roots get an entry even with no children, so an empty
                    // folder maps to an empty set rather than being absent.
                    if (c.content_type == ContentType.FOLDER || c.content_type == ContentType.SYNCPOINT) {
                        folders.put(c.content_path, c.id);
                        children.computeIfAbsent(c.id, k -> new HashSet<>());
                    }
                    if (StringUtils.isNotBlank(c.parent_id)) {
                        // Example: folder "/A" with id f1 and a file b whose parent_id is f1 give
                        // folders {"/A"=f1} and children {f1=[b]}.
                        children.computeIfAbsent(c.parent_id, k -> new HashSet<>()).add(c.id);
                    }
                }
                syncpointMap.put(s.id, s);
                contentsMap.put(s.id, contents);
                folderMap.put(s.id, folders);
                folderChildrenMap.put(s.id, children);
            }
            // The count includes any entries the caller had already put into syncpointMap.
            sLog.info("loadSessionContents: " + session_id + " : " + syncpointMap.size());
        } catch (SQLException e) {
            sLog.error("Failed to load session contents.", e);
        }
    }

    /*
     * すべてのコンテンツを読み込むモードのとき、現在のコンテンツ一覧をローカルデータベースに保存する。
     */
    public void storeSessionContents() {
        // Stores nothing unless logged in, in load-all mode and on the content list screen, whose
        // maps are the source.
        if (session == null || settings == null || !settings.loadAllContents
                || !(getCurrentController() instanceof ContentListController)) {
            return;
        }
        ContentListController controller = (ContentListController) getCurrentController();
        List<Syncpoint> syncpoints = new ArrayList<>(controller.mSyncpointMap.values());
        // Syncpoints whose contents were never loaded are still stored, with no content rows.
        storeSessionContents(session.id, syncpoints, syncpoints.stream()
                .filter(s -> controller.mSyncpointContentsMap.containsKey(s.id))
                .flatMap(s -> controller.mSyncpointContentsMap.get(s.id).values().stream())
                .collect(Collectors.toList()));
    }

    /**
     * Replaces the cache of this session: its syncpoints and contents are deleted, then content
     * rows of these syncpoint ids under any session, then all given rows are inserted in one
     * batch. Each inserted object gets this session id set on it, and a failure is only logged.
     */
    private synchronized void storeSessionContents(UUID session_id, List<Syncpoint> syncpoints, List<Content> contents) {
        try {
            deleteSessionContents(session_id);
            List<String> syncpoint_ids = syncpoints.stream().map(s -> s.id).collect(Collectors.toList());
            DeleteBuilder<Content, Void> builder = mContentDao.deleteBuilder();
            builder.where().in("syncpoint_id", syncpoint_ids);
            builder.delete();
            mContentDao.callBatchTasks(() -> {
                for (Syncpoint s : syncpoints) {
                    s.session_id = session_id;
                    mSyncpointDao.createOrUpdate(s);
                }
                for (Content c : contents) {
                    c.session_id = session_id;
                    mContentDao.create(c);
                }
                return null;
            });
            sLog.info("storeSessionContents: " + session_id + " : " + syncpoints.size() + " : " + contents.size());
        } catch (Exception e) {
            sLog.error("Failed to store session contents.", e);
        }
    }

    /**
     * Public form that logs a failure; the private one throws, so storeSessionContents stops
     * before inserting when a deletion fails.
     */
    public synchronized void deleteSessionContents(Session s) {
        try {
            deleteSessionContents(s.id);
        } catch (SQLException e) {
            sLog.error("Failed to delete session contents.", e);
        }
    }

    private void deleteSessionContents(UUID session_id) throws SQLException {
        DeleteBuilder<Syncpoint, String> syncpoints = mSyncpointDao.deleteBuilder();
        syncpoints.where().eq("session_id", session_id);
        syncpoints.delete();
        DeleteBuilder<Content, Void> contents = mContentDao.deleteBuilder();
        contents.where().eq("session_id", session_id);
        contents.delete();
    }

    // ------------------------------------------------------------------
    // Office (Windows)
    // ------------------------------------------------------------------

    public boolean isExcelFile(String ext) {
        // Extensions are given without the dot and compared ignoring case, so "XLSX" matches and
        // ".xlsx" or null does not.
        return StringUtils.equalsAnyIgnoreCase(ext, "xls", "xlsx", "xlsm");
    }

    public boolean isWordFile(String ext) {
        return StringUtils.equalsAnyIgnoreCase(ext, "doc", "docx", "docm", "rtf");
    }

    public boolean isPowerPointFile(String ext) {
        return StringUtils.equalsAnyIgnoreCase(ext, "ppt", "pptx", "pptm");
    }

    public boolean isVisioFile(String ext) {
        return StringUtils.equalsAnyIgnoreCase(ext, "vsd", "vsdx");
    }

    /**
     * Reads the default value of the program's CurVer registry key and keeps the text after the
     * last "progId."; an output ending in "Excel.Application.16" gives "16". When the key is
     * missing, reg exits with an error, exec returns null and so does this.
     */
    private String officeVersion(String progId) {
        String out = exec("reg", "query", "HKCR\\" + progId + "\\CurVer", "/ve");
        return StringUtils.isBlank(out) ? null : StringUtils.substringAfterLast(out.trim(), progId + ".");
    }

    /*
     * 変換スクリプトを実行し、その出力を返す。失敗時は null。
     */
    public String execPowerShell(String script, String in, String out) {
        // Copies the bundled script into the temporary folder on each call, replacing an earlier
        // copy; a missing resource makes Files.copy throw, which is caught and gives null.
        File file = new File(APPLICATION_TMPDIR, script);
        try (InputStream is = getClass().getResourceAsStream("/powershell/" + script)) {
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            sLog.error("Failed to extract " + script, e);
            return null;
        }
        // The script receives the input and output paths as its two arguments; Bypass lets the
        // copied script run whatever execution policy the machine has.
        return exec("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", file.getAbsolutePath(), in, out);
    }

    /**
     * Runs the command and returns its output lines joined with "\n", or null when the exit code
     * is not 0 or anything throws. Error output is merged into the one stream, and all of it is
     * read before waitFor, so the process never stalls on a full, unread pipe; text is decoded
     * with the platform's default charset.
     */
    private String exec(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                output = reader.lines().collect(Collectors.joining("\n"));
            }
            return process.waitFor() == 0 ? output : null;
        } catch (Exception e) {
            sLog.error("Failed to exec: " + String.join(" ", command), e);
            return null;
        }
    }
}
