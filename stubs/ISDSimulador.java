/*
 * STAND-IN, not the real product: a small simulator of the ISD distributor, the ISD server, the
 * mainframe transactions behind it (they echo what they receive) and the security system, so that
 * the library's jobs can run on this machine. It speaks the frames of the library's own code.
 * Start: java stubs/ISDSimulador.java (ports from ISDAPI.properties, settings from
 * stubs/ISDSimulador.properties; the system properties ISDAPI and ISDSIMULADOR name other files).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ISDSimulador
{
	static final String EBCDIC = "Cp037";

	private Properties m_propAjustes;
	private String m_strSistSeg;
	private String m_strRoteador;
	private List<String> m_lstServicos;
	private List<String> m_lstLocalizacoes;
	private Map<String, String> m_mapSenhas = new ConcurrentHashMap<String, String>();
	// assinatura emitida -> conexao do sistema de seguranca que a obteve
	private Map<String, Object> m_mapAssinaturas = new ConcurrentHashMap<String, Object>();
	private AtomicInteger m_atiBCONN = new AtomicInteger();
	private SecureRandom m_rndAleatorio = new SecureRandom();
	private InetAddress m_endLocal;
	private int m_iPortaServidor;

	public static void main(String[] args) throws Exception
	{
		Properties propApi = carregar(System.getProperty("ISDAPI", "ISDAPI.properties"));
		ISDSimulador objSimulador = new ISDSimulador(carregar(System.getProperty("ISDSIMULADOR", "stubs/ISDSimulador.properties")),
			propApi.getProperty("IdSecuritySeg1", ""), propApi.getProperty("RoteadorCICS", ""));
		int iPortaDistr = Integer.parseInt(propApi.getProperty("PORT_CLIENT_ISDDISTR").trim());
		int iPortaServ = Integer.parseInt(propApi.getProperty("PORT_ISDSERV_DEFAULT").trim());
		objSimulador.iniciar(iPortaDistr, iPortaServ);
		System.out.println("ISDSimulador: distribuidor em 127.0.0.1:" + iPortaDistr + ", servidor em 127.0.0.1:" + iPortaServ);
		Thread.currentThread().join();
	}

	public static Properties carregar(String strArquivo) throws IOException
	{
		Properties prop = new Properties();
		InputStream is = new FileInputStream(strArquivo);
		prop.load(is);
		is.close();
		return prop;
	}

	public ISDSimulador(Properties propAjustes, String strSistSeg, String strRoteador)
	{
		m_propAjustes = propAjustes;
		m_strSistSeg = strSistSeg.trim();
		m_strRoteador = strRoteador.trim();
		m_lstServicos = Arrays.asList(propAjustes.getProperty("Servicos", "").split(","));
		m_lstLocalizacoes = Arrays.asList(propAjustes.getProperty("Localizacoes", "").split(","));
		for (String strUsuario : propAjustes.getProperty("Usuarios", "").split(","))
		{
			String[] astrPar = strUsuario.split(":");
			m_mapSenhas.put(astrPar[0].trim(), astrPar[1].trim());
		}
	}

	/** Abre o distribuidor e o servidor em 127.0.0.1 e atende cada conexao numa thread. */
	public void iniciar(int iPortaDistr, int iPortaServ) throws IOException
	{
		m_endLocal = InetAddress.getByName("127.0.0.1");
		m_iPortaServidor = iPortaServ;
		escutar(new ServerSocket(iPortaDistr, 50, m_endLocal), true);
		escutar(new ServerSocket(iPortaServ, 50, m_endLocal), false);
	}

	private void escutar(final ServerSocket ss, final boolean bDistribuidor)
	{
		iniciarThread(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket s = ss.accept();
						iniciarThread(new Runnable()
						{
							public void run()
							{
								try
								{
									if (bDistribuidor)
										atenderDistribuidor(s);
									else
										atenderServidor(s);
								}
								catch (IOException erro)
								{
									// o cliente fechou a conexao
								}
								finally
								{
									m_mapAssinaturas.values().removeAll(Collections.singleton(s));
									try { s.close(); } catch (IOException erro) { }
								}
							}
						});
					}
				}
				catch (IOException erro)
				{
					// fim do servidor
				}
			}
		});
	}

	private static void iniciarThread(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private int ajuste(String strChave)
	{
		return Integer.parseInt(m_propAjustes.getProperty(strChave).trim());
	}

	/** Responde com o endereco e a porta deste servidor. */
	void atenderDistribuidor(Socket s) throws IOException
	{
		DataInputStream dis = new DataInputStream(s.getInputStream());
		byte[] abyPedido = new byte[dis.readInt()];
		dis.readFully(abyPedido);
		DataOutputStream dos = new DataOutputStream(s.getOutputStream());
		dos.writeInt(20);
		dos.writeShort(0);
		dos.writeByte(1);
		dos.writeByte(1);
		dos.writeInt(ByteBuffer.wrap(abyPedido).getInt(4));
		dos.writeInt(0);
		dos.writeInt(ByteBuffer.wrap(m_endLocal.getAddress()).getInt());
		dos.writeShort(m_iPortaServidor);
		dos.writeShort(0);
		dos.flush();
	}

	void atenderServidor(Socket s) throws IOException
	{
		DataInputStream dis = new DataInputStream(s.getInputStream());
		DataOutputStream dos = new DataOutputStream(s.getOutputStream());
		int[] aiConexao = new int[2];
		while (true)
		{
			dis.readInt();
			byte byCodigo = dis.readByte();
			byte byServico = dis.readByte();
			dis.readInt();
			byte[] abyCorpo = new byte[dis.readInt()];
			dis.readFully(abyCorpo);
			ByteBuffer bbCorpo = ByteBuffer.wrap(abyCorpo);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(baos);
			switch (byCodigo)
			{
			case 6: // S_STATUS
				if (!localizacaoConhecida(abyCorpo, 0))
				{
					enviar(dos, 0x86, byServico, 47, baos);
					break;
				}
				// linha 1 = ativa; servico 1 = em operacao, 0 = inoperante
				d.writeByte(1);
				d.write(new byte[byServico < 3 ? 3 : 2]);
				d.writeByte(m_lstServicos.contains(Byte.toString(byServico)) ? 1 : 0);
				if (byServico < 3)
					d.writeByte(0);
				enviar(dos, 0x86, byServico, 0, baos);
				break;
			case 2: // S_INFO
				escreverTimeouts(d);
				d.writeInt(ajuste("TamMaxMensagem"));
				d.writeByte(0);
				d.writeInt(ajuste("CodigoPostal"));
				d.writeShort(0);
				d.writeInt(ajuste("CodigoProprietario"));
				d.writeShort(ajuste("Complemento"));
				d.writeBytes(m_propAjustes.getProperty("IdentSist").substring(0, 1));
				d.writeByte(ajuste("Idioma"));
				d.writeBytes(String.format("%-32.32s", m_propAjustes.getProperty("NomeServidor")));
				enviar(dos, 0x82, byServico, 0, baos);
				break;
			case 1: // S_CONECTA
				if (!localizacaoConhecida(abyCorpo, 118))
				{
					enviar(dos, 0x81, byServico, 47, baos);
					break;
				}
				aiConexao[0] = m_atiBCONN.incrementAndGet();
				aiConexao[1] = m_rndAleatorio.nextInt(Integer.MAX_VALUE);
				d.writeInt(bbCorpo.getInt(0));
				d.writeInt(aiConexao[0]);
				d.writeInt(aiConexao[1]);
				d.writeByte(1);
				escreverTimeouts(d);
				enviar(dos, 0x81, byServico, 0, baos);
				break;
			case 3: // S_TRANSMITE
				if (abyCorpo[13] == 0)
					transmitirPlanoAcesso(dos, byServico, abyCorpo, aiConexao, s);
				else
					transmitirInstantanea(dos, byServico, abyCorpo, aiConexao);
				break;
			case 5: // S_DESCONECTA
				return;
			}
		}
	}

	private boolean localizacaoConhecida(byte[] abyCorpo, int iInicio)
	{
		String strLocal = new String(abyCorpo, iInicio, 8).replace("\0", "");
		return strLocal.length() == 0 || m_lstLocalizacoes.contains(strLocal);
	}

	private void escreverTimeouts(DataOutputStream d) throws IOException
	{
		d.writeInt(ajuste("TimeoutHost"));
		d.writeInt(ajuste("TimeoutConfirmacao"));
		d.writeInt(ajuste("TimeoutRede"));
	}

	private static void enviar(DataOutputStream dos, int iCodigo, byte byServico, int iRetorno, ByteArrayOutputStream baosCorpo) throws IOException
	{
		dos.writeInt(10 + baosCorpo.size());
		dos.writeByte(iCodigo);
		dos.writeByte(byServico);
		dos.writeInt(iRetorno);
		dos.writeInt(baosCorpo.size());
		baosCorpo.writeTo(dos);
		dos.flush();
	}

	/** R_TRANSMITE e, com confirmacao, C_TRANSMITE; iSeq e o numero de sequencia da transmissao. */
	private void confirmar(DataOutputStream dos, byte byServico, byte[] abyCorpo, int[] aiConexao, int iSeq) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		d.writeInt(aiConexao[0]);
		d.writeInt(aiConexao[1]);
		d.writeInt(iSeq);
		d.writeByte(0);
		escreverTimeouts(d);
		enviar(dos, 0x83, byServico, 0, baos);
		if (abyCorpo[12] != 0)
		{
			baos.reset();
			d.writeInt(aiConexao[0]);
			d.writeInt(aiConexao[1]);
			d.writeInt(iSeq);
			enviar(dos, 0xF3, byServico, 0, baos);
		}
	}

	private void transmitirPlanoAcesso(DataOutputStream dos, byte byServico, byte[] abyCorpo, int[] aiConexao, Socket s) throws IOException
	{
		ByteBuffer bbCorpo = ByteBuffer.wrap(abyCorpo);
		int iSeq = bbCorpo.getInt(8);
		byte byFlags = abyCorpo[26];
		int iPos = 82;
		byte[] abyArea = null;
		byte[] abyTexto = new byte[0];
		// cabecalho de seguranca: 4 bytes e a assinatura de 30
		String strAssinatura = null;
		if ((byFlags & 0x20) != 0)
		{
			strAssinatura = Arrays.toString(Arrays.copyOfRange(abyCorpo, iPos + 4, iPos + 34));
			iPos += 34;
		}
		// area de reinicio (so com o bit 0x10) e texto, cada um com o tamanho de 2 bytes a frente
		while (iPos < abyCorpo.length)
		{
			int iTam = bbCorpo.getShort(iPos) - 2;
			byte[] abySecao = Arrays.copyOfRange(abyCorpo, iPos + 2, iPos + 2 + iTam);
			iPos += 2 + iTam;
			if ((byFlags & 0x10) != 0 && abyArea == null)
				abyArea = abySecao;
			else
				abyTexto = abySecao;
		}
		String strRemApl = new String(abyCorpo, 14, 9, EBCDIC).trim();
		String strCodApl = "00";
		if (strRemApl.equals(m_strSistSeg))
		{
			String[] astrResposta = sistemaSeguranca(new String(abyTexto, EBCDIC), s);
			strCodApl = astrResposta[0];
			abyTexto = astrResposta[1].getBytes("ISO-8859-1");
		}
		else if (strAssinatura != null && !m_mapAssinaturas.containsKey(strAssinatura))
		{
			// assinatura nao emitida ou de conexao de seguranca ja desconectada
			enviar(dos, 0x83, byServico, 55, new ByteArrayOutputStream());
			return;
		}
		confirmar(dos, byServico, abyCorpo, aiConexao, iSeq);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		d.writeInt(aiConexao[0]);
		d.writeInt(aiConexao[1]);
		d.writeInt(iSeq);
		d.write(abyCorpo, 14, 9);
		// header de transporte, 39 bytes
		d.writeByte(2);
		d.writeShort(68 + (abyArea == null ? 0 : abyArea.length + 2) + (abyTexto.length == 0 ? 0 : abyTexto.length + 2));
		d.writeByte(0x80 | 0x40 | (abyArea == null ? 0 : 0x10) | (abyTexto.length == 0 ? 0 : 0x08));
		d.write(new byte[5]);
		d.writeInt(aiConexao[0]);
		d.writeInt(aiConexao[1]);
		d.writeByte(0);
		d.writeInt(iSeq);
		d.write(new byte[11]);
		d.writeByte(0xF1);
		d.write("00100".getBytes(EBCDIC));
		// header de aplicacao, 20 bytes
		d.writeByte(0x14);
		d.writeByte(3);
		d.write(strCodApl.getBytes(EBCDIC));
		d.writeByte(0xF0);
		d.write(String.format("%-8.8s", strRemApl).getBytes(EBCDIC));
		d.writeByte(0xF2);
		d.write(new byte[2]);
		d.write("    ".getBytes(EBCDIC));
		if (abyArea != null)
		{
			d.writeShort(abyArea.length + 2);
			d.write(abyArea);
		}
		if (abyTexto.length > 0)
		{
			d.writeShort(abyTexto.length + 2);
			d.write(abyTexto);
		}
		enviar(dos, 0xF4, byServico, 0, baos);
	}

	/**
	 * Confere usuario e senha e devolve o codigo de retorno da aplicacao e o texto: mensagem
	 * (82), 2 brancos, validade em minutos e assinatura (30), em EBCDIC salvo os dois ultimos.
	 */
	private String[] sistemaSeguranca(String strPedido, Socket sConexao) throws IOException
	{
		String strUsuario = strPedido.substring(6, 13).trim();
		String strSenha = strPedido.substring(13, 21).trim();
		String strNovaSenha = strPedido.substring(21, 29).trim();
		String strConfirmacao = strPedido.substring(29, 37).trim();
		if (!strSenha.equals(m_mapSenhas.get(strUsuario)))
			return new String[] { "01", texto("001 USUARIO " + strUsuario + " OU SENHA INVALIDOS", new byte[31]) };
		String strMensagem = "000 ACESSO PERMITIDO AO USUARIO " + strUsuario;
		if (strNovaSenha.length() > 0 || strConfirmacao.length() > 0)
		{
			if (strNovaSenha.equals(strConfirmacao))
			{
				m_mapSenhas.put(strUsuario, strNovaSenha);
				strMensagem = "009 SENHA DO USUARIO " + strUsuario + " ALTERADA";
			}
			else
				strMensagem = "010 CONFIRMACAO DIFERE DA NOVA SENHA; SENHA MANTIDA";
		}
		byte[] abyFinal = new byte[31];
		abyFinal[0] = (byte) ajuste("Validade");
		byte[] abyAssinatura = new byte[30];
		m_rndAleatorio.nextBytes(abyAssinatura);
		abyAssinatura[0] |= 1;
		System.arraycopy(abyAssinatura, 0, abyFinal, 1, 30);
		m_mapAssinaturas.put(Arrays.toString(abyAssinatura), sConexao);
		return new String[] { "00", texto(strMensagem, abyFinal) };
	}

	private static String texto(String strMensagem, byte[] abyFinal) throws IOException
	{
		byte[] abyTexto = new byte[84 + abyFinal.length];
		System.arraycopy(String.format("%-84.82s", strMensagem).getBytes(EBCDIC), 0, abyTexto, 0, 84);
		System.arraycopy(abyFinal, 0, abyTexto, 84, abyFinal.length);
		return new String(abyTexto, "ISO-8859-1");
	}

	private void transmitirInstantanea(DataOutputStream dos, byte byServico, byte[] abyCorpo, int[] aiConexao) throws IOException
	{
		boolean bRoteador = new String(abyCorpo, 14, 4, EBCDIC).equals(m_strRoteador);
		int iDados = bRoteador ? 45 : 31;
		confirmar(dos, byServico, abyCorpo, aiConexao, 0);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		d.writeInt(aiConexao[0]);
		d.writeInt(aiConexao[1]);
		d.writeInt(0);
		d.write(abyCorpo, 14, 7);
		d.writeInt(aiConexao[0]);
		d.writeInt(aiConexao[1]);
		d.writeShort(0);
		if (bRoteador)
		{
			// retorno da transacao, periferico, reserva e remApl do pedido
			d.writeByte(0);
			d.write(abyCorpo, 32, 3);
			d.write(new byte[6]);
			d.write(abyCorpo, 41, 4);
		}
		d.write(abyCorpo, iDados, abyCorpo.length - iDados);
		enviar(dos, 0xF4, byServico, 0, baos);
	}
}
