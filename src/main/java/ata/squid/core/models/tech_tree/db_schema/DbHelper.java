/*
 * Builds and manages the tech-tree SQLite database. Contract classes list their columns as static
 * DbField constants, getFields collects them by reflection, and the static builders turn them into
 * CREATE TABLE and CREATE INDEX statements. One shared instance is installed by setInstance and
 * read back by getInstance. Creation runs each contract's createTable, any version change drops
 * every table and rebuilds it, and the data version is kept as a row in the meta table.
 */
package ata.squid.core.models.tech_tree.db_schema;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ata.core.clients.RemoteClient;
import ata.core.util.AbstractDbHelper;
import ata.squid.core.models.tech_tree.db_schema.Items.ItemContract;
import ata.squid.core.models.tech_tree.db_schema.Items.ItemPositionContract;
import ata.squid.core.models.tech_tree.db_schema.Items.ItemRestrictionGroupContract;
import ata.squid.core.models.tech_tree.db_schema.Items.RestrictionGroupContract;
import ata.squid.core.models.tech_tree.db_schema.Version.MetaContract;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DbHelper extends AbstractDbHelper {
    public static String TAG = DbHelper.class.getSimpleName();
    protected static DbHelper mInstance = null;

    public static void createIndexesOnFields(SQLiteDatabase db, String table, List<List<DbField>> fieldGroups) {
        createIndexesOnFields(db, table, fieldGroups, false);
    }

    /**
     * Emits name, type and constraints for each field, comma separated; for id (Integer, UNIQUE)
     * and name (String) on table t it runs CREATE TABLE t (id INTEGER UNIQUE,name TEXT ), where
     * the empty constraint leaves a trailing space that SQLite ignores.
     */
    public static void createTableWithFields(SQLiteDatabase db, String table, List<DbField> fields) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(table);
        sb.append(" (");
        for(int i = 0; i < fields.size(); i++) {
            if (i != 0) sb.append(",");
            DbField field = fields.get(i);
            sb.append(field.name);
            sb.append(" ");
            sb.append(field.type.toSqliteType());
            sb.append(" ");
            sb.append(field.constraints);
        }
        sb.append(")");
        db.execSQL(sb.toString());
    }

    public static void createUniqueIndexesOnFields(SQLiteDatabase db, String table, List<List<DbField>> fieldGroups) {
        createIndexesOnFields(db, table, fieldGroups, true);
    }

    /**
     * Reads each DbField-typed field declared directly on the class; the object passed to
     * field.get is ignored for static fields. Column order follows getDeclaredFields, whose order
     * Java does not specify. If access fails, the fields gathered so far are returned.
     */
    public static List<DbField> getFields(Class contract) {
        List<DbField> fields = new ArrayList<>();
        try {
            for(Field field : contract.getDeclaredFields()) {
                if (field.getType() == DbField.class) {
                    fields.add((DbField) field.get(contract));
                }
            }
        }
        catch (IllegalAccessException e) {}
        return fields;
    }

    /**
     * Returns null until setInstance has run.
     */
    public synchronized static DbHelper getInstance() {
        return mInstance;
    }

    /**
     * Keeps the application context so the shared helper does not hold on to an Activity; each
     * call replaces the previous instance.
     */
    public synchronized static void setInstance(Context context) throws RemoteClient.FriendlyException {
        mInstance = new DbHelper(context.getApplicationContext());
    }

    private DbHelper(Context context) throws RemoteClient.FriendlyException {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    @Override
    public int getVersion() {
        // Reads through the shared instance rather than this one, so setInstance must have run;
        // with no version row the version is 0.
        String selectQuery = "SELECT * FROM meta WHERE " +
                MetaContract.Column.FIELD.name + " = ?";
        Cursor cursor = DbHelper.getInstance().db.rawQuery(selectQuery, new String[] { "version" });
        if (cursor.getCount() == 0) {
            cursor.close();
            return 0;
        } else {
            cursor.moveToFirst();
            int value = cursor.getInt(cursor.getColumnIndex(MetaContract.Column.VALUE.name));
            cursor.close();
            return value;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ItemContract.createTable(db);
        ItemPositionContract.createTable(db);
        ItemRestrictionGroupContract.createTable(db);
        RestrictionGroupContract.createTable(db);
        MetaContract.createTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down, takes the drop-and-rebuild path.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: all tables are dropped and then recreated.
        db.execSQL("DROP TABLE IF EXISTS " + ItemContract.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ItemPositionContract.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS item_restriction_groups");
        db.execSQL("DROP TABLE IF EXISTS restriction_groups");
        db.execSQL("DROP TABLE IF EXISTS meta");
        onCreate(db);
    }

    @Override
    public void setVersion(int version) {
        ContentValues values = new ContentValues();
        values.put(MetaContract.Column.FIELD.name, "version");
        values.put(MetaContract.Column.VALUE.name, version);
        // CONFLICT_REPLACE overwrites an existing version row only when the insert breaks a unique
        // or primary-key constraint on meta.
        db.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Creates one index per field group, named idx_<table>__<names joined by _>; the group
     * sort_type,id on counterunit gives CREATE INDEX idx_counterunit__sort_type_id ON
     * counterunit(sort_type,id). With no IF NOT EXISTS, an existing index makes execSQL throw, so
     * the shown callers run this right after creating the table.
     */
    public static void createIndexesOnFields(SQLiteDatabase db, String table, List<List<DbField>> fieldGroups, boolean unique) {
        for(List<DbField> fieldGroup : fieldGroups) {
            List<String> groupNames = new LinkedList<>();
            for (DbField field : fieldGroup) {
                groupNames.add(field.name);
            }
            StringBuilder sb = new StringBuilder();
            if (unique) {
                sb.append("CREATE UNIQUE INDEX idx_");
            } else {
                sb.append("CREATE INDEX idx_");
            }
            sb.append(table);
            sb.append("__");
            sb.append(TextUtils.join("_", groupNames));
            sb.append(" ");
            sb.append("ON ");
            sb.append(table);
            sb.append("(");
            sb.append(TextUtils.join(",", groupNames));
            sb.append(")");
            db.execSQL(sb.toString());
        }
    }
}
