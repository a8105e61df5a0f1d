/*
 * User record parsed from JSON through its @Key fields, with role checks over ruoli.
 */
package net.alvedex.structures;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class Utente extends GenericJson implements Serializable {

	public int dimensione_massima;

	@Key
	public String indirizzo_utente;

	@Key
	public String url_gallery_sito;

	@Key
	public String url_post_sito;

	@Key
	public String nome_utente;

	@Key
	public String id_utente;

	@Key
	public List<String> ruoli;

	@Key
	public String unique_token;

	@Key
	public int is_utente_attivo;

	@Key
	public String password;

	@Key
	public String path_avatar;
	
	public boolean isLogged;


	/**
	 * Returns true only if ruoli holds the exact, case-sensitive string "Gallery". Null entries
	 * are skipped, but a null ruoli list throws.
	 */
	public boolean enabledGallery() {

		for (String string : this.ruoli) {
			if (string != null && string.equals("Gallery"))
				return true;
		}

		return false;
	}

	/**
	 * Same scan as enabledGallery, matching "StoryBoard" instead.
	 */
	public boolean enabledStoryBoard() {

		for (String string : this.ruoli) {
			if (string != null && string.equals("StoryBoard"))
				return true;
		}

		return false;
	}
}
