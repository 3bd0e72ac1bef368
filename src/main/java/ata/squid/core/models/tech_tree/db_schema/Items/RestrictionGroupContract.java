/*
 * Defines the restriction_groups table, whose rows tie a restriction group to a layer and location
 * along with an active flag, and creates the table with its indexes.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class RestrictionGroupContract {
    public static final String TABLE_NAME = "restriction_groups";

    // Prevent this class from ever being instantiated
    private RestrictionGroupContract() {}

    /**
     * Individual columns representing the SQLite columns for this particular table
     */
    public static class Column {
        public static final DbField RESTRICTION_GROUP = new DbField("restriction_group", DbFieldType.Integer);
        public static final DbField LAYER = new DbField("layer", DbFieldType.Integer);
        public static final DbField LOCATION = new DbField("location", DbFieldType.Integer);
        public static final DbField ACTIVE = new DbField("active", DbFieldType.Boolean);
    }

    /**
     * Creates the table from the Column fields, then a plain composite index on layer and location
     * for lookups by position. It then adds a unique index over group, layer and location, so a
     * group can list each layer and location pair only once. Each inner list passed to the
     * DbHelper calls becomes one index.
     */
    public static void createTable(SQLiteDatabase db) {
        // Creating the table
        DbHelper.createTableWithFields(db, RestrictionGroupContract.TABLE_NAME, DbHelper.getFields(RestrictionGroupContract.Column.class));

        // Creating the indeces
        List<List<DbField>> index_fields = new LinkedList<>();
        index_fields.add(Arrays.asList(Column.LAYER, Column.LOCATION));
        DbHelper.createIndexesOnFields(db, RestrictionGroupContract.TABLE_NAME, index_fields);

        // UNIQUE
        index_fields = new LinkedList<>();
        // The column order in this list is the order of columns in the unique index.
        index_fields.add(Arrays.asList(Column.RESTRICTION_GROUP, Column.LAYER, Column.LOCATION));
        DbHelper.createUniqueIndexesOnFields(db, RestrictionGroupContract.TABLE_NAME, index_fields);
    }
}
