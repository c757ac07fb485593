/*
 * Loads key/value settings from a properties file and exposes them as typed getters for addresses,
 * ports, timeouts and CICS identifiers, plus the local user and host names. leArqConfiguracao must
 * run first. Until it does, every text getter returns an empty string and every integer getter
 * returns zero.
 */
package isdd.interno;

import isdd.util.ISDCodigosRetorno;
import isdd.util.ISDException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Parametros do arquivo ISDAPI.properties, lido do diretorio de trabalho ou do caminho
 * indicado pela propriedade de sistema ISDAPI.
 */
public class ISDApi
{
	private Properties m_propConfiguracao = new Properties();

	public void leArqConfiguracao() throws ISDException
	{
		try
		{
			// The path comes from the ISDAPI system property and falls back to ISDAPI.properties
			// in the working directory. The tests point it at a temporary file.
			InputStream isArquivo = new FileInputStream(System.getProperty("ISDAPI", "ISDAPI.properties"));
			m_propConfiguracao.load(isArquivo);
			isArquivo.close();
		}
		catch (IOException erro)
		{
			// A missing file raises FileNotFoundException, which is an IOException, so it also
			// ends up here as ERRO_ISDAPI.
			throw new ISDException("Erro no arquivo ISDAPI.properties", "ISDApi.leArqConfiguracao", ISDCodigosRetorno.ERRO_ISDAPI, 0);
		}
	}

	// chave de texto ausente vale ""
	private String obterTexto(String strChave)
	{
		return m_propConfiguracao.getProperty(strChave, "").trim();
	}

	private int obterInteiro(String strChave)
	{
		String strValor = obterTexto(strChave);
		// An absent or blank key yields 0. A non-numeric value throws NumberFormatException, which
		// is not caught here and reaches the caller.
		return strValor.length() == 0 ? 0 : Integer.parseInt(strValor);
	}

	public String getIPDistr1()				{ return obterTexto("IPDistr1"); }
	public String getIPDistr2()				{ return obterTexto("IPDistr2"); }
	public String getIPISDSERV_DEFAULT()	{ return obterTexto("IPISDSERV_DEFAULT"); }
	public int getPORT_CLIENT_ISDDISTR()	{ return obterInteiro("PORT_CLIENT_ISDDISTR"); }
	public int getPORT_ISDSERV_DEFAULT()	{ return obterInteiro("PORT_ISDSERV_DEFAULT"); }
	// segundos
	public int getTimeoutNetDefault()		{ return obterInteiro("TimeoutNetDefault"); }
	public int getDepartmentCode()			{ return obterInteiro("DepartmentCode"); }
	// minutos
	public int getValidSignatureLimit()		{ return obterInteiro("ValidSignatureLimit"); }
	public String getRoteadorCICS()			{ return obterTexto("RoteadorCICS"); }
	public String getPerifericoCICS()		{ return obterTexto("PerifericoCICS"); }
	public String getIdHeaderCICS()			{ return obterTexto("IdHeaderCICS"); }
	public String getIdPerifericoCICS()		{ return obterTexto("IdPerifericoCICS"); }

	// remApl do sistema de seguranca de numero iSistema
	public String getIdSecuritySeg(int iSistema)
	{
		// The system number is appended to the key, so iSistema 1 reads IdSecuritySeg1.
		return obterTexto("IdSecuritySeg" + iSistema);
	}

	// usuario desta maquina
	public String getUsuario()
	{
		return System.getProperty("user.name");
	}

	// nome desta maquina
	public String getComputerName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException erro)
		{
			// If the local host cannot be resolved (UnknownHostException is an IOException), the
			// name is empty instead of an exception.
			return "";
		}
	}
}
