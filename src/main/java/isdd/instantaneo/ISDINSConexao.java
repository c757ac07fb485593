package isdd.instantaneo;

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
import java.net.Socket;

/**
 * Esta classe tem como finalidade implementar o objeto de conex&atilde;o
 * da interface instant&acirc;nea, possibilitando
 * a troca instant&acirc;nea de mensagens com o host CICS.
 */

public class ISDINSConexao implements IISDINSConexao {

    /**
	 * Valor zero usado para elimina&ccedil;&atilde;o de buffer de comunica&ccedil;&atilde;o.
	 */
    static final byte ZERAR = 0;
    /**
	 * Tamanho do header de comunica&ccedil;&atilde;o com a RENET.
	 */
    static final byte TAMHEADER = 10;
    /**
	 * Modo de opera&ccedil;&atilde;o da RENET.
	 */
    static final char FUNCAONORMAL = 'N';
    /**
	 * Sequencia de entrada.
	 */
    static final byte HPDLURESPOS = (byte) 0xF0;
    /**
	 * Solicita&ccedil;&atilde;o de conexao - sentido aplica&ccedil;&atilde;o -> RENET(tratamento ISD).
	 */
    static final byte S_CONECTA = 1;
    /**
	 * Confirma&ccedil;&atilde;o de conex&atilde;o - sentido RENET -> Aplic (tratamento ISD).
	 */
    static final byte R_CONECTA = (byte) 0x81;
    /**
	 * Solicita&ccedil;&atilde;o de informa&ccedil;&atilde;o do servidor - sentido aplica&ccedil;&atilde;o -> RENET (tratamento ISD).
	 */
    static final byte S_INFO = 2;
    /**
	 * Resposta de informa&ccedil;&atilde;o do servidor - sentido RENET -> Aplic (tratamento ISD).
	 */
    static final byte R_INFO = (byte) 0x82;
    /**
	 * Solicita&ccedil;&atilde;o de transmiss&atilde;o - sentido aplica&ccedil;&atilde;o -> RENET (tratamento ISD).
	 */
    static final byte S_TRANSMITE = 3;
    /**
	 * Resposta de transmiss&atilde;o - sentido RENET -> Aplic (tratamento ISD).
	 */
    static final byte R_TRANSMITE = (byte) 0x83;
    /**
	 * Solicita&ccedil;&atilde;o de transmiss&atilde;o confirmada - sentido RENET -> aplica&ccedil;&atilde;o (tratamento ISD).
	 */
    static final byte C_TRANSMITE = (byte) 0xF3;
    /**
	 * Recebimento de dados - sentido RENET -> aplica&ccedil;&atilde;o (tratamento ISD).
	 */
    static final byte C_RECEBE = (byte) 0xF4;
    /**
	 * Solicita&ccedil;&atilde;o de desconex&atilde;o - sentido aplica&ccedil;&atilde;o -> RENET (tratamento ISD).
	 */
    static final byte S_DESCONECTA = 5;
    /**
	 * transacao roteadora
	*/
    private String m_strTransacaoRoteadora;
    /**
	 * Servidor periférico ao qual será direcionada as mensagens
	*/
    private String m_strPerifericoCICS;
    /**
	 * C&oacute;digo deste departamento na comunidade.
	 */
    private int m_iCodJuncao;
    /**
	 * Timeout padr&atilde;o para transa&ccedil;&atilde;o instant&acirc;nea.
	 */
    private int m_iTimeoutDef;
    /**
	 * Timeout de comunica&ccedil;&atilde;o com a rede.
	 */
    private int m_iTimeoutNet;
    /**
	 * Timeout de comunica&ccedil;&atilde;o com o host.
	 */
    private int m_iTimeoutHost;
    /**
	 * Objeto isdaplic corrente.
	 */
    private ISDAplic m_objIsdaplic = new ISDAplic ();
    /**
	 * Objeto isdinfo corrente.
	 */
    private ISDInfoServidor m_objIsdinfo = new ISDInfoServidor ();
    /**
	 * Tamanho do Buffer de upload do servidor.
	 */
    private int m_iBULS;
    /**
	 * Identificador da conex&atilde;o instant&acirc;nea com o servidor.
	 */
    private int m_iBCONN;
    /**
	 * C&oacute;digo de identificador de conex&atilde;o instant&acirc;nea.
	 */
    private int m_iBCONNid;
    /**
	 * M&eacute;todo de transmiss&atilde;o confirmada.
	 */
    private byte m_byConfTx;
    /**
	 * Timeout de confirma&ccedil;&atilde;o.
	 */    
    private int m_iTimeoutConf;
    /**
	 * N&uacute;mero de identifica&ccedil;&atilde;o da RemApl do programa corrente.
	 */
    private String m_strRemApl;
    /**
	 * Identifica&ccedil;&atilde;o da mensagem para uso com CICS.
	 */    
    private String m_strHeaderCICS;
    /**
	 * Identificador de perif&eacute;rico usado pelo CICS.
	 */
    private char m_cIdPeriferico;
    /**
	 * Identifica&ccedil;&atilde;o do Remapl do programa corrente.
	 */
    private byte[] m_abyRemApl_E;
    /**
	 * Identifica&ccedil;&atilde;o do HeaderCICS.
	 */
    private byte [] m_abyHeaderCICS_E;
    
    private byte m_byIdPeriferico_E;
    
    private byte [] m_abyTransacaoRoteadora_E;
    
    private byte [] m_abyPerifericoCICS_E;
    
    /**
	 * Socket de comunica&ccedil;&atilde;o cliente-servidor.
	 */
    private Socket m_sComunicacao;
    /**
	 * Interface de entrada de dados do servidor.
	 */
    private InputStream m_isEntrada;
    /**
	 * Objeto de formata&ccedil;&atilde;o na interface de entrada de dados.
	 */
    private DataInputStream m_disEntradaDeDados;
    /**
	 * Interface de Sa&iacute;da de dados para o servidor.
	 */
    private OutputStream m_osSaida;
    /**
	 * Objeto de formata&ccedil;&atilde;o na interface de saida de dados.
	 */
    private DataOutputStream m_dosSaidaDados;
    /**
	* Indica se a transação está conectada ou não.
	*/
    private boolean m_bConectado = false;
    
	private int m_conectado = 0;
    
    /**
	 * N&uacute;mero de Sequencia de Tx.
	 */   
    private int m_NroSeqTx = 0;
    
