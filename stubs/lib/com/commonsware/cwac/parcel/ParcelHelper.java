/*
 * Stand-in for com.commonsware.cwac.parcel.ParcelHelper from CommonsWare's CWAC "parcel" library,
 * which lets a reusable widget find its resources by name instead of through the app's R class.
 * No package registry serves that library, so this small class, compiled with the main code,
 * provides only the members ValueSeekBar and ValueSeekBarPreference call.
 */
package com.commonsware.cwac.parcel;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Finds a component's resources by name. Layouts and strings carry the component's name as a
 * prefix ("nitro-valueseekbar" and "main" give R.layout.nitro_valueseekbar_main); view ids and
 * styleables go by their own names. A name that is not found gives 0, as
 * Resources.getIdentifier does, and an unknown styleable array is empty.
 */
public class ParcelHelper {
	private static final String TAG = "ParcelHelper";

	private final String prefix;
	private final Context ctxt;

	/**
	 * @param name
	 *            the component's name; dashes become underscores in the resource prefix
	 */
	public ParcelHelper(String name, Context ctxt) {
		this.prefix = name.replace('-', '_');
		this.ctxt = ctxt;
	}

	/**
	 * The id of the resource named prefix_name of the given type ("string", "layout" ...), or 0.
	 */
	public int getIdentifier(String name, String type) {
		return ctxt.getResources().getIdentifier(prefix + "_" + name, type,
				ctxt.getPackageName());
	}

	public int getLayoutId(String name) {
		return getIdentifier(name, "layout");
	}

	/**
	 * The id of the view id resource of exactly this name, or 0.
	 */
	public int getItemId(String name) {
		return ctxt.getResources().getIdentifier(name, "id", ctxt.getPackageName());
	}

	/**
	 * The app's R.styleable array of this name, or an empty array.
	 */
	public int[] getStyleableArray(String name) {
		Object value = getStyleableField(name);
		if (value instanceof int[]) {
			return (int[]) value;
		}
		return new int[0];
	}

	/**
	 * The index of attribute attr within the styleable array, read from the app's
	 * R.styleable.name_attr, or 0 when the app has no such entry.
	 */
	public int getStyleableId(String name, String attr) {
		Object value = getStyleableField(name + "_" + attr);
		if (value instanceof Integer) {
			return (Integer) value;
		}
		return 0;
	}

	private Object getStyleableField(String field) {
		String className = ctxt.getPackageName() + ".R$styleable";
		try {
			Class<?> styleable = Class.forName(className, true, ctxt.getClassLoader());
			Field f = styleable.getField(field);
			return f.get(null);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "No class " + className);
		} catch (NoSuchFieldException e) {
			Log.w(TAG, "No styleable " + field);
		} catch (IllegalAccessException e) {
			Log.w(TAG, "Cannot read styleable " + field, e);
		}
		return null;
	}
}
