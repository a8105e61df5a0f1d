/*
 * Data payload that holds one Gallery, read from the JSON key gallery.
 */
package net.alvedex;

import com.google.api.client.util.Key;

import net.alvedex.model.JSONTpAppDatiResponse;
import net.alvedex.structures.Gallery;

public class JSONTpAppDatiGalleryResponse extends  JSONTpAppDatiResponse  {
	@Key public Gallery gallery;
}
