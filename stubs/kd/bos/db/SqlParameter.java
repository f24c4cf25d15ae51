// Stands in for the host platform's kd.bos.db.SqlParameter: a value bound with its java.sql.Types code.
package kd.bos.db;

public class SqlParameter {
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
