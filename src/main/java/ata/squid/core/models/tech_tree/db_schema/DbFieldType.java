/*
 * Maps column types to SQLite type names for CREATE TABLE; Boolean becomes INTEGER, as SQLite has
 * no boolean type.
 */
package ata.squid.core.models.tech_tree.db_schema;

public enum DbFieldType {
    String {
        String toSqliteType() {return "TEXT";}
    },
    Real {
        String toSqliteType() {return "REAL";}
    },
    Integer {
        String toSqliteType() {return "INTEGER";}
    },
    Boolean {
        String toSqliteType() {return "INTEGER";}
    };

    abstract String toSqliteType();
}
