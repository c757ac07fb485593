package isdd.planodeacesso;

import isdd.interno.ISDApi;
import isdd.interno.ISDAplic;
import isdd.util.ISDCodigosRetorno;
import isdd.util.ISDException;
import isdd.util.ISDInfoServidor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps one user's session with the security system and caches the signature it returns, fetching
 * a new one only on the first request or when little validity time is left.
 */
public class ISDPAConexaoSistemaSeguranca implements IISDPAConexaoSistemaSeguranca
{

	// Handler para Conexao no tipo ISD_PA_CONEXAO_SISTEMA_SEGURANCA.
	private ISDPAConexao	 m_objIsdpaConn = new ISDPAConexao();

	/**
	 * Index passed to getIdSecuritySeg to pick the security system entry from the configuration
	 * file.
	 */
	private int     m_iSegIdSistema;

	// Nome do usuario a ser logado.
	private String	 m_strUsuario;

	// Senha do usuario.
	private String	 m_strSenha;

	// Mensagens conforme resposta do servidor.	
	private String	 m_strMsgInform;

	// Tempo de validade da chave de criptografia (assinatura).	
	private int		 m_iValidade;

	// Data/hora em que a assinatura foi obtida.	
	private String	 m_strSegDataHoraAssinat;
	
	// Nova senha do usuario.
	private String	 m_strNovaSenha;

	// Confirma da nova senha do usuario	
	private String	 m_strConfirmaSenha;

	// Processo que o usuario logado podera realizar.	
	private String	 m_strAutorizado;

	// Tipo de logon no sistema de seguranca	
	private char	 m_tipoLogon;

	// Assinatura do sistema de seguranca.
	private byte[]		m_assinatura= new byte[ISDPAConexao.TAM_ASSINATURA];

	/**
	 * Assigned only in ISDPAConexaoSistemaSeguranca(...), which obterAssinaturaSistemaSeguranca
	 * relies on for getValidSignatureLimit, so that method must run first.
	 */
	private ISDApi objIsdapi;  
	

	protected synchronized void setValidade (	int		 validade)
	{
		m_iValidade = validade;
	}

	protected synchronized void setDataHoraAssinatura (
	)
	{
		Date dDataHora = new Date( );
		// Must use the same pattern as SegObtemTempoValidade, which compares these texts and cuts
		// day, hour and minute by position.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
		m_strSegDataHoraAssinat = formatter.format (dDataHora);
	}

	/**
	 * A void method, not a constructor: new does not run it, so callers invoke it before asking
	 * for a signature.
	 */
	protected void	 ISDPAConexaoSistemaSeguranca (
								String strLocalizacao,
								int iSegIdSistema,
								String strUsuario,
								String strSenha,
								String strNovaSenha,
								String strConfirmaSenha,
								String strAutorizado,
								char tipoLogon,
								ISDAplic aplicData,
	 							ISDInfoServidor aplicInfo)
								throws ISDException
	{   
		// Recuperar arquivo de configuracao
		objIsdapi = new ISDApi();
		objIsdapi.leArqConfiguracao();
		// Identificador de sistema de seguranca. 		
		m_iSegIdSistema = iSegIdSistema;
		// Recuperar identificacao do Sistema de Seguranca do Arquivo de Configuracao
		String strSistSeg = objIsdapi.getIdSecuritySeg( m_iSegIdSistema);
		
		// Inicializar Conexao
		m_objIsdpaConn.ISDPAConexao (strSistSeg,
									 				  strLocalizacao, 
													  aplicData,
													  aplicInfo,
													  0);
		// Usuario para autenticacao. 		
		m_strUsuario = strUsuario;

		// Senha do usuario.
		m_strSenha = strSenha;
		
		// Nova senha de acesso do usuario.		
		m_strNovaSenha = strNovaSenha;
		
		// Confirma nova senha.		
		m_strConfirmaSenha = strConfirmaSenha;

		// Autorizado.		
		m_strAutorizado = strAutorizado;

		// Tipo de logon
		m_tipoLogon = tipoLogon;
	}
	
	
	public String consultarInfoSistemaSeguranca( )
	{
		return m_strMsgInform;
	}