    /**
	 * Este M&eacute;todo inicia uma conex&atilde;o tipo instant&acirc;nea com o host.
	 * 
	 * @param strRemApl remapl selecionado para uso em conex&atilde;o.
	 * Ser&aacute; usado o primeiro valor para todas as transmiss&otilde;es 
	 * efetuadas.
	 * @param strLocalizacao dados para roteamento especial no servidor, este
	 * dado pode ser nulo.
	 * @param aplicData objeto de dados do programa.
	 * @param aplicInfo objeto de informa&ccedil;&otilde;es do servidor.
	 * @throws ISDException exce&ccedil;&atilde;o caso seja 
	 * encontrado algum erro na execu&ccedil;&atilde;o ou no recebimento dos dados.
	 */
    protected void ISDINSConexao (
	    String strRemApl,
	    String strLocalizacao,
        ISDAplic aplicData,
        ISDInfoServidor aplicInfo
    ) throws ISDException {
        
        /* Leitura do arquivo de configuração */
        ISDApi objIsdapi = new ISDApi ();
        // The configuration file is read first because every value in the next block comes from
        // it.
        objIsdapi.leArqConfiguracao();
        
        /* Instanciar um objeto do tipo ISDIPAddress  */
        ISDIPAddress objIP = new ISDIPAddress (aplicData.getIP_ISDServ ());
        
        /* Referências aos objetos de entrada */
        m_objIsdaplic = aplicData;
        m_objIsdinfo = aplicInfo;
        m_strRemApl = strRemApl;
        
        /* Instanciando-se um objeto de buffer */
        ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(142);

        /* Recupera os códigos de transação roteadora CICS/Perisferico */
        m_iTimeoutDef = objIsdapi.getTimeoutNetDefault();
        m_iCodJuncao = objIsdapi.getDepartmentCode();
        m_strTransacaoRoteadora = objIsdapi.getRoteadorCICS();
        m_strPerifericoCICS = objIsdapi.getPerifericoCICS();
        m_strHeaderCICS = objIsdapi.getIdHeaderCICS();
        
        // The flag is set before the socket exists because consultarInfoServidor, called below,
        // refuses to run unless it is true. If this line moves after that call, every connection
        // fails with code 14.
        m_bConectado = true;
        
        try {
   
            /* Recupera os códigos de remapl Transação roteadora CICS/Perisferico */        
            m_abyRemApl_E = m_strRemApl.getBytes ("Cp037");
            m_abyTransacaoRoteadora_E = m_strTransacaoRoteadora.getBytes ("Cp037");
            m_abyPerifericoCICS_E = m_strPerifericoCICS.getBytes ("Cp037");
            m_abyHeaderCICS_E = m_strHeaderCICS.getBytes ("Cp037");

			String strAux = objIsdapi.getIdPerifericoCICS();
			// Only the first character of the configured identifier is kept, so the char form and
			// the encoded byte below always describe the same single character. An empty string
			// makes charAt throw here.
			m_cIdPeriferico = strAux.charAt(0);
			byte [] abyAux = strAux.getBytes("Cp037");
            m_byIdPeriferico_E = abyAux[0];
       
        } catch (IOException erro) {
             throw new ISDException (
                erro.getMessage(),
                "ISDINSConexao.ISDINSConexao",
                ISDCodigosRetorno.ERRO_INTERNO,
                ZERAR
            );    
        }            
            

        /* Preparação da mensagem para TX */
        /* Iniciando inicialização dos dados para TX do objeto criado */
        /* Primeira parte do pacote -> 10 bytes do Header */
        byte bySolicitacao = S_CONECTA;
        // The service code is echoed in the protocol byte of every header this class sends.
        byte byProtocolo = m_objIsdaplic.getServico ();
        int iRetorno = 0;
        int iTamTexto = 128;
    
        // The length word counts every byte after itself: the 10-byte header plus the body. Here
        // 10 + 128 = 138, and 4 + 138 = 142 bytes go on the wire.
        int iLl = TAMHEADER + iTamTexto;

        /* Socket criado através de endereço IP e porta */
        try {
    	    m_sComunicacao = new Socket (
    	        objIP.getstrIP (),
    	        aplicData.getPortISDServ ()
    	    );

            /* Interface de entrada de dados do servidor */
            m_isEntrada = m_sComunicacao.getInputStream ();

            /* Objeto para tratamento de dados de entrada */
            m_disEntradaDeDados = new DataInputStream (m_isEntrada);

            /* Interface de Saída de dados para o servidor */
            m_osSaida = m_sComunicacao.getOutputStream ();

            /* Método de obtenção de parâmetros de configuração */
	        consultarInfoServidor();
            
            /* Objeto para tratamento de dados de saida */
            m_dosSaidaDados = new DataOutputStream (baosGravarDados);
    
            /* Montagem da estrutra do protocolo poara conexão com o servidor */
            // Header layout, shared by every packet: int length, byte request, byte protocol, int
            // return code, int body size. DataOutputStream writes ints big-endian.
            m_dosSaidaDados.writeInt(iLl);
            m_dosSaidaDados.writeByte(bySolicitacao);
            m_dosSaidaDados.writeByte(byProtocolo);
            m_dosSaidaDados.writeInt(iRetorno);
            m_dosSaidaDados.writeInt(iTamTexto);
            m_dosSaidaDados.writeInt(aplicData.getBULS ());
    
            String strAux = aplicData.getAplicLocal ();
            // Each text field has a fixed width and is padded with zero bytes: 8 here, then 32,
            // 20, 32, 8 and 8. A string longer than its width is cut to it, so no later field
            // moves. writeBytes keeps only the low byte of each char.
            if (strAux.length () > 8) strAux = strAux.substring (0, 8);
            int iTamFalta = 8 - strAux.length ();    
            m_dosSaidaDados.writeBytes (strAux);
            int i;
            for (i = 0; i < iTamFalta; i++) {
                m_dosSaidaDados.writeByte (0);
            }        
    
            strAux = aplicData.getProgLocal ();    
            if (strAux.length () > 32) strAux = strAux.substring (0, 32);
            iTamFalta = 32 - strAux.length ();
            m_dosSaidaDados.writeBytes (strAux);
            for (i = 0; i < iTamFalta; i++) {
                m_dosSaidaDados.writeByte (0);
            }  
            // Body tally so far: 4 (BULS) + 8 + 32 + 4 = 48. The two hash codes, 20, 32, 2, 8, 8
            // and the final 2 bytes bring it to 128, matching iTamTexto.
            m_dosSaidaDados.writeInt (aplicData.getCodJuncao ());
    
            // The two hash codes are sent as identifying numbers only. The second comes from a
            // throwaway instance, not from this one.
            m_dosSaidaDados.writeInt (m_objIsdaplic.hashCode ());
            m_dosSaidaDados.writeInt (new ISDINSConexao ().hashCode ());
    
    
            strAux = aplicData.getUser ();
            if (strAux.length () > 20) strAux = strAux.substring (0, 20);
            iTamFalta = 20 - strAux.length ();    
            m_dosSaidaDados.writeBytes (strAux);
            for (i = 0; i < iTamFalta; i++) {
                m_dosSaidaDados.writeByte (0);
            }      
            
            strAux = aplicData.getTerminal ();
            if (strAux.length () > 32) strAux = strAux.substring (0, 32);
            iTamFalta = 32 - strAux.length ();    
            m_dosSaidaDados.writeBytes (strAux);
            for (i = 0; i < iTamFalta; i++) {
                m_dosSaidaDados.writeByte (0);
            }      
            
            // These are two ASCII '0' characters, one byte each.
            m_dosSaidaDados.writeBytes ("0");
            m_dosSaidaDados.writeBytes ("0");
            
            iTamFalta = 8 - strRemApl.length ();
            m_dosSaidaDados.writeBytes (strRemApl);
            for (i = 0; i < iTamFalta; i++) {
                m_dosSaidaDados.writeByte (0);
            }
            
            // A null location is sent as 8 zero bytes, so the field width stays the same either
            // way.
            if (strLocalizacao == null) {
                for (i = 0; i < 8; i++) {
                    m_dosSaidaDados.writeByte (0);
                }        
            } else {
                iTamFalta = 8 - strLocalizacao.length ();
                m_dosSaidaDados.writeBytes (strLocalizacao);
                for (i = 0; i < iTamFalta; i++) {
                    m_dosSaidaDados.writeByte (0);
                }                
            }
            
            m_dosSaidaDados.writeByte (0);
            m_dosSaidaDados.writeByte (0);
            m_dosSaidaDados.flush();
            byte[] byDados = baosGravarDados.toByteArray();
            
            /* Gravação dos dados de conexão na interface de saída */
            m_osSaida.write (byDados, 0, byDados.length);
    
            /* For para ler o resultado da conexão */
            for (;;) {
                /* Setando timeout do socket de comunicação */
                m_sComunicacao.setSoTimeout (m_iTimeoutDef * 1000);
            
                /* Configuração do tratamento de dados da resposta da conexão */
                iLl = m_disEntradaDeDados.readInt();
                bySolicitacao = m_disEntradaDeDados.readByte();
                byProtocolo = m_disEntradaDeDados.readByte();
                iRetorno = m_disEntradaDeDados.readInt();
                iTamTexto = m_disEntradaDeDados.readInt();
    
                /* Quebra do laço, em caso de conexão estabelecida */
                if (bySolicitacao == R_CONECTA) {
                    break;
                }        
                /* Descarta do canal a mensagem não esperada */
                for (i = 0; i < iTamTexto; i++) {
                    m_disEntradaDeDados.readByte ();
                }
            }
                
            /* Se iRetorno diferente de zero há erro */
            if (iRetorno != 0) {
                baosGravarDados.close();
                m_dosSaidaDados.close ();
        		m_osSaida.close ();
        		m_disEntradaDeDados.close ();
                m_isEntrada.close ();
                m_sComunicacao.close ();
    
                if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
                    throw new ISDException (
                        "",
                        "ISDINSConexao.ISDINSConexao",
                        ISDCodigosRetorno.TX_TO_NET,
                        ZERAR
                    );    
                } else if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
                    throw new ISDException (
                        "",
                        "ISDINSConexao.ISDINSConexao",
                        ISDCodigosRetorno.CONEX_ENCERRADA,
                        ZERAR
                    );                    
                }
                throw new ISDException (
                    "",
                    "ISDINSConexao.ISDINSConexao",
                    iRetorno,
                    ZERAR
                );                    
            }
            
