/*
 * Tests Register.readSMS() end to end. Before each test, empty() clears the inbox, outbox and
 * processed tables of the modem database and the members table of the club database. Each sms()
 * call inserts one inbox row and then runs one readSMS pass. rows() then reads back the tables the
 * pass should have changed. All reads and writes go through the connections Mysql caches per
 * database name, so every test shares them.
 */
package service;

import static org.junit.Assert.assertEquals;

import com.mysql.cj.jdbc.JdbcConnection;
import database.Mysql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Runs the SMS jobs through readSMS() against the schema in src/main/resources/schema.sql. */
public class RegisterTest {

    /**
     * Expected receiver of the club's messages; leftAlone expects rows sent to any other receiver
     * to stay in the inbox.
     */
    private static final String club = "+254700000000";
    private static final String jane = "+254711000001";
    /**
     * Expected reply when a registration lacks a field, as in "R 1003:JIM_DOE:2", or lacks the
     * underscore-joined last name, as in "JOHN".
     */
    private static final String format = "Wrong message format. Please use the following format registration:firstname_lastname:year:course:email";

    /**
     * Runs before every test, so the outbox and members checks only see rows that test created.
     */
    @Before
    public void empty() throws SQLException {
        Mysql.connect("modem").createStatement().execute("DELETE FROM inbox");
        Mysql.connect("modem").createStatement().execute("DELETE FROM outbox");
        Mysql.connect("modem").createStatement().execute("DELETE FROM processed");
        Mysql.connect("").createStatement().execute("DELETE FROM members");
    }

    /**
     * Each call makes one readSMS pass over whatever is then in the inbox, including rows earlier
     * passes left unread.
     */
    private void sms(String tel, String receiver, String msg) throws SQLException {
        PreparedStatement pst = Mysql.connect("modem").prepareStatement("INSERT INTO inbox(sender,receiver,msg) VALUES(?,?,?)");
        pst.setString(1, tel);
        pst.setString(2, receiver);
        pst.setString(3, msg);
        pst.execute();
        pst.close();
        new Register().readSMS();
    }

    /** Each row of the named columns, in order, as one "|"-joined string. */
    private List<String> rows(String name, String sql, String... columns) throws SQLException {
        // rs.getString takes column labels, so a name missing from the query's result makes it
        // throw SQLException.
        ResultSet rs = Mysql.connect(name).createStatement().executeQuery(sql);
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            List<String> row = new ArrayList<>();
            for (String column : columns) {
                row.add(rs.getString(column));
            }
            // A row with firstname JANE and lastname DOE gives "JANE|DOE"; a SQL NULL column is
            // joined as "null".
            rows.add(String.join("|", row));
        }
        return rows;
    }

    /**
     * Sums the active statements on both cached connections; checking expects this total to be the
     * same after readSMS runs as before.
     */
    private int openStatements() throws SQLException {
        return Mysql.connect("modem").unwrap(JdbcConnection.class).getActiveStatementCount()
                + Mysql.connect("").unwrap(JdbcConnection.class).getActiveStatementCount();
    }

    @Test
    public void registering() throws SQLException {
        // Lower-case input is expected back upper-cased, with the sender stored as tel1 and the
        // message moved from inbox to processed unchanged.
        sms(jane, club, "r 1001:jane_doe:2:cs:jane@example.com");
        assertEquals(List.of("JANE|DOE|1001|2|CS|+254711000001|JANE@EXAMPLE.COM"),
                rows("", "SELECT * FROM members", "firstname", "lastname", "regno", "year", "course", "tel1", "email"));
        assertEquals(List.of("+254711000001|Dear JANE DOE, thanks for subscribing to Example Club.|sms.text|+254700000000"),
                rows("modem", "SELECT * FROM outbox", "receiver", "msg", "msgtype", "sender"));
        assertEquals(List.of(), rows("modem", "SELECT * FROM inbox", "id"));
        assertEquals(List.of("+254711000001|r 1001:jane_doe:2:cs:jane@example.com"), rows("modem", "SELECT * FROM processed", "sender", "msg"));

        sms(jane, club, "R 1001:JANE_DOE:2:CS:JANE@EXAMPLE.COM");
        sms("+254711000002", club, "R 1003:JIM_DOE:2");
        sms("+254711000003", club, "R 1002:JOHN:2:CS:JOHN@EXAMPLE.COM");
        // The subquery skips the lowest outbox id, which is the welcome reply, so only the three
        // later replies are compared, in id order.
        assertEquals(List.of("+254711000001|Sorry. Similar account already exists.", "+254711000002|" + format, "+254711000003|" + format),
                rows("modem", "SELECT * FROM outbox WHERE id>(SELECT MIN(id) FROM outbox) ORDER BY id", "receiver", "msg"));
        // Four registration messages are sent, but only the first may add a member.
        assertEquals(1, rows("", "SELECT * FROM members", "regno").size());
        assertEquals(List.of(), rows("modem", "SELECT * FROM inbox", "id"));
    }

    @Test
    public void checking() throws SQLException {
        int open = openStatements();
        sms(jane, club, "R 1001:JANE_DOE:2:CS:JANE@EXAMPLE.COM");
        sms(jane, club, "c 1001");
        // 9999 was never registered, so the expected reply asks the sender to subscribe.
        sms("+254711000002", club, "C 9999");
        assertEquals(open, openStatements());
        assertEquals(List.of("+254711000001|Dear JANE DOE you are already subscribed to Example Club. Thanks for being a loyal member ",
                "+254711000002|Sorry account does not exist. Please subscribe."),
                rows("modem", "SELECT * FROM outbox WHERE id>(SELECT MIN(id) FROM outbox) ORDER BY id", "receiver", "msg"));
    }

    @Test
    public void leftAlone() throws SQLException {
        // Neither message is for the club number with a known command, so both stay in the inbox
        // and nothing is sent.
        sms(jane, "+254700000009", "R 1001:JANE_DOE:2:CS:JANE@EXAMPLE.COM");
        sms("+254711000002", club, "hello");
        assertEquals(List.of("+254700000009|R 1001:JANE_DOE:2:CS:JANE@EXAMPLE.COM", "+254700000000|hello"),
                rows("modem", "SELECT * FROM inbox ORDER BY id", "receiver", "msg"));
        assertEquals(List.of(), rows("modem", "SELECT * FROM outbox", "id"));
    }
}
