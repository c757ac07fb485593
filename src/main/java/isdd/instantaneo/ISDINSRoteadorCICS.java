package isdd.instantaneo;

/**
 * Resultado de receberRoteadorCICS: codigo de retorno da transacao e dados recebidos.
 */
public class ISDINSRoteadorCICS
{
	/**
	 * A single byte; the tests expect 0 for a successful routed reply.
	 */
	private byte	m_byCodRetornoTransacao;
	private byte[]	m_abyBufferRx;

	public byte getCodRetornoTransacao()					{ return m_byCodRetornoTransacao; }
	public void setCodRetornoTransacao(byte byCodigo)		{ m_byCodRetornoTransacao = byCodigo; }
	public byte[] getBufferRx()								{ return m_abyBufferRx; }
	/**
	 * The array reference is stored as given, so the caller and this object share it.
	 */
	public void setBufferRx(byte[] abyBuffer)				{ m_abyBufferRx = abyBuffer; }
}
