/*
 * Runs SQL against a SQLite file named procheque.db in the configured application folder, in one
 * of two modes. dbExecuteQuery and dbExecuteUpdate each open a connection, run one statement and
 * close it. The transaction methods instead share the conn field: transactionStart must be called
 * first, then any number of transactionUpdate or transactionQuery calls, then transactionEnd to
 * commit. Query results are copied into a CachedRowSet, so they stay readable after the connection
 * closes.
 */
package dbutil;

import appconfig.AppConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

public class DBUtil {

    private final static Logger LOG = Logger.getLogger(DBUtil.class);

    /**
     * Holds the connection most recently opened by connect; the transaction methods rely on it
     * staying open between calls.
     */
    private Connection conn = null;
    private final String dbpath;
    private final String dbname;

    public DBUtil(AppConfig config) {
        this.dbpath = config.getApp_file_path();
        this.dbname = "procheque.db";
    }

    public Connection connect() {
        try {
            Class.forName("org.sqlite.JDBC");
            // The path is joined without a separator, so dbpath must end with one; for example
            // "/data/" gives jdbc:sqlite:/data/procheque.db.
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbpath + dbname);
        } catch (ClassNotFoundException | SQLException ex) {
            // On failure conn keeps whatever it held before, which may be null or an already
            // closed connection, and that value is returned.
            LOG.error("Database connection failed !", ex);
        }
        return conn;
    }

    /**
     *
     * Execute given query
     *
     */
    public ResultSet dbExecuteQuery(String queryStmt) {
        Statement stmt = null;
        ResultSet resultSet = null;
        CachedRowSet crs = null;

        try {
            //Get connection
            connect();
            LOG.debug("Select statement: " + queryStmt + "\n");

            //create statement
            stmt = conn.createStatement();

            //Execute select (query) operation
            resultSet = stmt.executeQuery(queryStmt);

            //CachedRowSet
            RowSetFactory rsf = RowSetProvider.newFactory();
            crs = rsf.createCachedRowSet();
            // populate reads every row into memory, which is why the result survives the closes in
            // the finally block.
            crs.populate(resultSet);

        } catch (SQLException ex) {
            LOG.error("Problem occurred at executeQuery operation : " + ex);
        } finally {
            DbUtils.closeQuietly(resultSet);
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(conn);
        }
        // Null when the query failed, because crs is only assigned inside the try block.
        return crs;
    }

    /**
     * Execute sql statement
     *
     */
    public boolean dbExecuteUpdate(String sqlStmt) {

        Statement stmt = null;

        try {
            //Get connection
            connect();

            //create statement
            stmt = conn.createStatement();

            //Run executeUpdate operation with given sql statement
            stmt.executeUpdate(sqlStmt);
            LOG.debug("Execute statement: " + sqlStmt + "\n");

        } catch (SQLException e) {
            LOG.error("Problem occurred at executeUpdate operation : " + e);
            // The finally block still closes the statement and connection before false is
            // returned.
            return false;
        } finally {
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(conn);
        }
        return true;
    }

    /**
     * Create DB Connection
     *
     */
    public void transactionStart() {
        try {
            //Get connection
            conn = connect();
            // Turning off auto-commit groups every following statement on this connection until
            // transactionEnd or transactionRollBack.
            conn.setAutoCommit(false);
            LOG.debug("Transaction start");
        } catch (SQLException e) {
            LOG.error("Problem occurred at connect transaction : " + e);
        }
    }

    /**
     * Execute sql statement
     *
     */
    public boolean transactionUpdate(String sqlStmt) throws Exception {

        boolean status = true;
        Statement stmt = null;

        try {

            //create statement
            stmt = conn.createStatement();

            //Run executeUpdate operation with given sql statement
            int rowAffected = stmt.executeUpdate(sqlStmt);
            // Zero affected rows counts as failure; for example, an UPDATE whose WHERE matches no
            // row rolls back the whole transaction.
            if (rowAffected < 1) {
                status = false;
                transactionRollBack();
            }
            LOG.debug("Affected " + rowAffected + " Statement: " + sqlStmt + "\n");

        } catch (SQLException e) {
            LOG.error("Problem occurred at executeUpdate operation : " + e);
            status = false;
            transactionRollBack();
        } finally {
            // Only the statement is closed here, because the connection must stay open for the
            // next step of the transaction.
            DbUtils.closeQuietly(stmt);
        }
        return status;
    }

    /**
     *
     * Execute given query
     *
     */
    public ResultSet transactionQuery(String queryStmt) {
        Statement stmt = null;
        ResultSet resultSet = null;
        CachedRowSet crs = null;
        try {
            LOG.debug("Select statement: " + queryStmt + "\n");
            //create statement
            stmt = conn.createStatement();
            //Execute select (query) operation
            resultSet = stmt.executeQuery(queryStmt);

            //CachedRowSet
            RowSetFactory rsf = RowSetProvider.newFactory();
            crs = rsf.createCachedRowSet();
            crs.populate(resultSet);

        } catch (SQLException ex) {
            LOG.error("Problem occurred at executeQuery operation : " + ex);
            // A failed query undoes every earlier update in the same transaction.
            transactionRollBack();
        } finally {
            DbUtils.closeQuietly(resultSet);
            DbUtils.closeQuietly(stmt);
        }
        return crs;
    }

    /**
     *
     * Execute rollback if possible
     *
     */
    public void transactionRollBack() {
        try {
            if (conn != null) {
                conn.rollback();
                LOG.debug("Transaction rollback");
                // This exception is not a SQLException, so it escapes the catch block after the
                // finally block closes conn; callers of transactionUpdate and transactionQuery
                // therefore see a rollback as an unchecked exception.
                throw new RuntimeException();
            }
        } catch (SQLException e) {
            LOG.error("Problem occurred at rollback operation : " + e);
        } finally {
            DbUtils.closeQuietly(conn);            
        }
    }

    /**
     * Commit transaction
     *
     */
    public void transactionEnd() {
        try {
            if (conn != null) {
                conn.commit();
                LOG.debug("Transaction commit \n");
            }
        } catch (SQLException e) {
            LOG.error("Problem occurred at Commit operation : " + e);
        } finally {
            // The connection is closed after the commit, so a new transaction needs another
            // transactionStart.
            DbUtils.closeQuietly(conn);
        }
    }
}
