/*
 * Holds one share-list row, which starts unset and is filled through the setters. It has a
 * drawable resource id for the icon and the label text. Its background color string is passed by
 * ShareListAdapter to Color.parseColor.
 */
package it.belnovia.mysharelibrary;

public class SocialItem {

    private int socialImageId;
    private String socialText;
    private String socialBackColor;

    public SocialItem() {
        super();
    }

    public void setSocialImageId(int socialImageId) {
        this.socialImageId = socialImageId;
    }
    public int getSocialImageId() {
        return socialImageId;
    }

    public void setSocialText(String socialText) {
        this.socialText = socialText;
    }
    public String getSocialText() {
        return socialText;
    }

    public void setSocialBackColor(String socialBackColor){
        this.socialBackColor = socialBackColor;
    }

    public String getSocialBackColor(){
        return this.socialBackColor;
    }
}
