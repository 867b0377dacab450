/*
 * A File whose name comes back in Unicode NFC form, so precomposed and combining-accent spellings
 * of a name compare equal.
 */
package com.alvonor.foldergrid.sync;

import java.io.File;
import java.text.Normalizer;

public class UnicodeSupportingFile extends File {

	private static final Normalizer.Form form = Normalizer.Form.NFC;
	
	public UnicodeSupportingFile(String path) {
		super(path);
	}
	
	// Names are always returned in NFC form
	@Override
	public String getName(){
		return normalizeString(super.getName());
	}

	public static String normalizeString(String value){
		// Null and already-normalized strings are returned unchanged.
		if (value != null && !Normalizer.isNormalized(value, form)){
			return Normalizer.normalize(value, form);
		}
		
		return value;
	}
}