	/**
	 * The array starts zero-filled, so a zero first byte is taken as "never fetched"; that first
	 * fetch requires a non-empty user and password.
	 */
	protected synchronized byte[] obterAssinaturaSistemaSeguranca( ) throws ISDException
	{
		boolean bObtemAssinatura=false;
		
		// Se for a primeira vez que se solicitou a assinatura...
		if (m_assinatura[0]==0)
			{
			bObtemAssinatura=true;
			if ( (m_strUsuario==null) || (m_strUsuario.length() == 0) ||
				  (m_strSenha == null) || ( m_strSenha.length() == 0) )
				{
				// An empty message makes ISDException carry only the bundle text for
				// SEM_USU_SENHA.
				throw new ISDException("",
					                "ISDPAConexaoSistemaSeguranca.obterAssinaturaSistemaSeguranca",
					                ISDCodigosRetorno.SEM_USU_SENHA, 0 );
				}

			}

		// Comparar a validade da chave de criptografia com a pre-definida	

		if (bObtemAssinatura == false)
		{
			SegObtemTempoValidade( );
			// Refetch once the remaining minutes drop to or below the configured limit;
			// SegObtemTempoValidade has just reduced m_iValidade by the elapsed time.
			if (m_iValidade <= objIsdapi.getValidSignatureLimit())
			{
				bObtemAssinatura=true;
			}
			
		}

		if (bObtemAssinatura)
		{		
			SegObtemAssinatura( m_assinatura );			
		}
		
		return m_assinatura; 
	}




	public void desconectarSistemaSeguranca( )
		throws ISDException
	{
		m_objIsdpaConn.desconectarTransacao();
	}



	/**
	 * Throws ERRO_DT_SIST if the signature time is ahead of the local clock; otherwise reduces
	 * m_iValidade by the minutes elapsed.
	 */
	void SegObtemTempoValidade (
		)
		throws ISDException
	{
		// Obtem a data hora do sistema local.
		Date dDataHora = new Date( );
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm");
		String strTempoSistema = formatter.format (dDataHora);

		// Verificar se a data/hora da assinatura eh maior que a do sistema local
		// (ano primeiro, para que a comparacao dos textos siga a ordem do tempo).
		// Se verdadeira entao ha defasagem de tempo entre o sistema do cliente 
		// e o sistema de seguranca.
		if (m_strSegDataHoraAssinat.compareTo (strTempoSistema) > 0)
		{
			throw new ISDException("",
												"ISDPAConexaoSistemaSeguranca.SegObtemTempoValidade",
												ISDCodigosRetorno.ERRO_DT_SIST, 0 );
		}
		else
		{
			// Processa a diferenca de tempo entre a ultima assinatura.
			int		 iDiaSistema = Integer.parseInt(strTempoSistema.substring(8,10));
			int		 iHoraSistema = Integer.parseInt(strTempoSistema.substring(11,13));
			int		 iMinutoSistema = Integer.parseInt(strTempoSistema.substring(14,16));
			int		 iDiaAssinatura = Integer.parseInt(m_strSegDataHoraAssinat.substring(8,10));
			int		 iHoraAssinatura = Integer.parseInt(m_strSegDataHoraAssinat.substring(11,13));
			int		 iMinutoAssinatura = Integer.parseInt(m_strSegDataHoraAssinat.substring(14,16));

			// Minutes since midnight. Example: signed at 10:00 (600), now 10:20 (620), validity 30
			// gives 30 - 620 + 600 = 10.
			int		 iMinSistema = iHoraSistema * 60 + iMinutoSistema;
			int		 iMinAssinatura = iHoraAssinatura * 60 + iMinutoAssinatura;

			// Decide adicionar ao tempo de validade (assinatura) o tempo de 1 ou 2 dias em minutos.
			if (iDiaSistema != iDiaAssinatura)
			{
				// Next day adds 1440, so signed 23:50 (1430) and now 00:10 (10 + 1440 = 1450)
				// counts 20 minutes; any other day change adds 2880.
				if  (iDiaSistema == (iDiaAssinatura + 1))
				{
					iMinSistema = iMinSistema + 1440;
				}
				else
				{
					iMinSistema = iMinSistema + 2880;
				}
			}
			m_iValidade = (m_iValidade - iMinSistema) + iMinAssinatura;
			// A validade restante passa a contar de agora, para nao descontar de novo o mesmo tempo.
			m_strSegDataHoraAssinat = strTempoSistema;
		}
	}


