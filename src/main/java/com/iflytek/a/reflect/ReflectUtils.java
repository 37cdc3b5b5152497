/*
 * Reflection helpers, and null-tolerant checks for arrays and collections, used by the cache and
 * database code.
 */
package com.iflytek.a.reflect;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class ReflectUtils {
	
	/**
	 * Collects the declared fields of the class and of each superclass, subclass fields first,
	 * including private and static ones.
	 */
	public static List<Field> getAllFields(Class<?> clazz){
		List<Field> fieldList = new ArrayList<Field>();
		Class<?> classTmp = clazz;
		do {
			Field[] fields = classTmp.getDeclaredFields();
			for (Field field : fields) {
				fieldList.add(field);
			}
			classTmp = classTmp.getSuperclass();
		} while (classTmp != null);
		return fieldList;
	}

	/**
	 * Searches from the class upward and returns the first field declared with the name, so a
	 * subclass field hides a superclass field of the same name; null if none is found.
	 */
	public static Field findField(Class<?> clazz, String name) {
		Class<?> tmp = clazz;
		Field field = null;
		do {
			try {
				field = tmp.getDeclaredField(name);
			} catch (NoSuchFieldException ex) {
			}

			if (field != null) {
				break;
			}
			tmp = tmp.getSuperclass();
		} while (tmp != null);

		return field;
	}

	public static <T> boolean arrayIsEmpty(T[] array) {
		if (array == null) {
			return true;
		} else {
			return array.length == 0;
		}
	}

	public static <T> boolean collectionIsEmpty(Collection<T> collection) {
		if (collection == null) {
			return true;
		} else {
			return collection.isEmpty();
		}
	}

	/**
	 * A null string matches only a null element; otherwise any element equal ignoring case
	 * matches, so "USER" matches "user".
	 */
	public static boolean containsIgnoreCase(Collection<String> collection,
			String string) {
		if (collection == null) {
			return false;
		}

		if (string == null) {
			return collection.contains(null);
		} else {
			for (String str : collection) {
				if (string.equalsIgnoreCase(str)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Upper-cases only the first character using Locale.US, so "int" becomes "Int" whatever the
	 * device language; null gives null and an empty name gives an empty one.
	 */
	public static String capitalize(String name) {
		if (!TextUtils.isEmpty(name)) {
			return name.substring(0, 1).toUpperCase(Locale.US)
					+ name.substring(1);
		}
		return name == null ? null : "";
	}
}
