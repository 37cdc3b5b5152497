/*
 * Kept at run time, so cache code can read it from each entity field by reflection; name is
 * required, while primaryKey and ignore both default to false when a field leaves them out.
 */
package com.iflytek.dbcache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as the column name; primary key columns key the memory cache, ignored columns are
 * not stored in the table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    boolean primaryKey() default false;

    boolean ignore() default false;
}
