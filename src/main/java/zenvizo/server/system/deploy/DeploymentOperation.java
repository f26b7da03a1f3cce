package zenvizo.server.system.deploy;

import zenvizo.util.ClassVersion;

/**
 * Noms des op&#233;rations et des cibles du service de d&#233;ploiement ; l'indice de chaque nom est le
 * code utilis&#233; par DeployTool.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DeploymentOperation {
	// 0 get, 1 put, 2 update, 3 delete, 4 list, 5 generation d'un client de web service
	String[] operationName = { "get", "put", "update", "delete", "list", "wsdl" };

	// 15 process, 21 commande, 23 client de web service, 24 parametre
	String[] targetName = { "S", "P", "M", "R", "L", "JMS", "SCH", "A", "RA", "W", "LIB", "CLASS", "SLIB",
			"SCLASS", "FO", "PR", "NJR", "GR", "TP", "EC", "CEP", "CMD", "CD", "WSC", "PARAM", "FILE" };
}
