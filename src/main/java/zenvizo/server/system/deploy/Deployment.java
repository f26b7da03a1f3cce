/*
 * Declares the remote deployment session used by clients over RMI, so every method throws
 * RemoteException. Server configurations travel as String arrays of XML, one line per element.
 * Deployed objects go through a command opened by startCommand and streamed in blocks.
 * Transactions are identified by the string beginTransaction returns.
 */
package zenvizo.server.system.deploy;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.util.ClassVersion;

/**
 * Session distante du service de d&#233;ploiement : configurations du serveur en XML (une ligne par
 * &#233;l&#233;ment de tableau), objets d&#233;ploy&#233;s transf&#233;r&#233;s par blocs, transactions.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface Deployment extends Remote {
	/**
	 * Sets the customer domain the later calls of this session apply to.
	 */
	void setCustomerDomain(String customerDomain) throws RemoteException;

	void remove() throws RemoteException;

	String isAdmin() throws RemoteException;

	// commande sur un objet deploye : startCommand, puis available/read ou write, puis endCommand
	// ("commit", "commitProcess" ou "rollback")
	void startCommand(DeployedObject dobj, String operation) throws RemoteException;

	/**
	 * Together with read, fetches an object's content block by block during a command.
	 */
	int available() throws RemoteException;

	byte[] read() throws RemoteException;

	/**
	 * Sends len bytes of buf starting at off; sending only the slice avoids copying buffers.
	 */
	void write(byte[] buf, int off, int len) throws RemoteException;

	/**
	 * Takes one of the values listed above startCommand and closes the current command.
	 */
	void endCommand(String command) throws RemoteException;

	String[] checkApplication() throws RemoteException;

	String getInfo(String type, String name) throws RemoteException;

	/**
	 * The returned id is the one to pass to endTransaction.
	 */
	String beginTransaction() throws RemoteException;

	/**
	 * Closes the transaction with that id using the given command and returns a raw Map.
	 */
	Map endTransaction(String id, String command) throws RemoteException;

	/**
	 * Each getter returns one line of XML per array element; the matching setter takes the same
	 * form back.
	 */
	String[] getZenvizoServerAsString() throws RemoteException;

	long setZenvizoServerAsString(String[] xml) throws RemoteException;

	String[] getPrincipalsAsString() throws RemoteException;

	/**
	 * Reads the principals under the given name instead of the server's own.
	 */
	String[] getPrincipalsAsString(String name) throws RemoteException;

	long setPrincipalsAsString(String[] xml) throws RemoteException;

	/**
	 * The named overload returns a String where the unnamed one returns a long.
	 */
	String setPrincipalsAsString(String name, String[] xml) throws RemoteException;

	String[] getDeployedModulesAsString() throws RemoteException;

	String[] getResourcesAsString() throws RemoteException;

	long setResourcesAsString(String[] xml) throws RemoteException;

	long setNonJeefsResourcesAsString(String[] xml) throws RemoteException;

	long setGlobalResourcesAsString(String[] xml) throws RemoteException;

	long removeGlobalResourcesAsString(String[] xml) throws RemoteException;

	String[] getSystemWidgetsAsString() throws RemoteException;

	long setSystemWidgetsAsString(String[] xml) throws RemoteException;

	String[] getTemplateWidgetsAsString() throws RemoteException;

	long setTemplateWidgetsAsString(String[] xml) throws RemoteException;

	String[] getLicenseConfigAsString() throws RemoteException;

	long setLicenseConfigAsString(String[] xml) throws RemoteException;

	String[] getJmsServerConfigAsString() throws RemoteException;

	long setJmsServerConfigAsString(String[] xml) throws RemoteException;

	String[] getQuartzServerConfigAsString() throws RemoteException;

	long setQuartzServerConfigAsString(String[] xml) throws RemoteException;

	String[] getFailOverConfigAsString() throws RemoteException;

	long setFailOverConfigAsString(String[] xml) throws RemoteException;

	/**
	 * includeModel chooses whether model entries are listed too.
	 */
	String[] listCepConfigAsString(boolean includeModel) throws RemoteException;

	String[] getCepObjectAsString(String what, String name) throws RemoteException;

	/**
	 * The check flag is passed to the server with the XML of the named object.
	 */
	void setCepObjectAsString(String what, String name, boolean check, String[] xml) throws RemoteException;

	void deleteCepObject(String what, String name) throws RemoteException;

	void reloadCEP() throws RemoteException;

	String setParameter(String name, String value) throws RemoteException;

	/**
	 * Runs a named command on a target and returns any serializable result.
	 */
	Object command(String target, String name) throws RemoteException;

	void reloadExternal(String impl) throws RemoteException;

	String[] getFileContent(String name) throws RemoteException;

	/**
	 * Writes the content as a String array, the same form getFileContent returns.
	 */
	void setFileContent(String name, String[] content) throws RemoteException;
}
