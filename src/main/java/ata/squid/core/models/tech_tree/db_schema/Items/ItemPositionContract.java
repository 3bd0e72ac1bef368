/*
 * Defines the item_locations table of integer id, layer and location columns, created from the
 * Column constants with two non-unique indexes.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class ItemPositionContract {
    public static final String TABLE_NAME = "item_locations";
    private ItemPositionContract() {}

    public static void createTable(SQLiteDatabase db) {
        DbHelper.createTableWithFields(db, ItemPositionContract.TABLE_NAME, DbHelper.getFields(Column.class));
        List<List<DbField>> indexFields = new LinkedList<>();
        // id carries no UNIQUE constraint here, so one id may have several rows; this list gives a
        // single-column index on id, and (layer, location, id) becomes
        // idx_item_locations__layer_location_id.
        indexFields.add(Arrays.asList(Column.ID));
        indexFields.add(Arrays.asList(Column.LAYER, Column.LOCATION, Column.ID));
        DbHelper.createIndexesOnFields(db, ItemPositionContract.TABLE_NAME, indexFields);
    }

    public static class Column {
        public static final DbField ID = new DbField("id", DbFieldType.Integer);
        public static final DbField LAYER = new DbField("layer", DbFieldType.Integer);
        public static final DbField LOCATION = new DbField("location", DbFieldType.Integer);
    }
}
