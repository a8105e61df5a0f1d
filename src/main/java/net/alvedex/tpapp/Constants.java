package net.alvedex.tpapp;

/**
 * Server endpoints, download bases and local folder names.
 */
public class Constants {
    public static final String FONT_AWESOME = "fontawesome-webfont.ttf";

    public static final String URL_GALLERY = "https://www.app-service.example/api/gallerycategory";
    public static final String URL_PHOTO = "https://www.app-service.example/api/gallery";
    public static final String URL_POST = "https://www.app-service.example/api/post";
    public static final String URL_LOGIN = "https://www.app-service.example/api/login";
    public static final String URL_CATEGORY_POST = "https://www.app-service.example/api/postcategory";

    /**
     * Trailing slash so a file name can be appended directly.
     */
    public static final String URL_CLIENT_GALLERY = "https://www.app-service.example/clientfiles/gallery/";
    public static final String URL_CLIENT_GALLERY_POST = "https://www.app-service.example/clientfiles/post/";
    public static final String URL_CLIENT_AVATAR = "https://www.app-service.example/clientfiles/images/";

    /**
     * Appended to Global.appPath; both slashes are needed because callers concatenate a file name.
     * Renaming a folder leaves existing files under the old name.
     */
    public static final String PATH_PHOTO_THUMB = "/tpAppLocalData/thummbimages/";
    public static final String PATH_PHOTO_IMAGES = "/tpAppLocalData/images/";
    public static final String PATH_PHOTO_TEMP_IMAGES = "/tpAppLocalData/tempimages/";
    public static final String PATH_POST_IMAGES = "/tpAppLocalData/postimages/";
    public static final String PATH_POST_TEMP_IMAGES = "/tpAppLocalData/posttempimages/";

    /**
     * Hex colors marking an item as not yet synced or synced.
     */
    public static final String COLOR_NOT_SYNC = "#FF0000";
    public static final String COLOR_SYNC = "#FFFFFF";
}
