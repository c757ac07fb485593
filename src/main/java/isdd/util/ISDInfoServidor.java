/*
 * Mutable holder for the server information returned by consultarInfoServidor. It holds three
 * timeouts, the maximum message size, three integer codes, two single-byte flags and the server
 * name. Every accessor reads or writes its field directly.
 */
package isdd.util;

/**
 * Informacoes do servidor ISD devolvidas por consultarInfoServidor.
 */
public class ISDInfoServidor
{
	private int		m_intTimeoutHost;
	private int		m_intTimeoutConfirmacao;
	private int		m_intTimeoutRede;
	/**
	 * In the tests the simulator reports 4096 here, and a 4097-byte transmit, one byte over, is
	 * refused with code 21.
	 */
	private int		m_intTamMaxMensagem;
	/**
	 * Against the simulator the tests read 100 here and 300 from m_intComplemento.
	 */
	private int		m_intCodigoPostal;
	private int		m_intCodigoProprietario;
	private int		m_intComplemento;
	private byte	m_byIdioma;
	private byte	m_byConfirmacaoTx;
	/**
	 * The tests trim this name before comparing it, since it may carry padding spaces.
	 */
	private String	m_strNomeServidor;

	public int getTimeoutHost()								{ return m_intTimeoutHost; }
	public void setTimeoutHost(int intTimeout)				{ m_intTimeoutHost = intTimeout; }
	public int getTimeoutConfirmacao()						{ return m_intTimeoutConfirmacao; }
	public void setTimeoutConfirmacao(int intTimeout)		{ m_intTimeoutConfirmacao = intTimeout; }
	public int getTimeoutRede()								{ return m_intTimeoutRede; }
	public void setTimeoutRede(int intTimeout)				{ m_intTimeoutRede = intTimeout; }
	public int getTamMaxMensagem()							{ return m_intTamMaxMensagem; }
	public void setTamMaxMensagem(int intTamanho)			{ m_intTamMaxMensagem = intTamanho; }
	public int getCodigoPostal()							{ return m_intCodigoPostal; }
	public void setCodigoPostal(int intCodigo)				{ m_intCodigoPostal = intCodigo; }
	public int getCodigoProprietario()						{ return m_intCodigoProprietario; }
	public void setCodigoProprietario(int intCodigo)		{ m_intCodigoProprietario = intCodigo; }
	public int getComplemento()								{ return m_intComplemento; }
	public void setComplemento(int intComplemento)			{ m_intComplemento = intComplemento; }
	public byte getIdioma()									{ return m_byIdioma; }
	public void setIdioma(byte byIdioma)					{ m_byIdioma = byIdioma; }
	public byte getConfirmacaoTx()							{ return m_byConfirmacaoTx; }
	public void setConfirmacaoTx(byte byConfirmacao)		{ m_byConfirmacaoTx = byConfirmacao; }
	public String getNomeServidor()							{ return m_strNomeServidor; }
	public void setNomeServidor(String strNome)				{ m_strNomeServidor = strNome; }
}
