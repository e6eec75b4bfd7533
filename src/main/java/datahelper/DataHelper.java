/*
 * Copies the rows of one query result from a SQL Server source into a table on a second JDBC
 * connection, normally PostgreSQL. main opens both connections and calls CopyData. CopyData runs
 * the query and reads its column metadata. It then creates the target table, builds one
 * parameterised INSERT and binds each row's values to that INSERT, sending them in batches. The
 * target runs with auto-commit off, so table creation and each batch are committed explicitly.
 */
package datahelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class DataHelper {

    /**
     * Arguments are positional: source URL, target URL, then source query; any missing one falls
     * back to its default, and the target table name is fixed.
     */
    public static void main(String[] args) throws Exception {
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        String sCon = args.length > 0 ? args[0] : "jdbc:sqlserver://db.example;databaseName=SampleDb;user=<user>;password=<password>";
        Connection sqlConnection = DriverManager.getConnection(sCon);

        Class.forName("org.postgresql.Driver");
        Connection postgresConnection = DriverManager.getConnection(args.length > 1 ? args[1] : "jdbc:postgresql://localhost/test?user=<user>&password=<password>");

        String sourceSQL = args.length > 2 ? args[2] : "EXEC [Clearing].[GetUnclearedAuthorisations]";
        String targetTable = "tmpUnclearedAuthorisations";
        
        // Passing true drops any existing target table so it is rebuilt from the query's columns.
        int iRows = CopyData(sqlConnection, postgresConnection, sourceSQL, targetTable, true);

        System.out.println(iRows);
    }

    /**
     * Returns the number of source rows read, which is also the number of rows added to batches.
     */
    public static int CopyData(Connection sourceCon, Connection targetCon, String sourceSql, String targetTable, boolean dropTargetTable) throws Exception {
        int iRow = 0;
        // Rows per batch; each full batch is executed and committed before the next one starts.
        int iBuffer = 50000;

        Statement sourceCommand = sourceCon.createStatement();
        ResultSet dataReader = sourceCommand.executeQuery(sourceSql);

        ResultSetMetaData schemaTable = dataReader.getMetaData();

        // With auto-commit off, nothing reaches the target until commit, which is why CreateTable
        // and the loop commit explicitly.
        targetCon.setAutoCommit(false);  

        // create target table
        CreateTable(targetCon, schemaTable, targetTable, dropTargetTable);

        // prepare bulk insert statement
        PreparedStatement targetCommand = PrepareCommand(targetCon, schemaTable, targetTable);

        // loop adding data
        while (dataReader.next()) {
            iRow++;

            SetParams(dataReader, schemaTable, targetCommand);

            targetCommand.addBatch();         
            // Example: with 120000 rows, batches are flushed at rows 50000 and 100000, leaving
            // 20000 for the final flush.
            if (iRow % iBuffer == 0) {
                targetCommand.executeBatch();  
                targetCon.commit();  
            }
        }

        // execute final batch of updates
        if (iRow % iBuffer != 0) {
            // Reached only when a partial batch is pending; zero rows or an exact multiple of the
            // buffer needs no final send.
            targetCommand.executeBatch();  
            targetCon.commit();  
        }

        return iRow;
    }

    private static void CreateTable(Connection dbConnection, ResultSetMetaData schemaTable, String tableName, boolean withDrop) throws Exception {

        String dbTypeName = dbConnection.getMetaData().getDriverName();
        System.out.println(dbTypeName);

        if (withDrop) {
            // The drop is committed on its own so the create below starts with no table.
            dbConnection.createStatement().execute(String.format("DROP TABLE IF EXISTS %s", tableName));
            dbConnection.commit();
        }

        // SQL Server gets a sys.tables existence check; every other driver gets the CREATE TABLE
        // IF NOT EXISTS form.
        String createNotExists = dbTypeName.contains("SQL Server")
                ? String.format("IF NOT EXISTS(SELECT 1 FROM sys.tables where name = '%s') CREATE TABLE", tableName)
                : "CREATE TABLE IF NOT EXISTS";

        StringBuilder Sql = new StringBuilder(String.format("%s %s (", createNotExists, tableName));

        int iColumns = schemaTable.getColumnCount();

        for (int i = 1; i < iColumns + 1; i++) {
            if (i > 1) {
                Sql.append(", ");
            }

            // column definitions
            String name = schemaTable.getColumnName(i);
            String dt = schemaTable.getColumnTypeName(i);

            // Type names come from the source driver, so substrings such as "datetime" are
            // rewritten to their PostgreSQL names.
            if (dbTypeName.contains("PostgreSQL")) {
                dt = dt.replaceAll("datetime", "timestamp");
                dt = dt.replaceAll("tinyint", "int");
                dt = dt.replaceAll("bit", "bool");
            }

            int size = schemaTable.getPrecision(i);
            // Only columnNoNulls adds NOT NULL; columns whose nullability is unknown are created
            // as nullable.
            boolean nullable = schemaTable.isNullable(i) != ResultSetMetaData.columnNoNulls;

            Sql.append(String.format("%s %s", name, dt));

            // Precision is used only for types ending in "char", e.g. a varchar of precision 50
            // becomes "varchar(50)".
            if (dt.toLowerCase().endsWith("char")) {
                Sql.append(String.format("(%d)", size));
            }

            if (!nullable) {
                Sql.append(" NOT NULL");
            }

        }

        Sql.append(")");

        Statement createCommand = dbConnection.createStatement();
        createCommand.execute(Sql.toString());
        dbConnection.commit();
    }

    /**
     * Placeholders follow source column order, e.g. columns a, b give "INSERT INTO t  (a, b)
     * VALUES (?, ?)", so parameter i matches column i.
     */
    private static PreparedStatement PrepareCommand(Connection dbConnection, ResultSetMetaData schemaTable, String tableName) throws Exception {
        StringBuilder sbFields = new StringBuilder();
        StringBuilder sbFmtValues = new StringBuilder();

        int iColumns = schemaTable.getColumnCount();

        for (int i = 1; i < iColumns + 1; i++) {
            String columnName = schemaTable.getColumnName(i);

            sbFields.append(i > 1 ? ", " : "");
            sbFields.append(columnName);

            sbFmtValues.append(i > 1 ? ", " : "");
            sbFmtValues.append("?");
        }

        String insertSql = String.format("INSERT INTO %s  (%s) VALUES (%s)",
                tableName, sbFields.toString(), sbFmtValues.toString());

        System.out.println(insertSql);

        return dbConnection.prepareStatement(insertSql);
    }

    private static void SetParams(ResultSet dr, ResultSetMetaData schemaTable, PreparedStatement cmd) throws Exception {
        int iColumns = schemaTable.getColumnCount();

        for (int i = 1; i < iColumns + 1; i++) {
            // Relies on the same 1-based column order as PrepareCommand; setObject leaves type
            // conversion to the target driver.
            cmd.setObject(i, dr.getObject(i));
        }
    }
}
