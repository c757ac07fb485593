/*
 * Contract for the connection object that ISDPA.conectarTransacao returns as an ISDPAConexao;
 * every method declares ISDException for its failures.
 */
package isdd.planodeacesso;

import isdd.util.ISDException;
import isdd.util.ISDInfoServidor;

public interface IISDPAConexao 
{
	public ISDInfoServidor				consultarInfoServidor()
		throws ISDException	;
	public void					transmitir( byte[] abyDados )
		throws ISDException	;
	public int			consultarDadosDisponiveis()
		throws ISDException	;
	public byte[]						obterAreaReinicio()
		throws ISDException	;
	public ISDPAStatusRecepcao	receber()
		throws ISDException;
	public void					transmitirAreaReinicio(byte[] abyAreaRecuperacao, byte[] abyDados)
		throws ISDException	;
	public void					desconectarTransacao()
		throws ISDException	;
}
