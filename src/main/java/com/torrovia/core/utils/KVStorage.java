/*
 * Persists string key/value pairs with KJDB in KVStorage.db, inside the "data" directory resolved
 * by EasyFile. One instance is created lazily and shared, and the static helpers go through it.
 * The overloads without a Context use the context recorded by the constructor. Values are stored
 * as text and parsed by the typed getters, which fall back to false or 0.
 */
package com.torrovia.core.utils;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.kymjs.kjframe.KJDB;

/**
 * 键值存储库
 */
public class KVStorage{

	private static Context staticContext;

    private KJDB kjdb;
    private static KVStorage kvStorage;

    /**
     * 构造方法
     * @param context
     */
    public KVStorage(Context context){
    	// The directory is created before KJDB opens its database file inside it.
    	String dir = EasyFile.fullFileName(context, "data");
    	File file = new File(dir);
    	if (!file.exists()) {
    		file.mkdirs();
    	}
    	if (context != null) {
			staticContext = context;
		}
        // Uses staticContext, so a null argument falls back to a context recorded by an earlier
        // construction.
        kjdb = KJDB.create(staticContext,
                EasyFile.fullFileName(staticContext, "data"), "KVStorage.db");
    }

    /**
     * 获取单例
     * @param context
     * @return
     */
    public static KVStorage getInstance(Context context){
        // Only the context from the first call is used; once the instance exists, later contexts
        // are ignored.
        synchronized (KVStorage.class) {
            if(kvStorage == null){
                kvStorage = new KVStorage(context);
            }
        }
        return kvStorage;
    }
    
    public static KVStorage getInstance() {
    	return getInstance(staticContext);
	}
    
    /**
     * 设置key/value对
     * @param key
     * @param value
     */
    public static void setValueForKey(String key, Object value) {
    	// Does nothing until a context has been recorded.
    	if (staticContext != null) {
			setValueForKey(staticContext, key, value);
		}
    }
    
    /**
     * 设置key/value对
     * @param key
     * @param value
     */
    public static void setValueForKey(Context context, String key, Object value) {
    	getInstance(context).setValue(key, value);
    }

    /**
     * 获取key对应的值
     * @param key
     * @return
     */
    public static Object getValueForKey(String key)
    {
    	return getValueForKey(staticContext, key);
    }
    
    /**
     * 获取key对应的值
     * @param key
     * @return
     */
    public static Object getValueForKey(Context context, String key)
    {
    	KVStorageEntity entity = getInstance(context).getValue(key);
        return entity != null ? entity.getValue() : null;
    }
    
    /**
     * 设置key/value对
     * @param key
     * @param value
     */
    public void setValue(String key, Object value)
    {
        KVStorageEntity entity = getValue(key);
        
        if (entity == null){
            entity = new KVStorageEntity();
            entity.setKey(key);
        }

		// Values are stored as text, for example Integer 5 becomes "5"; null stores a null value
		// and keeps the row.
		entity.setValue(value != null ? value + "" : null);
        // An id above zero means the row came from the database and is updated; a new entity is
        // saved as a new row.
        if (entity.getId() > 0){
            kjdb.update(entity);
        }else{
            kjdb.save(entity);
        }
    }

    /**
     * 获取key对应的字符串值
     * @param key
     * @return
     */
    public String getString(String key) {
        KVStorageEntity entity = getValue(key);
        return (entity != null) ? entity.getValue() : null;
    }
    
    /**
     * 获取key对应的布尔值
     * @param key
     * @return
     */
    public boolean getBoolean(String key) {
    	String s = getString(key);
    	if (s != null) {
    		try {
    			// Boolean.valueOf gives true only for "true" in any letter case, so any other text
    			// gives false.
    			return Boolean.valueOf(s);
			} catch (Exception e) {
			}
		}
    	return false;
    }

    /**
     * 获取key对应的整数值
     * @param key
     * @return
     */
    public int getInt(String key) {
    	String s = getString(key);
    	if (s != null) {
    		try {
    			// Text such as "1.5" throws NumberFormatException, which is swallowed, so the
    			// method returns 0.
    			return Integer.valueOf(s);
			} catch (Exception e) {
			}
		}
    	return 0;
    }
    
    /**
     * 获取key对应的浮点值
     * @param key
     * @return
     */
    public float getFloat(String key) {
    	String s = getString(key);
    	if (s != null) {
    		try {
    			return Float.valueOf(s);
			} catch (Exception e) {
			}
		}
    	return 0;
    }

    /**
     * 获取KVStorageEntity对象
     * @param key
     * @return
     */
    private KVStorageEntity getValue(String key){
        // Loads every stored entity and compares keys in Java, returning the first match.
        List<KVStorageEntity> list = kjdb.findAll(KVStorageEntity.class);
        for (KVStorageEntity entity : list) {
            if (entity != null && entity.getKey().equals(key)) {
                return entity;
            }
        }
        return null;
    }
}
