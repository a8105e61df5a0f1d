/*
 * Top-level response: a typed header and data left as a generic string-keyed map.
 */
package net.alvedex.model;

import com.google.api.client.util.ArrayMap;
import com.google.api.client.util.Key;

public class JSONTpAppResponse {
	@Key
	public JSONTpAppHeaderResponse header;

	@Key
	public ArrayMap<String,Object> dati;
}
