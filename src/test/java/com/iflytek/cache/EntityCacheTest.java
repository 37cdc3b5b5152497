package com.iflytek.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.iflytek.a.cache.EntityCache;
import com.iflytek.a.database.SqliteCache;
import com.iflytek.dbcache.annotation.Column;
import com.iflytek.dbcache.annotation.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Entities stored through the caches and read back. */
@RunWith(RobolectricTestRunner.class)
public class EntityCacheTest {

    @Table(name = "contact")
    public static class Contact extends DbEntity {
        @Column(name = "phone", primaryKey = true)
        String phone;
        @Column(name = "name")
        String name;
        @Column(name = "vip")
        boolean vip;
        @Column(name = "since")
        Date since;

        public Contact() {
        }

        Contact(String phone, String name, boolean vip) {
            this.phone = phone;
            this.name = name;
            this.vip = vip;
        }
    }

    public static class ContactDao extends BaseDao<Contact> {
        boolean add(Contact contact) {
            return insert(contact);
        }

        List<Contact> byName(String name) {
            return query(Contact.class, new Condition("name = ?", name));
        }
    }

    static class Caches extends CacheManager {
    }

    private static DbConfig config(String dbName, ContactDao dao) {
        return new DbConfig(dbName, 1).addDao(dao, Contact.class, 0, 1);
    }

    @Test
    public void storesEntitiesInSqliteAndInMemory() {
        DbConfig config = config("s3.db", new ContactDao());
        SqliteCache database = new SqliteCache(RuntimeEnvironment.getApplication(), config);
        Contact mum = new Contact("139", "Mum", true);
        mum.since = new Date(1700000000000L);
        database.insertAll(Arrays.asList(mum, new Contact("138", "Dad", false),
                new Contact("137", "Aunt", true)));

        List<Contact> vips = database.query(Contact.class, new Condition("vip = ?", "1").setOrderBy("name"));
        assertEquals(2, vips.size());
        assertEquals("Aunt", vips.get(0).name);
        assertEquals("Mum", vips.get(1).name);
        assertTrue(vips.get(1).vip && vips.get(1).getId() > 0);
        assertEquals(mum.since, vips.get(1).since);
        assertNull(vips.get(0).since);

        EntityCache memory = new EntityCache(config);
        Contact dad = new Contact("138", "Dad", false);
        memory.put(dad);
        assertSame(dad, memory.query(Contact.class, new Condition("phone = ?", "138")).get(0));
        // only lookups by the whole primary key are answered from memory
        assertNull(memory.query(Contact.class, new Condition("name = ?", "Dad")));
    }

    @Test
    public void aDaoStoresAndQueriesOffTheMainThread() throws Exception {
        ContactDao dao = new ContactDao();
        Caches caches = new Caches();
        caches.init(RuntimeEnvironment.getApplication(), config("s4.db", dao));
        ContactDao found = caches.getDao(ContactDao.class);

        List<Contact> read = Executors.newSingleThreadExecutor().submit(new Callable<List<Contact>>() {
            public List<Contact> call() {
                found.add(new Contact("139", "Mum", true));
                return found.byName("Mum");
            }
        }).get();
        assertEquals("139", read.get(0).phone);
        assertThrows(RuntimeException.class, () -> found.byName("Mum"));
    }
}
