/*
 * Keeps one shared in-memory H2 connection, opened on first use, and builds its tables from the
 * entity metadata files and the .sql files under metadata/; reset drops everything, rebuilds the
 * tables and restarts the ids. Ids come from a counter in memory that starts after 100000, not
 * from the database, so they start over whenever reset runs.
 */
package kd.bos.stub.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Part of the platform stand-in: the one H2 in-memory database behind every DB route. Opening it
 * creates a table for every entity of metadata/*.json (entries included) and runs the plain DDL
 * files metadata/*.sql for tables no entity maps to. {@link #reset()} gives an empty database.
 */
public final class H2 {
    private static final long FIRST_ID = 100000L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static Connection connection;

    private H2() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,USER,TOP,ROW,SECOND,MINUTE,HOUR", "sa", "");
                createSchema(connection);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Drops every table and builds the schema again; ids start over. */
    public static synchronized void reset() {
        try {
            Connection conn = connection();
            conn.setAutoCommit(true);
            try (Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            createSchema(conn);
            IDS.set(FIRST_ID);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static void createSchema(Connection conn) throws SQLException {
        List<String> names = metadataFiles();
        try (Statement st = conn.createStatement()) {
            for (String name : names) {
                if (name.endsWith(".json")) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(name.substring(0, name.length() - 5));
                    createTables(st, type, type);
                }
            }
            for (String name : names) {
                if (name.endsWith(".sql")) {
                    for (String sql : read("metadata/" + name).split(";")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
    }

    private static void createTables(Statement st, MainEntityType main, EntityType type) throws SQLException {
        if (type.getTableName() != null) {
            String table = type.getTableName();
            boolean stringPk = type == main && main.isStringPk();
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + type.getPkColumn() + (stringPk ? " VARCHAR(100)" : " BIGINT") + " PRIMARY KEY)");
            if (type.getParentColumn() != null) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + type.getParentColumn() + " BIGINT");
            }
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty property = (DynamicProperty) p;
                if (!(property instanceof EntryProp) && !property.isDbIgnore() && !"id".equals(property.getName())) {
                    st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + property.getAlias() + " " + sqlType(property));
                }
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createTables(st, main, ((EntryProp) p).getItemType());
            }
        }
    }

    private static String sqlType(DynamicProperty property) {
        switch (property.getType()) {
            case "integer":
                return "INT DEFAULT 0";
            case "long":
                return "BIGINT DEFAULT 0";
            case "decimal":
                return "DECIMAL(30,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            default:
                if (property.isReference()) {
                    boolean stringRef = EntityMetadataCache.exists(property.getRefEntity())
                            && EntityMetadataCache.getDataEntityType(property.getRefEntity()).isStringPk();
                    return stringRef ? "VARCHAR(100) DEFAULT ''" : "BIGINT DEFAULT 0";
                }
                return "VARCHAR(4000) DEFAULT ''";
        }
    }

    private static String read(String resource) {
        try (InputStream in = H2.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file names under metadata/ on the classpath (folders and jars). */
    static List<String> metadataFiles() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> roots = H2.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    if (files != null) {
                        Collections.addAll(names, files);
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String name = e.nextElement().getName();
                            if (name.startsWith("metadata/") && name.length() > 9) {
                                names.add(name.substring(9));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(names);
        return names;
    }
}
