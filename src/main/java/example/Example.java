/*
 * Runs DBUtil against a database file in the folder given as the first argument. It creates and
 * fills a table with plain update calls, then commits one transaction and lets a second one fail
 * so that its change is undone, logging the rows after each step.
 */
package example;

import appconfig.AppConfig;
import dbutil.DBUtil;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Short example of DBUtil's calls; its one argument is the data folder.
 */
public class Example {

    private final static Logger LOG = Logger.getLogger(Example.class);

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();
        DBUtil db = new DBUtil(new AppConfig(folder.getAbsolutePath() + File.separator));

        LOG.info("1. Create table");
        // IF NOT EXISTS lets a rerun on the same folder reuse the table, so the two inserts below
        // add two more rows on every run.
        db.dbExecuteUpdate("CREATE TABLE IF NOT EXISTS example (id INTEGER PRIMARY KEY, name TEXT, amount INTEGER)");

        LOG.info("2. Insert two rows");
        db.dbExecuteUpdate("INSERT INTO example (name, amount) VALUES ('first', 10)");
        db.dbExecuteUpdate("INSERT INTO example (name, amount) VALUES ('second', 20)");

        LOG.info("3. Query");
        print(db.dbExecuteQuery("SELECT id, name, amount FROM example"));

        LOG.info("4. Transaction committed");
        db.transactionStart();
        db.transactionUpdate("UPDATE example SET amount = amount + 1");
        print(db.transactionQuery("SELECT id, name, amount FROM example"));
        db.transactionEnd();

        LOG.info("5. Transaction rolled back");
        db.transactionStart();
        try {
            db.transactionUpdate("UPDATE example SET amount = 0 WHERE id = 1");
            // No row has id -1, so this update changes nothing. As DBUtilTest shows for a zero-row
            // update, that throws and also undoes the update to id 1, so a first run still ends
            // with amounts 11 and 21.
            db.transactionUpdate("UPDATE example SET amount = 0 WHERE id = -1");
        } catch (RuntimeException e) {
            LOG.info("Rolled back");
        }
        print(db.dbExecuteQuery("SELECT id, name, amount FROM example"));
    }

    private static void print(ResultSet rows) throws SQLException {
        while (rows.next()) {
            LOG.info(rows.getInt("id") + " " + rows.getString("name") + " " + rows.getInt("amount"));
        }
    }
}
