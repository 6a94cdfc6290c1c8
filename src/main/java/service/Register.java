/*
 * Polls the "modem" database inbox for texts addressed to the club number and answers each one
 * through the outbox. readSMS walks the inbox rows and processSMS routes them by their first
 * letter: "R" goes to registration, which inserts into members, and "C" goes to a status lookup by
 * regno. Every reply, success or error, is queued by sendSMS, and each handled sender's inbox rows
 * are then archived and removed. The pst field is shared and reassigned by every helper, so each
 * query holds its own local reference for closing.
 */
package service;

import database.Mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Register {

    private PreparedStatement pst;
    private ResultSet rs;
    /**
     * Used both to select inbox rows addressed to the club and as the sender on every outbound
     * row.
     */
    private static final String sender = "+254700000000";

    public void readSMS() {
        String sql = "SELECT msg,sender FROM inbox WHERE receiver=?";
        try {
            pst = Mysql.connect("modem").prepareStatement(sql);
            pst.setString(1, sender);
        } catch (SQLException ex) {
            Logger.getLogger(Register.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // The local alias keeps this statement closable even after processSMS's helpers overwrite
        // pst.
        try (PreparedStatement query = pst) {
            rs = query.executeQuery();
            // True only when at least one row exists.
            if (rs.isBeforeFirst()) {
                while (rs.next()) {
                    processSMS(rs);
                }//end while
            }//end if
        } catch (SQLException ex) {
            Logger.getLogger(Register.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//end readSMS

    /**
     * Reads one inbox row, uppercases the message and dispatches it on its leading letter.
     */
    private void processSMS(ResultSet result) {
        String message = "";
        String tel = "";
        try {
            message = result.getString("msg").toUpperCase();
            tel = result.getString("sender");
        } catch (SQLException ex) {
            Logger.getLogger(Register.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (message.startsWith("R")) {
            processRegister(message, tel); //to process registration
            // Runs after the reply is queued and clears every inbox row from this sender, not just
            // the current one.
            deleteSMS(tel);
        }
        if (message.startsWith("C")) {
            checkStatus(message, tel);
            deleteSMS(tel);
        }//to process check status of client
    }//end procesSMS

    private void processRegister(String message, String tel) {
        message = message.trim();
        message = message.replaceFirst("R ", "");
        String data[] = message.split(":"); //the individual fields are separated by :
        // At least five fields are required, and the name field must contain an underscore to
        // yield first and last names.
        boolean valid = data.length > 4 && data[1].split("_").length > 1;
        if (valid) {  //if length !> 4 error
            
            String email = data.length >= 5 ? data[4] : "noemail";

            String sql = "INSERT INTO members (firstname,lastname,regno,year,course,tel1,email)VALUES(?,?,?,?,?,?,?)";
            try {
                pst = Mysql.connect("").prepareStatement(sql);
                pst.setString(1, data[1].split("_")[0]); //split names
                pst.setString(2, data[1].split("_")[1]);
                pst.setString(3, data[0]);
                pst.setString(4, data[2]);
                pst.setString(5, data[3]);
                pst.setString(6, tel);
                pst.setString(7, email);
// Values are stored uppercased because processSMS uppercased the whole message.
System.out.println(pst);
                
            } catch (SQLException ex) {
                Logger.getLogger(Register.class.getName()).log(Level.SEVERE, null, ex);
                errorFeedBack("internal", tel);
                return;
            }

            try (PreparedStatement insert = pst) {
                // For an INSERT, execute returns false because the first result is an update
                // count, so false is the success path.
                if (!insert.execute()) { //execute returns false
                    message = "Dear ".concat(data[1].split("_")[0]).concat(" ").concat(data[1].split("_")[1]).concat(", thanks for subscribing to Example Club.");
                    sendSMS(tel, message);
                } else {
                    errorFeedBack("internal", tel);
                }
            } catch (SQLException ex) {
                System.out.println(ex.getErrorCode());
                // 1062 is the MySQL duplicate-key error, which happens when the member already
                // exists.
                if (ex.getErrorCode()==1062) {errorFeedBack("exist", tel);}
                else {
                errorFeedBack("internal", tel);
                }
            }
        } else { //if we have wrong format
            errorFeedBack("format", tel);
        }

    }//end processRegister

    /**
     * Finds members by the regno that follows "C " and sends one greeting for each matching row.
     */
    private void checkStatus(String message, String tel) { //check registered
        message = message.trim();
        message = message.replaceFirst("C ", ""); //retain only the regno
        String sql = "SELECT firstname, lastname, regno, year, course, email, tel1 FROM members WHERE regno=?";
        try {
            pst = Mysql.connect("").prepareStatement(sql);
            pst.setString(1, message);
        } catch (SQLException ex) {
            Logger.getLogger(Register.class.getName()).log(Level.SEVERE, null, ex);
            // If the lookup cannot be prepared, the sender gets no reply.
            return;
        }
        try (PreparedStatement query = pst) {
            // kept local so the inbox result set being iterated in readSMS is not replaced
            ResultSet found = query.executeQuery();
            if (found.isBeforeFirst()) {
                while (found.next()) {
                    String repl = "Dear ".concat(found.getString("firstname")).concat(" ").concat(found.getString("lastname")).concat(" you are already subscribed to Example Club. Thanks for being a loyal member ");
                    sendSMS(tel, repl);
                }
            } else {
                //notregistered
                errorFeedBack("404", tel);
            }
        } catch (SQLException ex) {
            Logger.getLogger(Register.class.getName()).log(Level.SEVERE, null, ex);
        }

    }//end checkStatus

    /**
     * Maps an action key to reply text, compared case-insensitively; an unrecognised key sends an
     * empty message.
     */
    private void errorFeedBack(String action, String tel) {
        String repl = "";
        if (action.equalsIgnoreCase("exist")) {
            
                repl = "Sorry. Similar account already exists.";
            }
        if (action.equalsIgnoreCase("internal")) {
            repl = "An internal error occured. Please try again later";
        }
        if (action.equalsIgnoreCase("format")) {
            repl = "Wrong message format. Please use the following format registration:firstname_lastname:year:course:email";
        }
        if (action.equalsIgnoreCase("404")) {
            repl = "Sorry account does not exist. Please subscribe.";
        }
        sendSMS(tel, repl);
    }//end errorFeedBack

    /**
     * Archives the sender's inbox rows into processed and then deletes them. The two steps use
     * separate try blocks, so the delete still runs if the copy fails.
     */
    private void deleteSMS(String tel) {
        String sql = "INSERT INTO processed SELECT * FROM inbox WHERE sender=?";
        try {
            pst = Mysql.connect("modem").prepareStatement(sql);
            pst.setString(1, tel);
            pst.execute();
            pst.close();
        } catch (SQLException ex) {
            Logger.getLogger(Register.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            sql = "DELETE FROM inbox WHERE sender=?";
            pst = Mysql.connect("modem").prepareStatement(sql);
            pst.setString(1, tel);
            pst.execute();
            pst.close();
        } catch (SQLException ex) {
            Logger.getLogger(Register.class.getName()).log(Level.SEVERE, null, ex);
        }//end try catch

    }//end deleteSMS

    /**
     * Queues a text in the modem outbox with type sms.text and the club number as sender. Failures
     * are printed rather than logged, and nothing is retried.
     */
    private void sendSMS(String recepient, String message){
        String sql;
        try {
            sql = "INSERT INTO outbox(receiver,msg,msgtype,sender) VALUES(?,?,?,?)";
            pst = Mysql.connect("modem").prepareStatement(sql);
            pst.setString(1, recepient);
            pst.setString(2, message);
            pst.setString(3, "sms.text");
            pst.setString(4, sender);
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
            return;
        }
        try (PreparedStatement insert = pst) {
            insert.execute();
        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }

    }//end sendSMS
}
