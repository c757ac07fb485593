/*
 * Client for a server whose address and port come from an ISDServidor built for the chosen
 * service, with user, terminal and department code read through ISDApi when the object is built.
 * The conectarTransacao and conectarSistemaSeguranca methods check name lengths, fill the shared
 * m_objIsdaplic block from those captured values and hand it, with m_objIsdinfo, to a new
 * connection object. consultarStatus works alone: it opens its own socket, writes one fixed
 * request frame and reads frames until the status reply arrives. The constructors are protected,
 * so instances come from subclasses or from code in this package.
 */
package isdd.planodeacesso;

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


public class ISDPA implements IISDPA
{
	/* Defines */ 
	static final short TAM_HEADER = 10;
		// Servicos
	static final byte S_CONECTA		= 1;
	/**
	 * Reply codes are the request code with the high bit set, held as signed bytes: 0x80 | 1 is
	 * 0x81, which as a byte is -127, and 0x80 | 6 is 0x86, or -122.
	 */
	static final byte R_CONECTA		= -127; // 0x81
	static final byte S_INFO		= 2;
	static final byte R_INFO		= -126; // 0x82
	static final byte S_TRANSMITE	= 3;
	static final byte R_TRANSMITE	= -125; // 0x83
	static final byte C_TRANSMITE	= -13; // 0xF3
	static final byte C_RECEBE		= -12; // 0xF4
	static final byte S_DESCONECTA	= 5;
	static final byte S_STATUS		= 6;
	static final byte R_STATUS = -122;	// 0x86
	static final short MAX_CONN_SEG =  5;

	/**
	 * Maximum length of the local name given to the constructor and of the remote name given to
	 * conectarTransacao; location strings are held to a literal 8 instead.
	 */
	static final int TAM_NOMEAPLIC = 8;

	/*====================================================================================*/

	private short		m_shtPortaServ			= 0;
	/**
	 * Filled in the constructor; m_strIPServ keeps the text form from ISDIPAddress.iptoString
	 * because consultarStatus opens its socket by host string.
	 */
	private int			m_intIPServ				= 0;
	private String      m_strIPServ;	
	private String		m_strUser;
	private String		m_strComputerName;
	private int			m_intCodJuncao;
	private String		m_strAplicLocal;
	/**
	 * Set only when the constructor accepts the service, so it is 1..32 but never 4; it is the
	 * protocol byte of status requests and also picks the status reply layout.
	 */
	private byte		m_byServico;


	/*====================================================================================*/
	// Fields 

	ISDAplic 		m_objIsdaplic  = new ISDAplic();
	/**
	 * The same instance is passed to every connection and security connection this object creates.
	 */
	ISDInfoServidor	m_objIsdinfo   = new ISDInfoServidor();
	ISDServidor		m_objServidorISD;
	ISDApi		    m_objIsdapi;


	//===============  COnstructor ==========================================================
	/*====================================================================================*/
	protected ISDPA( String strNomeAplic, int iServico)  throws ISDException
	/*====================================================================================*/
	{
		// Both helpers are built, and leArqConfiguracao runs, before any argument is checked, so
		// exceptions they raise come before parameter errors.
		m_objServidorISD = new ISDServidor( iServico );
		m_objIsdapi      = new ISDApi();
		
		m_objIsdapi.leArqConfiguracao();

		// The name is checked before the service, so a bad name and a bad service together report
		// the name error.
		if(strNomeAplic == null || strNomeAplic.length()== 0)
			throw new ISDException( "", "ISDPA.ISDPA", ISDCodigosRetorno.PARAMETRO_NAO_INICIADO,0 );

		if(strNomeAplic.length() > TAM_NOMEAPLIC)
			throw new ISDException( "", "ISDPA.ISDPA", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );
		// valid services are 1..32, except 4
		if(( iServico >= 1 ) && ( iServico <= 32) 
		   && ( iServico != 4 ))
		{
			// These values are read once here; later calls reuse them and never read them again.
			m_intIPServ		= m_objServidorISD.getIPServISD();
			m_strIPServ		= ISDIPAddress.iptoString(m_intIPServ);
			m_shtPortaServ	= m_objServidorISD.getPortServISD();
			m_intCodJuncao	= m_objIsdapi.getDepartmentCode();
			m_strUser		= m_objIsdapi.getUsuario();
			m_strComputerName= m_objIsdapi.getComputerName();
			m_strAplicLocal	= strNomeAplic;
			m_byServico		= (byte) iServico;
		}
		else
			throw new ISDException( "", "ISDPA.ISDPA", ISDCodigosRetorno.SERV_INVALIDO,0 );
	}

	
	/*====================================================================================*/
	protected ISDPA( String strNomeAplic)  throws ISDException
	/*====================================================================================*/
	{
		// Service 1 is the default, which also selects the longer status reply layout in
		// consultarStatus.
		this( strNomeAplic, 1 );

	}

