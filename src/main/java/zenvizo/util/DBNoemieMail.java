package zenvizo.util;

import java.sql.SQLException;

import zenvizo.jms.gw.HpnetAccount;
import zenvizo.server.Manager;

/**
 * Utility to read a database table of mail account <BR>
 * and instantiate a MailAccount objet.
 */
@ClassVersion(date = "05/04/2022",
        reason = "new")
public class DBNoemieMail extends DBMailUtility
{
    @Override
    public void connect()
            throws SQLException
    {
        // Same as the parent, but reads the jms.gw.noemie-db-mail-jndiName key, with the same
        // "jdbc/user" default.
        String jndiName = "jdbc/user";
        if (DynamicConfigProperties.getProperty("jms.gw.noemie-db-mail-jndiName") != null)
        {
            jndiName = DynamicConfigProperties.
                    getProperty("jms.gw.noemie-db-mail-jndiName");
        }
        conn = Manager.getInstance().getConnection(jndiName);
    }

    /**
     * Instantiate HpnetAccount
     * 
     * @return the new HpnetAccount
     */
    @Override
    protected MailAccount createMailAccount()
    {
        // Type and filter are set here, before the base class fills in the row's fields.
        MailAccount ma = new HpnetAccount();
        ma.setType("b2");
        ma.setSpecialFilter("class\tzenvizo.jms.gw.B2NoemieUtil");
        return ma;
    }

    @Override
    protected String getTableName()
    {
        return "NOEMIE_MAIL_ACCOUNTS";
    }

    /**
     * Description lors de l'appel en création
     * 
     * @return the table description
     */
    @Override
    protected String getTableDescription()
    {
        // Same columns as the base table, under this subclass's table name.
        return "NOEMIE_MAIL_ACCOUNTS " + tableColumns;
    }
}
