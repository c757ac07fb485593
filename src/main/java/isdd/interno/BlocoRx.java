/*
 * Mutable holder for one response block of an access-plan connection. It carries the chaining
 * indicator, block identifier, block number, buffer length, application return code and payload.
 * Until set, the numbers are zero and the buffer is null.
 */
package isdd.interno;

/**
 * Um bloco de resposta recebido pela conexao do plano de acesso.
 */
public class BlocoRx
{
	private byte	m_byIndChaining;
	private byte	m_byIdentBloco;
	private short	m_shtNoBloco;
	private short	m_shtTamBuffer;
	private int		m_intCodRetApl;
	private byte[]	m_abyBuffer;

	public byte getIndChaining()					{ return m_byIndChaining; }
	public void setIndChaining(byte byIndChaining)	{ m_byIndChaining = byIndChaining; }
	public byte getIdentBloco()						{ return m_byIdentBloco; }
	public void setIdentBloco(byte byIdentBloco)	{ m_byIdentBloco = byIdentBloco; }
	public short getNoBloco()						{ return m_shtNoBloco; }
	public void setNoBloco(short shtNoBloco)		{ m_shtNoBloco = shtNoBloco; }
	public short getTamBuffer()						{ return m_shtTamBuffer; }
	public void setTamBuffer(short shtTamBuffer)	{ m_shtTamBuffer = shtTamBuffer; }
	public int getCodRetApl()						{ return m_intCodRetApl; }
	public void setCodRetApl(int intCodRetApl)		{ m_intCodRetApl = intCodRetApl; }
	/**
	 * The array is stored and returned as the same reference, with no copy made.
	 */
	public byte[] getBuffer()						{ return m_abyBuffer; }
	public void setBuffer(byte[] abyBuffer)			{ m_abyBuffer = abyBuffer; }
}
