/*
 * Defines the item_restriction_groups table, which links an item id to a restriction group id with
 * one row per pair, and creates the table with an index on each column.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class ItemRestrictionGroupContract {
    public static final String TABLE_NAME = "item_restriction_groups";

    // Prevent this class from ever being instantiated
    private ItemRestrictionGroupContract() {}

    /**
     * Individual columns representing the SQLite columns for this particular table
     */
    public static class Column {
        public static final DbField ID = new DbField("id", DbFieldType.Integer);
        public static final DbField RESTRICTION_GROUP = new DbField("restriction_group", DbFieldType.Integer);
    }

    /**
     * Creates the table from the Column fields. Each inner list then becomes one index, so this
     * adds two single-column indexes: one on id, which the per-item deletes in ItemReaderDbHelper
     * filter on, and one on restriction_group, which its IN lookups filter on.
     */
    public static void createTable(SQLiteDatabase db) {
        // Creating the table
        DbHelper.createTableWithFields(db, ItemRestrictionGroupContract.TABLE_NAME, DbHelper.getFields(ItemRestrictionGroupContract.Column.class));

        // Creating the indeces
        List<List<DbField>> indeces_to_be_created = new LinkedList<>();
        indeces_to_be_created.add(Arrays.asList(Column.ID));
        indeces_to_be_created.add(Arrays.asList(Column.RESTRICTION_GROUP));
        DbHelper.createIndexesOnFields(db, ItemRestrictionGroupContract.TABLE_NAME, indeces_to_be_created);
    }
}
