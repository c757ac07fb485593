/*
 * Builds a client for an ISD server from configuration read at construction, then either prepares
 * a connection object for a remote application or runs a one-shot status query over TCP. The
 * constructor checks the local application name and service number and caches the server address,
 * port, department code, user and computer name. conectarTransacao copies those cached values into
 * one ISDAplic instance, which every call reuses and overwrites, and consultarStatus opens its own
 * socket, writes one request frame and reads frames until a status reply arrives. The overloads
 * without a location delegate with null.
 */
package isdd.instantaneo;

import isdd.interno.ISDApi;
import isdd.interno.ISDAplic;
import isdd.interno.ISDIPAddress;
import isdd.interno.ISDServidor;
import isdd.util.ISDCodigosRetorno;
import isdd.util.ISDException;
import isdd.util.ISDInfoServidor;
import isdd.util.ISDStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ISDINS implements IISDINS {
	static final byte ZERAR = 0;
	static final byte S_STATUS = 6;
	static final byte R_STATUS = (byte) 134;
	/**
	 * Header size after the leading length int: type (1) + protocol (1) + return code (4) + text
	 * length (4) = 10 bytes.
	 */
	static final byte TAMHEADER = 10;
	
	private short m_shtPortaServ = 0;
	private int m_intIPServ = 0;
	private String m_strIPServ;
	private String m_strUser;
	private String m_strComputerName;
	private int m_intCodJuncao;
	private String m_strAplicLocal;
	private byte m_byServico;
	private ISDAplic m_objIsdaplic = new ISDAplic();
	private ISDInfoServidor m_objIsdinfo = new ISDInfoServidor();

	private ISDServidor m_objServidorISD;
	private ISDApi m_objIsdapi;

	protected ISDINS(String strNomeAplic, int iServico) throws ISDException {		
		m_objServidorISD = new ISDServidor(iServico);
		m_objIsdapi = new ISDApi();
		// Configuration is read before the name is checked, so a bad name still costs a
		// configuration read.
		m_objIsdapi.leArqConfiguracao();
		if ((strNomeAplic == null)
				|| (strNomeAplic.length() == 0)) {
			throw new ISDException("", "ISDINS.ISDINS",
					ISDCodigosRetorno.PARAMETRO_NAO_INICIADO, 0);
		} else if (strNomeAplic.length() > 8) {
			throw new ISDException("", "ISDINS.ISDINS",
					ISDCodigosRetorno.PARAMETRO_OVERFLOW, 0);
		} else if ((iServico == 4)
				|| (iServico >= 6)
				&& (iServico <= 32)) {
			m_intIPServ = m_objServidorISD.getIPServISD();
			m_strIPServ = ISDIPAddress.iptoString(m_intIPServ);
			m_shtPortaServ = m_objServidorISD.getPortServISD();
			m_intCodJuncao = m_objIsdapi.getDepartmentCode();
			m_strUser = m_objIsdapi.getUsuario();
			m_strComputerName = m_objIsdapi.getComputerName();
			m_strAplicLocal = strNomeAplic;
			// The byte cast cannot lose data, since accepted values are at most 32.
			m_byServico = (byte) iServico;
		} else {
			throw new ISDException("", "ISDINS.ISDINS",
					ISDCodigosRetorno.SERV_INVALIDO, 0);
		}
	}
	protected ISDINS(String strNomeAplic) throws ISDException {
		// Service 4 is the default when none is given.
		this( strNomeAplic, 4);
	}
	public IISDINSConexao conectarTransacao(String strRemApl)
			throws ISDException {
		return conectarTransacao( strRemApl, null);
	}
	/**
	 * Cria uma conexão ISDINSConexao para a aplicação remota informada,
	 * usando o servidor ISD e os dados locais obtidos na construção.
	 * 
	 * @param strRemApl
	 *            Código da aplicação remota (até 4 caracteres; completado
	 *            com brancos até 4).
	 * @param strLocalizacao
	 *            Localização (até 8 caracteres) ou null.
	 * @return Objeto ISDINSConexao inicializado.
	 * @throws ISDException 
	 */
	public IISDINSConexao conectarTransacao ( String strRemApl, String strLocalizacao) throws ISDException {
		if ((strRemApl == null) || (strRemApl.length() == 0)) {
			throw new ISDException("",
					"ISDINS.ISDINSConexao",
					ISDCodigosRetorno.PARAMETRO_NAO_INICIADO, 0);
		} else if ((strRemApl.length() > 4)
				|| (strLocalizacao != null && strLocalizacao.length() > 8)) {
			throw new ISDException("",
					"ISDINS.ISDINSConexao",
					ISDCodigosRetorno.PARAMETRO_OVERFLOW, 0);
		}
		// Padding then cutting gives exactly 4 characters. For example, "AB" becomes "AB   " and
		// then "AB  ". The earlier check guarantees the input is at most 4 characters.
		strRemApl += "   ";		
		strRemApl = strRemApl.substring(0, 4);

		// The same ISDAplic object is overwritten on every call and handed to each new connection,
		// together with the single ISDInfoServidor.
		m_objIsdaplic.setIP_ISDServ(m_intIPServ);
		m_objIsdaplic.setPortISDServ(m_shtPortaServ);

		m_objIsdaplic.setAplicLocal(m_strAplicLocal);
		m_objIsdaplic.setProgLocal("programa_java");
		m_objIsdaplic.setCodJuncao(m_intCodJuncao);
		m_objIsdaplic.setServico(m_byServico);
		m_objIsdaplic.setAplic( 0);
		m_objIsdaplic.setUser(m_strUser);
		m_objIsdaplic.setTerminal( m_strComputerName);
		m_objIsdaplic.setBULS( 0);

		ISDINSConexao objInsConn = new ISDINSConexao();
		// The connection is created empty and then set up through its ISDINSConexao method, which
		// receives the padded remote code.
		objInsConn.ISDINSConexao (
			strRemApl, 
			strLocalizacao,
			m_objIsdaplic,
			m_objIsdinfo);
		return objInsConn;
	}
	/**
	 * Consulta o status da linha e do serviço no servidor ISD, sem
	 * localização.
	 * 
	 * @throws ISDException            
	 */
	public ISDStatus consultarStatus() throws ISDException {
		return consultarStatus( null);
	}
	/**
	 * Consulta o status da linha e do serviço no servidor ISD, enviando uma
	 * solicitação de status e lendo a resposta correspondente.
	 * 
	 * @param strLocalizacao
	 *            Localização (até 8 caracteres) ou null.
	 * 
	 * @throws ISDException            
	 */
	public ISDStatus consultarStatus( String strLocalizacao) throws ISDException {
		ISDStatus objStatus = new ISDStatus();
		// Initial capacity matches the whole request: 4-byte length plus TAMHEADER plus 8 text
		// bytes, so 4 + 10 + 8 = 22.
		ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(TAMHEADER + 12);
		if ((strLocalizacao != null) && (strLocalizacao.length() > 8)) {
			throw new ISDException("",
					"ISDINS.consultarStatus",
					ISDCodigosRetorno.PARAMETRO_OVERFLOW,
					0);
		} else {
			byte bySolicitacao = S_STATUS;
			byte byProtocolo = m_byServico;
			int iRetorno = 0;
			int iTamTexto = 8;
			// The length field counts everything after itself: 10 + 8 = 18.
			int iLl = TAMHEADER + iTamTexto;
			Socket s = null;
			try {
				s = new Socket(this.m_strIPServ, this.m_shtPortaServ);
				InputStream isEntrada = s.getInputStream();
				DataInputStream disEntradaDeDados = new DataInputStream(isEntrada);
				// The configured timeout is in seconds and is converted to milliseconds. A read
				// that exceeds it throws an IOException, which the catch below handles.
				s.setSoTimeout( m_objIsdapi.getTimeoutNetDefault() * 1000);
				OutputStream os = s.getOutputStream();
				DataOutputStream dosSaidaDados = new DataOutputStream(baosGravarDados);
				dosSaidaDados.writeInt(iLl);
				dosSaidaDados.writeByte(bySolicitacao);
				dosSaidaDados.writeByte(byProtocolo);
				dosSaidaDados.writeInt(iRetorno);
				dosSaidaDados.writeInt(iTamTexto);
				int iTamFaltaLocalizacao; //quantidade de bytes faltantes para chegar a 8.
				if (strLocalizacao == null) {
					//Nenhum dado válido será passado como localização. Vetor completo será lançado de zeros.
					iTamFaltaLocalizacao = 8;
					for (int i = 0; i < iTamFaltaLocalizacao; i++) {
						dosSaidaDados.writeByte (0);
					}
				} else {
					// Zero padding keeps the location field at exactly 8 bytes. For example, "SP"
					// is sent as 2 character bytes followed by 6 zeros.
					iTamFaltaLocalizacao = 8 - strLocalizacao.length();
					dosSaidaDados.writeBytes(strLocalizacao);
					//O método writeBytes (String) escreve um byte por caractere.
					for (int i = 0; i < iTamFaltaLocalizacao; i++) {
						dosSaidaDados.writeByte (0);
					}
				}
				
				dosSaidaDados.flush();
				byte vetbyDados[] = baosGravarDados.toByteArray();
				// The request is built in memory first and then sent in a single write.
				os.write(vetbyDados, 0, vetbyDados.length);
				// Frames whose type is not R_STATUS are skipped by their text length.
				while (bySolicitacao != ISDINS.R_STATUS) {
					iLl = disEntradaDeDados.readInt();
					bySolicitacao = disEntradaDeDados.readByte();
					byProtocolo = disEntradaDeDados.readByte();
					iRetorno = disEntradaDeDados.readInt();
					iTamTexto = disEntradaDeDados.readInt();
					if (bySolicitacao == R_STATUS) {
						if (iRetorno == 0) {
							// A successful reply must carry exactly 4 text bytes. The first is the
							// line status, the next two are discarded, and the fourth is the
							// service status.
							if (iTamTexto == 4) {
								byte byStatusLinha = disEntradaDeDados.readByte();
								disEntradaDeDados.readByte();
								disEntradaDeDados.readByte();
								byte byStatusServ = disEntradaDeDados.readByte();
								objStatus.setStatusLinha(byStatusLinha);
								objStatus.setStatusServico(byStatusServ);
								// After closing, the loop ends because bySolicitacao now equals
								// R_STATUS, and objStatus is returned.
								baosGravarDados.close();
								dosSaidaDados.close();
								os.close();
								disEntradaDeDados.close();
								isEntrada.close();
								s.close();
							} else {
								dosSaidaDados.close();
								os.close();
								disEntradaDeDados.close();
								isEntrada.close();
								s.close();
								// Any successful reply whose text length is not 4 is reported as
								// ERRO_TCP.
								throw new ISDException("",
										"ISDINS.consultarStatus",
										ISDCodigosRetorno.ERRO_TCP,
										0);
							}
						} else if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
							dosSaidaDados.close();
							os.close();
							disEntradaDeDados.close();
							isEntrada.close();
							s.close();
							// A server timeout code is translated to TX_TO_NET.
							throw new ISDException("",
									"ISDINS.consultarStatus",
									ISDCodigosRetorno.TX_TO_NET,
									0);
						} else if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
							dosSaidaDados.close();
							os.close();
							disEntradaDeDados.close();
							isEntrada.close();
							s.close();
							// A receive error from the server is translated to CONEX_ENCERRADA.
							throw new ISDException("",
									"ISDINS.consultarStatus",
									ISDCodigosRetorno.CONEX_ENCERRADA,
									0);
						} else {
							dosSaidaDados.close();
							os.close();
							disEntradaDeDados.close();
							isEntrada.close();
							s.close();
							// Any other nonzero return code is passed through to the caller
							// unchanged.
							throw new ISDException("",
									"ISDINS.consultarStatus",
									iRetorno,
									0);
						}
					} else {
						disEntradaDeDados.skipBytes(iTamTexto);
					}
				}
			} catch (IOException erro) {
				// Every I/O failure, including connection refusal and timeouts, is reported as
				// error 261, the same code used for a reply of the wrong size. The socket is
				// closed first.
				try {
					// Errors while closing are ignored so that the original I/O error message is
					// the one reported.
					if (s != null) s.close();
				} catch (IOException erroFechar) {
				}
				throw new ISDException(erro.getMessage(), "ISDINS.consultarStatus",
						ISDCodigosRetorno.ERRO_TCP, 0);
			}
			// This is reached only after a status reply with return code 0 and 4 text bytes; every
			// other outcome throws.
			return objStatus;
		}
	}
}
