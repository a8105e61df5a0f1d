/*
 * Serializable post record whose @Key fields map same-named JSON keys. The constructor empties
 * most strings and sets ordinale_post to 0, but fk_id_utente stays null and id_post and
 * id_category stay 0.
 */
package net.alvedex.structures;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Post implements Serializable {
	@Key
	public int id_post;
	
	@Key  
	public String fk_id_utente;
	
	@Key  
	public String data_inserimento;
	
	@Key
	public String data_evento;
	
	@Key
	public String path_foto;
	
	@Key
	public String path_thumbnail;
	
	@Key
	public String titolo_post;
	
	@Key
	public String descrizione_post;
	
	@Key
	public int ordinale_post;
	
	@Key  
	public String link_esterno;
	
	@Key  
	public int id_category;
	
	@Key  
	public String nome_category;
	
	public  Boolean syncToServer;
	
	public  Boolean syncPhotoToServer;
	
	
	public Post() {
		this.data_inserimento="";
		this.data_evento="";
		this.path_foto="";
		this.path_thumbnail="";
		this.titolo_post="";
		this.descrizione_post="";
		this.link_esterno="";
		this.nome_category="";
		this.ordinale_post=0;
		this.syncToServer=false;
		this.syncPhotoToServer=false;
	}
	
}
