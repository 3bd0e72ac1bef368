/*
 * Declares the meta table as a string field column marked UNIQUE paired with an integer value
 * column; createTable builds it through DbHelper from the DbField constants declared in Column.
 */
package ata.squid.core.models.tech_tree.db_schema.Version;

import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbFieldType;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

public final class MetaContract {

    public final static String TABLE_NAME = "meta";

    private MetaContract() {}

    public static class Column {
        public final static DbField FIELD = new DbField("field", DbFieldType.String, "UNIQUE");
        public final static DbField VALUE = new DbField("value", DbFieldType.Integer);
    }

    public static void createTable(SQLiteDatabase db) {
        DbHelper.createTableWithFields(db, TABLE_NAME, DbHelper.getFields(Column.class));
    }
}
