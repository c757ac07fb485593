/*
 * Defines the operations on one open instantaneous connection. Plain byte buffers go out with
 * transmitir and come back with receber. A CICS-router variant returns a transaction return code
 * with its data and uses the header and peripheral identifiers set on the connection.
 * consultarDadosDisponiveis and consultarInfoServidor answer queries about pending replies and the
 * server.
 */
package isdd.instantaneo;

import isdd.util.ISDException;
import isdd.util.ISDInfoServidor;

/**
 * A single instantaneous connection. It is opened by conectarTransacao and ended with
 * desconectarTransacao.
 */
public interface IISDINSConexao
{
	public ISDInfoServidor		consultarInfoServidor()
		throws ISDException;
	public int					consultarDadosDisponiveis()
		throws ISDException;
	public void					transmitir( byte[] bufTx )
		throws ISDException;
	public byte[]				receber()
		throws ISDException;
	public void					transmitirRoteadorCICS( byte[] bufTx )
		throws ISDException;
	public ISDINSRoteadorCICS	receberRoteadorCICS()
		throws ISDException;
	/**
	 * The tests expect a short value to come back padded with spaces to three characters, and
	 * empty or four-character values to be refused with code -21.
	 */
	public void					setIdHeader( String header )
		throws ISDException;
	public String				getIdHeader();
	public void					setPerifericoRoteadorCICS( String perifericoCICS )
		throws ISDException;
	public String				getPerifericoRoteadorCICS();
	public void					setIdPeriferico( char idPeriferico )
		throws ISDException;
	public char					getIdPeriferico();
	public void					desconectarTransacao()
		throws ISDException;
}
