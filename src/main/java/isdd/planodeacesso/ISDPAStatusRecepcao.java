package isdd.planodeacesso;

/**
 * Resultado de receber: status da recepcao, codigo de retorno da aplicacao e dados recebidos.
 */
public class ISDPAStatusRecepcao
{
	private int		m_intStatusRecepcao;
	private int		m_intCodRetornoAplicacao;
	private byte[]	m_abyBufferRx;

	/**
	 * The tests expect 15 for a complete text reply.
	 */
	public int getStatusRecepcao()						{ return m_intStatusRecepcao; }
	public void setStatusRecepcao(int intStatus)		{ m_intStatusRecepcao = intStatus; }
	/**
	 * Taken from the block's application area; an area code of "07" in the tests gives 7.
	 */
	public int getCodRetornoAplicacao()					{ return m_intCodRetornoAplicacao; }
	public void setCodRetornoAplicacao(int intCodigo)	{ m_intCodRetornoAplicacao = intCodigo; }
	public byte[] getBufferRx()							{ return m_abyBufferRx; }
	/**
	 * The array reference is stored as given, not copied.
	 */
	public void setBufferRx(byte[] abyBuffer)			{ m_abyBufferRx = abyBuffer; }
}