            // The connect reply body must be exactly 25 bytes: four ints (BULS, BCONN, BCONNid,
            // then three timeouts after the byte) plus the confirmation byte, that is
            // 4+4+4+1+4+4+4. Any other size is treated as a protocol error, 261.
            if (iTamTexto != 25) {
                baosGravarDados.close();
                m_dosSaidaDados.close ();
        		m_osSaida.close ();
        		m_disEntradaDeDados.close ();
                m_isEntrada.close ();
                m_sComunicacao.close ();
    
                throw new ISDException (
                    "",
                    "ISDINSConexao.ISDINSConexao",
                    ISDCodigosRetorno.ERRO_TCP,
                    ZERAR
                );                    
            }    

            /* Pegando dados de configuração do servidor*/
            m_iBULS = m_disEntradaDeDados.readInt();
            m_iBCONN = m_disEntradaDeDados.readInt();
            m_iBCONNid = m_disEntradaDeDados.readInt();
            m_byConfTx = m_disEntradaDeDados.readByte();
            m_iTimeoutHost = m_disEntradaDeDados.readInt();
            m_iTimeoutConf = m_disEntradaDeDados.readInt();
            m_iTimeoutNet = m_disEntradaDeDados.readInt();
			
			// The confirmation mode the server returns is copied into the shared info object.
			// transmitir reads it from there, not from m_byConfTx.
			m_objIsdinfo.setConfirmacaoTx(m_byConfTx); 
			
			baosGravarDados.close();
            