	/*=================================================================================================================*/
	public IISDPAConexao conectarTransacao( 	String strRemoteApl, 
												String strLocation ) 
		throws ISDException
	/*=================================================================================================================*/
	{

		// The remote name must be 1 to 8 characters; the location may be null or up to 8
		// characters, so an empty location passes.
		if(strRemoteApl == null || strRemoteApl.length() == 0)
			throw new ISDException( "", "ISDPA.conectarTransacao", ISDCodigosRetorno.PARAMETRO_NAO_INICIADO,0 );

		if(strRemoteApl.length() > TAM_NOMEAPLIC )
			throw new ISDException( "", "ISDPA.conectarTransacao", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );

		if( strLocation != null && strLocation.length() > 8 )
			throw new ISDException( "", "ISDPA.conectarTransacao", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );

		// m_objIsdaplic is one block per ISDPA object; each connect call rewrites these fields,
		// always with the values captured at construction, and puts setAplic and setBULS back to
		// 0.
		m_objIsdaplic.setIP_ISDServ(m_intIPServ);
		m_objIsdaplic.setPortISDServ(m_shtPortaServ);
		m_objIsdaplic.setAplicLocal(m_strAplicLocal);
		m_objIsdaplic.setProgLocal("programa_java");
		m_objIsdaplic.setCodJuncao(m_intCodJuncao);
		m_objIsdaplic.setServico(m_byServico);
		m_objIsdaplic.setAplic(0);
		m_objIsdaplic.setUser(m_strUser);
		m_objIsdaplic.setTerminal(m_strComputerName);
		m_objIsdaplic.setBULS(0);



		// The no-argument constructor only creates the object; the following call to a method
		// named like the class takes the arguments and can throw before anything is returned.
		ISDPAConexao objIsdpaConn = new ISDPAConexao();

		// A 0 goes where the security-aware overload passes its connection.
		objIsdpaConn.ISDPAConexao( strRemoteApl, strLocation, m_objIsdaplic, m_objIsdinfo, 0 );
		return objIsdpaConn;
	}

	/*=================================================================================================================*/
	public IISDPAConexao conectarTransacao( 	String strRemoteApl ) 
		throws ISDException
	/*=================================================================================================================*/
	{
		// Forwards an empty location, not null, unlike the security overload below.
		return this.conectarTransacao(strRemoteApl,"");
	}

