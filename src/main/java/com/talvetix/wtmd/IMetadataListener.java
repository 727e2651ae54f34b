/*
 * Callback contract that receives stream metadata text together with its key-value attributes.
 */
package com.talvetix.wtmd;

import java.util.Map;

public interface IMetadataListener {
	void metadataReceived(String metadata, Map<String,String> attributes);
}
