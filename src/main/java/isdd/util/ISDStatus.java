package isdd.util;

/**
 * Status da linha e do servico devolvido por consultarStatus.
 */
public class ISDStatus
{
	/**
	 * In the tests, 1 means in operation and 0 means a service the simulator does not run.
	 */
	private int m_intStatusLinha;
	private int m_intStatusServico;

	public int getStatusLinha()						{ return m_intStatusLinha; }
	public void setStatusLinha(int intStatus)		{ m_intStatusLinha = intStatus; }
	public int getStatusServico()					{ return m_intStatusServico; }
	public void setStatusServico(int intStatus)		{ m_intStatusServico = intStatus; }
}
