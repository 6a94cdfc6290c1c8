/*
 * Exposes a connection constant fixed at null, with accessors reporting it.
 */
package database;

import java.sql.Connection;

public interface Connect {
public static Connection conn = null;

    public static Connection connect() {return conn;
    }
    
    public static boolean close(){
    return conn == null;
    }
    
}
