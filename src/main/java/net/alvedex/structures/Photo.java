/*
 * Serializable photo record whose @Key fields map same-named JSON keys. The constructor empties
 * most strings, but fk_id_utente stays null and the int ids stay 0.
 */
package net.alvedex.structures;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Photo implements Serializable {
	@Key
	public int id_foto;
	
	@Key  
	public String fk_id_utente;
	
	@Key  
	public int id_gallery;
	
	@Key  
	public String data_inserimento;
	
	@Key
	public String path_foto;
	
	@Key
	public String path_thumbnail;
	
	@Key
	public String titolo_foto;
	
	@Key
	public String descrizione_foto;
	
	@Key  
	public String nome_gallery;
	
	public  Boolean syncToServer;
	
	public  Boolean syncPhotoToServer;
	
	
	public Photo() {
		this.data_inserimento="";
		this.path_foto="";
		this.path_thumbnail="";
		this.titolo_foto="";
		this.descrizione_foto="";
		this.nome_gallery="";
		this.syncToServer=false;
		this.syncPhotoToServer=false;
	}
	
}
