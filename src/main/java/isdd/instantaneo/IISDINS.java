package isdd.instantaneo;

import isdd.util.ISDException;
import isdd.util.ISDStatus;

/**
 * Entry point of the instantaneous interface: opens CICS transaction connections and queries
 * status. Every location must be null or no longer than 8 characters.
 */
public interface IISDINS
{
	/**
	 * The tests reject an empty strRemApl with code 38 and one of 5 characters with code 40. Names
	 * of 2 and 4 characters are accepted.
	 */
	public IISDINSConexao	conectarTransacao( String strRemApl, String strLocalizacao )
		throws ISDException;
	public IISDINSConexao	conectarTransacao( String strRemApl )
		throws ISDException;
	public ISDStatus	consultarStatus( String strLocalizacao )
		throws ISDException;
	public ISDStatus	consultarStatus()
		throws ISDException;
}
