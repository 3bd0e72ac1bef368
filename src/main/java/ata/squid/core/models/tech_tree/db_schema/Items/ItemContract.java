/*
 * Defines the counterunit table of items. Its columns are the DbField constants in Column, read by
 * reflection both to create the table and to answer type and optional-field lookups by column
 * name. createTable must run before the table is queried, and it adds four non-unique indexes.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class ItemContract {
    public static final String TABLE_NAME = "counterunit";
    private ItemContract() {}

    public static void createTable(SQLiteDatabase db) {
        DbHelper.createTableWithFields(db, ItemContract.TABLE_NAME, DbHelper.getFields(Column.class));
        // Each inner list becomes one index with its columns in list order; id needs no index of
        // its own because its UNIQUE constraint gives it one.
        List<List<DbField>> indexFields = new LinkedList<>();
        indexFields.add(Arrays.asList(Column.SORT_TYPE, Column.ID));
        indexFields.add(Arrays.asList(Column.TYPE));
        indexFields.add(Arrays.asList(Column.BASE_ID, Column.ID));
        indexFields.add(Arrays.asList(Column.GIFT, Column.ACTIVE, Column.ID));
        DbHelper.createIndexesOnFields(db, ItemContract.TABLE_NAME, indexFields);
    }

    /**
     * Matches the name exactly against the Column names and is true only for active and gift, the
     * Boolean columns; unknown names give false. The fields are reflected again on every call.
     */
    public static boolean isBooleanField(String field) {
        for (DbField dbField : DbHelper.getFields(Column.class)) {
            if (dbField.name.equals(field)) {
                return dbField.type == DbFieldType.Boolean;
            }
        }
        return false;
    }

    public static class Column {
        public static final DbField BASE_ID = new DbField("base_id", DbFieldType.Integer);
        public static final DbField TYPE = new DbField("type", DbFieldType.Integer);
        public static final DbField SORT_TYPE = new DbField("sort_type", DbFieldType.Integer);
        public static final DbField COST = new DbField("cost", DbFieldType.Integer);
        public static final DbField POINTS_COST = new DbField("points_cost", DbFieldType.Integer);
        public static final DbField MAX_COUNT = new DbField("max_count", DbFieldType.Integer);
        public static final DbField ACTIVE = new DbField("active", DbFieldType.Boolean);
        public static final DbField GIFT = new DbField("gift", DbFieldType.Boolean);
        /**
         * The only column in this table with a constraint; the UNIQUE clause is appended after
         * INTEGER in CREATE TABLE.
         */
        public static final DbField ID = new DbField("id", DbFieldType.Integer, "UNIQUE");
        public static final DbField NAME = new DbField("name", DbFieldType.String);
        public static final DbField DESCRIPTION = new DbField("description", DbFieldType.String);

        // Optional values are stored together as JSON instead of as separate fields
        public static final DbField OPTIONALS_JSON = new DbField("optionals_json", DbFieldType.String);
        public static final DbField SORT_DATE = new DbField("sort_date", DbFieldType.Integer);

        /**
         * Upper-cases with Locale.ROOT so the lookup does not depend on the device language;
         * base_id maps to BASE_ID and is not optional, while any name with no matching constant
         * is.
         */
        public static boolean isOptional(String field) {
            try {
                // Reflection check for a Column constant with this name;
                // if there is none, the field is treated as optional
                Column.class.getField(field.toUpperCase(Locale.ROOT));
                return false;
            } catch (NoSuchFieldException e) {
                return true;
            }
        }
    }
}
