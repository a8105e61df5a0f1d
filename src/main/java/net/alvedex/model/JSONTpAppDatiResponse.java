/*
 * Empty base for data payloads; GenericJson keeps any keys it does not map.
 */
package net.alvedex.model;

import com.google.api.client.json.GenericJson;

public class JSONTpAppDatiResponse extends GenericJson {
}
