/*
 * Checks DBUtil against a table t holding the row (1, 10), rebuilt in a new temporary folder
 * before each test. Plain updates report failure as false and plain queries as null, while
 * transaction calls either commit on transactionEnd or roll back and throw a RuntimeException.
 * rows() reads through a plain query outside any transaction, so it shows only committed state.
 */
package dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import appconfig.AppConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DBUtil db;

    @Before
    public void setUp() {
        // TemporaryFolder gives each test an empty folder, so CREATE TABLE without IF NOT EXISTS
        // never meets a table from an earlier test.
        db = new DBUtil(new AppConfig(folder.getRoot().getPath() + File.separator));
        db.dbExecuteUpdate("CREATE TABLE t (id INTEGER PRIMARY KEY, v INTEGER)");
        db.dbExecuteUpdate("INSERT INTO t (id, v) VALUES (1, 10)");
    }

    // The table's rows as "id:v" pairs, read through a fixed statement.
    private String rows() throws Exception {
        ResultSet rs = db.dbExecuteQuery("SELECT id, v FROM t ORDER BY id");
        StringBuilder out = new StringBuilder();
        while (rs.next()) {
            out.append(rs.getInt("id")).append(':').append(rs.getInt("v")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void connectOpensFileInFolderOrGivesNull() throws Exception {
        File data = folder.newFolder("data");
        Connection conn = new DBUtil(new AppConfig(data.getPath() + File.separator)).connect();
        assertNotNull(conn);
        conn.close();
        // Connecting creates exactly one file in the configured folder.
        assertEquals(1, data.list().length);

        // These folders are not created, so the connection fails and connect hands back null
        // instead of throwing.
        DBUtil missing = new DBUtil(new AppConfig(folder.getRoot().getPath() + "/no/such/dir/"));
        assertNull(missing.connect());
    }

    @Test
    public void executeUpdateChangesRowsAndReportsFailure() throws Exception {
        assertTrue(db.dbExecuteUpdate("INSERT INTO t (id, v) VALUES (2, 20)"));
        db.dbExecuteUpdate("UPDATE t SET v = 11 WHERE id = 1");
        db.dbExecuteUpdate("DELETE FROM t WHERE id = 2");
        // Id 1 already exists, so the primary key is violated and the call gives false; rows()
        // then shows the table unchanged by it.
        assertFalse(db.dbExecuteUpdate("INSERT INTO t (id, v) VALUES (1, 99)"));
        assertEquals("1:11", rows());
    }

    @Test
    public void executeQueryRowsOutliveConnectionOrNull() throws Exception {
        ResultSet rs = db.dbExecuteQuery("SELECT id, v FROM t");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("id"));
        assertEquals(10, rs.getInt("v"));
        assertFalse(rs.next());

        // A query on a missing table gives null rather than an exception.
        assertNull(db.dbExecuteQuery("SELECT x FROM missing"));
    }

    @Test
    public void transactionCommits() throws Exception {
        db.transactionStart();
        assertTrue(db.transactionUpdate("UPDATE t SET v = 12 WHERE id = 1"));
        assertTrue(db.transactionUpdate("INSERT INTO t (id, v) VALUES (2, 20)"));
        ResultSet rs = db.transactionQuery("SELECT v FROM t WHERE id = 1");
        assertTrue(rs.next());
        assertEquals(12, rs.getInt("v"));
        db.transactionEnd();
        // Both changes appear through a plain query only once transactionEnd has run.
        assertEquals("1:12 2:20", rows());
    }

    @Test
    public void transactionRollsBackAndThrows() throws Exception {
        // Each case fails in a different way: an update that matches no row, a duplicate key, a
        // query on a missing table, and an explicit rollback.
        rollsBack(() -> db.transactionUpdate("UPDATE t SET v = 0 WHERE id = 99"));
        rollsBack(() -> db.transactionUpdate("INSERT INTO t (id, v) VALUES (1, 0)"));
        rollsBack(() -> db.transactionQuery("SELECT x FROM missing"));
        rollsBack(() -> {
            db.transactionRollBack();
            return null;
        });
    }

    /**
     * Opens a transaction, sets v to 13, then expects the given call to throw a RuntimeException.
     * Finding v back at 10 proves that the earlier update was undone.
     */
    private void rollsBack(Callable<?> failing) throws Exception {
        db.transactionStart();
        db.transactionUpdate("UPDATE t SET v = 13 WHERE id = 1");
        try {
            failing.call();
            fail("no RuntimeException");
        } catch (RuntimeException expected) {
            assertEquals("1:10", rows());
        }
    }
}
