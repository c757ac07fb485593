/*
 * Login handle passed back into IISDPA.conectarTransacao to tie connections to it.
 */
package isdd.planodeacesso;

import isdd.util.ISDException;

public interface  IISDPAConexaoSistemaSeguranca 
{
	public String		consultarInfoSistemaSeguranca();
	public void			desconectarSistemaSeguranca()
	throws ISDException;
}
