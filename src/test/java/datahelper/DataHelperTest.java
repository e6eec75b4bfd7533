/*
 * Integration tests for DataHelper against two local PostgreSQL databases. One copies a generated
 * 50001-row query into a target table twice and checks the row totals and the column type. The
 * other loads a stub SQL script into the source, runs main with a query, and reads back the
 * resulting table.
 */
package datahelper;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class DataHelperTest {

    static final String SOURCE = "jdbc:postgresql://localhost/source?user=postgres&password=postgres";
    static final String TARGET = "jdbc:postgresql://localhost/test?user=postgres&password=postgres";

    /**
     * Returns the first column of the first row only; each query passed here returns exactly one
     * row.
     */
    static String Query(String sCon, String sql) throws Exception {
        try (Connection con = DriverManager.getConnection(sCon)) {
            ResultSet rs = con.createStatement().executeQuery(sql);
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    public void copyDataDropsThenAppendsInBatches() throws Exception {
        // NULLIF makes debit null only for n = 1, which exercises null copying, and varchar(10)
        // checks that the declared type reaches the target.
        String sourceSql = "SELECT n, CAST('row ' || n AS varchar(10)) AS label, NULLIF(n, 1) AS debit FROM generate_series(1, 50001) n";
        try (Connection sourceCon = DriverManager.getConnection(SOURCE);
             Connection targetCon = DriverManager.getConnection(TARGET)) {
            // Creates the table with an unrelated column, so the first call (true) must replace it
            // and the second call (false) appends.
            targetCon.createStatement().execute("CREATE TABLE IF NOT EXISTS tmpCopyTest (stale int)");

            assertEquals(50001, DataHelper.CopyData(sourceCon, targetCon, sourceSql, "tmpCopyTest", true));
            assertEquals(50001, DataHelper.CopyData(sourceCon, targetCon, sourceSql, "tmpCopyTest", false));
        }
        // Two copies give 100002 rows over 50001 distinct n, and the sum is 2 × 50001·50002/2 =
        // 2500150002.
        assertEquals("100002 50001 2500150002", Query(TARGET,
                "SELECT count(*) || ' ' || count(DISTINCT n) || ' ' || sum(n) FROM tmpCopyTest WHERE label = 'row ' || n AND debit IS NOT DISTINCT FROM NULLIF(n, 1)"));
        assertEquals("character varying(10)", Query(TARGET, "SELECT format_type(atttypid, atttypmod) FROM pg_attribute"
                + " WHERE attrelid = 'tmpcopytest'::regclass AND attname = 'label'"));
    }

    @Test
    public void mainCopiesUnclearedAuthorisations() throws Exception {
        try (Connection sourceCon = DriverManager.getConnection(SOURCE)) {
            sourceCon.createStatement().execute(Files.readString(Path.of("stubs/clearing.sql")));
        }

        DataHelper.main(new String[] {SOURCE, TARGET, "SELECT * FROM Clearing.GetUnclearedAuthorisations()"});

        // The stub script must leave ids 2 and 3 as the only uncleared rows.
        assertEquals("2:false,3:false", Query(TARGET,
                "SELECT string_agg(id || ':' || cleared, ',' ORDER BY id) FROM tmpUnclearedAuthorisations"));
    }
}