	/*=================================================================================================================*/
	public IISDPAConexao conectarTransacao( 	String strRemoteApl, 
												String strLocation, 
												IISDPAConexaoSistemaSeguranca connSeg ) 
		throws ISDException
	/*=================================================================================================================*/
	{
		// Same rules as the two-argument form, with null and empty tested apart but reporting the
		// same code.
		if(strRemoteApl == null)
			throw new ISDException( "", "ISDPA.conectarTransacao", ISDCodigosRetorno.PARAMETRO_NAO_INICIADO,0 );
		if(strRemoteApl.length() == 0)
			throw new ISDException( "", "ISDPA.conectarTransacao", ISDCodigosRetorno.PARAMETRO_NAO_INICIADO,0 );

		if(strRemoteApl.length() > TAM_NOMEAPLIC)
			throw new ISDException( "", "ISDPA.conectarTransacao", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );

		if( strLocation != null && strLocation.length() > 8 )
			throw new ISDException( "", "ISDPA.conectarTransacao", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );

		m_objIsdaplic.setIP_ISDServ(m_intIPServ);
		m_objIsdaplic.setPortISDServ(m_shtPortaServ);
		m_objIsdaplic.setAplicLocal(m_strAplicLocal);
		m_objIsdaplic.setProgLocal("programa_java");
		m_objIsdaplic.setCodJuncao(m_intCodJuncao);
		m_objIsdaplic.setServico(m_byServico);
		m_objIsdaplic.setAplic(0);
		m_objIsdaplic.setUser(m_strUser);
		m_objIsdaplic.setTerminal(m_strComputerName);
		m_objIsdaplic.setBULS(0);


		ISDPAConexao objIsdpaConn = new ISDPAConexao();

		// The cast throws ClassCastException for any other implementation of the interface; a null
		// connSeg passes the cast unchanged.
		objIsdpaConn.ISDPAConexao( strRemoteApl, strLocation, m_objIsdaplic, m_objIsdinfo, (ISDPAConexaoSistemaSeguranca)connSeg );

		return objIsdpaConn;

	}


	/*=================================================================================================================*/
	public IISDPAConexao conectarTransacao( 	String strRemoteApl, 
												IISDPAConexaoSistemaSeguranca connSeg ) 
		throws ISDException
	/*=================================================================================================================*/
	{
		// Forwards a null location.
		return this.conectarTransacao(strRemoteApl,null,connSeg);
	}