    		// Only a completed connect arms the disconnect in finalize.
    		m_conectado = 1;
    		
        } catch (IOException erro) {
           throw new ISDException (
               erro.getMessage(),
               "ISDINSConexao.ISDINSConexao",
               ISDCodigosRetorno.ERRO_TCP,
               ZERAR
           );
        } finally {
            /* Conexão não concluída: libera o socket e não fica como conectada */
            if (m_conectado == 0) {
                m_bConectado = false;
                try {
                    if (m_sComunicacao != null) m_sComunicacao.close ();
                } catch (IOException erroFechar) {
                }
            }
        }
    }

	/**
	 * Este M&eacute;todo verifica se h&aacute; dados dispon&iacute;veis na interface de entrada do servidor.
	 * 
	 * @return resposta afirmativa caso haja dados dispon&iacute;veis, 
	 * caso contr&aacute;rio resposta negativa.
	 */
    public int consultarDadosDisponiveis() throws ISDException {
        try {
            int resp;
            
            /* Bloqueia por um período de tempo */
            Thread.sleep (2000);
            
            resp = m_isEntrada.available ();
            if (resp <= 0) {
                return 0;
            } else {
                return 1;
            }            
        } catch (java.io.IOException erro) {
           throw new ISDException (
               erro.getMessage(),
               "ISDINSConexao.consultarDadosDisponiveis",
               ISDCodigosRetorno.ERRO_TCP,
               ZERAR
           );
        } catch (java.lang.InterruptedException err) {
           // An interrupt during the pause is reported as code 36, the same code used for encoding
           // failures elsewhere in this class.
           throw new ISDException (
               err.getMessage(),
               "ISDINSConexao.consultarDadosDisponiveis",
               ISDCodigosRetorno.ERRO_INTERNO,
               ZERAR
           );
        }
    }

	/**
	 * Este M&eacute;todo solicita informa&ccedil;&otilde;es do servidor,
	 * que possam ajudar no entendimento correto do seu funcionamento.
	 * 
	 * @return Informa&ccedil;&otilde;es do servidor {@link isdd.util.ISDInfoServidor}.
	 * @throws ISDException exce&ccedil;&atilde;o caso seja 
	 * encontrado algum erro na execu&ccedil;&atilde;o ou no recebimento dos dados.
	 */
    public ISDInfoServidor consultarInfoServidor() throws ISDException {
        /* Instanciando-se um objeto de buffer */
        ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(14);
        
        byte [] byNomeServ = new byte [32];
    
        /* Checando se o isdinsconn apropriado */
        if (!m_bConectado) {
            throw new ISDException (
                "",
                "ISDINSConexao.consultarInfoServidor",
                ISDCodigosRetorno.CONEX_INVALIDA,
                ZERAR
            );    
        }    

        /* Iniciando inicialização dos dados para TX do objeto criado */
        /* Primeira parte do pacote -> 10 bytes do Header */
        int iLl = TAMHEADER;
        byte bySolicitacao = S_INFO;
        byte byProtocolo = m_objIsdaplic.getServico ();
        int iRetorno = 0;
        int iTamTexto = 0;
    
        try {
            /* Setando o timeout baseado no parâmetro existente */
            m_sComunicacao.setSoTimeout (m_iTimeoutDef * 1000);
    
            m_dosSaidaDados = new DataOutputStream (baosGravarDados);
            /* Montagem da estrutra do protocolo poara conexão com o servidor */
            m_dosSaidaDados.writeInt (iLl);
            m_dosSaidaDados.writeByte (bySolicitacao);
            m_dosSaidaDados.writeByte (byProtocolo);
            m_dosSaidaDados.writeInt (iRetorno);
            m_dosSaidaDados.writeInt (iTamTexto);

            m_dosSaidaDados.flush ();
            byte[] byDados = baosGravarDados.toByteArray ();
            
            /* Gravação dos dados de conexão na interface de saída */
            m_osSaida.write (byDados, 0, byDados.length);
    
            /* Laço para ler o resultado da consulta */
            while (bySolicitacao != R_INFO) {
                /* Setando timeout do socket de comunicação (o da rede só é conhecido após a conexão) */
                m_sComunicacao.setSoTimeout (m_iTimeoutDef * 1000);
            
                /* Configuração do tratamento da resposta da conexão */
                iLl = m_disEntradaDeDados.readInt ();
                bySolicitacao = m_disEntradaDeDados.readByte ();
                byProtocolo = m_disEntradaDeDados.readByte ();
                iRetorno = m_disEntradaDeDados.readInt ();
                iTamTexto = m_disEntradaDeDados.readInt ();
    
                /* Resposta com as informações do servidor */
                if (bySolicitacao == R_INFO) {
					/* Caso no erro retornado pelo servidor */
					if (iRetorno != 0) {
	                    if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
	                        throw new ISDException (
	                            "",
	                            "ISDINSConexao.ISDIInfoServidor",
	                            ISDCodigosRetorno.TX_TO_NET,
	                            ZERAR
	                        );    
	                    } else if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
	                        throw new ISDException (
	                            "",
	                            "ISDINSConexao.ISDIInfoServidor",
	                            ISDCodigosRetorno.CONEX_ENCERRADA,
	                            ZERAR
	                        );    
	                    }
	                    throw new ISDException (
	                        "",
	                        "ISDINSConexao.ISDIInfoServidor",
	                        iRetorno,
	                        ZERAR
	                    );                        
	                }
                    
	                /* Caso no tamanho da mensagem porém o Header está correto */
	                if (iTamTexto != 63) {
                        throw new ISDException (
                            "",
                            "ISDINSConexao.ISDIInfoServidor",
                            ISDCodigosRetorno.ERRO_TCP,
                            ZERAR
                        );    
	                }
	        
	                /* Resgatando valores de informação de servidor */
	                m_objIsdinfo.setTimeoutHost (m_disEntradaDeDados.readInt ());
	                m_objIsdinfo.setTimeoutConfirmacao (m_disEntradaDeDados.readInt ());
	                m_objIsdinfo.setTimeoutRede (m_disEntradaDeDados.readInt ());
	                m_objIsdinfo.setTamMaxMensagem (m_disEntradaDeDados.readInt ());
	                // The single bytes read here are spacer fields. They are read only to
	                // advance the stream, and their values are discarded.
	                m_disEntradaDeDados.readByte ();
	                m_objIsdinfo.setCodigoPostal (m_disEntradaDeDados.readInt ());
	                m_disEntradaDeDados.readByte ();
	                m_disEntradaDeDados.readByte ();
	                m_objIsdinfo.setCodigoProprietario (m_disEntradaDeDados.readInt ());
	                // The mask makes the short unsigned, so 0xFFFF is stored as 65535, not -1.
	                m_objIsdinfo.setComplemento(m_disEntradaDeDados.readShort ()&0xFFFF);
	                m_disEntradaDeDados.readByte ();
	                m_objIsdinfo.setIdioma (m_disEntradaDeDados.readByte ());    
	                int i;
	                for (i = 0; i < 32; i++) {
	                    byNomeServ [i] = m_disEntradaDeDados.readByte ();
	                }
	                // The name is decoded with the platform charset and keeps any trailing padding
	                // bytes.
	                m_objIsdinfo.setNomeServidor (new String (byNomeServ, 0, 32));    
	            /* Casos em que o tipo de saída não é desejado */
                } else {
                    for (int i = 0; i < iTamTexto; i++) {
                        m_disEntradaDeDados.readByte ();
                    }
                }
            }
            baosGravarDados.close();
        } catch (IOException erro) {
           throw new ISDException (
               erro.getMessage(),
               "ISDINSConexao.ISDIInfoServidor",
               ISDCodigosRetorno.ERRO_TCP,
               ZERAR
           );
        }         
        return m_objIsdinfo;
    }

	/**
	 * Este M&eacute;todo desconecta a transa&ccedil;&atilde;o da instant&acirc;nea.
	 * 
	 * @throws ISDException exce&ccedil;&atilde;o caso seja 
	 * encontrado algum erro na execu&ccedil;&atilde;o ou no recebimento dos dados.
	 */
    public void desconectarTransacao() throws ISDException {
        /* Instanciando-se um objeto de buffer */
        ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(142);

        byte bySolicitacao = S_DESCONECTA;
        byte byProtocolo = m_objIsdaplic.getServico ();
        int iRetorno = 0;
        int iTamTexto = 8;
    
        // The disconnect body is 8 bytes, holding the BCONN pair, so the length is 18.
        int iLl = TAMHEADER + iTamTexto;

        /* Verificar se conexão está estabelecida */
        if (!m_bConectado) {
            throw new ISDException (
                "",
                "ISDINSConexao.desconectarTransacao",
                ISDCodigosRetorno.CONEX_INVALIDA,
                ZERAR
            );    
        }
        
        try {
            /* Setando o timeout baseado no parâmetro existente */
            m_sComunicacao.setSoTimeout (m_iTimeoutDef * 1000);

            m_dosSaidaDados = new DataOutputStream (baosGravarDados);

            /* Montagem da estrutura do protocolo para o pedido de desconexão */
            m_dosSaidaDados.writeInt (iLl);
            m_dosSaidaDados.writeByte (bySolicitacao);
            m_dosSaidaDados.writeByte (byProtocolo);
            m_dosSaidaDados.writeInt (iRetorno);
            m_dosSaidaDados.writeInt (iTamTexto);
            m_dosSaidaDados.writeInt (m_iBCONN);
            m_dosSaidaDados.writeInt (m_iBCONNid);
            m_dosSaidaDados.flush ();            
            byte[] byDados = baosGravarDados.toByteArray ();

            /* Gravação dos dados da desconexão na interface de saída */
            m_osSaida.write (byDados, 0, byDados.length);

            /* Fechar streams de comunicação para o servidor */
            baosGravarDados.close ();            
            m_dosSaidaDados.close ();            
    		m_osSaida.close ();
    		m_disEntradaDeDados.close ();            
            m_isEntrada.close ();
            m_sComunicacao.close ();
			m_conectado = 0;
            m_bConectado = false;
                          
        } catch (IOException erro) {
            /* Erros de E/S na desconexão não são repassados, mas o socket é liberado */
            try {
                m_sComunicacao.close ();
            } catch (IOException erroFechar) {
            }
			m_conectado = 0;
            m_bConectado = false;
        }        
    }
	
	/**
	 * Este M&eacute;todo recebe os dados de uma transmiss&atilde;o do servidor.
	 * 
	 * @return buffer de dados recebidos.
	 * @throws ISDException exce&ccedil;&atilde;o caso seja 
	 * encontrado algum erro na execu&ccedil;&atilde;o ou no recebimento dos dados.
	 */
	public byte[] receber () throws ISDException {
        byte [] byTRX = new byte [4];
        byte [] byHPDID = new byte [3]; 
        int iTamRecebido = 0;
        byte [] bufRx = null;
        byte bySolicitacao = R_TRANSMITE;

        /* Checando se a conexão está estabelecida */
        if (!m_bConectado) {
            throw new ISDException (
                "",
                "ISDINSConexao.receber",
                ISDCodigosRetorno.CONEX_INVALIDA,
                ZERAR
            );    
        }    
        
        try {
            // bySolicitacao starts as R_TRANSMITE only so the loop is entered. Messages other than
            // C_RECEBE are skipped by their text length.
            while (bySolicitacao != C_RECEBE) {
			    /* Setando timeout do socket de comunicação */
			    m_sComunicacao.setSoTimeout (
				    (m_iTimeoutNet + m_iTimeoutHost)
				    * 1000);
				
				/* Configuração do tratamento da resposta de transmissão */
				m_disEntradaDeDados.readInt ();
				bySolicitacao = m_disEntradaDeDados.readByte ();
				m_disEntradaDeDados.readByte ();
				int iRetorno = m_disEntradaDeDados.readInt ();
				int iTamTexto = m_disEntradaDeDados.readInt ();
				
				/* Quando o protocolo retorna C_RECEBE */
				if (bySolicitacao == C_RECEBE) {
					/* Caso no erro retornado pelo servidor */
					if (iRetorno != 0) {
						// Here 256 maps to 17, which is also used for a socket read timeout, not
						// to 8 as in the connect and info paths.
						if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
							throw new ISDException (
								"",
								"ISDINSConexao.receber",
								ISDCodigosRetorno.RX_TO_MNF,
								ZERAR
							);    
						} else if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
							throw new ISDException (
								"",
								"ISDINSConexao.receber",
								ISDCodigosRetorno.CONEX_ENCERRADA,
								ZERAR
							);    
						}
						
						/* Fechamento da conexão por desconhecimento do erro */	
                        desconectarTransacao ();				
						throw new ISDException (
							"",
							"ISDINSConexao.receber",
							iRetorno,
							ZERAR
						);    					
					}
				
					/* Resgatando valores de informação de servidor */
					/* Desconsiderar os valores inicializados BCONN */
					m_iBCONN = m_disEntradaDeDados.readInt ();
					m_iBCONNid = m_disEntradaDeDados.readInt ();
					m_disEntradaDeDados.readInt (); /* Endereço Fil*/
					int i;
					for (i = 0; i < 4; i++) {
						byTRX [i] = m_disEntradaDeDados.readByte ();
					}
					for (i = 0; i < 3; i++) {
						byHPDID [i] = m_disEntradaDeDados.readByte ();
					}
					
					m_iBCONN = m_disEntradaDeDados.readInt ();
					m_iBCONNid = m_disEntradaDeDados.readInt ();
					
					m_disEntradaDeDados.readByte (); /* Idioma */
					m_disEntradaDeDados.readByte (); /* Correção */
					
					// The 29 control bytes are 4+4+4 ints, 4 TRX, 3 HPDID, a 4+4 BCONN pair and 2
					// single bytes. A body of 129 bytes therefore yields 100 data bytes, and a
					// body under 29 makes lerDados throw.
					iTamRecebido = iTamTexto - 29; /* 29 bytes de campos de controle antes dos dados */  
					
					bufRx = lerDados (iTamRecebido);
				} else {
	                /* Descarta do canal a mensagem não esperada */
					lerDados (iTamTexto);
				}
			}
            return (bufRx);
        } catch (InterruptedIOException erro) {
            throw new ISDException (
                erro.getMessage(),
                "ISDINSConexao.receber",
                ISDCodigosRetorno.RX_TO_MNF,
                ZERAR
            );
        } catch (IOException erro) {
           throw new ISDException (
               erro.getMessage(),
               "ISDINSConexao.receber",
               ISDCodigosRetorno.ERRO_TCP,
               ZERAR
           );
        }         
	}

	/**
	 * Este M&eacute;todo recebe os dados de uma transmiss&atilde;o do servidor
	 * enviada pela transa&ccedil;&atilde;o roteadora CICS.
	 * 
	 * @return ISDINSRoteadorCICS.
	 * @throws ISDException exce&ccedil;&atilde;o caso seja 
	 * encontrado algum erro na execu&ccedil;&atilde;o ou no recebimento dos dados.
	 */
	public ISDINSRoteadorCICS receberRoteadorCICS () throws ISDException {
        byte [] byTRX = new byte [4];
        byte [] byHPDID = new byte [3]; 
        byte [] byIdPerif = new byte [3];
        byte [] byReserva = new byte [6];
        byte [] byRemApl = new byte [4];

        ISDINSRoteadorCICS objRet = new ISDINSRoteadorCICS ();        
        byte bySolicitacao = R_TRANSMITE;

        /* Checando se a conexão está estabelecida */
        if (!m_bConectado) {
            throw new ISDException (
                "",
                "ISDINSConexao.receberRoteadorCICS",
                ISDCodigosRetorno.CONEX_INVALIDA,
                ZERAR
            );    
        }    
        
        try {
			while (bySolicitacao != C_RECEBE) {
				/* Setando timeout do socket de comunicação */
				m_sComunicacao.setSoTimeout (m_iTimeoutDef * 1000);
				
				/* Configuração do tratamento da resposta de transmissão */
				m_disEntradaDeDados.readInt ();
				bySolicitacao = m_disEntradaDeDados.readByte ();
				m_disEntradaDeDados.readByte ();
				int iRetorno = m_disEntradaDeDados.readInt ();
				int iTamTexto = m_disEntradaDeDados.readInt ();
				
				/* Quando o protocolo retorna C_RECEBE */
				if (bySolicitacao == C_RECEBE) {
					/* Caso no erro retornado pelo servidor */
					if (iRetorno != 0) {
						if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
							throw new ISDException (
								"",
								"ISDINSConexao.receberRoteadorCICS",
								ISDCodigosRetorno.RX_TO_MNF,
								ZERAR
							);    
						} else if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
							throw new ISDException (
								"",
								"ISDINSConexao.receberRoteadorCICS",
								ISDCodigosRetorno.CONEX_ENCERRADA,
								ZERAR
							);    
						}
						
						/* Fechamento da conexão por desconhecimento do erro */	
						desconectarTransacao ();				
						throw new ISDException (
							"",
							"ISDINSConexao.receberRoteadorCICS",
							iRetorno,
							ZERAR
						);    					
					}
				
					/* Resgatando valores de informação de servidor */
					/* Desconsiderar os valores inicializados BCONN */
					m_iBCONN = m_disEntradaDeDados.readInt ();
					m_iBCONNid = m_disEntradaDeDados.readInt ();
					m_disEntradaDeDados.readInt (); /* Endereço Fil*/
					int i;
					for (i = 0; i < 4; i++) {
						byTRX [i] = m_disEntradaDeDados.readByte ();
					}
					
					for (i = 0; i < 3; i++) {
						byHPDID [i] = m_disEntradaDeDados.readByte ();
					}
					
					m_iBCONN = m_disEntradaDeDados.readInt ();
					m_iBCONNid = m_disEntradaDeDados.readInt ();
					
                    m_disEntradaDeDados.readByte (); /* Idioma */
					m_disEntradaDeDados.readByte (); /* Correção */
					
					objRet.setCodRetornoTransacao(m_disEntradaDeDados.readByte());
					
					for (i = 0; i < 3; i++) {
						byIdPerif [i] = m_disEntradaDeDados.readByte ();
					}
					
					for (i = 0; i < 6; i++) {
						byReserva [i] = m_disEntradaDeDados.readByte ();
					}

					for (i = 0; i < 4; i++) {
						byRemApl[i] = m_disEntradaDeDados.readByte();
					}
                    // The RemApl returned by the router replaces the stored string. It is decoded
                    // with the platform charset, while m_abyRemApl_E keeps its old bytes.
                    m_strRemApl = new String(byRemApl, 0, 4);
					 
					// The 43 bytes are the same 29 as in receber plus the return byte (1), the
					// peripheral id (3), the reserve (6) and the RemApl (4).
					int iTamRecebido = iTamTexto - 43; /* 43 bytes de campos de controle e do bloco CICS antes dos dados */  
					
					byte [] bufRx = lerDados (iTamRecebido);
					
					objRet.setBufferRx (bufRx);
				} else {
	                /* Descarta do canal a mensagem não esperada */
					lerDados (iTamTexto);
				}
			}
			return(objRet);
        } catch (InterruptedIOException erro) {
            // The origin text here names receber, not receberRoteadorCICS.
            throw new ISDException (
                erro.getMessage(),
                "ISDINSConexao.receber",
                ISDCodigosRetorno.RX_TO_MNF,
                ZERAR
            );
        } catch (IOException erro) {
           throw new ISDException (
               erro.getMessage(),
               "ISDINSConexao.receberRoteadorCICS",
               ISDCodigosRetorno.ERRO_TCP,
               ZERAR
           );
        }
	}

	/**
	 * Este M&eacute;todo executa uma solicita&ccedil;&atilde;o de transmiss&atilde;o 
	 * confirmada no servidor.
	 * 
	 * @param bufTx buffer de dados a ser transmitido.
	 * @throws ISDException exce&ccedil;&atilde;o caso seja 
	 * encontrado algum erro na execu&ccedil;&atilde;o ou no recebimento dos dados.
	 */
    public void transmitir (byte [] bufTx) throws ISDException {
        /* Instanciando-se um objeto de buffer */
        ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(142);

        /* Contador para tamanho do Buffer */
        int iNumBytes = 0;

        /* Checando se o pacote é nulo */
        if (bufTx == null) {
            throw new ISDException (
                "",
                "ISDINSConexao.transmitir",
                ISDCodigosRetorno.PARAMETRO_NAO_INICIADO,
                ZERAR
            );    
        } else {
            iNumBytes = bufTx.length;            
        }

		int iContinua = 1;

        /* Checando se o tamanho do pacote é superior ao máximo permitido */
        if (iNumBytes > m_objIsdinfo.getTamMaxMensagem ()) {
            throw new ISDException (
                "",
                "ISDINSConexao.transmitir",
                ISDCodigosRetorno.MSG_OVERFLOW,
                ZERAR                
            );    
        }    

        /* Checando se o isdinsconn apropriado */
        if (!m_bConectado) {
            throw new ISDException (
                "",
                "ISDINSConexao.transmitir",
                ISDCodigosRetorno.CONEX_INVALIDA,
                ZERAR
            );    
        }    

        /* Iniciando preparação do pacote para TX */
        byte bySolicitacao = S_TRANSMITE;
        byte byProtocolo = m_objIsdaplic.getServico ();
        int iRetorno = 0;
        // The 31 bytes are 4+4+4+1+1 = 14 fixed bytes, the RemApl and CICS header bytes, then
        // 4+4+1+1 = 10 more. That adds up only when the RemApl and header bytes total 7, for
        // example 4 + 3.
        int iTamTexto = 31 + iNumBytes;
        int iLl = TAMHEADER + iTamTexto;

        /* Montagem da estrutra do protocolo de TX */
        try { 
            m_dosSaidaDados = new DataOutputStream (baosGravarDados);
            m_dosSaidaDados.writeInt (iLl);
            m_dosSaidaDados.writeByte (bySolicitacao);
            m_dosSaidaDados.writeByte (byProtocolo);
            m_dosSaidaDados.writeInt (iRetorno);
            m_dosSaidaDados.writeInt (iTamTexto);
            m_dosSaidaDados.writeInt (m_iBCONN);
            m_dosSaidaDados.writeInt (m_iBCONNid);
            // This is a zero placeholder written where replies carry the filial address int.
            m_dosSaidaDados.writeInt (0);
            m_dosSaidaDados.writeByte (m_objIsdinfo.getConfirmacaoTx ());
            m_dosSaidaDados.writeByte (1);

            m_dosSaidaDados.write (m_abyRemApl_E, 0, m_abyRemApl_E.length);
            m_dosSaidaDados.write (m_abyHeaderCICS_E, 0, m_abyHeaderCICS_E.length);
     
            m_dosSaidaDados.writeInt (m_iBCONN);
            m_dosSaidaDados.writeInt (m_iBCONNid);
            m_dosSaidaDados.writeByte (m_byIdPeriferico_E);
            m_dosSaidaDados.writeByte (HPDLURESPOS);
            
            int i;
            for (i = 0; i < iNumBytes; i++) {
            	m_dosSaidaDados.writeByte (bufTx [i]);
            }            
            m_dosSaidaDados.flush ();            

            byte[] byDados = baosGravarDados.toByteArray ();
            
            /* Gravação dos dados de conexão na interface de saída */
            m_osSaida.write (byDados, 0, byDados.length);
            
            // The first reply is awaited for the network timeout only. Once R_TRANSMITE arrives,
            // the timeout widens to confirmation plus network, for example (30 + 10) * 1000 =
            // 40000 ms.
            int iTimeoutAux = m_iTimeoutNet * 1000;
            
           	while( iContinua == 1) {
		        /* Setando timeout do socket de comunicação */
			    m_sComunicacao.setSoTimeout (iTimeoutAux);
    
	       	/* Configuração do tratamento da resposta de transmissão */
	        iLl = m_disEntradaDeDados.readInt ();
		    bySolicitacao = m_disEntradaDeDados.readByte ();
		    byProtocolo = m_disEntradaDeDados.readByte ();
		    iRetorno = m_disEntradaDeDados.readInt ();
		    iTamTexto = m_disEntradaDeDados.readInt ();
    
	        /* Quando o protocolo retorna R_TRANSMITE */
		    if (bySolicitacao == R_TRANSMITE) { 
			    /* Caso no erro retornado pelo servidor */
    			if (iRetorno != 0) {
	                if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
		                throw new ISDException (
			                "",
			                "ISDINSConexao.transmitir",
			                ISDCodigosRetorno.TX_TO_NET,
			                ZERAR
			            );    
		            } else if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
			            throw new ISDException (
			                "",
			                "ISDINSConexao.transmitir",
			                ISDCodigosRetorno.CONEX_ENCERRADA,
			                ZERAR
			            );    
			        }

	                /* Fechamento da conexão por desconhecimento do erro */	
                    desconectarTransacao ();				
                    throw new ISDException (
            			"",
	            		"ISDINSConexao.transmitir",
		            	iRetorno,
			            ZERAR
			        );    					
			    }
		            
		        /* Caso no tamanho da mensagem porém o Header está correto */
    			if (iTamTexto != 25) {
	                throw new ISDException (
		                "",
    			        "ISDINSConexao.transmitir",
	        	        ISDCodigosRetorno.ERRO_TCP,
	                	ZERAR
		            );    
		       	}
        
		       	/* Resgatando valores para BCONN */		
		       	/* Desconsiderar os valores inicializados BCONN */	
		      	m_iBCONN = m_disEntradaDeDados.readInt ();
	        	m_iBCONNid = m_disEntradaDeDados.readInt ();	    
		       	m_disEntradaDeDados.readInt (); /* Endereço Fil*/
		    	m_disEntradaDeDados.readByte (); /* Idioma */
			    m_iTimeoutHost = m_disEntradaDeDados.readInt ();
		        m_iTimeoutConf = m_disEntradaDeDados.readInt ();
		       	m_iTimeoutNet = m_disEntradaDeDados.readInt ();
                
         		iTimeoutAux = (m_iTimeoutConf + m_iTimeoutNet)*1000;
                
		       	// With confirmation mode 0, the R_TRANSMITE reply ends the exchange. Otherwise the
		       	// loop keeps reading until a C_TRANSMITE arrives.
		       	if (m_objIsdinfo.getConfirmacaoTx () == 0) {
                    iContinua = 0;                    
                }
		     
		    } else if (bySolicitacao == C_TRANSMITE) {
                /* Resgatando valores para BCONN */        
                m_iBCONN = m_disEntradaDeDados.readInt ();
                m_iBCONNid = m_disEntradaDeDados.readInt ();        
                m_disEntradaDeDados.readInt (); /* Endereço Fil*/
                iContinua = 0;
            } else {
                /* Descarta do canal a mensagem não esperada */
                for (i = 0; i < iTamTexto; i++) {
                    m_disEntradaDeDados.readByte ();
                }                
            }
        }	
        /* Finalização das conexões para transmissão */
        baosGravarDados.close ();            
	    } catch (IOException erro) {
           throw new ISDException (
               erro.getMessage(),
               "ISDINSConexao.transmitir",
               ISDCodigosRetorno.ERRO_TCP,
               ZERAR
           );
        }        
    }

	/**
	 * Este M&eacute;todo executa uma solicita&ccedil;&atilde;o de transmiss&atilde;o 
	 * confirmada no servidor para o servidor CICS.
	 * 
	 * @param bufTx buffer de dados a ser transmitido.
	 * @throws ISDException exce&ccedil;&atilde;o caso seja 
	 * encontrado algum erro na execu&ccedil;&atilde;o ou no recebimento dos dados.
	 */
    public void transmitirRoteadorCICS (byte [] bufTx) throws ISDException {
        /* Instanciando-se um objeto de buffer */
        ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(142);

        /* Contador para tamanho do Buffer */
        int iNumBytes = 0;
        int iContinua = 1;

        /* Checando se o pacote é nulo */
        if (bufTx == null) {
            throw new ISDException (
                "",
                "ISDINSConexao.transmitirRoteadorCICS",
                ISDCodigosRetorno.PARAMETRO_NAO_INICIADO,
                ZERAR
            );    
        }

        iNumBytes = bufTx.length;            

        /* Checando se o tamanho do pacote é superior ao máximo permitido */
        if (iNumBytes > m_objIsdinfo.getTamMaxMensagem ()) {
            throw new ISDException (
                "",
                "ISDINSConexao.transmitirRoteadorCICS",
                ISDCodigosRetorno.MSG_OVERFLOW,
                ZERAR                
            );    
        }    

        /* Checando se o isdinsconn apropriado */
        if (!m_bConectado) {
            throw new ISDException (
                "",
                "ISDINSConexao.transmitirRoteadorCICS",
                ISDCodigosRetorno.CONEX_INVALIDA,
                ZERAR
            );    
        }    

        /* Iniciando preparação do pacote para TX */
        byte bySolicitacao = S_TRANSMITE;
        byte byProtocolo = m_objIsdaplic.getServico ();
        int iRetorno = 0;
        // The size assumes fixed field widths: 14 bytes for the peripheral id, reserve, RemApl and
        // one more byte, plus 31 for the common control block. The layout written below must add
        // up to the same total, or the server reads a misaligned message.
        int iTamTexto = (3 + 6 + 4 + 1) + iNumBytes + 31;
        int iLl = TAMHEADER + iTamTexto;

        /* Montagem da estrutra do protocolo de TX */
        try { 

            m_dosSaidaDados = new DataOutputStream (baosGravarDados);
            m_dosSaidaDados.writeInt (iLl);
            m_dosSaidaDados.writeByte (bySolicitacao);
            m_dosSaidaDados.writeByte (byProtocolo);
            m_dosSaidaDados.writeInt (iRetorno);
            m_dosSaidaDados.writeInt (iTamTexto);
            m_dosSaidaDados.writeInt (m_iBCONN);
            m_dosSaidaDados.writeInt (m_iBCONNid);
            m_dosSaidaDados.writeInt (0);
            m_dosSaidaDados.writeByte (m_objIsdinfo.getConfirmacaoTx ());       
			m_dosSaidaDados.writeByte (1);
			
			/* Inicio bloco Roteador CICS */
			/* Bloco TRX */
       		int i;       		
			
            // The router block differs from transmitir: it carries the routing transaction and
            // peripheral instead of the RemApl and CICS header, and adds the FUNCAONORMAL byte.
            m_dosSaidaDados.write (m_abyTransacaoRoteadora_E, 0, m_abyTransacaoRoteadora_E.length);

            byte[] abyAux = m_strPerifericoCICS.getBytes("Cp037");
           	m_dosSaidaDados.write (abyAux, 0, abyAux.length);
			
			m_dosSaidaDados.writeInt (m_iBCONN);
            m_dosSaidaDados.writeInt (m_iBCONNid);
            
            /* Bloco HPDID */
            m_dosSaidaDados.writeByte (m_byIdPeriferico_E);
            m_dosSaidaDados.writeByte (HPDLURESPOS);
            m_dosSaidaDados.writeByte (FUNCAONORMAL);
            
            /* Inicio bloco CICS */
            m_dosSaidaDados.write (m_abyPerifericoCICS_E, 0, m_abyPerifericoCICS_E.length);
			
			for (i = 0; i < 6; i++){
            	m_dosSaidaDados.writeByte (ZERAR);
            }  

			m_dosSaidaDados.write (m_abyRemApl_E, 0, m_abyRemApl_E.length);            
            /* Fim bloco Roteador CICS*/
            
            for (i = 0; i < iNumBytes; i++) {
            	m_dosSaidaDados.writeByte (bufTx [i]);
            }            
            m_dosSaidaDados.flush ();            

            byte[] byDados = baosGravarDados.toByteArray ();
            
            /* Gravação dos dados de conexão na interface de saída */
            m_osSaida.write (byDados, 0, byDados.length);
            
            // The first reply waits on the default timeout, not the network timeout as in
            // transmitir.
            int iTimeoutAux = m_iTimeoutDef * 1000;
            
           	while( iContinua == 1) {
		        /* Setando timeout do socket de comunicação */
			    m_sComunicacao.setSoTimeout (iTimeoutAux);
    
	       	/* Configuração do tratamento da resposta de transmissão */
	        iLl = m_disEntradaDeDados.readInt ();
		    bySolicitacao = m_disEntradaDeDados.readByte ();
		    byProtocolo = m_disEntradaDeDados.readByte ();
		    iRetorno = m_disEntradaDeDados.readInt ();
		    iTamTexto = m_disEntradaDeDados.readInt ();
    
	        /* Quando o protocolo retorna R_TRANSMITE */
		    if (bySolicitacao == R_TRANSMITE) { 
			    /* Caso no erro retornado pelo servidor */
    			if (iRetorno != 0) {
	                if (iRetorno == ISDCodigosRetorno.FIM_TIMEOUT) {
		                throw new ISDException (
			                "",
			                "ISDINSConexao.transmitirRoteadorCICS",
			                ISDCodigosRetorno.TX_TO_NET,
			                ZERAR
			            );    
		            } else if (iRetorno == ISDCodigosRetorno.RX_ERRO) {
			            throw new ISDException (
			                "",
			                "ISDINSConexao.transmitirRoteadorCICS",
			                ISDCodigosRetorno.CONEX_ENCERRADA,
			                ZERAR
			            );    
                
			        }

	                /* Fechamento da conexão por desconhecimento do erro */	
                    desconectarTransacao ();				
                    throw new ISDException (
            			"",
	            		"ISDINSConexao.transmitirX",
		            	iRetorno,
			            ZERAR
			        );    					
			    }
		            
		        /* Caso no tamanho da mensagem porém o Header está correto */
				
    			if (iTamTexto != 25) {
	                throw new ISDException (
		                "",
    			        "ISDINSConexao.transmitirRoteadorCICS",
	        	        ISDCodigosRetorno.ERRO_TCP,
	                	ZERAR
		            );    
		       	}
        
		       	/* Resgatando valores para BCONN */		
		       	/* Desconsiderar os valores inicializados BCONN */	
		      	m_iBCONN = m_disEntradaDeDados.readInt ();
	        	m_iBCONNid = m_disEntradaDeDados.readInt ();	    
		       	m_disEntradaDeDados.readInt (); /* Endereço Fil*/
			    m_disEntradaDeDados.readByte (); /* Idioma */
    			m_iTimeoutHost = m_disEntradaDeDados.readInt ();
		        m_iTimeoutConf = m_disEntradaDeDados.readInt ();
		       	m_iTimeoutNet = m_disEntradaDeDados.readInt ();
                
         		iTimeoutAux = (m_iTimeoutConf + m_iTimeoutNet)*1000;
                
		       	if (m_objIsdinfo.getConfirmacaoTx () == 0) {
                    /* Sem confirmação de transmissão, encerra a espera */
                    iContinua = 0;                    
                }
		     
		    } else if (bySolicitacao == C_TRANSMITE) {
                /* Resgatando valores para BCONN */        
                m_iBCONN = m_disEntradaDeDados.readInt ();
                m_iBCONNid = m_disEntradaDeDados.readInt ();        
                m_disEntradaDeDados.readInt (); /* Endereço Fil*/
                iContinua = 0;
            } else {
                /* Descarta do canal a mensagem não esperada */
                for (i = 0; i < iTamTexto; i++) {
                    m_disEntradaDeDados.readByte ();
                }                
            }
        }	
        /* Finalização das conexões para transmissão */
        baosGravarDados.close ();            
	    } catch (IOException erro) {
           throw new ISDException (
               erro.getMessage(),
               "ISDINSConexao.transmitirRoteadorCICS",
               ISDCodigosRetorno.ERRO_TCP,
               ZERAR
           );
        }        
    }
	
    public void setIdHeader (String header) throws ISDException {
        /* Verificando header */
        if ((header == null) || (header.length() == 0) || (header.length() > 3)) {
            throw new ISDException ("","ISDINSConexao.setHeaderCICS",-21,0);
        }    

        // Short values are padded with spaces to exactly 3 characters, for example "A" becomes "A
        // ". The length check above guarantees 1 to 3 characters before padding.
        header = header + "  ";
        m_strHeaderCICS = header.substring(0, 3);
        try {
            m_abyHeaderCICS_E = m_strHeaderCICS.getBytes ("Cp037");
            return;
        } catch (IOException erro) {
             throw new ISDException (
                 "erro de conversão - " + erro.getMessage(),
                 "ISDINSConexao.setIdHeaderCICS",
                 ISDCodigosRetorno.ERRO_INTERNO,
                 0
            );    
        }
    }

    public String getIdHeader() {
    	return (m_strHeaderCICS);
    }
    
    public void setPerifericoRoteadorCICS (String perifericoCICS) throws ISDException {
        /* Verificando perifericoCICS */
        if ((perifericoCICS == null) || (perifericoCICS.length() == 0) || (perifericoCICS.length() > 3)) {
            throw new ISDException ("","ISDINSConexao.setPerifericoCICS",-21,0);
        }    

        // The same 3-character space padding applies here, so the peripheral bytes keep the width
        // the router packet expects.
        perifericoCICS = perifericoCICS + "  ";
        m_strPerifericoCICS = perifericoCICS.substring(0, 3);
        try {
            m_abyPerifericoCICS_E = m_strPerifericoCICS.getBytes ("Cp037");
            return;
        } catch (IOException erro) {
             throw new ISDException (
                 "erro de conversão - " + erro.getMessage(),
                 "ISDINSConexao.setPerifericoCICS",
                 ISDCodigosRetorno.ERRO_INTERNO,
                 0
            );
        }    
    }

    public String getPerifericoRoteadorCICS() {
    	return (m_strPerifericoCICS);
    }

    /**
	 * L&ecirc; da interface de entrada a quantidade de bytes informada,
	 * alocando o buffer conforme os dados chegam.
	 */
    private byte[] lerDados (int iTam) throws IOException {
        // A negative size, such as a body shorter than its control block, is rejected before any
        // read.
        if (iTam < 0) {
            throw new IOException ("tamanho de mensagem invalido: " + iTam);
        }
        // The buffer grows in 8192-byte blocks as data arrives, so a large declared size does not
        // allocate memory up front. readFully throws EOFException if the stream ends early.
        ByteArrayOutputStream baos = new ByteArrayOutputStream (Math.min (iTam, 8192));
        byte [] abyBloco = new byte [8192];
        int iFalta = iTam;
        while (iFalta > 0) {
            int iQtd = Math.min (iFalta, abyBloco.length);
            m_disEntradaDeDados.readFully (abyBloco, 0, iQtd);
            baos.write (abyBloco, 0, iQtd);
            iFalta -= iQtd;
        }
        return baos.toByteArray ();
    }

	/**
	 * M&eacute;todo destrutor simples (finalizador) para objetos do tipo IISDINS.
	 * Realiza a limpeza e finaliza&ccedil;&atilde;o de objetos.
	 * 
	 * @throws Throwable - Erro.
	 */
    protected void finalize() throws Throwable {
    	
        // This runs only after a completed connect that was never disconnected, because
        // desconectarTransacao resets m_conectado to 0. It sends the same 18-byte disconnect
        // packet as that method.
        if (m_conectado == 1) {
		    /* Instanciando-se um objeto de buffer */
		    ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(142);
	
		    byte bySolicitacao = S_DESCONECTA;
	        byte byProtocolo = m_objIsdaplic.getServico ();
	        int iRetorno = 0;
	        int iTamTexto = 8;
        
	        int iLl = TAMHEADER + iTamTexto;
	
	        // Exceptions here propagate out of finalize, and the garbage collector ignores them.
	        m_sComunicacao.setSoTimeout (m_iTimeoutDef * 1000);
    
	        m_dosSaidaDados = new DataOutputStream (baosGravarDados);
	
	        /* Montagem da estrutura do protocolo para o pedido de desconexão */
	        m_dosSaidaDados.writeInt (iLl);
	        m_dosSaidaDados.writeByte (bySolicitacao);
	        m_dosSaidaDados.writeByte (byProtocolo);
	        m_dosSaidaDados.writeInt (iRetorno);
	        m_dosSaidaDados.writeInt (iTamTexto);
	        m_dosSaidaDados.writeInt (m_iBCONN);
	        m_dosSaidaDados.writeInt (m_iBCONNid);
        
	        m_dosSaidaDados.flush();
	        byte[] byDados = baosGravarDados.toByteArray ();
	
	        /* Gravação dos dados da desconexão na interface de saída */
	        m_osSaida.write (byDados, 0, byDados.length);
	    
	        /* Fechar streams de comunicação para o servidor */
	        baosGravarDados.close ();
	        m_dosSaidaDados.close ();
	        m_osSaida.close ();
	        m_disEntradaDeDados.close ();
	        m_isEntrada.close ();
	        m_sComunicacao.close ();
    
	        m_conectado = 0;
        }
    }
    
    /**
	 * Este M&eacute;todo retorna o identificador de perif&eacute;rico usado pelo CICS.
	 * 
	 * @return IdPeriferico (caracter usado pelo CICS).
	 */
    public char getIdPeriferico () {
    	return (m_cIdPeriferico);
    }

	public void setIdPeriferico (char idPeriferico) throws ISDException {
        try {
            // The char is encoded on its own, and both fields are updated only after encoding
            // succeeds. A failure leaves the previous identifier intact.
            byte [] abyAux = String.valueOf (idPeriferico).getBytes("Cp037");
            m_byIdPeriferico_E = abyAux [0];
            m_cIdPeriferico = idPeriferico;
            return;
        } catch (IOException erro) {
             throw new ISDException (
                 "erro de conversão - " + erro.getMessage(),
                 "ISDINSConexao.setIdPerifericoCICS",
                 ISDCodigosRetorno.ERRO_INTERNO,
                 0
            );    
        }
    }
}
