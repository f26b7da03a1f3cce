/*
 * Runs one action on each named remote client and returns one "name : result" line per input name.
 * A configuration manager is loaded by reflection, one implementation preferred and another as
 * fallback, and its getJeeboxClient method is looked up once before the loop. If that setup fails,
 * the whole call returns null. Inside the loop, failures are caught per client, so one bad client
 * doesn't stop the others.
 */
package zenvizo.tools;

import java.lang.reflect.Method;
import java.util.ArrayList;

import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.StringUtility;

@ClassVersion(date = {"20/04/2022"}, reason = {"suppress mss package reference"})
public class JeeboxChecker
{

	public String[] processJeebox(
		String[] jeeboxClients, 
		String what)
	{
		// A null array gives null, while an empty one gives an empty array.
		if (jeeboxClients == null) return null;

		Object configManager =  null;
		Method getClientMethod = null;
		try
		{
			try
			{
				// The msspro manager is preferred. The zenvizo one is the fallback, and if neither
				// loads, or neither has getJeeboxClient, the whole call returns null.
				configManager = Class.forName("msspro.mssante.ConfigurationManager").newInstance();
			}
			catch (Throwable t)
			{
				// The trace flag only controls whether a stack trace is printed before the
				// fallback class is tried.
				if ("true".equals(DynamicConfigProperties.getProperty("mssante.msspro.traces")))
				{
					new Exception("MSSPRO.MSSANTE NOT FOUND").printStackTrace();
				}

				configManager = Class.forName("zenvizo.mssante.ConfigurationManager").newInstance();
			}
			getClientMethod = configManager.getClass().getMethod("getJeeboxClient", new Class[] {String.class});
		}
		catch (Throwable ex)
		{
			return null;
		}

		ArrayList<String> list = new ArrayList<String>();
		
		for (int i = 0; i < jeeboxClients.length; ++i)
		{
			try
			{
				// A null proxy throws on the next line and is reported as an error entry for that
				// input name.
				SshDomainProxy sdp = (SshDomainProxy)getClientMethod.invoke(configManager, jeeboxClients[i]);

				if (sdp.isConnected())
				{
					String jeeboxRealName = sdp.getName();
					// A real domain is prefixed with a tab, e.g. domain "eu" and name "box1" give
					// "eu\tbox1"; an empty or "default" domain leaves just the name.
					if (!StringUtility.isEmpty(sdp.getDomain()) && !"default".equalsIgnoreCase(sdp.getDomain()))
						jeeboxRealName = sdp.getDomain() + "\t" + sdp.getName();

					String ret = null;
					// Any other action value leaves ret null, so the line reads "name : null".
					if ("listall".equals(what))
					{
						Method m = configManager.getClass().getMethod("executeJeeboxClientCommand", new Class[] {String.class, String.class});
						ret = (String)m.invoke(configManager, new Object[] {jeeboxRealName, what});
					}
					else if ("update".equals(what))
					{
						Method m = configManager.getClass().getMethod("updateJeeboxClientLibraries", new Class[] {String.class});
						ret = (String)m.invoke(configManager, new Object[] {jeeboxRealName});
					}
					else if ("cleanup".equals(what))
					{
						Method m = configManager.getClass().getMethod("executeJeeboxClientCommand", new Class[] {String.class, String.class});
						ret = (String)m.invoke(configManager, new Object[] {jeeboxRealName, "localdel-older:${zenvizo.home}/MTA;smtp_*.eml;6h"});
					}
					else if ("jbxlog".equals(what))
					{
						Method m = configManager.getClass().getMethod("getJeeboxClientLog", new Class[] {String.class, String.class});
						ret = (String)m.invoke(configManager, new Object[] {jeeboxRealName, "MTA"});
					}

					// Lines carry the proxy's plain name, not the domain-qualified one used for
					// the command.
					list.add(sdp.getName() + " : " + ret);
				}
				else
				{
					list.add(sdp.getName() + " : not connected");
				}
			}
			catch (Throwable e)
			{
				// Error lines use the input name, because the proxy may not have been obtained.
				list.add(jeeboxClients[i] + " : error : " + e.toString());
			}
		}

		return list.toArray(new String[list.size()]);
	}

}
