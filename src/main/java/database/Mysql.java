package database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one open connection per database name on the local MySQL/MariaDB server; "" names the
 * club's own database.
 */
public class Mysql implements Connect {

    private static final String url = "jdbc:mysql://localhost:3306/";
    private static final String user = "root";
    private static final String password = "";
    private static final Map<String, Connection> conns = new HashMap<>();

    /**
     * A cached connection is returned without checking that it is still open.
     */
    public static Connection connect(String name) throws SQLException {
        Connection conn = conns.get(name);
        if (conn == null) {
            // The cache key stays as given, so connect("") and connect("club") open two separate
            // connections to the same database.
            conn = DriverManager.getConnection(url.concat(name.isEmpty() ? "club" : name), user, password);
            conns.put(name, conn);
        }
        return conn;
    }
}
