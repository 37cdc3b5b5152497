/*
 * Class-level annotation kept at run time for reflective reading; name is required, while
 * memorySize defaults to 1000 rows and dbVersion to 1 unless the entity class sets them.
 */
package com.iflytek.dbcache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class as stored in the database table name. memorySize is how many rows the
 * table keeps; dbVersion how many of the oldest rows go when it has more.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();

    int memorySize() default 1000;

    int dbVersion() default 1;
}
