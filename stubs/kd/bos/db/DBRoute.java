// Stands in for the host platform's kd.bos.db.DBRoute: names the database that a statement runs on.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = of("basedata");
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
