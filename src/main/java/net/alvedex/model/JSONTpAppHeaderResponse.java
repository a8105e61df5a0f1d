/*
 * Response header whose output, tipo and messaggio fields map same-named JSON keys.
 */
package net.alvedex.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class JSONTpAppHeaderResponse extends GenericJson {
	@Key
	public int output;

	@Key
	public String tipo;

	@Key
	public String messaggio;	

}
