/*
 * Fixed values shared across the app: the icon font asset name, web addresses built by appending
 * API and file paths to SERVER, directory suffixes appended to Global.appPath for cached images,
 * and two hex color strings named for synced and unsynced state. All of them are static final, so
 * SERVER and every address derived from it are fixed once the class initialises.
 */
package net.alvedex.tpapp;

public class Constants {
    public static final String FONT_AWESOME = "fontawesome-webfont.ttf";

    /**
     * Base address of the server, with its trailing slash. The system property tpapp.server points
     * the app at another one, e.g. a test server on this machine.
     */
    public static final String SERVER = System.getProperty("tpapp.server", "https://www.app-service.example/");

    public static final String URL_GALLERY = SERVER + "api/gallerycategory";
    public static final String URL_PHOTO = SERVER + "api/gallery";
    public static final String URL_POST = SERVER + "api/post";
    public static final String URL_LOGIN = SERVER + "api/login";
    public static final String URL_CATEGORY_POST = SERVER + "api/postcategory";

    /**
     * These addresses end with a slash so that a file name can be appended directly.
     */
    public static final String URL_CLIENT_GALLERY = SERVER + "clientfiles/gallery/";
    public static final String URL_CLIENT_GALLERY_POST = SERVER + "clientfiles/post/";
    public static final String URL_CLIENT_AVATAR = SERVER + "clientfiles/images/";

    /**
     * Each path starts and ends with a slash. Appended to the files directory path, it forms a
     * full directory, and file names can follow it directly, as saveBitmapToLocalStorage
     * concatenates them.
     */
    public static final String PATH_PHOTO_THUMB = "/tpAppLocalData/thummbimages/";
    public static final String PATH_PHOTO_IMAGES = "/tpAppLocalData/images/";
    public static final String PATH_PHOTO_TEMP_IMAGES = "/tpAppLocalData/tempimages/";
    public static final String PATH_POST_IMAGES = "/tpAppLocalData/postimages/";
    public static final String PATH_POST_TEMP_IMAGES = "/tpAppLocalData/posttempimages/";

    public static final String COLOR_NOT_SYNC = "#FF0000";
    public static final String COLOR_SYNC = "#FFFFFF";
}
