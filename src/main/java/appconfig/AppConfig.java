package appconfig;

/**
 * Application settings read by DBUtil.
 */
public class AppConfig {

    // Folder of the database file; it ends with a separator, as DBUtil appends the file name to it.
    private final String app_file_path;

    public AppConfig(String app_file_path) {
        this.app_file_path = app_file_path;
    }

    public String getApp_file_path() {
        return app_file_path;
    }
}
