/*
 * Loads mail account settings from a database table and creates the table first when it does not
 * exist. getMailAccount opens a connection through connect, ensures the table with checkTables,
 * runs the query from getSqlRequest and maps each row onto a MailAccount from createMailAccount.
 * It then closes the connection in every case. The connection is held in the conn field between
 * these calls, so checkTables needs connect to have run first. Subclasses can change the data
 * source, table name, table definition and account type by overriding connect, getTableName,
 * getTableDescription and createMailAccount.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import zenvizo.jms.gw.AbstractMailAccount;
import zenvizo.server.Manager;

/**
 * Utility to read a database table of mail account <BR>
 * and instantiate a MailAccount objet.
 */
@ClassVersion(date = "05/04/2022",
        reason = "createMailAccount() + few changes for DBNoemieMail")
public class DBMailUtility extends AbstractMailAccount
{
    /**
     * Name of the database table
     */
    static final String tableName = "ZENVIZO_MAIL_ACCOUNTS"; //$NON-NLS-1$
    /**
     * Column definitions used when the table is created. Their order differs from the select in
     * getSqlRequest, and rows are read by their position in that select, not by this order.
     */
    static final String tableColumns = "(UID VARCHAR(16) PRIMARY KEY," +
            "EMAIL VARCHAR(256)," + "USER_NAME VARCHAR(64)," + "PASSWD VARCHAR(64)," +
            "HOST VARCHAR(128)," + "PORT NUMERIC(5)," + "PROTO VARCHAR(4)," +
            "MBOX VARCHAR(20)," + "ACTIVE CHAR(1)," + "SECURE_CNX CHAR(3)," +
            "TRACE_MODE CHAR(1))"; //$NON-NLS-1$
    /**
     * Full create-table body for the default table.
     */
    static final String tableDescr = tableName + " " + tableColumns;
    // Connection
    protected Connection conn = null;
    // Trace mode
    boolean debug;

    public DBMailUtility()
    {
    }

    /**
     * Connect to Datasource specified in configuration
     */
    public void connect()
            throws SQLException
    {
        // Defaults to jdbc/user unless jms.gw.db-mail-jndiName is set, and the connection itself
        // comes from the server Manager.
        String jndiName = "jdbc/user";
        if (DynamicConfigProperties.getProperty("jms.gw.db-mail-jndiName") != null)
        {
            jndiName = DynamicConfigProperties.getProperty("jms.gw.db-mail-jndiName");
        }
        conn = Manager.getInstance().getConnection(jndiName);
    }

    /**
     * Close connection
     */
    public void close()
            throws SQLException
    {
        // Errors on close are swallowed and conn is always reset, so close can be called again or
        // from a finally block.
        try
        {
            if (conn != null)
            {
                conn.close();
            }
        } catch (Exception ignore)
        {
        }
        conn = null;
    }

