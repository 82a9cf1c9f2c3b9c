package com.intel.stc.utility;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Methods to get and set system properties through reflection.
 *
 */

public class SystemPropertiesProxy {
	
	/**
	 * Only static methods are offered, so no instance is ever created.
	 */
	private SystemPropertiesProxy()
	{
		// Not used, this class should not be instantiated
	}
    
	/**
	 * Get a system property for a specified key
	 * 
	 * @param context the context
	 * @param key the system property name related to the key
	 * @return the system property for the key
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("rawtypes")
	public static String get(Context context, String key) throws IllegalArgumentException{
	    // Returns "" on any failure, including a null context or key, which raise
	    // NullPointerException inside the try.
	    String ret;
	    ret = "";
	    try {
	        // Loaded through the context's class loader because android.os.SystemProperties is not
	        // public API.
	        ClassLoader cl = context.getClassLoader();
	        @SuppressWarnings("rawtypes")
	        Class SystemProperties = cl.loadClass("android.os.SystemProperties");
	        //Parameters Types
	        @SuppressWarnings("unchecked")
	        Class[] paramTypes= new Class[1];
	        paramTypes[0]= String.class;
	        @SuppressWarnings("unchecked")
	        Method get = SystemProperties.getMethod("get", paramTypes);
	        //Parameters
	        Object[] params = new Object[1];
	        params[0] = new String(key);
	        ret = (String) get.invoke(SystemProperties, params);
	    } catch(IllegalArgumentException iAE) {
	            // Only an IllegalArgumentException raised by reflection itself reaches the caller.
	            // One thrown inside the property call arrives wrapped in InvocationTargetException
	            // and is swallowed below.
	            throw iAE;
	    }catch (Exception e) {
	    		ret = "";
	    }
	    return ret;
	}
	
	/**
	 * Get a system property for a specified key, if fails return the provided default value
	 * 
	 * @param context the context
	 * @param key the system property name related to the key
	 * @param def the default value to return if not able to get systemProperty
	 * @return the system property for the key or def if failed to get system property
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("rawtypes")
	public static String get(Context context, String key, String def) throws IllegalArgumentException {
	    // On failure the caller's default comes back unchanged. A null def makes new String(def)
	    // throw, so null is returned.
	    String ret = def;
	    try {
	        ClassLoader cl = context.getClassLoader();
	        @SuppressWarnings("rawtypes")
	        Class SystemProperties = cl.loadClass("android.os.SystemProperties");
	        //Parameters Types
	        @SuppressWarnings("unchecked")
	        Class[] paramTypes= new Class[2];
	        paramTypes[0]= String.class;
	        paramTypes[1]= String.class;
	        @SuppressWarnings("unchecked")
	        Method get = SystemProperties.getMethod("get", paramTypes);
	        //Parameters
	        Object[] params = new Object[2];
	        params[0] = new String(key);
	        params[1] = new String(def);
	        ret = (String) get.invoke(SystemProperties, params);
	    } catch(IllegalArgumentException iAE) {
	            throw iAE;
	    }catch (Exception e) {
	        // Fall back to the default value
	    	}
	    return ret;
	}
	
	/**
	 * Get a system property for a specified key, if fails return the provided default value
	 * 
	 * @param context the context
	 * @param key the system property name related to the key
	 * @param def the default value to return if not able to getInt systemProperty
	 * @return the system property for the key or def if failed to get system property as an int
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("rawtypes")
	public static Integer getInt(Context context, String key, int def) throws IllegalArgumentException {
	    Integer ret = Integer.valueOf(def);
	    try {
	        ClassLoader cl = context.getClassLoader();
	        @SuppressWarnings("rawtypes")
	        Class SystemProperties = cl.loadClass("android.os.SystemProperties");
	        //Parameters Types
	        @SuppressWarnings("unchecked")
	        Class[] paramTypes= new Class[2];
	        paramTypes[0]= String.class;
	        // Must be the primitive int.class to match the target signature. Integer.class would
	        // make getMethod fail, and def would then be returned silently every time.
	        paramTypes[1]= int.class;
	        @SuppressWarnings("unchecked")
	        Method get = SystemProperties.getMethod("getInt", paramTypes);
	        //Parameters
	        Object[] params = new Object[2];
	        params[0] = new String(key);
	        params[1] = Integer.valueOf(def);
	        // invoke boxes the primitive result, hence the Integer cast.
	        ret = (Integer) get.invoke(SystemProperties, params);
	    } catch(IllegalArgumentException iAE) {
            throw iAE;
	    }catch (Exception e) {
	        // Fall back to the default value
	    }
	    return ret;
	}
	
	/**
	 * Get a system property for a specified key, if fails return the provided default value
	 * 
	 * @param context the context
	 * @param key the system property name related to the key
	 * @param def the default value to return if not able to getLong systemProperty
	 * @return the system property for the key or def if failed to get system property as a long
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("rawtypes")
	public static Long getLong(Context context, String key, long def) throws IllegalArgumentException {
	    Long ret = Long.valueOf(def);
	    try {
	        ClassLoader cl = context.getClassLoader();
	        @SuppressWarnings("rawtypes")
	        Class SystemProperties = cl.loadClass("android.os.SystemProperties");
	        //Parameters Types
	        @SuppressWarnings("unchecked")
	        Class[] paramTypes= new Class[2];
	        paramTypes[0]= String.class;
	        // The primitive long.class is required for the same reason as int.class in getInt().
	        paramTypes[1]= long.class;
	        @SuppressWarnings("unchecked")
	        Method get = SystemProperties.getMethod("getLong", paramTypes);
	        //Parameters
	        Object[] params = new Object[2];
	        params[0] = new String(key);
	        params[1] = Long.valueOf(def);
	        ret = (Long) get.invoke(SystemProperties, params);
	    } catch(IllegalArgumentException iAE) {
            throw iAE;
	    }catch (Exception e) {
            // Fall back to the default value
	    }
	    return ret;
	}
	
	/**
	 * Get a system property for a specified key, if fails return the provided default value
	 * 
	 * @param context the context
	 * @param key the system property name related to the key
	 * @param def the default value to return if not able to getBoolean systemProperty
	 * @return the system property for the key or def if failed to get system property as a boolean
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("rawtypes")
	public static Boolean getBoolean(Context context, String key, boolean def) throws IllegalArgumentException {
	    Boolean ret = Boolean.valueOf(def);
	    try {
	        ClassLoader cl = context.getClassLoader();
	        @SuppressWarnings("rawtypes")
	        Class SystemProperties = cl.loadClass("android.os.SystemProperties");
	        //Parameters Types
	        @SuppressWarnings("unchecked")
	        Class[] paramTypes= new Class[2];
	        paramTypes[0]= String.class;
	        // The primitive boolean.class is required for the same reason as int.class in
	        // getInt().
	        paramTypes[1]= boolean.class;
	        @SuppressWarnings("unchecked")
	        Method get = SystemProperties.getMethod("getBoolean", paramTypes);
	        //Parameters
	        Object[] params = new Object[2];
	        params[0] = new String(key);
	        params[1] = Boolean.valueOf(def);
	        ret = (Boolean) get.invoke(SystemProperties, params);
	    } catch(IllegalArgumentException iAE) {
	            throw iAE;
	    }catch (Exception e) {
	        // Fall back to the default value
	    }
	    return ret;
	}

	/**
	 * Set a system property for the specified key
	 * 
	 * @param context the context
	 * @param key the system property name related to the key
	 * @param value the value to set
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("rawtypes")
	public static void set(Context context, String key, String value) throws IllegalArgumentException {
	    try {
	    	DexFile dexFile = new DexFile(new File(
					"/system/app/Settings.apk"));
	    	dexFile.close();
	    } catch (IOException e) {
	        // A device without that settings package still gets the property set
	    }
	    try {
			ClassLoader cl = context.getClassLoader();
	        
	        // Resolved with Class.forName, unlike the getters, which use the context's loader.
	        @SuppressWarnings("rawtypes")
	        Class SystemProperties = Class.forName("android.os.SystemProperties");
	        //Parameters Types
	        @SuppressWarnings("unchecked")
	        Class[] paramTypes= new Class[2];
	        paramTypes[0]= String.class;
	        paramTypes[1]= String.class;
	        @SuppressWarnings("unchecked")
	        Method set = SystemProperties.getMethod("set", paramTypes);
	        //Parameters
	        Object[] params = new Object[2];
	        params[0] = new String(key);
	        params[1] = new String(value);
	        // Success is not reported. Any failure other than a reflection
	        // IllegalArgumentException is dropped, including a null key or value. Callers must
	        // read the property back to confirm it was set.
	        set.invoke(SystemProperties, params);
	    } catch(IllegalArgumentException iAE) {
	            throw iAE;
	    }catch (Exception e) {
	        // Failures are ignored
	    }
	}
}
