/*
 * Describes one table column as a name, a SQLite type and a constraint clause written after the
 * type.
 */
package ata.squid.core.models.tech_tree.db_schema;

public class DbField {
    public String name;
    public DbFieldType type;
    public String constraints;

    public DbField(String name, DbFieldType type) {
        this(name, type, "");
    }

    public DbField(String name, DbFieldType type, String constraints) {
        this.name = name;
        this.type = type;
        this.constraints = constraints;
    }
}
