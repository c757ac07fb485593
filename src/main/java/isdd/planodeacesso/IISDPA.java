/*
 * Contract implemented by ISDPA: it opens transaction connections to a remote application,
 * optionally tied to a security-system connection, opens those security connections and queries
 * server status.
 */
package isdd.planodeacesso;

import isdd.util.ISDException;
import isdd.util.ISDStatus;

public interface IISDPA
{
	/**
	 * The overloads without a location or a security connection delegate, in ISDPA, to the fuller
	 * forms with a location or a null.
	 */
	public IISDPAConexao		conectarTransacao( String strRemoteApl, String strLocation )
		throws ISDException;
	public IISDPAConexao		conectarTransacao( String strRemoteApl )
		throws ISDException;
	public IISDPAConexao		conectarTransacao( String strRemoteApl, String strLocation, IISDPAConexaoSistemaSeguranca connSeg )
		throws ISDException;
	public IISDPAConexao		conectarTransacao( String strRemoteApl, IISDPAConexaoSistemaSeguranca connSeg )
		throws ISDException;
	public IISDPAConexaoSistemaSeguranca conectarSistemaSeguranca( String strLocation, int nIDSistSeg, String strUser, String strPassword, String strNewPassword, String strPasswordConf, String strGrantorCode, char chrlogon_mode )
		throws ISDException;
	public IISDPAConexaoSistemaSeguranca conectarSistemaSeguranca( int nIDSistSeg, String strUser, String strPassword )
		throws ISDException;
	public ISDStatus	consultarStatus( String strLocation ) 
		throws ISDException	;
	public ISDStatus	consultarStatus() 
		throws ISDException	;
}
