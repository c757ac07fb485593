/*
 * Plain mutable record of request parameters. It holds the server address as an int and the port
 * as a short, local application and program names, user, terminal, m_intCodJuncao, a service byte,
 * and two further integers. Getters and setters read and write the fields directly, with no
 * validation or copying.
 */
package isdd.interno;

/**
 * Descritor da solicitacao que ISDPA e ISDINS preenchem e as conexoes leem.
 */
public class ISDAplic
{
	private int		m_intIP_ISDServ;
	/**
	 * A short holds at most 32767. A port above that becomes negative when narrowed, which is why
	 * the test environment keeps its ports below 32768.
	 */
	private short	m_shtPortISDServ;
	private String	m_strAplicLocal;
	private String	m_strProgLocal;
	private String	m_strUser;
	private String	m_strTerminal;
	private int		m_intCodJuncao;
	private byte	m_byServico;
	private int		m_intBULS;
	private int		m_intAplic;

	public int getIP_ISDServ()						{ return m_intIP_ISDServ; }
	public void setIP_ISDServ(int intIP)			{ m_intIP_ISDServ = intIP; }
	public short getPortISDServ()					{ return m_shtPortISDServ; }
	public void setPortISDServ(short shtPorta)		{ m_shtPortISDServ = shtPorta; }
	public String getAplicLocal()					{ return m_strAplicLocal; }
	public void setAplicLocal(String strAplic)		{ m_strAplicLocal = strAplic; }
	public String getProgLocal()					{ return m_strProgLocal; }
	public void setProgLocal(String strProg)		{ m_strProgLocal = strProg; }
	public String getUser()							{ return m_strUser; }
	public void setUser(String strUser)				{ m_strUser = strUser; }
	public String getTerminal()						{ return m_strTerminal; }
	public void setTerminal(String strTerminal)		{ m_strTerminal = strTerminal; }
	public int getCodJuncao()						{ return m_intCodJuncao; }
	public void setCodJuncao(int intCodJuncao)		{ m_intCodJuncao = intCodJuncao; }
	public byte getServico()						{ return m_byServico; }
	public void setServico(byte byServico)			{ m_byServico = byServico; }
	public int getBULS()							{ return m_intBULS; }
	public void setBULS(int intBULS)				{ m_intBULS = intBULS; }
	public void setAplic(int intAplic)				{ m_intAplic = intAplic; }
}