		/*=================================================================================================================*/
	public IISDPAConexaoSistemaSeguranca conectarSistemaSeguranca( 	String strLocation,
																	int nIDSistSeg,
																	String strUser,
																	String strPassword,
																	String strNewPassword,
																	String strPasswordConf,
																	String strGrantorCode,
																	char chrlogon_mode ) 
		throws ISDException
	/*=================================================================================================================*/
	{
		// Variables
		int iTam;

		// User and password are required; after these checks the user may hold up to 7 characters
		// and the password up to 8, while every other text argument may be null.
		if((strUser==null)||(strUser.length() == 0))
			throw new ISDException( "usuario", "ISDPA.conectarSistSeguranca", ISDCodigosRetorno.PARAMETRO_NAO_INICIADO,0 );
		if((strPassword==null)||(strPassword.length() == 0))
			throw new ISDException( "senha", "ISDPA.conectarSistSeguranca", ISDCodigosRetorno.PARAMETRO_NAO_INICIADO,0 );

		if( (strUser != null) && (strUser.length() > 7) )
			throw new ISDException( "usuario", "ISDPA.conectarSistSeguranca", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );
		if( strPassword != null && strPassword.length() > 8 )
			throw new ISDException( "senha", "ISDPA.conectarSistSeguranca", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );
		if( strLocation != null && strLocation.length() > 8 )
			throw new ISDException( "localizacao", "ISDPA.conectarSistSeguranca", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );
		if( strNewPassword != null && strNewPassword.length() > 8 )
			throw new ISDException( "nova senha", "ISDPA.conectarSistSeguranca", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );
		if( strPasswordConf != null && strPasswordConf.length() > 8 )
			throw new ISDException( "confirmacao da senha", "ISDPA.conectarSistSeguranca", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );
		// The grantor code, like the user, is limited to 7 characters, not 8.
		if( strGrantorCode != null && strGrantorCode.length() > 7 )
			throw new ISDException( "codigo do Autorizado", "ISDPA.conectarSistSeguranca", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );


		//Acertando o usuario
		
		strUser = "       " + strUser; //give some more place!!
		// The user is right-aligned in 7 characters: "ab" becomes 9 characters with the spaces,
		// iTam is 2, and substring(2) keeps 5 spaces then "ab"; the length check above means
		// nothing is cut off.
		iTam = strUser.length()-7;
		strUser = strUser.substring(iTam);// keep the last 7!!

		//Acertando a senha
		strPassword = strPassword + "        "; //give some more place!!
		// The password is left-aligned in 8 characters: "abc" becomes "abc" followed by 5 spaces.
		strPassword = strPassword.substring(0,8); //take only the first 8!!
		
		//Acertando a nova senha
		if ( strNewPassword == null )
		   strNewPassword = new String();
		// A null new password was turned into an empty string first, so it goes out as 8 spaces.
		strNewPassword = strNewPassword + "        "; //give some more place!!
		strNewPassword = strNewPassword.substring(0,8); //take only the first 8!! 
		
		//Acertando a confirmacao da senha
		if ( strPasswordConf == null )
		   strPasswordConf = new String();
		// Same left-aligned 8-character padding as the new password.
		strPasswordConf = strPasswordConf + "        "; //give some more place!!
		strPasswordConf = strPasswordConf.substring(0,8); //take only the first 8!! 
		
		//Acertando o codigo de Autorizado
		if ( strGrantorCode == null )
		   strGrantorCode = new String();
		// Right-aligned in 7 characters like the user, so a null or empty code becomes 7 spaces.
		strGrantorCode = "       " + strGrantorCode; //give some more place!!
		iTam = strGrantorCode.length()-7;
		strGrantorCode = strGrantorCode.substring(iTam); //take only the last 7!!



		m_objIsdaplic.setIP_ISDServ(m_intIPServ);
		m_objIsdaplic.setPortISDServ(m_shtPortaServ);
		m_objIsdaplic.setAplicLocal(m_strAplicLocal);
		m_objIsdaplic.setProgLocal("programa_java");
		m_objIsdaplic.setCodJuncao(m_intCodJuncao);
		m_objIsdaplic.setServico(m_byServico);
		m_objIsdaplic.setAplic(0);
		// The block keeps the user captured from ISDApi at construction; the padded login user
		// goes only to the security connection.
		m_objIsdaplic.setUser(m_strUser);
		m_objIsdaplic.setTerminal(m_strComputerName);
		m_objIsdaplic.setBULS(0);


		ISDPAConexaoSistemaSeguranca objIsdpaConnSeg = new ISDPAConexaoSistemaSeguranca();
		// Receives the padded fixed-width values, not the caller's original strings.
		objIsdpaConnSeg.ISDPAConexaoSistemaSeguranca( 	strLocation,
														nIDSistSeg,
														strUser,
														strPassword,
														strNewPassword,
														strPasswordConf,
														strGrantorCode,
														chrlogon_mode,
														m_objIsdaplic, 
														m_objIsdinfo ) ;

		// Runs before the return, so if it throws, the caller gets the exception and no connection
		// object.
		objIsdpaConnSeg.obterAssinaturaSistemaSeguranca();
		return objIsdpaConnSeg;
	}


	/*=================================================================================================================*/
	public IISDPAConexaoSistemaSeguranca conectarSistemaSeguranca( 	int nIDSistSeg,
																	String strUser,
																	String strPassword ) 
		throws ISDException
	/*=================================================================================================================*/
	{
		// Uses a null location, null optional fields that become blank padding, and logon mode
		// '1'.
		return this.conectarSistemaSeguranca(null, nIDSistSeg, strUser, strPassword, null, null, null,'1');
	}


