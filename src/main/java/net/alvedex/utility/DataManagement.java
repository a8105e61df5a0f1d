/*
 * Looks up galleries, photos and posts by id in the shared Global.localData lists. Each method
 * scans its list from index 0 and returns the first element whose id field equals the argument, or
 * null when none matches.
 */
package net.alvedex.utility;

import net.alvedex.structures.Gallery;
import net.alvedex.structures.Photo;
import net.alvedex.structures.Post;
import net.alvedex.tpapp.Global;

public class DataManagement {

    public static Gallery getGallery(int id_gallery) {
        int i = 0;
        while (i < Global.localData.galleries.size()) {
            // The index advances only on a mismatch, so a match returns at once; with duplicate
            // ids the earliest entry wins.
            if (id_gallery != Global.localData.galleries.get(i).id_gallery) {
                i++;
            } else {
                return Global.localData.galleries.get(i);
            }
        }
        return null;
    }
    public static Photo getPhoto(int idPhoto) {
        int i = 0;
        while (i < Global.localData.photo.size()) {
            if (idPhoto != Global.localData.photo.get(i).id_foto) {
                i++;
            } else {
                return Global.localData.photo.get(i);
            }
        }
        return null;
    }
    public static Post getPost(int idPost){
        int i = 0;
        while(i < Global.localData.post.size()){
            if(idPost != Global.localData.post.get(i).id_post){
                i++;
            }else{
                return Global.localData.post.get(i);
            }
        }
        return null;
    }
}