	/**
	 * Sends user, passwords, logon type and authorization in Cp037, then fills byAssinatura in
	 * place with the signature from the reply.
	 */
	void SegObtemAssinatura (
		byte[] byAssinatura
		)
		throws ISDException
	{
		ISDPAStatusRecepcao objrecebestatus;
		int		 index;
		byte[]  bufConv;
		
		String strBuffer = "VRS003";
		
		// Monta o bloco de dados para transmissao.
		strBuffer = strBuffer + m_strUsuario;
		strBuffer = strBuffer + m_strSenha;
		strBuffer = strBuffer + m_strNovaSenha;
		strBuffer = strBuffer + m_strConfirmaSenha;
		strBuffer = strBuffer + m_tipoLogon;
		strBuffer = strBuffer + '1';
		
		strBuffer = strBuffer + m_strAutorizado;
		strBuffer = strBuffer + "    ";
		strBuffer = strBuffer + "000";

// CONVERTE ASCII EM EBCDIC
		try {
    			// An unsupported charset raises UnsupportedEncodingException, an IOException,
    			// reported as ERRO_INTERNO.
    			bufConv = strBuffer.getBytes("Cp037"); 
			} catch (java.io.IOException erro) 
				{ 
				throw new ISDException( 
					"Convers\u00e3o dos dados retornados pela transa\u00e7\u00e3o do SENHAS (" + erro.getMessage() + ").",
                    "ISDPAConexaoSistemaSeguranca.SegObtemAssinatura", ISDCodigosRetorno.ERRO_INTERNO, 0);
				}
// ENVIA MENSAGEM PARA SEG - SENHAS.
			m_objIsdpaConn.transmitir(bufConv);
			objrecebestatus = m_objIsdpaConn.receber( );
			// Only RX_EOF continues; RX_RESTART and OK raise ERRO_INTERNO, any other status is
			// raised as its own code.
			if ( objrecebestatus.getStatusRecepcao()!=ISDCodigosRetorno.RX_EOF)
				{
				if ( (objrecebestatus.getStatusRecepcao()!=ISDCodigosRetorno.RX_RESTART) && (objrecebestatus.getStatusRecepcao()!=ISDCodigosRetorno.OK) )
					{
					throw new ISDException("Status de recep\u00e7\u00e3o dos dados retornado pela transa\u00e7\u00e3o do SENHAS inv\u00e1lido.",
						   "ISDPAConexaoSistemaSeguranca.SegObtemAssinatura",
						    objrecebestatus.getStatusRecepcao(), 0);
					}
				throw new ISDException("Status de recep\u00e7\u00e3o dos dados retornado pela transa\u00e7\u00e3o do SENHAS inv\u00e1lido.",
							   "ISDPAConexaoSistemaSeguranca.SegObtemAssinatura",
			       			     ISDCodigosRetorno.ERRO_INTERNO, 0);
				}

			// Verifica o retorno do sistema.
			byte bufRx[] = objrecebestatus.getBufferRx();
			// Montar string de mensagens na m_strMsgInform.
			try 
				{
				// The first 82 bytes are decoded even on an application error, so the thrown
				// exception and consultarInfoSistemaSeguranca carry the server text.
				m_strMsgInform = new String(bufRx, 0, 82, "Cp037");
				} 
			catch (IOException e) 
				{
				throw new ISDException( 
					"Tratamento da mensagem informativa retornada pela transa\u00e7\u00e3o do SENHAS.(" + e.getMessage() + ")",
	        		 "ISDPAConexaoSistemaSeguranca.SegObtemAssinatura", ISDCodigosRetorno.ERRO_INTERNO, 0);
				}
		
			if (objrecebestatus.getCodRetornoAplicacao()!=0)
				{
				throw new ISDException(m_strMsgInform,
						"ISDPAConexaoSistemaSeguranca.SegObtemAssinatura", ISDCodigosRetorno.ERRO_SIST_SEG, 0);
				}
				else
				{
	
				// Na troca de senha, os 3 primeiros caracteres do STATUS devem indicar sucesso ("009").
				String codMsg = m_strMsgInform.substring(0, 3);
				// Eight spaces in both fields mean no password change was asked; these fields must
				// be non-null here.
				if ( (!m_strNovaSenha.equals("        "))||(!m_strConfirmaSenha.equals("        "))){
					if ( !codMsg.equals("009") ) {
						throw new ISDException(m_strMsgInform,
								"ISDPAConexaoSistemaSeguranca.SegObtemAssinatura", ISDCodigosRetorno.ERRO_ALTERA_SENHA, 0);
					}
					else
					{
					  // Apagar a senha original e manter a nova.
					  m_strSenha = m_strNovaSenha;
					  // Reset to eight spaces so later refetches do not ask for the change again.
					  m_strNovaSenha = "        ";
					  m_strConfirmaSenha = "        ";
 					}
					}		
					
	
				// A Java byte is signed, so the validity read here ranges from -128 to 127.
				setValidade (bufRx[84]);

				// The reply must hold at least 85 + TAM_ASSINATURA bytes, or this loop throws
				// ArrayIndexOutOfBoundsException.
				for (index = 0; index < ISDPAConexao.TAM_ASSINATURA; index++)
					{
					byAssinatura[index] = bufRx[85 + index];
					}
					// Stamped only after a successful fetch; elapsed time is counted from here.
					setDataHoraAssinatura ();
				}
	}


	//Set de assinatura
	protected void setAssinatura( byte[] assinatura )
		{
		// Replaces the array reference; SegObtemAssinatura fills it by index up to TAM_ASSINATURA,
		// and a zero first byte triggers a fetch.
		m_assinatura = assinatura;
		}
			
	//Get de assinatura
	
	protected byte[] getAssinatura( )
		{
		return m_assinatura;
		}
	
}
