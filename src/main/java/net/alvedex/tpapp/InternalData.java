/*
 * Serializable snapshot of the user and their galleries, post categories, photos and posts, which
 * Global saves to and loads from local.obj.
 */
package net.alvedex.tpapp;

import java.io.Serializable;
import java.util.ArrayList;

import net.alvedex.structures.CategoryPost;
import net.alvedex.structures.Gallery;
import net.alvedex.structures.Photo;
import net.alvedex.structures.Post;
import net.alvedex.structures.Utente;

public class InternalData implements Serializable {
    /**
     * The user starts null while the lists start empty, so a fresh instance has no user but every
     * list has size 0.
     */
    public Utente utente = null;
    public ArrayList<Gallery> galleries = new ArrayList<>();
    public ArrayList<CategoryPost> categoriesPost = new ArrayList<>();
    public ArrayList<Photo> photo = new ArrayList<>();
    public ArrayList<Post> post = new ArrayList<>();
}
