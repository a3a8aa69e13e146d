/*
 * Caches bitmaps in memory by string key through soft references, so the garbage collector may
 * reclaim them when memory runs short.
 */
package com.wellaren.mobile.image;

import android.graphics.Bitmap;

import com.wellaren.mobile.helper.LoggingHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MemoryCache {
	private HashMap<String, SoftReference<Bitmap>> cache=new HashMap<String, SoftReference<Bitmap>>();
	
	public void clear() {
		LoggingHelper.logWarning("Clear Memory Cache");
        cache.clear();
    }
	
    public Bitmap get(String id){
        if(!cache.containsKey(id))
            return null;
        SoftReference<Bitmap> ref=cache.get(id);
        // Returns null both for unknown keys and for entries whose bitmap has been reclaimed.
        return ref.get();
    }
    
    public void put(String id, Bitmap bitmap){
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }

}
