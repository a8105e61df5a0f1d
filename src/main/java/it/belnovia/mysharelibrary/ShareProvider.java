/*
 * Shows a share sheet with four targets and sends text, links or images to social apps, using
 * Android intents or the Facebook and Twitter SDKs, then reports the outcome to an IShareProvider
 * listener. share stores the activity, listener and modes in fields and shows a CustomDialog; the
 * chosen row starts one of the shareOn methods or the generic chooser. Image targets first bring
 * the image to local storage in a background AsyncTask, either as a file written by saveFile or as
 * a MediaStore entry from createCachePublicImageURL. The host activity must forward its
 * onActivityResult here, which routes each request code to a handler that turns the result code
 * into onSuccess, onCancel or onError.
 */
package it.belnovia.mysharelibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ShareProvider {
    // Interface of The Social Sharing
    IShareProvider iShareProvider = null;

    // Static Parameters for Manage Social Sharing Result
    private static final String TAG = "ShareProvider";
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * composer returned. The values 100 to 104 are distinct from each other.
     */
    private static final int TWEET_COMPOSER_REQUEST_CODE = 100;
    /**
     * Result code aliases. The Google+ handler also uses the tweet success and cancel codes, since
     * they equal RESULT_OK and RESULT_CANCELED.
     */
    private static final int TWEET_SUCCESS_RESULT_CODE = Activity.RESULT_OK;
    private static final int TWEET_CANCEL_RESULT_CODE = Activity.RESULT_CANCELED;
    private static final int WHATSAPP_COMPOSER_REQUEST_CODE = 101;
    private static final int WHATSAPP_ERROR_RESULT_CODE = Activity.RESULT_CANCELED;
    private static final int GOOGLEPLUS_COMPOSER_REQUEST_CODE = 102;
    private static final int PINTEREST_COMPOSER_REQUEST_CODE = 103;
    private static final int INSTAGRAM_COMPOSER_REQUEST_CODE = 104;

    private static final String ADDITIONAL_PERMISSIONS = "publish_actions";

    /**
     * Values for the linkOrPhoto argument of share, read only by shareOnFacebook: SHARE_TYPE_PHOTO
     * posts the local image at imagePath, and any other value posts a link.
     */
    public static final int SHARE_TYPE_LINK = 1;
    public static final int SHARE_TYPE_PHOTO = 2;

    private static final String PENDING_PUBLISH_KEY = "pending_publish";
    /**
     * Only the Facebook login callback writes these two flags, and it clears both when login is
     * cancelled or fails.
     */
    private boolean pendingPublish;
    private boolean shouldImplicitlyPublish = true;
    private static final int FACEBOOK_COMPOSER_REQUEST_CODE = 64207;

    /**
     * Activity from the latest share call. It is used to start composers and to look up icons and
     * strings by name in the host app's resources.
     */
    public Activity mActivity;


    /**
     * Replaced on each Facebook share. callbackManager must be the one the current dialog
     * registered with, because manageFacebookResult forwards results to it.
     */
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    /**
     * Copies of share's arguments, kept so the dialog listener and later tasks can read them after
     * share has returned; a new share call overwrites them.
     */
    private int shareType;
    private int shareMode;
    private String imagePath;

    /**
     * Values for share's shareMode argument, read only by choose. SHARE_MODE_LINK sends the URL as
     * text and SHARE_MODE_PHOTO sends an image; with any other value the last row does nothing.
     */
    public static final int SHARE_MODE_PHOTO = 1;
    public static final int SHARE_MODE_LINK = 2;
    private static final String IMPLICIT_PUBLISH_KEY = "implicitly_publish";

    /**
     * Twitter consumer key and secret from the constructor, used to build the TwitterAuthConfig
     * each time Twitter is chosen.
     */
    private String TWITTER_KEY;
    private String TWITTER_SECRET;

    public ShareProvider(String TKey, String TSecret) {
        TWITTER_KEY = TKey;
        TWITTER_SECRET = TSecret;
    }


    /**
     * Must be called from the host activity's onActivityResult. The codes 100, 101, 102 and 104
     * are handled here, and every other code, including those the Facebook SDK uses for its
     * dialogs, goes to the Facebook callback manager. The Instagram code is consumed without a
     * listener callback, so it never reaches the Facebook manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TWEET_COMPOSER_REQUEST_CODE:
                manageTwitterResult(resultCode);
                break;
            case WHATSAPP_COMPOSER_REQUEST_CODE:
                manageWhatsAppResult(resultCode);
                break;
            case GOOGLEPLUS_COMPOSER_REQUEST_CODE:
                manageGooglePlusResult(resultCode);
                break;
            case INSTAGRAM_COMPOSER_REQUEST_CODE:

                break;
            default:
                manageFacebookResult(requestCode,resultCode,data);
                break;
        }
    }

    /**
     * RESULT_OK gives onSuccess, RESULT_CANCELED gives onCancel and any other value gives onError.
     * Each call passes the drawable id named googleplusimg and a message string looked up by name,
     * so the host app must define those resources.
     */
    private void manageGooglePlusResult(int resultCode) {
        switch (resultCode) {
            case TWEET_SUCCESS_RESULT_CODE:
                if (iShareProvider != null) {
                    iShareProvider.onSuccess(mActivity.getResources().getIdentifier("googleplusimg", "drawable",
                            mActivity.getPackageName()), mActivity.getResources().getString(
                            mActivity.getResources().getIdentifier("post_sended_successfully", "string", mActivity.getPackageName())));
                }
                break;
            case TWEET_CANCEL_RESULT_CODE:
                if (iShareProvider != null) {
                    iShareProvider.onCancel(mActivity.getResources().getIdentifier("googleplusimg", "drawable",
                            mActivity.getPackageName()), mActivity.getResources().getString(
                            mActivity.getResources().getIdentifier("post_canceled", "string", mActivity.getPackageName())));
                }
                break;
            default:
                if (iShareProvider != null) {
                    iShareProvider.onError(mActivity.getResources().getIdentifier("googleplusimg", "drawable",
                            mActivity.getPackageName()), mActivity.getResources().getString(
                            mActivity.getResources().getIdentifier("post_sended_Error", "string", mActivity.getPackageName())));
                }
                break;
        }
    }

    private void manageFacebookResult(int requestCode, int resultCode, Intent data) {
        // Facebook callbacks exist only after a Facebook share was started
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode,resultCode,data);
        }
    }


    private void manageWhatsAppResult(int resultCode) {
    }

    /**
     * Same mapping as the Google+ handler but with the twitterimg icon. For example, resultCode -1
     * (RESULT_OK) yields onSuccess with the post_sended_successfully string.
     */
    private void manageTwitterResult(int resultCode) {
        switch (resultCode) {
            case TWEET_SUCCESS_RESULT_CODE:
                if (iShareProvider != null) {
                    iShareProvider.onSuccess(mActivity.getResources().getIdentifier("twitterimg", "drawable",
                            mActivity.getPackageName()), mActivity.getResources().getString(
                            mActivity.getResources().getIdentifier("post_sended_successfully", "string", mActivity.getPackageName())));
                }
                break;
            case TWEET_CANCEL_RESULT_CODE:
                if (iShareProvider != null) {
                    iShareProvider.onCancel(mActivity.getResources().getIdentifier("twitterimg", "drawable",
                            mActivity.getPackageName()), mActivity.getResources().getString(
                            mActivity.getResources().getIdentifier("post_canceled", "string", mActivity.getPackageName())));
                }
                break;
            default:
                if (iShareProvider != null) {
                    iShareProvider.onError(mActivity.getResources().getIdentifier("twitterimg", "drawable",
                            mActivity.getPackageName()), mActivity.getResources().getString(
                            mActivity.getResources().getIdentifier("post_sended_Error", "string", mActivity.getPackageName())));
                }
                break;
        }
    }


    /**
     * Stores the arguments in fields, builds the four-row target list and shows it in a
     * CustomDialog. The choice is handled later in the listener, so share returns before anything
     * is sent. imagePath is used only for Facebook photo shares; imageURL feeds the other image
     * paths and the Facebook link preview.
     */
    public void share(final Activity spawnActivity, final IShareProvider shareInterface, final String shareTitle, final String shareText, final String shareURL, final String imageURL, String imagePath,
                      int linkOrPhoto, final int shareMode) {
        this.shareType = linkOrPhoto;
        this.imagePath = imagePath;
        this.mActivity = spawnActivity;
        this.iShareProvider = shareInterface;
        this.shareMode = shareMode;
        // Row order is the contract with the switch below: index 0 is Facebook, 1 Instagram, 2
        // Twitter and 3 the generic chooser. Inserting or reordering rows requires renumbering the
        // cases.
        ArrayList<SocialItem> lista = new ArrayList<SocialItem>();
        SocialItem face = new SocialItem();
        face.setSocialText("facebook");
        // Icon ids are resolved by name from the host app's drawables at the time of the call.
        face.setSocialImageId(mActivity.getResources().getIdentifier("facebookimg", "drawable",
                mActivity.getPackageName()));
        face.setSocialBackColor("#FF364C8D");
        lista.add(face);
        SocialItem inst = new SocialItem();
        inst.setSocialText("instagram");
        inst.setSocialImageId(mActivity.getResources().getIdentifier("instagram_logo", "drawable",
                mActivity.getPackageName()));
        inst.setSocialBackColor("#FFE8352C");
        lista.add(inst);
        SocialItem twit = new SocialItem();
        twit.setSocialText("twitter");
        twit.setSocialImageId(mActivity.getResources().getIdentifier("twittericon", "drawable",
                mActivity.getPackageName()));
        twit.setSocialBackColor("#FF259EE8");
        lista.add(twit);
        SocialItem custom = new SocialItem();
        custom.setSocialText("Altro");
        custom.setSocialImageId(mActivity.getResources().getIdentifier("share_custom", "drawable",
                mActivity.getPackageName()));
        custom.setSocialBackColor("#009900");
        lista.add(custom);

        CustomDialog custdialog = new CustomDialog(Typeface.DEFAULT, lista, mActivity);
        custdialog.showShareList(spawnActivity, new ICustomDialogListener() {
            @Override
            public void CustomDialogClosed(Object sender, CustomDialogEventArgs args) {
                // mPosition is the tapped row index, and any index outside 0 to 3 is ignored.
                // Twitter receives only the URL and image, not the title or text.
                switch (args.mPosition) {
                    case 0:
                        shareOnFacebook(shareTitle, shareText, shareURL, imageURL);
                        break;
                    case 1:
                        shareOnInstagram(shareTitle, shareText, shareURL,imageURL);
                        break;
                    case 2:
                        shareOnTwitter( shareURL,imageURL);
                        break;
                    case 3:
                        customShare(shareTitle, shareText,shareURL, imageURL);
                        break;
                    default:
                        break;
                }
            }
        }, "");
    }


    /**
     * Thin wrapper that sends the last row to choose.
     */
    private void customShare(String shareTitle, String shareText, String shareURL, String imageURL) {
        choose(shareTitle, shareText, shareURL, imageURL);
    }

    /**
     * Opens the system chooser. In link mode only shareURL is sent, as plain text, without the
     * title or text. In photo mode the image is first published through createCachePublicImageURL
     * and its URI is sent; if that returns null, the intent carries a null stream.
     */
    private void choose(final String shareTitle, String shareText, String shareURL, final String imageURL) {
        if (shareMode == SHARE_MODE_LINK) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            Log.d("-------->", shareURL);
            share.putExtra(Intent.EXTRA_TEXT, shareURL);
            share.setType("text/plain");
            mActivity.startActivity(Intent.createChooser(share, "Share Image"));

        } else if (shareMode == SHARE_MODE_PHOTO) {
            // The image is fetched off the main thread; the chooser opens once it is ready.
            new AsyncTask<Void, Void, Uri>() {
                @Override
                protected Uri doInBackground(Void... params) {
                    return createCachePublicImageURL(mActivity, shareTitle, imageURL);
                }

                @Override
                protected void onPostExecute(Uri myImageUri) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM,
                            myImageUri);
                    share.setType("image/*");
                    mActivity.startActivity(Intent.createChooser(share, "Share Image"));
                }
            }.execute();
        }
    }

    private void shareOnInstagram(final String shareTitle, final String shareText, final String shareURL, final String imageURL) {
        // The installed check comes before the network download, so nothing is fetched when
        // Instagram is missing. The image is fetched off the main thread.
        if (isAppInstalled(mActivity, "com.instagram.android")) {
            new AsyncTask<Void, Void, Uri>() {
                @Override
                protected Uri doInBackground(Void... params) {
                    return createCachePublicImageURL(mActivity, shareTitle, imageURL);
                }

                @Override
                protected void onPostExecute(Uri myImageUri) {
                    Intent instgramIntent = new Intent(Intent.ACTION_SEND);
                    instgramIntent.setType("image/*");
                    instgramIntent.putExtra(Intent.EXTRA_STREAM,
                            myImageUri);
                    instgramIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                    instgramIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + shareURL);
                    instgramIntent.setPackage("com.instagram.android");
                    mActivity.startActivityForResult(instgramIntent, INSTAGRAM_COMPOSER_REQUEST_CODE);
                }
            }.execute();
        } else {
            // When Instagram is absent only a long Toast is shown, and the listener gets no
            // callback.
            Toast.makeText(mActivity, "Instagram non è installato su questo smartphone.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens Pinterest's pin-create web URL with the page and image URLs encoded as query values.
     * filterByPackageName pins the intent to an installed Pinterest app when one handles the URL;
     * otherwise the system resolves the view intent as usual.
     */
    private void shareOnPinterest(String shareURL, String imageURL) {
        final String description = "Pinterest sharing using Android intents";
        final String url = String.format("https://www.pinterest.com/pin/create/button/?url=%s&media=%s&description=%s", urlEncode(shareURL), urlEncode(imageURL), description);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        filterByPackageName(mActivity, intent, "com.pinterest");
        mActivity.startActivityForResult(intent, PINTEREST_COMPOSER_REQUEST_CODE);
    }


    /**
     * Asks the package manager for every activity that can handle the intent and pins the intent
     * to the first one whose lower-cased package name starts with prefix. With no match the intent
     * is left unchanged. prefix itself is not lower-cased, so it must be given in lower case, as
     * "com.pinterest" is.
     */
    public static void filterByPackageName(Context context, Intent intent, String prefix) {
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith(prefix)) {
                intent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
    }

    /**
     * Encodes s as a form-encoded query value, e.g. "a b&c" becomes "a+b%26c". The catch exists
     * only for the checked exception; every Java platform supports UTF-8, so the empty-string
     * fallback is not reached.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf("", "UTF-8 should always be supported", e);
            return "";
        }
    }

    /**
     * Downloads the image to the shared file, then opens a Google+ share with the file and the URL
     * as text. If the download fails it shares just the URL as content. Failures to build or start
     * the intent reach the listener as onError.
     */
    private void shareOnGooglePlus(final String shareURL, final String imageURL) {
        AsyncTask<String, Void, Integer> asyncTask = new AsyncTask<String, Void, Integer>() {
            // Created together with the task, so the dialog belongs to mActivity. It blocks back
            // presses and outside touches until onPostExecute dismisses it.
            private ProgressDialog dialog = new ProgressDialog(mActivity);

            @Override
            protected void onPreExecute() {
                dialog.show();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }

            @Override
            protected Integer doInBackground(String... params) {
                // Runs saveFile off the main thread; params[0] is the imageURL passed to execute
                // below. The result is 0 when the file was written and -1 otherwise.
                return saveFile(params[0]);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (integer != -1) {
                    try {
                        File myImageFile = new File(Environment.getExternalStorageDirectory(), "img_share.jpg");
                        Uri myImageUri = Uri.fromFile(myImageFile);
                        Intent shareIntent = new PlusShare.Builder(mActivity).setType("image/*").setText(shareURL).setStream(myImageUri).getIntent();
                        mActivity.startActivityForResult(shareIntent, GOOGLEPLUS_COMPOSER_REQUEST_CODE);
                    } catch (Exception e) {
                        if (iShareProvider != null) {
                            iShareProvider.onError(mActivity.getResources().getIdentifier("googleplusimg", "drawable",
                                    mActivity.getPackageName()), mActivity.getResources().getString(
                                    mActivity.getResources().getIdentifier("post_sended_Error", "string", mActivity.getPackageName())));
                        }
                    }
                } else {
                    // Fallback when no image is available: a link-only share.
                    try {
                        Intent shareIntent = new PlusShare.Builder(mActivity)
                                .setType("text/plain")
                                .setContentUrl(Uri.parse(shareURL))
                                .getIntent();
                        mActivity.startActivityForResult(shareIntent, GOOGLEPLUS_COMPOSER_REQUEST_CODE);
                    } catch (Exception e) {
                        if (iShareProvider != null) {
                            iShareProvider.onError(mActivity.getResources().getIdentifier("googleplusimg", "drawable",
                                    mActivity.getPackageName()), mActivity.getResources().getString(
                                    mActivity.getResources().getIdentifier("post_sended_Error", "string", mActivity.getPackageName())));
                        }
                    }
                }
            }
        };

        asyncTask.execute(imageURL);
    }

    /**
     * Follows the Google+ pattern but targets the WhatsApp package. With the image it sends the
     * file URI plus the URL as text; without it, plain text only. Any exception while starting,
     * such as no activity for the package, is reported as "WhatsApp NOT installed".
     */
    private void shareOnWhatsApp(final String shareURL, final String imageURL) {


        AsyncTask<String, Void, Integer> asyncTask = new AsyncTask<String, Void, Integer>() {
            private ProgressDialog dialog = new ProgressDialog(mActivity);

            @Override
            protected void onPreExecute() {
                dialog.show();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }

            @Override
            protected Integer doInBackground(String... params) {
                return saveFile(params[0]);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (integer != -1) {
                    try {
                        File myImageFile = new File(Environment.getExternalStorageDirectory(), "img_share.jpg");
                        Uri myImageUri = Uri.fromFile(myImageFile);
                        Intent whatsappIntent = new Intent();
                        whatsappIntent.setAction(Intent.ACTION_SEND);
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
                        whatsappIntent.putExtra(Intent.EXTRA_STREAM, myImageUri);
                        whatsappIntent.setType("image/*");
                        // Grants the receiving app read access to the attached URI.
                        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivityForResult(whatsappIntent, WHATSAPP_COMPOSER_REQUEST_CODE);
                    } catch (Exception e) {
                        if (iShareProvider != null) {
                            iShareProvider.onError(mActivity.getResources().getIdentifier("whatsapp", "drawable",
                                    mActivity.getPackageName()), "WhatsApp NOT installed");
                        }
                    }
                } else {
                    try {
                        Intent whatsappIntent = new Intent();
                        whatsappIntent.setAction(Intent.ACTION_SEND);
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
                        whatsappIntent.setType("text/plain");
                        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivityForResult(whatsappIntent, WHATSAPP_COMPOSER_REQUEST_CODE);
                    } catch (Exception e) {
                        if (iShareProvider != null) {
                            iShareProvider.onError(mActivity.getResources().getIdentifier("whatsapp", "drawable",
                                    mActivity.getPackageName()), "WhatsApp NOT installed");
                        }
                    }
                }
            }
        };

        asyncTask.execute(imageURL);
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package has this name, which maps to
     * false.
     */
    private static boolean isAppInstalled(Context c, String uri) {
        PackageManager pm = c.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Downloads src and decodes it on the calling thread, so it must not run on the main thread.
     * Returns null on any IOException, including a malformed URL, or when the data does not decode
     * as an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {

        }
        return myBitmap;
    }


    /**
     * Produces a MediaStore content URI for the image. A file: URI is decoded from local disk; any
     * other scheme is downloaded.
     */
    public Uri createCachePublicImageURL(Context inContext, String ShareTitle, String imageURL) {
        // permitAll lets the calling thread run the network download in getBitmapFromURL. choose
        // and shareOnInstagram call this from a background task, so the main thread keeps its
        // policy.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Uri toRet = null;
        Bitmap inImage;
        Uri urlToBmp = Uri.parse(imageURL);
        if (!urlToBmp.getScheme().equals("file")) {
            inImage = getBitmapFromURL(imageURL);
        } else {
            File imgFile = new File(urlToBmp.getPath());
            // A missing local file returns null, and no insert is attempted.
            if (!imgFile.exists()) {
                return toRet;
            }
            String filePath = imgFile.getPath();
            inImage = BitmapFactory.decodeFile(filePath);
        }
        if (inImage != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // The image is published through MediaStore so that the target app gets a content URI
            // it can read. The result is null when the download or decode failed and inImage is
            // null, or when MediaStore refuses the insert.
            String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, ShareTitle, null);
            if (path != null)
                toRet = Uri.parse(path);
        }
        return toRet;
    }

    /**
     * Downloads the image and opens the tweet composer with the URL and, when the download worked,
     * the image as well. new URL(shareURL) throws for a malformed URL; that is caught and passed
     * to onError as its text.
     */
    private void shareOnTwitter(final String shareURL, final String imageURL) {
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        // Fabric is initialised with the Twitter keys on every Twitter share, before the composer
        // is built.
        Fabric.with(mActivity, new Twitter(authConfig));


        AsyncTask<String, Void, Integer> asyncTask = new AsyncTask<String, Void, Integer>() {
            private ProgressDialog dialog = new ProgressDialog(mActivity);

            @Override
            protected void onPreExecute() {
                dialog.show();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }

            @Override
            protected Integer doInBackground(String... params) {
                return saveFile(params[0]);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // saveFile returned 0, so img_share.jpg holds the downloaded image.
                if (integer != -1) {
                    File myImageFile = new File(Environment.getExternalStorageDirectory(), "img_share.jpg");
                    Uri myImageUri = Uri.fromFile(myImageFile);
                    try {
                        Intent intent = new TweetComposer.Builder(mActivity)
                                .url(new URL(shareURL))
                                .image(myImageUri)
                                .createIntent();
                        mActivity.startActivityForResult(intent, TWEET_COMPOSER_REQUEST_CODE);
                    } catch (Exception e) {
                        if (iShareProvider != null) {
                            iShareProvider.onError(mActivity.getResources().getIdentifier("twitterimg", "drawable",
                                    mActivity.getPackageName()), e.toString());
                        }
                    }
                } else {
                    try {
                        Intent intent = new TweetComposer.Builder(mActivity)
                                .url(new URL(shareURL))
                                .createIntent();
                        mActivity.startActivityForResult(intent, TWEET_COMPOSER_REQUEST_CODE);
                    } catch (Exception e) {
                        if (iShareProvider != null) {
                            iShareProvider.onError(mActivity.getResources().getIdentifier("twitterimg", "drawable",
                                    mActivity.getPackageName()), e.toString());
                        }
                    }
                }
            }
        };

        asyncTask.execute(imageURL);
    }

    /**
     * Runs only when the Facebook app package is installed. It creates a new CallbackManager,
     * registers a login callback and the share callback with it, and shows the native share dialog
     * with a photo or a link depending on shareType. Outcomes arrive through the default branch of
     * onActivityResult.
     */
    private void shareOnFacebook(final String shareTitle, final String shareText, final String shareURL, final String imageURL) {
        if(isAppInstalled(mActivity,"com.facebook.katana")) {

        FacebookSdk.sdkInitialize(mActivity);

        // A fresh manager for each share replaces the previous one, so only the latest dialog's
        // results are forwarded.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
                handleError();
            }

            @Override
            public void onError(FacebookException exception) {
                handleError();
            }

            // Clears the publish flags; a successful login leaves them unchanged.
            private void handleError() {
                shouldImplicitlyPublish = false;
                pendingPublish = false;
            }
        });

        // Passes share outcomes to the listener with the facebookimg icon. Errors carry the
        // exception text instead of a resource string.
        FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                if (iShareProvider != null) {
                    iShareProvider.onCancel(mActivity.getResources().getIdentifier("facebookimg", "drawable",
                            mActivity.getPackageName()), mActivity.getResources().getString(
                            mActivity.getResources().getIdentifier("post_canceled", "string", mActivity.getPackageName())));
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (iShareProvider != null) {
                    iShareProvider.onError(mActivity.getResources().getIdentifier("facebookimg", "drawable",
                            mActivity.getPackageName()), error.toString());
                }
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                if (iShareProvider != null) {
                    iShareProvider.onSuccess(mActivity.getResources().getIdentifier("facebookimg", "drawable",
                            mActivity.getPackageName()), mActivity.getResources().getString(
                            mActivity.getResources().getIdentifier("post_sended_successfully", "string", mActivity.getPackageName())));
                }
            }
        };

        shareDialog = new ShareDialog(mActivity);
        // The share callback is registered with the same manager that onActivityResult feeds.
        shareDialog.registerCallback(callbackManager, shareCallback);

        switch (shareType) {
            case SHARE_TYPE_PHOTO:
                // With a null imagePath nothing is shown and the listener gets no callback. A
                // decode or dialog failure is only written out by printStackTrace.
                if (imagePath != null) {
                    try {
                        File f = new File(imagePath);
                        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                        SharePhoto photo = new SharePhoto.Builder()
                                .setBitmap(bmp)
                                .setCaption(shareTitle)
                                .build();
                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();
                        // NATIVE mode asks the SDK for the installed Facebook app's dialog.
                        shareDialog.show(content, ShareDialog.Mode.NATIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                // Only non-null, non-empty arguments are set; an empty title, for example, is left
                // unset.
                ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder();
                if (shareTitle != null && !shareTitle.equals(""))
                    contentBuilder.setContentTitle(shareTitle);
                if (shareText != null && !shareText.equals(""))
                    contentBuilder.setContentDescription(shareText);
                if (shareURL != null && !shareURL.equals(""))
                    contentBuilder.setContentUrl(Uri.parse(shareURL));
                if (imageURL != null && !imageURL.equals(""))
                    contentBuilder.setImageUrl(Uri.parse(imageURL));
                ShareLinkContent content = contentBuilder.build();
                // If the SDK reports it cannot show link content, nothing is shown and no callback
                // fires.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    shareDialog.show(content, ShareDialog.Mode.NATIVE);
                }
                break;
        }
    }else {
            // Only a Toast is shown; the listener gets no callback.
            Toast.makeText(mActivity, "Facebook non è installato su questo smartphone.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Copies the content at imageURL to img_share.jpg at the root of external storage, overwriting
     * any earlier copy, and runs on the calling thread. Returns 0 on success, and -1 when storage
     * is not mounted or any step throws, including a malformed URL or a network error.
     */
    public Integer saveFile(String imageURL) {
        try {
            URL url = new URL(imageURL);
            // The stream is opened before the storage check, so the inner finally closes it even
            // when -1 is returned for unmounted storage.
            InputStream input = url.openStream();
            try {
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    return -1;
                File filepath = new File(Environment.getExternalStorageDirectory(), "img_share.jpg");
                OutputStream output = new FileOutputStream(filepath);
                try {
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    // Each pass copies at most 1024 bytes, and read returns -1 at end of stream,
                    // which ends the loop. For example, a 2500-byte image can arrive as 1024, 1024
                    // and 452 bytes, though reads may be shorter.
                    while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                        output.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // Closing in finally releases the file even when a read or write throws. That
                    // exception then reaches the outer catch and becomes -1.
                    output.close();
                }
            } finally {
                input.close();
            }
        } catch (Exception e) {
            return -1;
        }
        // Reached only after the copy and both closes succeed.
        return 0;
    }
}