	/*====================================================================================*/
	public ISDStatus consultarStatus( String strLocation ) 
	throws ISDException	
	/*====================================================================================*/
	{
		// Its fields are set only from a matching status reply; on any failure the method throws
		// instead of returning it.
		ISDStatus objStatus = new ISDStatus(); 
		// ByteArrayOutputStream Definition: used to write bytes to a byte array
		ByteArrayOutputStream baosGravarDados = new ByteArrayOutputStream(18);
		// Variables Declaration                                                 
		
	    // Consultar status
		int   iTamTexto;
		byte  bySolicitacao;
		byte  byProtocolo;
		int   iRetorno;
		int   iLl;
		
		//--------------------------------------------------------------------------------------------
		if( strLocation != null && strLocation.length() > 8 )
			throw new ISDException( "", "Isdpa32.consultarStatus", ISDCodigosRetorno.PARAMETRO_OVERFLOW,0 );
		//--------------------------------------------------------------------------------------------
		bySolicitacao = S_STATUS;
		byProtocolo = m_byServico;
		iRetorno = 0;
		//--------------------------------------------------------------------------------------------
		iTamTexto = 8;
		// The length field counts the bytes after itself: 1 + 1 + 4 + 4 header bytes plus the
		// 8-byte location, so 10 + 8 = 18.
		iLl = TAM_HEADER + iTamTexto;
		// Stays null until the socket opens, so finally knows whether there is anything to close.
		Socket sComunicacao = null;

		// Each call opens a fresh socket to the server address and port fixed at construction; the
		// read timeout is the configured default in seconds times 1000, so a silent server makes a
		// read throw SocketTimeoutException, an IOException, which ends the call with ERRO_TCP.
		try
		{
			//--------------------------------------------------------------------------------------------
		 	sComunicacao = new Socket( m_strIPServ, m_shtPortaServ );
		 	// InputStream Definition to read bytes
		 	InputStream isEntrada = sComunicacao.getInputStream();
		 	// DataInputStream Definition to read data
		 	DataInputStream disEntradaDeDados = new DataInputStream(isEntrada);
		 	//--------------------------------------------------------------------------------------------
		 	// Defining a TimeOut for the input stream
		 	sComunicacao.setSoTimeout ( m_objIsdapi.getTimeoutNetDefault() * 1000 );
		 	// OutputStream Definition to write bytes
		 	OutputStream osSaida = sComunicacao.getOutputStream();
		 	// DataOutputStream Definition to write data
		 	DataOutputStream dosSaidaDeDados = new DataOutputStream(baosGravarDados);
		 	
			//--------------------------------------------------------------------------------------------
			// Preparing data to transmit
			// ==========================
			//--------------------------------------------------------------------------------------------
			// Header layout, big-endian: 4-byte length, 1-byte request code, 1-byte protocol,
			// 4-byte return code, 4-byte text size, 14 bytes in all; the length field counts the 4
			// length bytes too.
			dosSaidaDeDados.writeInt( iLl );		 	    
			// Request code S_STATUS, then the service number as the protocol byte.
			dosSaidaDeDados.writeByte( bySolicitacao );		 	    
			dosSaidaDeDados.writeByte( byProtocolo );
			// A request carries return code 0 and text size 8, the size of the location field that
			// follows.
			dosSaidaDeDados.writeInt( iRetorno );
			dosSaidaDeDados.writeInt( iTamTexto );
			//--------------------------------------------------------------------------------------------
			 
			int i;
			// The location is always 8 bytes: null gives 8 zero bytes, and "ABC" gives its 3
			// low-order character bytes from writeBytes plus 5 zero bytes.
			if(strLocation == null)
			{
				for(i=0;i<8;i++)
					dosSaidaDeDados.writeByte(0);
			}
			else
			{
				int iTamFaltaLocalizacao = 8 - strLocation.length();
				dosSaidaDeDados.writeBytes( strLocation );
				for(i=0;i<iTamFaltaLocalizacao;i++)
					dosSaidaDeDados.writeByte(0);
			}
			// Flushed before toByteArray so every byte reaches the buffer; the frame is 22 bytes,
			// the 4-byte length plus the 18 it counts.
			dosSaidaDeDados.flush();
			//--------------------------------------------------------------------------------------------
			// Sending data to the socket through the OutputStream  
			byte[] byDados = baosGravarDados.toByteArray();
			// Changing data from the byte array to the socket
			osSaida.write( byDados, 0, byDados.length );
		 	
			// Waiting to receive data
			// =======================

			boolean bChegouResp = false;
			
			// Reads one whole frame header per pass; a server that closes early makes readInt
			// throw EOFException, which is reported as ERRO_TCP.
			while ( bChegouResp == false )
			{
				iLl = disEntradaDeDados.readInt();
			
				bySolicitacao = disEntradaDeDados.readByte();
			
				byProtocolo = disEntradaDeDados.readByte();
			
				iRetorno = disEntradaDeDados.readInt();
			
				iTamTexto = disEntradaDeDados.readInt();
			
				// Only the status reply ends the loop; any other frame has its remaining iLl - 10
				// bytes skipped, for example 8 bytes when iLl is 18.
				if ( bySolicitacao == R_STATUS )
				{
					// A nonzero server code becomes the exception code; finally still closes the
					// socket.
					if ( iRetorno != 0 )
						throw new ISDException( "", "ISDPA.consultarStatus", iRetorno,0 );
						
					// services below 3 use a different status layout with a trailing byte
					if (m_byServico < 3 )
					{
						// The body is read by a fixed layout chosen from the service number, not
						// from iTamTexto; services 1 and 2 take 6 bytes: line status, 3 skipped,
						// service status and 1 trailing byte.
						objStatus.setStatusLinha(disEntradaDeDados.readByte());
					
						disEntradaDeDados.skipBytes(3);
					
						objStatus.setStatusServico(disEntradaDeDados.readByte());
					
						// Reads the trailing byte only to consume it from the stream.
						disEntradaDeDados.readByte();
					}
					else
					{
						// Services 3 and up take 4 bytes: line status, 2 skipped, service status.
						objStatus.setStatusLinha(disEntradaDeDados.readByte());
					
						disEntradaDeDados.skipBytes(2);
					
						objStatus.setStatusServico(disEntradaDeDados.readByte());
					}
					
					// Servidor retornou uma resposta
					bChegouResp = true;
					
				}
				else
				{                                  
					// Skipping the body of other responses
					disEntradaDeDados.skipBytes(iLl-TAM_HEADER);
				}				
			}
			//--------------------------------------------------------------------------------------------
			// Closing Socket
			// ==============
			// Closing the socket and desalocating the sockets used in this application
			//-----------------------------------------------------------------------  
			baosGravarDados.close();
		    // Closing osSaida also closes the socket, so the later closes here and in finally find
		    // it closed, which Socket.close allows with no effect.
		    dosSaidaDeDados.close();
		    osSaida.close();
			disEntradaDeDados.close();
			isEntrada.close();
			sComunicacao.close();
			//-----------------------------------------------------------------------							
		}
		catch( IOException erro )
		{                                             
			//-----------------------------------------------------------------------
			throw new ISDException( erro.getMessage(), "ISDPA.consultarStatus", ISDCodigosRetorno.ERRO_TCP,0 );
		}
		finally
		{
			// Tambem numa falha o socket e fechado.
			try { if ( sComunicacao != null ) sComunicacao.close(); } catch( IOException erro ) { }
		}
		
		// Reached only after a status reply with return code 0.
		return objStatus;					
	}


	/*====================================================================================*/
	public  ISDStatus consultarStatus()
	throws ISDException
	/*====================================================================================*/
	{
		// A null location goes out as 8 zero bytes.
		return this.consultarStatus(null);
	}

}
/****************************** End Class ISDPA.java ***********************************/
