/*
 * Every cached entity inherits this id, mapped to the column named id; there is no public setter.
 */
package com.iflytek.cache;

import com.iflytek.dbcache.annotation.Column;

/**
 * Base of every cached entity: id is the row id the table generates, 0 for an entity not yet
 * stored.
 */
public abstract class DbEntity {
    @Column(name = "id")
    protected long id;

    public long getId() {
        return id;
    }
}
