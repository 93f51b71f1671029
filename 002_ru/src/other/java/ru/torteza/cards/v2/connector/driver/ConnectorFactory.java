package ru.torteza.cards.v2.connector.driver;

import java.io.File;

import ru.torteza.cards.v2.connector.ServerConnector;

public class ConnectorFactory 
{
	private ConnectorFactory(){}
	
	/**
	 * Loads "<ServerConnector package>.<type in lower case>.Connector" and calls its File
	 * constructor. For example, type "Abc" resolves to
	 * ru.torteza.cards.v2.connector.abc.Connector. Lookup and construction errors propagate.
	 */
	public static ServerConnector createConnector(String type, File workDir) throws Exception {
		   if (type==null){ throw new Exception("Wrong type"); }
		   return (ServerConnector) Class
						.forName(ServerConnector.class.getPackage().getName()+"."+type.toLowerCase()+".Connector")
						.getConstructor(File.class).newInstance(workDir);
		}
}
