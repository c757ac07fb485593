/*
 * Implements the client side of a framed TCP protocol with an ISD server. The connect method opens
 * the socket, queries the server parameters and negotiates connection identifiers. After that,
 * transmitir sends one message, receber returns received blocks in block-number order, and
 * desconectarTransacao ends the session. Each request starts with a 4-byte length that counts the
 * bytes after it, then a 10-byte network header (request code, protocol, return code, text length)
 * and a text part; requests are built in a byte buffer and written to the socket in one call.
 * Blocks that arrive ahead of the expected number are held in an ordered list until their turn,
 * and a restart area received from the server is stored so a restart-marked transmission can send
 * it back.
 */
package isdd.planodeacesso;

import isdd.interno.BlocoRx;
import isdd.interno.ISDApi;
import isdd.interno.ISDAplic;
import isdd.interno.ISDIPAddress;
import isdd.util.ISDCodigosRetorno;
import isdd.util.ISDException;
import isdd.util.ISDInfoServidor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ISDPAConexao implements IISDPAConexao{

   /**
    * Bit flags OR-ed into the composition byte of the transport header: transmitir sets them to
    * announce which optional parts follow, and Recebe tests the same bits to decide which parts to
    * read. transmitir always sets 0x80 and 0x40 on send.
    */
   static final byte HT_PRESENTE  = (byte) (0x80);
   static final byte HA_PRESENTE  = (byte) (0x40);
   static final byte HS_PRESENTE =  (byte) (0x20);
   static final byte AC_PRESENTE  = (byte) (0x10);
   static final byte TXT_PRESENTE  = (byte) (0x08);
   /**
    * Bytes of network header after the length field: request code 1, protocol 1, return code 4,
    * text length 4. TAM_HEADER_CTRL adds the 4-byte length field itself, giving 14.
    */
   static final int TAM_HEADER_REDE   = 10;
   static final int TAM_HEADER_CTRL   = 14;
   static final int TAM_HEADER_TX   = 48;
   static final int TAM_HEADER_APL   = 20;
   /**
    * Security header of 34 bytes: length byte, sequence byte, 2-byte signature validity and the
    * 30-byte signature (TAM_ASSINATURA).
    */
   static final int TAM_HEADER_SEG   = 34;
   static final int TAM_ASSINATURA   = 30;
   static final int FORMATO_HTX   = 2;
   static final int FORMATO_HAPL   = 3;
   static final int FORMATO_HSEG   = 1;



  private ISDAplic
                   m_objIsdaplic = new ISDAplic();
  private ISDInfoServidor
                          m_objIsdinfo = new ISDInfoServidor();
  /**
   * Source of signatures for the security header. Only the security variant of the connect method
   * sets it, so it is null on a plain connection, and Recebe checks for null before storing a
   * received signature.
   */
  private ISDPAConexaoSistemaSeguranca m_objIsdpaconnseg;
  /**
   * Remote application name padded or cut to exactly 9 characters; m_abyRemApl_E holds its 9 Cp037
   * (EBCDIC) bytes for the transmit header.
   */
  private String
          m_strRemApl;
  private int
          m_intCodJuncao;
  /**
   * Timeouts are in seconds and multiplied by 1000 for Socket.setSoTimeout. m_intTimeoutDef comes
   * from the configuration file; the host, confirmation and network values come from the connect
   * reply and are refreshed by each R_TRANSMITE reply.
   */
  private int
          m_intTimeoutDef;
  private int
          m_intTimeoutNet;
  private int
          m_intTimeoutHost;
  private int
          m_intTimeoutConf;
  private int
          m_iBULS;
  /**
   * Connection identifiers assigned in the connect reply and overwritten from every R_TRANSMITE,
   * C_TRANSMITE and C_RECEBE frame. They are echoed in each transmit request and in the disconnect
   * request.
   */
  private int
          m_iBCONN;
  private int
          m_iBCONNid;
  private byte
          m_byConfTx;
  /**
   * Message sequence number. transmitir advances it before each send, so the first message uses 1,
   * and after 32767 it wraps to 0. Recebe discards C_RECEBE frames whose sequence differs from it.
   */
  private int m_NroSeqTx = 0;
  /**
   * Next block number Recebe expects to deliver. transmitir sets it to 1, and each delivered
   * block, whether read from the socket or taken from m_ListaBlocos, advances it by one.
   */
  private int m_shNroBloco;
  /**
   * Number of blocks held in m_ListaBlocos; Recebe looks at the held list only when this is
   * positive.
   */
  private int
          m_NroBuffers;
  private byte
          m_byIndChaining;
  private byte
          m_byPosChaining;
  private byte[]
          m_abyRemApl_E;
  private byte[]
          m_abyNroBloco_E;
  /**
   * Security mode: 1 after the security connect variant, otherwise the flag passed to connect. It
   * is written into the application header of each transmission, and when nonzero it requires
   * m_conseg to be nonzero.
   */
  private int m_SegFlag;
  /**
   * Incremented by the security connect variant after a successful connect. transmitir refuses
   * with SEM_CONNECT_SEG while m_SegFlag is set and this is still 0.
   */
  private int m_conseg;
  private String m_strIdentSist;
  
  private Socket
                m_sComunicacao;
  private InputStream
                m_isEntrada;
  private DataInputStream
                    m_disEntradaDeDados;
  private OutputStream
                   m_osSaida;
  private DataOutputStream
                    m_dosSaidaDeDados;
  /**
   * Set to true before the socket is opened so that consultarInfoServidor, called during connect,
   * passes its connection check. It goes back to false when connect fails and after disconnect.
   */
  private boolean m_bConectado = false;
  /**
   * Steers Recebe and retBlocoDaConex. receber sets it to 0 so the expected block is delivered;
   * when it is 1, the expected block is kept in the list instead and the value becomes 2.
   */
  private int m_VerResposta=0;
  
  /**
   * Restart area bytes, with their count in m_intBufRestart. The area is filled from a received AC
   * part or by transmitirAreaReinicio. A nonzero first byte marks it as not yet sent back.
   */
  private byte[]
                m_byBufRestart;
  private int
          m_intBufRestart;
  /**
   * When true, the next transmitir sends a restart frame (block identifier 0xf3, AC part with the
   * restart area) instead of a fresh message and leaves the held block list alone; transmitir
   * clears it.
   */
  private boolean
          m_bChamadaRestart = false;
  /**
   * Blocks received ahead of their turn. insElemento keeps them in ascending block number, and
   * retBlocoDaConex serves them from the front.
   */
  private Vector<BlocoRx>
                       m_ListaBlocos = new Vector<BlocoRx>(1);
  private ISDApi objIsdapi;

  
  
    /**
     * Stores the signature source first, then connects with flag 0, so the connect request carries
     * a zero security byte. Afterwards it sets m_SegFlag to 1 and counts m_conseg. If the connect
     * throws, neither of those two lines runs.
     */
    protected void ISDPAConexao(String strRemApl, String strLocalizacao, ISDAplic aplicData, ISDInfoServidor aplicInfo, ISDPAConexaoSistemaSeguranca                                    connSeg)
                        throws ISDException {
		this.m_objIsdpaconnseg = connSeg;
        ISDPAConexao(strRemApl, strLocalizacao, aplicData, aplicInfo, 0);
        m_SegFlag = 1;
        m_conseg++;
	}

	/**
	 * Opens the socket to the server address from aplicData and queries the server parameters with
	 * consultarInfoServidor. It then sends a connect request and reads frames until the R_CONECTA
	 * reply, which supplies the connection identifiers, the transmit confirmation mode and the
	 * timeouts. Any I/O error becomes ERRO_TCP, and the finally block closes the socket and clears
	 * m_bConectado whenever setup did not reach the end.
	 */
	protected void ISDPAConexao(String strRemApl, String strLocalizacao, ISDAplic aplicData, ISDInfoServidor aplicInfo, int iFlagSeg)
                        throws ISDException {
		
		objIsdapi = new ISDApi();
		ISDIPAddress objIP = new ISDIPAddress(aplicData.getIP_ISDServ());
		// The configuration file is read here because the default network timeout and the
		// department code taken below come from it.
		objIsdapi.leArqConfiguracao();
		
		m_objIsdaplic = aplicData;
		m_objIsdinfo = aplicInfo;
		// Pads with spaces and cuts to 9 characters. For example, "ABC" becomes "ABC" followed by
		// six spaces, and a 12-character name keeps its first 9.
		m_strRemApl = strRemApl + "         ";
		m_strRemApl = m_strRemApl.substring(0,9);
		
        try {
        	// Cp037 is an EBCDIC code page, so the name becomes 9 EBCDIC bytes. An unavailable
        	// code page is reported as ERRO_INTERNO.
        	m_abyRemApl_E = m_strRemApl.getBytes("Cp037");
        }
        catch (UnsupportedEncodingException e) {
			throw new ISDException("erro de conversão - " + e.getMessage(), "ISDPAConexao.ISDPAConexao", ISDCodigosRetorno.ERRO_INTERNO, 0);
		}    
		m_SegFlag = iFlagSeg;

		// 142 = 4-byte length field + 10-byte network header + 128-byte connect text.
		ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(142);
		
		m_intTimeoutDef = objIsdapi.getTimeoutNetDefault();
		m_intCodJuncao = objIsdapi.getDepartmentCode();
		
	    byte
	    bySolicitacao = ISDPA.S_CONECTA;
	    byte
	    byProtocolo = m_objIsdaplic.getServico();
	    int iRetorno = 0;
	    int iTamTexto = 128;
	    int i, iTamFalta;
	    boolean bConectou = false;
		// The length field counts everything after itself: 10 + 128 = 138.
		int iLl = TAM_HEADER_REDE + iTamTexto;
	    String
	    strAux;
		    
		    m_bConectado = true;
	    	try {
		    	// Opening the socket, the info query and the connect request all run inside this
		    	// try, so any I/O failure reaches the finally block with bConectou still false.
		    	m_sComunicacao = new Socket(objIP.getstrIP(),aplicData.getPortISDServ());		    	
			    m_isEntrada = m_sComunicacao.getInputStream();
			    m_disEntradaDeDados = new DataInputStream(m_isEntrada);
			    m_osSaida = m_sComunicacao.getOutputStream();
			    //chama a consultarInfoServidor para obtencao dos parametros de controle referentes ao ISD Server conectado
			    consultarInfoServidor(); 

				// The shared output stream is pointed at this request's byte buffer; nothing
				// reaches the socket until the buffer is written in a single call below.
				m_dosSaidaDeDados = new DataOutputStream(baosGravarDados);
			    
				m_dosSaidaDeDados.writeInt(iLl);
				m_dosSaidaDeDados.writeByte(bySolicitacao);
				m_dosSaidaDeDados.writeByte(byProtocolo);
				m_dosSaidaDeDados.writeInt(iRetorno);
	    	    m_dosSaidaDeDados.writeInt(iTamTexto);
	    	    // Connect text of 128 bytes: BULS 4, local application 8, local program 32,
	    	    // department code 4, two hash values 4 each, user 20, terminal 32, two '0'
	    	    // characters, remote application 8, location 8, security flag 1 and one zero byte.
	    	    // writeBytes sends only the low byte of each character, so these fields are not
	    	    // EBCDIC-encoded like the transmit header.
	    	    m_dosSaidaDeDados.writeInt(aplicData.getBULS());
	    	    
	    	    strAux = this.m_objIsdaplic.getAplicLocal();
	    	    // A value longer than its field is cut to the field's width, so the text keeps the
	    	    // announced 128 bytes.
	    	    if (strAux.length() > 8) strAux = strAux.substring(0, 8);
	    	    // Zero bytes fill the rest of the field; for example, "APP1" gets 4 zero bytes to
	    	    // reach 8.
	    	    iTamFalta = 8 - strAux.length();
	    	    m_dosSaidaDeDados.writeBytes(strAux);
	    	    for (i = 0; i < iTamFalta; i++) {
	    	    	m_dosSaidaDeDados.writeByte(0);
	    	    }
	    	    strAux = this.m_objIsdaplic.getProgLocal();
	    	    if (strAux.length() > 32) strAux = strAux.substring(0, 32);
	    	    iTamFalta = 32 - strAux.length();
	    	    m_dosSaidaDeDados.writeBytes(strAux);
	    	    for (i = 0; i < iTamFalta; i++) {
	    	    	m_dosSaidaDeDados.writeByte(0);
	    	    }
	    	    m_dosSaidaDeDados.writeInt(this.m_objIsdaplic.getCodJuncao());
	    	    // Two int values taken from object hash codes: one from the application data and
	    	    // one from a newly created ISDPAConexao.
	    	    m_dosSaidaDeDados.writeInt(this.m_objIsdaplic.hashCode());
	    	    m_dosSaidaDeDados.writeInt(new ISDPAConexao().hashCode());
	    	    strAux = this.m_objIsdaplic.getUser();
	    	    if (strAux.length() > 20) strAux = strAux.substring(0, 20);
	    	    iTamFalta = 20 - strAux.length();
	    	    m_dosSaidaDeDados.writeBytes(strAux);
	    	    for (i = 0; i < iTamFalta; i++) {
	    	    	m_dosSaidaDeDados.writeByte(0);
	    	    }
	    	    strAux = this.m_objIsdaplic.getTerminal();
	    	    if (strAux.length() > 32) strAux = strAux.substring(0, 32);
	    	    iTamFalta = 32 - strAux.length();
	    	    m_dosSaidaDeDados.writeBytes(strAux);
	    	    for (i = 0; i < iTamFalta; i++) {
	    	    	m_dosSaidaDeDados.writeByte(0);
	    	    }
	    	    // Two ASCII '0' bytes (0x30).
	    	    m_dosSaidaDeDados.writeBytes("0");
	    	    m_dosSaidaDeDados.writeBytes("0");
	    	    // The remote name is written without the 9-character padding, and only when it has
	    	    // 8 characters or fewer, followed by zero bytes up to 8.
	    	    if (strRemApl.length() <= 8) {
	    	    	iTamFalta = 8 - strRemApl.length();
	    	    	m_dosSaidaDeDados.writeBytes(strRemApl);
	    	    	for (i = 0; i < iTamFalta; i++) {
	    	    		m_dosSaidaDeDados.writeByte(0);
	    	    	}
	    	    }
	    	    // A null location is sent as 8 zero bytes; a non-null one follows the same
	    	    // 8-character rule as the remote name.
	    	    if (strLocalizacao == null) {
	    	    	for (i = 0; i < 8; i++) {
	    	    		m_dosSaidaDeDados.writeByte(0);
	    	    	}
	    	    }
	    	    else {
	    	    	if (strLocalizacao.length() <= 8) {
	    	    		iTamFalta = 8 - strLocalizacao.length();
	    	    		m_dosSaidaDeDados.writeBytes(strLocalizacao);
	    	    		for (i = 0; i < iTamFalta; i++) {
	    	    			m_dosSaidaDeDados.writeByte(0);
	    	    		}
	    	    	}
	    	    }
	    	    // Security flag as passed in; the security variant passes 0 here.
	    	    m_dosSaidaDeDados.writeByte(iFlagSeg);
	    	    m_dosSaidaDeDados.writeByte(0);
		
				m_dosSaidaDeDados.flush();
 				byte[] byDados = baosGravarDados.toByteArray();
				m_osSaida.write(byDados, 0, byDados.length);
		
				// Recebendo mensagem
				// aguarda a resposta 0x81 (estabelecimento de conexao)
			while (bySolicitacao != ISDPA.R_CONECTA) {
				// Frames other than R_CONECTA are skipped by reading their text length in bytes.
				// The timeout is set before each frame, and it applies to each blocking read.
				m_sComunicacao.setSoTimeout(m_intTimeoutDef * 1000);
				iLl = m_disEntradaDeDados.readInt();
				bySolicitacao = m_disEntradaDeDados.readByte();
				byProtocolo = m_disEntradaDeDados.readByte();
				iRetorno = m_disEntradaDeDados.readInt();
				iTamTexto = m_disEntradaDeDados.readInt();
				if (bySolicitacao == ISDPA.R_CONECTA) {
						// A nonzero return code closes every stream and the socket before
						// throwing. FIM_TIMEOUT maps to TX_TO_NET, RX_ERRO maps to
						// CONEX_ENCERRADA, and any other code is raised as is.
						if (iRetorno != 0) {
							m_dosSaidaDeDados.close();
							m_osSaida.close();
							m_disEntradaDeDados.close();
							m_isEntrada.close();
							m_sComunicacao.close();
							if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
								throw new ISDException("", "ISDPAConexao.ISDPAConexao", ISDCodigosRetorno.TX_TO_NET, 0);
							}
							if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
								throw new ISDException("", "ISDPAConexao.ISDPAConexao", ISDCodigosRetorno.CONEX_ENCERRADA, 0);
							}
							//para outros códigos de retorno
							throw new ISDException("", "ISDPAConexao.ISDPAConexao", iRetorno, 0);
						}
						else {
							// A successful reply text must be 25 bytes: three ints, a confirmation
							// byte and three timeout ints (4+4+4+1+4+4+4).
							if (iTamTexto != 25) {
								m_dosSaidaDeDados.close();
								m_osSaida.close();
								m_disEntradaDeDados.close();
								m_isEntrada.close();
								m_sComunicacao.close();
								throw new ISDException("", "ISDPAConexao.ISDPAConexao", ISDCodigosRetorno.ERRO_TCP, 0);
							}
							
							m_iBULS = m_disEntradaDeDados.readInt();
							m_iBCONN = m_disEntradaDeDados.readInt();
							m_iBCONNid = m_disEntradaDeDados.readInt();
							// This confirmation byte later decides whether transmitir waits for a
							// C_TRANSMITE frame after R_TRANSMITE.
							m_byConfTx = m_disEntradaDeDados.readByte();
							m_intTimeoutHost = m_disEntradaDeDados.readInt();
							m_intTimeoutConf = m_disEntradaDeDados.readInt();
							m_intTimeoutNet = m_disEntradaDeDados.readInt();
							    
							//atualiza info gerais do servidor na class ISDInfoServidor
							m_objIsdinfo.setConfirmacaoTx(m_byConfTx);
					}
				}
				else {
					for (i = 0; i < iTamTexto; i++) {
						m_disEntradaDeDados.readByte();
					}
				}
			}            
			// Reached only after a successful R_CONECTA ends the loop; bConectou then keeps the
			// finally block from closing the socket.
			baosGravarDados.close();
			bConectou = true;
	    	}
	    	catch (IOException erro) {
			// An ISDException thrown inside the try is not an IOException, so it passes through
			// unchanged while the finally block still runs.
			throw new ISDException(erro.getMessage(), "ISDPAConexao.ISDPAConexao", ISDCodigosRetorno.ERRO_TCP, 0);
	    	}
	    	finally {
	    		// A setup that did not complete releases its socket and no longer counts as connected.
	    		if (!bConectou) {
	    			m_bConectado = false;
	    			try { if (m_sComunicacao != null) m_sComunicacao.close(); } catch (IOException erro) { }
	    		}
	    	}
	}


  /**
   * Sends an S_INFO request with an empty text and reads frames until R_INFO. It stores the
   * server's timeouts, maximum message size, postal code, owner code, complement, language and
   * name in m_objIsdinfo, and the one-byte system identifier in m_strIdentSist. It returns that
   * shared object, which transmitir later reads for its size limit and header fields.
   */
  public ISDInfoServidor consultarInfoServidor() throws ISDException {
    byte[]
    byNomeServ = new byte[32],
    byIdentSist = new byte[1];
    
    // 14 bytes: the length field plus the 10-byte network header, since the text is empty.
    ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(TAM_HEADER_CTRL);
    if (!m_bConectado) {
      throw new ISDException("", "ISDPAConexao.consultarInfoServidor", ISDCodigosRetorno.CONEX_INVALIDA, 0);
    }
    int
    iLl = TAM_HEADER_REDE;
    byte
    bySolicitacao = ISDPA.S_INFO;
    byte
    byProtocolo = m_objIsdaplic.getServico();
    int iRetorno = 0;
    int iTamTexto = 0;
    int i;
    
    try {
    	m_sComunicacao.setSoTimeout(m_intTimeoutDef * 1000);
      
			m_dosSaidaDeDados = new DataOutputStream(baosGravarDados);
			    
    	
    	m_dosSaidaDeDados.writeInt(iLl);
  		m_dosSaidaDeDados.writeByte(bySolicitacao);
  		m_dosSaidaDeDados.writeByte(byProtocolo);
  		m_dosSaidaDeDados.writeInt(iRetorno);
    	m_dosSaidaDeDados.writeInt(iTamTexto);
		
			m_dosSaidaDeDados.flush();
			byte[] byDados = baosGravarDados.toByteArray();
			m_osSaida.write(byDados, 0, byDados.length);

    	
    	// Resposta da consulta
      while (bySolicitacao != ISDPA.R_INFO) {
      	// Unrelated frames are drained by their text length. Unlike the connect method, an error
      	// reply here throws without closing the socket.
      	m_sComunicacao.setSoTimeout(m_intTimeoutDef * 1000);
    		iLl = m_disEntradaDeDados.readInt();
        bySolicitacao = m_disEntradaDeDados.readByte();
        byProtocolo = m_disEntradaDeDados.readByte();
        iRetorno = m_disEntradaDeDados.readInt();
        iTamTexto = m_disEntradaDeDados.readInt();
        
    		
        if (bySolicitacao == ISDPA.R_INFO) {        	
            if (iRetorno != 0) {
            	if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
            		throw new ISDException("", "ISDPAConexao.consultarInfoServidor", ISDCodigosRetorno.TX_TO_NET, 0);
	            }
            	if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
            		throw new ISDException("", "ISDPAConexao.consultarInfoServidor", ISDCodigosRetorno.CONEX_ENCERRADA, 0);
	            }
	            //para outros códigos de retorno
          		throw new ISDException("", "ISDPAConexao.consultarInfoServidor", iRetorno, 0);
            }
            else {
            	// The reply text must be 63 bytes: four ints (16), a pad byte, a postal code int,
            	// two pad bytes, an owner int, a complement short, an identifier byte, a language
            	// byte and a 32-byte name, so 16+1+4+2+4+2+1+1+32 = 63.
            	if (iTamTexto != 63) {
            		throw new ISDException("", "ISDPAConexao.consultarInfoServidor", ISDCodigosRetorno.ERRO_TCP, 0);
            	}
            	
            	m_objIsdinfo.setTimeoutHost(m_disEntradaDeDados.readInt());
            	m_objIsdinfo.setTimeoutConfirmacao(m_disEntradaDeDados.readInt());
            	m_objIsdinfo.setTimeoutRede(m_disEntradaDeDados.readInt());
            	m_objIsdinfo.setTamMaxMensagem(m_disEntradaDeDados.readInt());
            	// Single bytes read here are padding and are deliberately dropped.
            	m_disEntradaDeDados.readByte();
            	m_objIsdinfo.setCodigoPostal(m_disEntradaDeDados.readInt());
            	m_disEntradaDeDados.readByte();
            	m_disEntradaDeDados.readByte();
            	m_objIsdinfo.setCodigoProprietario(m_disEntradaDeDados.readInt());
            	// Masking makes the complement unsigned; for example, bytes FF FF give 65535
            	// instead of -1.
            	m_objIsdinfo.setComplemento(m_disEntradaDeDados.readShort() & 0xFFFF);
            	byIdentSist[0] = m_disEntradaDeDados.readByte();
                // Built with the platform default charset; transmitir re-encodes it in Cp037 for
                // the transport header.
                m_strIdentSist = new String(byIdentSist, 0, 1);
		    m_objIsdinfo.setIdioma(m_disEntradaDeDados.readByte());
		
		        for (i=0; i<32; i++) {
                	byNomeServ[i] = m_disEntradaDeDados.readByte();
                }
                // The name keeps all 32 bytes, including any trailing padding, decoded with the
                // platform default charset.
                m_objIsdinfo.setNomeServidor(new String(byNomeServ, 0, 32));
            }
         }
        else {
      	  for (i=0; i<iTamTexto; i++) {
      		  m_disEntradaDeDados.readByte(); 
      	  }
        }
      }
      baosGravarDados.close();
    }
    catch (IOException erro){
    	throw new ISDException(erro.getMessage(), "ISDPAConexao.consultarInfoServidor", ISDCodigosRetorno.ERRO_TCP, 0);
    }
    return m_objIsdinfo;
  }
  
  /**
   * Sends one message as a transmit frame and waits for the server's reply. A plain call clears
   * held blocks and sends the text as block 0xf1; a restart call sends block 0xf3 with the restart
   * area. The security header, restart area and text are optional, each announced by a bit in the
   * composition byte and counted into both the frame length and the transport size. R_TRANSMITE
   * refreshes connection identifiers and timeouts, and when confirmation is on the method also
   * waits for C_TRANSMITE.
   */
  public void transmitir(byte[] bufTx) throws ISDException {
    byte[]
    HACDados = new byte[253],
    segAssinatura = new byte[TAM_ASSINATURA];
    
    // Null is rejected before the connection check. An empty array is allowed and sends no text
    // part, which is how Recebe sends back a restart area.
    if (bufTx == null) {
      throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.PARAMETRO_NAO_INICIADO, 0);
    }
    int iNumBytes = bufTx.length;
    // The limit comes from the last consultarInfoServidor reply; for example, with a limit of
    // 4096, a 4097-byte message raises MSG_OVERFLOW.
    if (iNumBytes > m_objIsdinfo.getTamMaxMensagem()) {
      throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.MSG_OVERFLOW, 0);
    }
    // This is only the initial capacity; ByteArrayOutputStream grows if more is written.
    ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(TAM_HEADER_TX + TAM_HEADER_APL + TAM_HEADER_SEG + TAM_ASSINATURA + iNumBytes + 2 + 16);

    if (!m_bConectado) {
      throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.CONEX_INVALIDA, 0);
    }

	// With security mode on, a security connect must have completed first.
	if ((m_SegFlag != 0) && (m_conseg == 0)) {
		throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.SEM_CONNECT_SEG, 0);
	}

    byte
      bySolicitacao = ISDPA.S_TRANSMITE;
    byte
          byProtocolo = m_objIsdaplic.getServico();
    int iRetorno = 0;
    // 82 = 23 bytes of control data (connection identifiers 8, sequence 4, confirmation 1, zero 1,
    // remote application 9) + 39 bytes of transport header + 20 bytes of application header, all
    // written below.
    int iTamTexto = 82;
    int iContinua = 1;
    byte
      HTXcompMsg = 0, HTXidentBloco;
    // HTXmsgSize is the size placed in the transport header. It starts at 48 + 20 = 68 and grows
    // with the same optional parts as iTamTexto.
    int
      HTXmsgSize = TAM_HEADER_TX + TAM_HEADER_APL, segValAssinatura;
    segValAssinatura = objIsdapi.getValidSignatureLimit();
    
    // Adds the 34-byte security header to both sizes and sets its composition bit.
    if ((m_SegFlag != 0) && (m_conseg != 0)) {
    	iTamTexto = iTamTexto + TAM_HEADER_SEG;
    	HTXmsgSize = HTXmsgSize + TAM_HEADER_SEG;
    	segAssinatura = m_objIsdpaconnseg.obterAssinaturaSistemaSeguranca();
    	HTXcompMsg = (byte)(HTXcompMsg | HS_PRESENTE);
    }

    int iLl ;
    int i, iTamFalta;
    byte[] abyAux;
    
    // A restart call adds the AC part, 2 length bytes plus the area; for example, a 10-byte area
    // adds 12. With an empty area only the bit is set and no AC bytes follow. The flag is cleared
    // here so the next call sends a normal frame.
    if (m_bChamadaRestart) {
      m_bChamadaRestart = false;
    	HTXcompMsg = (byte)(HTXcompMsg | AC_PRESENTE);
      HTXidentBloco = (byte)(0xf3);
      if (m_intBufRestart > 0) {
		HTXmsgSize = HTXmsgSize + 2 + m_intBufRestart;
    	HACDados = m_byBufRestart;
        iTamTexto = iTamTexto + 2 + m_intBufRestart;
	}
    }
    else {
      // A new message discards blocks held from the previous reception and starts a fresh block
      // sequence.
      initBlocosDaConex();
      HTXcompMsg = (byte)(HTXcompMsg | TXT_PRESENTE);
      HTXidentBloco = (byte)(0xf1);
      m_byPosChaining = 0;
    }
    
    // The text part is preceded by a 2-byte length that counts itself. For example, 100 bytes of
    // text add 102 to both sizes, giving iTamTexto 184 and iLl 194 without security or restart.
    if (iNumBytes > 0) {
    	HTXmsgSize = HTXmsgSize + iNumBytes + 2;
        iTamTexto = iTamTexto + iNumBytes + 2;
    }
    
    iLl = TAM_HEADER_REDE + iTamTexto;
    
    // numero de sequencia ciclico, volta a zero depois de 32767
    if (m_NroSeqTx < 32767) {
    	m_NroSeqTx++;
    }
    else {
    	m_NroSeqTx = 0;
    }
    
    // The transport and application header bits are always set, since both headers are always
    // written.
    HTXcompMsg = (byte)(HTXcompMsg | HT_PRESENTE | HA_PRESENTE);

    
    try {
      m_dosSaidaDeDados = new DataOutputStream(baosGravarDados);

      // Network header first, then 23 bytes of control data that echo the connection identifiers
      // and the sequence number.
      m_dosSaidaDeDados.writeInt(iLl);
      m_dosSaidaDeDados.writeByte(bySolicitacao);
      m_dosSaidaDeDados.writeByte(byProtocolo);
      m_dosSaidaDeDados.writeInt(iRetorno);
      m_dosSaidaDeDados.writeInt(iTamTexto);
      m_dosSaidaDeDados.writeInt(m_iBCONN);
      m_dosSaidaDeDados.writeInt(m_iBCONNid);
      m_dosSaidaDeDados.writeInt(m_NroSeqTx);
      m_dosSaidaDeDados.writeByte(m_objIsdinfo.getConfirmacaoTx()); //pegar informação da info servidor
      m_dosSaidaDeDados.writeByte(0);
      m_dosSaidaDeDados.write(m_abyRemApl_E, 0, m_abyRemApl_E.length);

      //gerar header transporte
      m_dosSaidaDeDados.writeByte(FORMATO_HTX);
      // writeShort keeps only the low 16 bits of the size.
      m_dosSaidaDeDados.writeShort(HTXmsgSize);
      m_dosSaidaDeDados.writeByte(HTXcompMsg);
      for (i = 0; i < 3; i++) {
        m_dosSaidaDeDados.writeByte(0);
      }
      // Postal, owner and complement codes are written as shorts, so only their low 16 bits go
      // out.
      m_dosSaidaDeDados.writeShort(m_objIsdinfo.getCodigoPostal());
      m_dosSaidaDeDados.writeInt(m_iBCONN);
      m_dosSaidaDeDados.writeInt(m_iBCONNid);
      m_dosSaidaDeDados.writeByte(0);
      m_dosSaidaDeDados.writeInt(m_NroSeqTx);
      for (i = 0; i < 4; i++) {
        m_dosSaidaDeDados.writeByte(0);
      }

      m_dosSaidaDeDados.writeShort(m_objIsdinfo.getCodigoProprietario());
      m_dosSaidaDeDados.writeShort(m_objIsdinfo.getComplemento());
      m_dosSaidaDeDados.writeByte(0xf1);
      // The system identifier from consultarInfoServidor, sent in EBCDIC. The 39-byte transport
      // count holds only while it encodes to a single byte.
      abyAux = m_strIdentSist.getBytes("Cp037");
	  m_dosSaidaDeDados.write(abyAux, 0, abyAux.length);

      m_dosSaidaDeDados.writeByte(0xf1);

      // Block identifier, then the Cp037 digits "00100". The first three digits are a block number
      // (001 gives 1) and two more follow, the same layout Recebe parses from incoming blocks.
      m_dosSaidaDeDados.writeByte(HTXidentBloco);
      // Each transmission resets the expected receive block number to 1.
      m_shNroBloco = 1;
      abyAux = "00100".getBytes("Cp037");
      m_dosSaidaDeDados.write(abyAux, 0, abyAux.length);
      /*
            HeaderApl
       */
      //length:
      m_dosSaidaDeDados.writeByte(TAM_HEADER_APL);
      //formato:
      m_dosSaidaDeDados.writeByte(FORMATO_HAPL);
      //status errsuc/errrec:
      m_dosSaidaDeDados.writeByte(0xf0);
      m_dosSaidaDeDados.writeByte(0xf0);
      //status sistema de seguranca:
      m_dosSaidaDeDados.writeByte(m_SegFlag);
      //inicio end remetente 8 carac.
      String strAplicLocal = m_objIsdaplic.getAplicLocal();
      // The local application name goes out in EBCDIC and is padded with 0x40, the EBCDIC space,
      // up to 8 bytes; the padding count assumes one byte per character.
      abyAux = strAplicLocal.getBytes("Cp037");
      m_dosSaidaDeDados.write(abyAux, 0, abyAux.length);
      iTamFalta = 8 - strAplicLocal.length();
      for (i = 0; i < iTamFalta; i++) {
        m_dosSaidaDeDados.writeByte(0x40);
      }
      //inicio end destinatario 8 cc
      m_dosSaidaDeDados.writeByte(0xf2);
      // Destination part: 0xf2, bytes 0 and 1, then four EBCDIC spaces, completing the 20-byte
      // application header (1+1+1+1+1+8+1+1+1+4).
      m_dosSaidaDeDados.writeByte(0);
      m_dosSaidaDeDados.writeByte(1);
      for (i = 0; i < 4; i++) {
        m_dosSaidaDeDados.writeByte(0x40);
      }
      /*
            Header de Sistema de Seguranca
       */
      if ((HTXcompMsg & HS_PRESENTE) != 0) {
        // Length byte, sequence byte, the validity limit from the configuration and the 30-byte
        // signature: 1+1+2+30 = 34. The signature array must hold at least 30 bytes.
        m_dosSaidaDeDados.writeByte(TAM_HEADER_SEG);
        //nro seq exec cadeia
        m_dosSaidaDeDados.writeByte(0x01);
        m_dosSaidaDeDados.writeShort(segValAssinatura);
        segAssinatura = m_objIsdpaconnseg.getAssinatura();
        for (i=0; i<TAM_ASSINATURA; i++) {
        	m_dosSaidaDeDados.writeByte(segAssinatura[i]);
        }        	
      }
      //area para reinicio
      if ((HTXcompMsg & AC_PRESENTE) != 0) {
        m_bChamadaRestart = false;
        if (m_intBufRestart > 0) {
          // The restart area is preceded by its length plus 2, which matches Recebe subtracting 2
          // from a received AC length.
          m_dosSaidaDeDados.writeShort(m_intBufRestart + 2);
          for (i = 0; i < m_intBufRestart; i++) {
            m_dosSaidaDeDados.writeByte(HACDados[i]);
          }
        }
      }
      
      //buffer
      if (iNumBytes > 0) {
        // 2-byte text length including itself, then the text bytes.
        m_dosSaidaDeDados.writeShort(iNumBytes + 2);
        for (i = 0; i < iNumBytes; i++) {
          m_dosSaidaDeDados.writeByte(bufTx[i]);
        }
      }

      m_dosSaidaDeDados.flush();
      byte[] byDados = baosGravarDados.toByteArray();
      // The whole frame goes to the socket in a single write.
      m_osSaida.write(byDados, 0, byDados.length);
      
      // Recebendo mensagem
      // aguarda a resposta 0x83 ou o bloco 0xf3
      int iTimeoutAux = m_intTimeoutNet * 1000;
      // Zeroing the first byte marks the stored restart area as already sent. Recebe only triggers
      // a restart transmission when that byte is nonzero; an empty area is never sent back.
      if (m_byBufRestart != null && m_intBufRestart > 0 && m_byBufRestart[0]!=0x00) {
		  m_byBufRestart[0] = 0x00;
      }
      // Waits for R_TRANSMITE with the network timeout, then uses confirmation plus network
      // timeout; for example, 30 s and 10 s give 40000 ms. Without confirmation, R_TRANSMITE ends
      // the loop; with confirmation, the loop ends on C_TRANSMITE. Other frames are drained by
      // their text length.
      while (iContinua == 1) {
    	  m_sComunicacao.setSoTimeout(iTimeoutAux);
		iLl = m_disEntradaDeDados.readInt();
		bySolicitacao = m_disEntradaDeDados.readByte();
		byProtocolo = m_disEntradaDeDados.readByte();
		iRetorno = m_disEntradaDeDados.readInt();
		iTamTexto = m_disEntradaDeDados.readInt();
        if (bySolicitacao == ISDPA.R_TRANSMITE) {        	
            if (iRetorno != 0) {
            	if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
            		throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.TX_TO_NET, 0);
	            }
            	if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
            		throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.CONEX_ENCERRADA, 0);
	            }
	            //para outros códigos de retorno
          		throw new ISDException("", "ISDPAConexao.transmitir", iRetorno, 0);
            }
            else {
            	// 35 = 10-byte network header + 25 bytes of reply text read below (three ints, a
            	// byte and three timeout ints).
            	if (iLl != 35) {
            		throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.ERRO_TCP, 0);
            	}
            }
            // Connection identifiers are replaced with the ones in this reply; the sequence int
            // and one byte are read and dropped.
            m_iBCONN = m_disEntradaDeDados.readInt();
            m_iBCONNid = m_disEntradaDeDados.readInt();
            m_disEntradaDeDados.readInt();
            m_disEntradaDeDados.readByte();
            
		    m_intTimeoutHost = m_disEntradaDeDados.readInt();
		    m_intTimeoutConf = m_disEntradaDeDados.readInt();
		    m_intTimeoutNet = m_disEntradaDeDados.readInt();
			iTimeoutAux = (m_intTimeoutConf+m_intTimeoutNet)*1000;
		if (m_objIsdinfo.getConfirmacaoTx() == 0) {
			iContinua = 0;
		}            
         }
        else {
      	  if (bySolicitacao == ISDPA.C_TRANSMITE) {
      		if (iRetorno != 0) {
            	if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
            		throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.TX_TO_NET, 0);
	            }
            	if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
            		throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.CONEX_ENCERRADA, 0);
	            }
	            //para outros códigos de retorno
          		throw new ISDException("", "ISDPAConexao.transmitir", iRetorno, 0);
            }
            else {
            	// 22 = 10-byte network header + three ints.
            	if (iLl != 22) {
            		throw new ISDException("", "ISDPAConexao.transmitir", ISDCodigosRetorno.ERRO_TCP, 0);
            	}
            }
      		m_iBCONN = m_disEntradaDeDados.readInt();
            m_iBCONNid = m_disEntradaDeDados.readInt();
            m_disEntradaDeDados.readInt();
            iContinua = 0;
      	  }
      	  else {
	          for (i=0; i<iTamTexto; i++) {
      		  m_disEntradaDeDados.readByte(); 
			  }
		  }
        }
      }
      baosGravarDados.close();
    }
    catch (UnsupportedEncodingException erro) {
      throw new ISDException(erro.getMessage(), "ISDPAConexao.transmitir", ISDCodigosRetorno.ERRO_TCP, 0);
    }
    catch (IOException erro) {
      throw new ISDException(erro.getMessage(), "ISDPAConexao.transmitir", ISDCodigosRetorno.ERRO_TCP, 0);
    }

  }

  /**
   * Waits 2 seconds, then returns 1 if the socket input has bytes readable without blocking and 0
   * otherwise; it does not consume any data. An interrupted sleep becomes ERRO_INTERNO.
   */
  public int consultarDadosDisponiveis() throws ISDException {
    try {
    	Thread.sleep(2000);
	    int resp = m_isEntrada.available();
	    if (resp <= 0) {
	    	return 0;
	    }
        else {
        	return 1;
        }
    }
    catch (IOException erro){
    	throw new ISDException(erro.getMessage(), "ISDPAConexao.consultarDadosDisponiveis", ISDCodigosRetorno.ERRO_TCP, 0);
    }
    catch (InterruptedException err) {
    	throw new ISDException(err.getMessage(), "ISDPAConexao.consultarDadosDisponiveis", ISDCodigosRetorno.ERRO_INTERNO, 0);
    }    
  }

  /**
   * Returns a copy of the restart area sized to its stored length, or throws RESTART_INVALIDO when
   * no area is held. Once transmitir has sent the area, the copy's first byte reads 0.
   */
  public byte[] obterAreaReinicio() throws ISDException {
    byte[] bufReinicio = null;
    try {
      if (m_byBufRestart == null) {
    	  throw new ISDException("", "ISDPAConexao.obterAreaReinicio", ISDCodigosRetorno.RESTART_INVALIDO, 0);
      }
      bufReinicio = new byte[m_intBufRestart];
      for (int i = 0; i < m_intBufRestart; i++) {
        bufReinicio[i] = m_byBufRestart[i];
      }
    }
    catch (java.lang.NumberFormatException erro) {
      throw new ISDException(erro.getMessage(), "ISDPAConexao.obterAreaReinicio", ISDCodigosRetorno.ERRO_INTERNO, 0);
    }
    return bufReinicio;
  }

  /**
   * Resets m_VerResposta so the expected block is delivered rather than held.
   */
  public ISDPAStatusRecepcao receber() throws ISDException {
	  m_VerResposta = 0;
	  return Recebe();
  }
  
  /**
   * Returns one block per call as a status plus a buffer. It first serves the expected block from
   * the held list; if none is held and an unsent restart area exists, it sends that area back
   * through transmitir. It then reads C_RECEBE frames of the current sequence, holding blocks that
   * arrive ahead of the expected number and returning the expected one. The status comes from the
   * block identifier: 0xf2 gives OK, 0xf3 gives RX_RESTART, and 0xf1, 0xf5 and 0xf6 give RX_EOF.
   */
  private ISDPAStatusRecepcao Recebe() throws ISDException {
	    ISDPAStatusRecepcao objrecebestatus = new ISDPAStatusRecepcao();
	    BlocoRx
	    bcrx = new BlocoRx();
	    int
	    iRetorno = 0 , iCodRet = 0, i, iTamRecebido;

	  // campos do cabeçalho de rede
	  // campos do header com informacao para o destinatario

	    byte[] byRemApl = new byte[9];
	    byte[] byTamBloco = new byte[2];
	    byte[] byCodPostal = new byte[5];
	    byte[] byCodPropr = new byte[6];
	    String
	    strNoBloco;
	    byte[]
	    byNomeApl = new byte[8], byCodRetApl = new byte[2], byTamSeg = new byte[1], NroBloco = new byte[3];
	    byte[]
	    buffer = null;
	    byte
	    HTXcompMsg = 0;
	    byte[]
	    bufRx = null;
	    byte[]
	    segAssinatura = new byte[TAM_ASSINATURA];
	    
	    // Starting with chaining indicator 0xf1 lets the outer loop run at least once.
	    bcrx.setIndChaining((byte)(0xf1));
	    if (!m_bConectado) {
	      throw new ISDException("", "ISDPAConexao.Recebe", ISDCodigosRetorno.CONEX_INVALIDA, 0);
	    }
	    //		leitura da resposta do RxRequesicaoReceber
	    byte
	    bySolicitacao = (byte)0x81;
	    iTamRecebido = 0;
	    
	    try {
	      // retBlocoDaConex returns 15 after serving a held block, and a block read in turn sets 15
	      // too. That stops both the inner read and this loop, so one block is returned per call.
	      while ( ( (bcrx.getIndChaining()) == (byte)(0xf1)) && (iCodRet == 0 || iCodRet == ISDCodigosRetorno.RX_RESTART)) {
	        // Held blocks are tried first. When the expected block is at the front,
	        // retBlocoDaConex copies it into bcrx and returns a nonzero code, which skips the
	        // socket read below.
	        if (m_NroBuffers > 0) {
	          iCodRet = retBlocoDaConex(bcrx);
	          objrecebestatus.setCodRetornoAplicacao(bcrx.getCodRetApl());
	          bufRx = bcrx.getBuffer();
	        }
	        else {
	          // The restart area goes back only while its first byte is nonzero, and the empty
	          // array means no text part is sent. transmitir also clears m_bChamadaRestart.
	          if (m_byBufRestart != null && m_intBufRestart > 0 && m_byBufRestart[0]!=0x00) {
	            //chamar indTransmissao com areaRestart
	        	  m_bChamadaRestart = true;
	        	  transmitir(new byte[0]);
	          }
	        }

	        while ( (bySolicitacao != ISDPA.C_RECEBE) && (iCodRet == 0)) {
	          // The wait for each frame is host timeout plus default timeout; for example, 60 and
	          // 30 give 90000 ms.
	          m_sComunicacao.setSoTimeout((m_intTimeoutHost + m_intTimeoutDef) * 1000);
	          int iLl = m_disEntradaDeDados.readInt();
	          bySolicitacao = m_disEntradaDeDados.readByte();
	          m_disEntradaDeDados.readByte();
	          iRetorno = m_disEntradaDeDados.readInt();
	          int iTamTexto = m_disEntradaDeDados.readInt();

	          if (bySolicitacao == ISDPA.C_RECEBE) {        	
		              if (iRetorno != 0) {
		              	if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
		              		throw new ISDException("", "ISDPAConexao.Recebe", ISDCodigosRetorno.TX_TO_NET, 0);
			            }
		              	if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
		              		throw new ISDException("", "ISDPAConexao.Recebe", ISDCodigosRetorno.CONEX_ENCERRADA, 0);
			            }
			            //para outros códigos de retorno
	            		throw new ISDException("", "ISDPAConexao.Recebe", iRetorno, 0);
		            }
	              m_iBCONN = m_disEntradaDeDados.readInt();
	              m_iBCONNid = m_disEntradaDeDados.readInt();
	              // Sequence number of the message this block answers.
	              int iSequencia = m_disEntradaDeDados.readInt();
	            	  // resposta de outra sequencia: descarta o restante da mensagem
	            	  if (iSequencia != m_NroSeqTx) {
		                // 22 covers the network header and the three ints already read; for
		                // example, iLl 200 leaves 178 bytes to drain. Resetting the request code
		                // makes the inner loop read the next frame.
		                int bytesRestantes = iLl - 22;
		                for (int x = 0;x<bytesRestantes;x++)
		                {
		                	m_disEntradaDeDados.readByte();
		                }
		                bySolicitacao = (byte)0x81;
		                iTamRecebido = 0;
		                continue;
	          	}
	              for (i = 0; i < 9; i++) {
	                byRemApl[i] = m_disEntradaDeDados.readByte();
	              }
	              // After the sequence come a 9-byte remote name, a skipped byte, a 2-byte block
	              // size, the composition byte, a 5-byte postal code, and then fields that are
	              // skipped up to the owner code.
	              m_disEntradaDeDados.readByte();
	              byTamBloco[0]=m_disEntradaDeDados.readByte();
	              byTamBloco[1]=m_disEntradaDeDados.readByte();
		
	              HTXcompMsg = m_disEntradaDeDados.readByte();
	              for (i = 0; i < 5; i++) {
	                byCodPostal[i] = m_disEntradaDeDados.readByte();
	              }
	              m_disEntradaDeDados.readInt();
					m_disEntradaDeDados.readInt();
	              m_disEntradaDeDados.readByte();

	              m_disEntradaDeDados.readInt();
	              for (i = 0; i < 6; i++) {
	                byCodPropr[i] = m_disEntradaDeDados.readByte();
	              }
					m_disEntradaDeDados.readShort();
		          m_disEntradaDeDados.readByte();
		          m_disEntradaDeDados.readByte();
	              m_disEntradaDeDados.readByte();
					bcrx.setIdentBloco(m_disEntradaDeDados.readByte());
					for (i = 0; i < 3; i++) {
	          		NroBloco[i] = m_disEntradaDeDados.readByte();
	        		}
					// Three Cp037 digits give the block number, so "001" gives 1; the two bytes
					// after them are skipped.
					strNoBloco = new String(NroBloco, 0, 3, "Cp037");
					bcrx.setNoBloco(Short.parseShort(strNoBloco));
					for (i = 0; i < 2; i++) {
						m_disEntradaDeDados.readByte(); 
					}
					/*
				            Header de aplicacao
				     */
		          if ((HTXcompMsg & HA_PRESENTE) != 0) {
		//         <length> 1  byte                              
			        	  m_disEntradaDeDados.readByte();
			//       <formato> 1  byte                               
		                  m_disEntradaDeDados.readByte();
		                  byCodRetApl[0]=m_disEntradaDeDados.readByte();
		                  byCodRetApl[1]=m_disEntradaDeDados.readByte();
		                  // Two Cp037 digits hold the application return code, so "05" gives 5.
		                  // The code is stored both in the status and in the block, so a held
		                  // block keeps its own code.
		                  String strAux = new String(byCodRetApl, 0, 2, "Cp037");
		                  objrecebestatus.setCodRetornoAplicacao(Short.parseShort(strAux));
		                  bcrx.setCodRetApl(objrecebestatus.getCodRetornoAplicacao());
		          	      
			//       <StatusSucErr> 1  byte                          
		                  m_disEntradaDeDados.readByte();
		                  for (i = 0; i < 8; i++) {
		                    byNomeApl[i] = m_disEntradaDeDados.readByte();
		                  }
		//       <ident encadeamento> 1  byte                            
						  bcrx.setIndChaining(m_disEntradaDeDados.readByte());
			    		  // The outer loop continues only while this indicator is 0xf1.
			    		  m_byIndChaining = bcrx.getIndChaining();
		          		 //<end. VAN proprietario> 2  byte                              
		                m_disEntradaDeDados.readByte();
		                m_disEntradaDeDados.readByte();
	          		  //<end proprietario VAN> 4 bytes
		                for (i = 0; i < 4; i++) {
		                  m_disEntradaDeDados.readByte();
		                }
		          }
		          /*
				            Header de Sistema de Seguranca
		           */
		          if ((HTXcompMsg & HS_PRESENTE) != 0) {
		        	  byTamSeg[0] = m_disEntradaDeDados.readByte();
		        	  // The length byte must be 34. It is followed by a skipped byte, a sequence
		        	  // byte, the validity byte and the 30-byte signature (1+1+1+1+30 = 34).
		        	  if (byTamSeg[0] != TAM_HEADER_SEG) {
		        		  throw new ISDException("Header de seguranca invalido", "ISDPAConexao.Recebe", ISDCodigosRetorno.RX_ERRO, 0);
		        	  }
		              // When a text part follows, iTamRecebido is overwritten with the text
		              // length.
		              iTamRecebido = byTamSeg[0]-4;
		        	  m_disEntradaDeDados.readByte();
		        	  //nro seq exec cadeia
		        	  m_disEntradaDeDados.readByte();
		        	  //nro seq cadeia seg validade assinatura
		        	  int validade = m_disEntradaDeDados.readByte();
		        	  for (i=0; i<TAM_ASSINATURA; i++) {
		        		  segAssinatura[i]=m_disEntradaDeDados.readByte();
		        	  }
		        	  // Only a security connection has a signature store; on a plain connection
		        	  // the signature is read and dropped.
		        	  if ( m_objIsdpaconnseg != null) {
		        		  m_objIsdpaconnseg.setValidade(validade);
		        		  m_objIsdpaconnseg.setDataHoraAssinatura();
		        		  m_objIsdpaconnseg.setAssinatura(segAssinatura);
		        	  }
		          }
		          if ((HTXcompMsg & AC_PRESENTE) != 0) {
		        	  // The AC length counts its own 2 bytes, so 12 leaves a 10-byte area. A value
		        	  // under 2 clears the stored area before raising ERRO_TCP. A new area
		        	  // replaces the old one with its first byte as received, which can make it
		        	  // eligible to be sent back.
		        	  m_intBufRestart = m_disEntradaDeDados.readShort();
		        	  if (m_intBufRestart < 2) {
		        		  m_intBufRestart = 0;
		        		  m_byBufRestart = null;
		        		  throw new ISDException("", "ISDPAConexao.Recebe", ISDCodigosRetorno.ERRO_TCP, 0);
		        	  }
		        	  m_intBufRestart -=2;
		        	  m_byBufRestart = new byte[m_intBufRestart];
		        	  for (i=0; i<m_intBufRestart; i++) {
		        		  m_byBufRestart[i] = m_disEntradaDeDados.readByte();
		        	  }
		          }

		          if ((HTXcompMsg & TXT_PRESENTE) != 0) {
		              // The text length follows the same rule: 102 gives a 100-byte buffer, and a
		              // value under 2 is rejected.
		              iTamRecebido = m_disEntradaDeDados.readShort();
		              if (iTamRecebido < 2) {
		            	  throw new ISDException("", "ISDPAConexao.Recebe", ISDCodigosRetorno.ERRO_TCP, 0);
		              }
		              iTamRecebido -=2;
		              bcrx.setTamBuffer((short)(iTamRecebido));
		              buffer = new byte[iTamRecebido];
		              for (i = 0; i < bcrx.getTamBuffer(); i++) {
		                buffer[i] = m_disEntradaDeDados.readByte();
		              }
		          }
		          else {
		        	  bcrx.setTamBuffer((short)0);
		          }
						
					if (bcrx.getNoBloco() != m_shNroBloco) {
		              // insBlocoDaConex ignores a null buffer, so a block without text is not
		              // held. Reading goes on until the expected block arrives.
		              insBlocoDaConex(buffer, bcrx);
		              bySolicitacao = (byte)0x81;
						  }
						  else {
							// With m_VerResposta 1, the expected block is held rather than
							// returned and the value becomes 2. With 0, the block is copied out,
							// the expected number advances, and RX_EOF ends both loops.
							if (m_VerResposta == 1) {
								insBlocoDaConex(buffer, bcrx);
								m_VerResposta = 2;
								break;
							}
							else {
							bufRx = new byte[bcrx.getTamBuffer()];
				            for (i = 0; i < bcrx.getTamBuffer(); i++) {
	        		           	bufRx[i] = buffer[i];
	                		}
							m_shNroBloco++;
							iCodRet = ISDCodigosRetorno.RX_EOF;
							break;
							}
						}	          }
		          else {
		        	  // Frames other than C_RECEBE are drained by their text length.
		        	  for (i = 0; i < iTamTexto; i++) {
		        		  m_disEntradaDeDados.readByte();
		        	  }
		          }
	        }
	      }
	        // The status is set when no hold was requested and the last reply code was 0, or when
	        // that code equals RX_EOF. An identifier outside the five listed leaves the status
	        // unset here. For a block served from the held list iRetorno is still 0, so its
	        // identifier also maps here.
	        if (((m_VerResposta == 0) && (iRetorno == 0)) || (iRetorno == ISDCodigosRetorno.RX_EOF)) {
		      switch (bcrx.getIdentBloco()) {
	        case (byte) 0xf1:
          		objrecebestatus.setStatusRecepcao(ISDCodigosRetorno.RX_EOF);
          		break;
	        case (byte) 0xf2:
            	objrecebestatus.setStatusRecepcao(ISDCodigosRetorno.OK);
            	break;
	        case (byte) 0xf3:
        		objrecebestatus.setStatusRecepcao(ISDCodigosRetorno.RX_RESTART);
        		break;
	        case (byte) 0xf5:
        		objrecebestatus.setStatusRecepcao(ISDCodigosRetorno.RX_EOF);
        		break;
	        case (byte) 0xf6:
        		objrecebestatus.setStatusRecepcao(ISDCodigosRetorno.RX_EOF);
        		break;
            	}
          }
	    }

	    catch (InterruptedIOException erro) {
	      // Socket read timeouts arrive as InterruptedIOException, so this catch has to come
	      // before IOException for them to be reported as RX_TO_MNF instead of ERRO_TCP.
	      throw new ISDException(erro.getMessage(), "ISDPAConexao.Recebe", ISDCodigosRetorno.RX_TO_MNF, 0);
	    }
	    catch (IOException erro) {
	    	throw new ISDException(erro.getMessage(), "ISDPAConexao.Recebe", ISDCodigosRetorno.ERRO_TCP, 0);
	    }
	    // bufRx stays null when no block was delivered, for example when the expected block was
	    // held.
	    objrecebestatus.setBufferRx(bufRx);
	    return objrecebestatus;
	  }  

  /**
   * Sends a restart frame that carries a copy of bufReinicio as the restart area and bufTx as the
   * text, or no text when bufTx is null. A null bufReinicio clears the stored area, and the frame
   * then has the AC bit but no AC bytes.
   */
  public void transmitirAreaReinicio(byte[] bufTx, byte[] bufReinicio) throws
      ISDException {
    byte[] bufTransmissao;
    if (bufTx == null) {
      bufTransmissao = new byte[0];
    }
    else {
      bufTransmissao = bufTx;
    }
    if (bufReinicio != null) {
    	// The existing array is reused when it is large enough. For example, a 20-byte array takes
    	// a 12-byte area, m_intBufRestart becomes 12, and only the first 12 bytes are sent.
    	if (m_byBufRestart == null || m_intBufRestart < bufReinicio.length) {
        m_byBufRestart = new byte[bufReinicio.length];
      }
      m_intBufRestart = bufReinicio.length;
      for (int i=0; i<m_intBufRestart; i++) {
    	  m_byBufRestart[i] = bufReinicio[i];
      }
    }
    else {
    	m_intBufRestart = 0;
    	m_byBufRestart = null;
    }
    m_bChamadaRestart = true;
    transmitir(bufTransmissao);
  }

  /**
   * Sends the disconnect request and closes every stream and the socket. On an I/O error the socket
   * is still closed, m_bConectado turns false and the error is raised as code 261.
   */
  public void desconectarTransacao() throws ISDException {
    // 22 = 4-byte length + 10-byte network header + 8 bytes for the two connection identifiers, so
    // iLl is 18.
    ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(TAM_HEADER_REDE + 12);
    byte
    bySolicitacao = ISDPA.S_DESCONECTA;
    byte
    byProtocolo = m_objIsdaplic.getServico();
    int iRetorno = 0;
    int iTamTexto = 8;
    int iLl = TAM_HEADER_REDE + iTamTexto;
    
    if (!m_bConectado) {
    	throw new ISDException("", "ISDPAConexao.desconectarTransacao", ISDCodigosRetorno.CONEX_INVALIDA, 0);
    }
    try {
    	m_sComunicacao.setSoTimeout(m_intTimeoutDef * 1000);
		m_dosSaidaDeDados = new DataOutputStream(baosGravarDados);
		    
    	
    	m_dosSaidaDeDados.writeInt(iLl);
  		m_dosSaidaDeDados.writeByte(bySolicitacao);
  		m_dosSaidaDeDados.writeByte(byProtocolo);
  		m_dosSaidaDeDados.writeInt(iRetorno);
    	m_dosSaidaDeDados.writeInt(iTamTexto);
    	m_dosSaidaDeDados.writeInt(m_iBCONN);
    	m_dosSaidaDeDados.writeInt(m_iBCONNid);
		//	RxDesconectarTransacao
		m_dosSaidaDeDados.flush();
		byte[] byDados = baosGravarDados.toByteArray();
		m_osSaida.write(byDados, 0, byDados.length);

        // No reply is read; once the request is written, all streams and the socket are closed in
        // order.
        baosGravarDados.close();
        m_dosSaidaDeDados.close();
        m_osSaida.close();
        m_disEntradaDeDados.close();
        m_isEntrada.close();
        m_sComunicacao.close();
        m_bConectado = false;
     }
    catch (IOException erro) {
    	m_bConectado = false;
    	try { m_sComunicacao.close(); } catch (IOException erroFechar) { }
    	throw new ISDException(erro.getMessage(), "ISDPAConexao.desconectarTransacao", ISDCodigosRetorno.ERRO_TCP, 0);
    }
  }

  /**
   * Empties the held block list; transmitir calls it before each new message.
   */
  void initBlocosDaConex() {
      m_ListaBlocos.removeAllElements();
      m_NroBuffers = 0;
    }

	/**
	 * Keeps m_ListaBlocos in ascending block number. It appends a block larger than the last one,
	 * and otherwise inserts it before the first larger block; for example, [2,4] with 3 gives
	 * [2,3,4]. A block equal to the last one matches neither case and is not added.
	 */
	void insElemento(BlocoRx objBlocoRx) throws ISDException {
		BlocoRx
		objBlocoLista;
		int
		i, iNumElem, ipos;
		try {
			if (m_ListaBlocos.isEmpty()) {
				m_ListaBlocos.addElement(objBlocoRx);
				return;
			}
			objBlocoLista = m_ListaBlocos.lastElement();
			if (objBlocoRx.getNoBloco() > objBlocoLista.getNoBloco()) {
				m_ListaBlocos.addElement(objBlocoRx);
				return;
			}
			iNumElem = m_ListaBlocos.size();
			ipos = 0;
			i = 0;
			while (i < iNumElem) {
				objBlocoLista = m_ListaBlocos.elementAt(i);
				if (objBlocoLista == null)
					continue;
				ipos = objBlocoLista.getNoBloco();
				if (ipos > objBlocoRx.getNoBloco()) {
					m_ListaBlocos.insertElementAt(objBlocoRx, i);
					return;
				}
				i++;
			}
		} catch (NoSuchElementException erro1) {
			throw new ISDException(erro1.getMessage(), "ISDPAConexao.insElemento", ISDCodigosRetorno.ERRO_INTERNO, 0);
		} catch (java.lang.ArrayIndexOutOfBoundsException erro2) {
			throw new ISDException(erro2.getMessage(), "ISDPAConexao.insElemento", ISDCodigosRetorno.ERRO_INTERNO, 0);
		}
	}
	

  /**
   * Serves the front of the held list when it carries the expected number. It copies the block's
   * fields and a fresh copy of its buffer into objBlocoRx, removes it, advances the expected
   * number and lowers the count, returning RX_EOF. An empty list or a different front number
   * returns 0 and changes nothing, as with expected 3 and front 5. With m_VerResposta 1 it only
   * sets the value to 2 and leaves the block, still returning RX_EOF.
   */
  int retBlocoDaConex(BlocoRx objBlocoRx) throws ISDException {
    int
    icod_ret = ISDCodigosRetorno.RX_EOF;
    BlocoRx
    objBlocoLista = null;

    try {
      if (m_ListaBlocos.isEmpty()) {
        icod_ret = 0;
      }
      else {
        objBlocoLista = m_ListaBlocos.elementAt(0);

        if ((m_shNroBloco != objBlocoLista.getNoBloco())) {
          icod_ret = 0;
        }
        else {
			if (m_VerResposta == 1) {
				m_VerResposta = 2;
			}
			else {
				objBlocoRx.setIdentBloco(objBlocoLista.getIdentBloco());
	            objBlocoRx.setIndChaining(objBlocoLista.getIndChaining());
	            objBlocoRx.setCodRetApl(objBlocoLista.getCodRetApl());
	            objBlocoRx.setNoBloco(objBlocoLista.getNoBloco());
	            objBlocoRx.setTamBuffer(objBlocoLista.getTamBuffer());

	            // A zero-length block gets a null buffer rather than an empty array.
	            if(objBlocoRx.getTamBuffer()>0)
	            {
					objBlocoRx.setBuffer(new byte[objBlocoRx.getTamBuffer()]);
		            System.arraycopy(objBlocoLista
					                                        .getBuffer(), 0,
					            objBlocoRx.getBuffer(), 0,
					            objBlocoLista.getTamBuffer());
	            }
	            else
	            {
					objBlocoRx.setBuffer(null);
	            	
	            }

				m_ListaBlocos.removeElementAt(0);
				m_shNroBloco++;
				m_NroBuffers--;
			}
		}
      }
      return icod_ret;
    } catch (java.lang.ArrayIndexOutOfBoundsException erro1) {
    	throw new ISDException(erro1.getMessage(), "ISDPAConexao.retBlocoDaConex", ISDCodigosRetorno.ERRO_INTERNO, 0);
    } catch (java.lang.IndexOutOfBoundsException erro2) {
    	throw new ISDException(erro2.getMessage(), "ISDPAConexao.retBlocoDaConex", ISDCodigosRetorno.ERRO_INTERNO, 0);
    } catch (NullPointerException erro3) {
    	throw new ISDException(erro3.getMessage(), "ISDPAConexao.retBlocoDaConex", ISDCodigosRetorno.ERRO_INTERNO, 0);
    } catch (Exception erro4) {
      throw new ISDException(erro4.getMessage(), "ISDPAConexao.retBlocoDaConex", ISDCodigosRetorno.ERRO_INTERNO, 0);
    }
    
  }
  
  
  /**
   * Stores a copy of a received block, with its own buffer array, in the held list. A null buffer
   * means the block had no text part, and nothing is held.
   */
  void insBlocoDaConex(byte[] byBufferRx, BlocoRx objBlocoRx) throws
      ISDException {
    BlocoRx
    objBlocoLista = new BlocoRx();
    if (byBufferRx == null) {
      return;
    }
    objBlocoLista.setCodRetApl(objBlocoRx.getCodRetApl());
    objBlocoLista.setNoBloco(objBlocoRx.getNoBloco());
    objBlocoLista.setTamBuffer(objBlocoRx.getTamBuffer());
    objBlocoLista.setIdentBloco(objBlocoRx.getIdentBloco());
    objBlocoLista.setIndChaining(objBlocoRx.getIndChaining());
    objBlocoLista.setBuffer(null);
    try {
      if (objBlocoLista.getTamBuffer() > 0) {
        objBlocoLista.setBuffer(new byte[objBlocoLista.getTamBuffer()]);
        System.arraycopy(byBufferRx, 0,
                         objBlocoLista.getBuffer(), 0,
                         objBlocoLista.getTamBuffer());
      }
      insElemento(objBlocoLista);
      // Counts what the list holds, since insElemento drops a block whose number is already last.
      m_NroBuffers = m_ListaBlocos.size();
    }
    catch (java.lang.IndexOutOfBoundsException erro1) {
    	// Index errors from the copy, such as a buffer shorter than the block size, become
    	// PARAMETRO_OVERFLOW; anything else becomes ERRO_INTERNO.
    	throw new ISDException(erro1.getMessage(), "ISDPAConexao.insBlocoDaConex", ISDCodigosRetorno.PARAMETRO_OVERFLOW, 0);
    }
    catch (Exception erro2) {
      throw new ISDException(erro2.getMessage(), "ISDPAConexao.insBlocoDaConex", ISDCodigosRetorno.ERRO_INTERNO, 0);
    }

  }


 }
