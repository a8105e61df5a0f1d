/*
 * Serializable gallery record whose @Key fields map same-named JSON keys. The constructor sets the
 * strings to empty, id_gallery to 0 and id_parent_gallery to -1.
 */
package net.alvedex.structures;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Gallery implements Serializable {
	@Key
	 public int id_gallery;
	
	@Key
	 public String fk_id_utente;
	
	@Key
	 public String data_inserimento;
	
	@Key
	 public String titolo_gallery;
	
	@Key
	 public String descrizione_gallery;
	
	@Key
	 public int id_parent_gallery;
	
	public  Gallery(){
		 id_gallery=0;
		 fk_id_utente="";
		 data_inserimento="";
		 titolo_gallery="";
		 descrizione_gallery="";
		 id_parent_gallery=-1;
	}
}
