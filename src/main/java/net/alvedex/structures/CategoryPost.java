/*
 * Serializable category record whose @Key fields map same-named JSON keys. The constructor sets
 * the strings to empty, id_category to 0 and id_parent_category to -1.
 */
package net.alvedex.structures;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class CategoryPost implements Serializable {
	@Key
	 public int id_category;
	
	@Key
	 public String fk_id_utente;
	
	@Key
	 public String data_inserimento;
	
	@Key
	 public String titolo_category;
	
	@Key
	 public String descrizione_category;
	
	@Key
	 public int id_parent_category;
	
	public  CategoryPost(){
		 id_category=0;
		 fk_id_utente="";
		 data_inserimento="";
		 titolo_category="";
		 descrizione_category="";
		 id_parent_category=-1;
	}
}