    /**
     * Returns an array of MailAccount objects read from the database
     */
    public MailAccount[] getMailAccount()
            throws Exception
    {
        // Stays null when no active row exists or an SQLException occurs, so callers get null
        // rather than an empty array.
        MailAccount[] tab = null;
        try
        {
            // Each call opens and closes its own connection.
            connect();
            checkTables();
            // Read MailAccount informations
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(getSqlRequest());
            ArrayList<MailAccount> list = new ArrayList<MailAccount>();
            while (rs.next())
            {
                MailAccount ma = createMailAccount();
                // The indexes follow the column list of getSqlRequest: 1 is UID, 2 is USER_NAME, 3
                // is PASSWD, and so on up to 10 for TRACE_MODE.
                ma.setUid(rs.getString(1)); // UID VARCHAR(16),
                ma.setUser(rs.getString(2)); // USER_NAME VARCHAR(64),
                String pass = rs.getString(3); // PASSWD VARCHAR(64),
                if (pass != null)
                {
                    try
                    {
                        // The stored text is passed to Cipher.decrypt with the key name WL. Only
                        // when the result starts with WL is that prefix removed and the rest used;
                        // otherwise the stored text is kept as the password, and an
                        // UnsupportedOperationException also keeps it.
                        String p = Cipher.decrypt("WL", pass);
                        if (p.startsWith("WL"))
                        {
                            pass = p.substring(2);
                        }
                    } catch (UnsupportedOperationException ignore)
                    {
                    }
                }
                ma.setPassword(pass);
                ma.setHost(rs.getString(4)); // HOST VARCHAR(128),
                // getInt returns 0 for SQL NULL, so a missing or zero port leaves the account's
                // own default unchanged.
                int p = rs.getInt(5); // PORT NUMERIC(5),  -- SourcePort
                if (p > 0)
                {
                    ma.setPort(p); // Set SourcePort
                }
                String s = rs.getString(6); // PROTO VARCHAR(4),
                if (s != null)
                {
                    ma.setProto(s); // Set Protocol
                }
                //   MBOX VARCHAR(20), /* inbox */
                s = rs.getString(7);
                if (s != null)
                {
                    ma.setMbox(s); // Set Mail box
                }
                //   EMAIL VARCHAR(256), -- à vérifier car redondant avec USER
                s = rs.getString(8);
                if (s != null)
                {
                    ma.setEmail(s); // Set email
                }
                //   SECURE_CNX char(3), -- ssl/tls/aut/sau/tau (aut = secured auth)
                s = rs.getString(9);
                // In SECURE_CNX, ssl and tls set only the transport, and aut sets secured
                // authentication without SSL. sau and tau combine SSL or TLS with secured
                // authentication, while null or any other code calls none of these setters.
                if ("ssl".equalsIgnoreCase(s))
                {
                    ma.setSsl(true);
                    ma.setSecuredAuth(false);
                } else
                    if ("tls".equalsIgnoreCase(s))
                    {
                        ma.setTls(true);
                        ma.setSecuredAuth(false);
                    } else
                        if ("aut".equalsIgnoreCase(s))
                        {
                            ma.setSsl(false);
                            ma.setSecuredAuth(true);
                        } else
                            if ("sau".equalsIgnoreCase(s))
                            {
                                ma.setSsl(true);
                                ma.setSecuredAuth(true);
                            } else
                                if ("tau".equalsIgnoreCase(s))
                                {
                                    ma.setTls(true);
                                    ma.setSecuredAuth(true);
                                }
                // The socket factory and leave-on-server settings are the same for every row.
                // Every loaded account is enabled, because the query selects only rows with
                // ACTIVE='1'.
                ma.setSslSocketFactory("-");
                ma.setLeaveMessagesOnServer(false);
                // TRACE_MODE CHAR(1) -- 1=> trace mode
                ma.setDebugLevel(("1".equals(rs.getString(10))) ? 1 : 0);
                ma.setEnable(true);
                // Add MailAccount
                list.add(ma);
            }
            rs.close();
            stmt.close();
            if (list.size() > 0)
            {
                tab = list.toArray(new MailAccount[list.size()]);
            }
        } catch (SQLException e)
        {
            // SQL errors are printed and give a null result. Other exceptions still propagate
            // after the finally block closes the connection.
            System.err.println("Error in DBMailUtility.getMailAccount:");
            e.printStackTrace();
        } finally
        {
            close();
        }
        return tab;
    }

    /**
     * Instantiate a MailAccount
     * 
     * @return the new MailAccount
     */
    protected MailAccount createMailAccount()
    {
        return new MailAccount();
    }

    /**
     * SQL request
     * 
     * @return the select request on active accounts
     */
    protected String getSqlRequest()
    {
        // Only rows with ACTIVE='1' are read, and they are ordered by UID.
        return ("select UID,USER_NAME,PASSWD,HOST,PORT,PROTO,"
                + "MBOX,EMAIL,SECURE_CNX,TRACE_MODE from "
                + getTableName() + " where ACTIVE='1' order by UID");
    }

    /**
     * Returns table name.
     */
    protected String getTableName()
    {
        return tableName;
    }

    /**
     * Returns description.
     */
    protected String getTableDescription()
    {
        return tableDescr;
    }

    /**
     * Checks tables and creates them if needed.
     */
    protected void checkTables()
            throws SQLException
    {
        // The table name is looked up through the connection metadata, and the table is created
        // only when no row matches.
        DatabaseMetaData dbmd = conn.getMetaData();
        String driver = dbmd.getDriverName().toLowerCase();
        ResultSet rs = dbmd.getTables(null, null, getTableName(), null);
        if (!rs.next())
        {
            StringBuilder sb = new StringBuilder("create ");
            // For drivers whose name contains hsql or .h2., the table is created as a cached
            // table.
            if (driver.indexOf("hsql") != -1 || driver.indexOf(".h2.") != -1)
            {
                sb.append(" cached ");
            }
            sb.append(" table ").append(getTableDescription());
            Statement stmt = conn.createStatement();
            stmt.executeUpdate(sb.toString());
            // Fermeture
            stmt.close();
            // Commits the table creation when the connection is not in auto-commit mode, so the
            // creation is committed in either mode.
            if (!conn.getAutoCommit())
            {
                conn.commit();
            }
        }
        rs.close();
    }
}
