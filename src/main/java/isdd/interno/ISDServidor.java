package isdd.interno;

import isdd.util.ISDCodigosRetorno;
import isdd.util.ISDException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

// usado pra solicitar o IP do servidor ISD ao distribuidor
public class ISDServidor {
	private int intIp;
	private short shtPorta;
	private int intTimeout;
	/**
	 * Metodo ISDServidor
	 * Construtor da classe ISDServidor.
	 * O construtor vai ate o distribuidor definido no arquivo de configuracao ISDAPI.properties 
	 * e solicita o IP e a porta do servidor ISD
	 * @param iServico
	 * @throws ISDException
	 */	
	public ISDServidor(int iServico) throws ISDException {
		// armazenar o IP de comunicacao com o servicor ISD - 4 bytes
        intIp = 0;
        
        // armazenar o numero da porta TCP de conexao com o servidor ISD - 2 bytes
        shtPorta = 0;
        
        // The request is a 20-byte header (2+1+1+4+4+4+2+2) followed by a fixed 256-byte message
        // area. TAM_REQ = 276, and with the 4-byte length prefix 280 bytes go out.
        int TAM_MSG = 256;
        	
        int TAM_REQ = 20 + TAM_MSG;
        
        byte[] byMsg = new byte[TAM_MSG];
		int intLl;
		short shtFunRet;
		byte bIdServidor;
		byte bVersao;
		int intCatServico;
		int intIpDesejado;
		short shtTamMsg;
        
        ISDApi objIsdapi = new ISDApi();
        // 4 bytes a mais para o campo de comprimento
        ByteArrayOutputStream baosGravarDados  = new ByteArrayOutputStream(TAM_REQ + 4);
        
        objIsdapi.leArqConfiguracao();
        
        String strIpDistr1 = objIsdapi.getIPDistr1();
        String strIpDistr2 = objIsdapi.getIPDistr2();
        
        int intPortDistr = objIsdapi.getPORT_CLIENT_ISDDISTR();

        // The configured timeout is in seconds; the socket takes milliseconds, e.g. 30 becomes
        // 30000.
        intTimeout = objIsdapi.getTimeoutNetDefault()*1000;
        
        // comprimento total da solicitacao - 4 bytes
		intLl = TAM_REQ;

		// funcao a ser realizada - 2 bytes
		shtFunRet = 1;

		// utilizado pelo servidor estabelecer o tipo de operacao a ser realizada - 1 byte
		bIdServidor = 1;

		// versao dos dados - 1 byte
		bVersao = 1;

		// codigo do servico deste servidor - 4 bytes
		intCatServico = 1 << (iServico - 1);

		// ip  desejado para os chamadores - 4 bytes
		intIpDesejado = 0;
        
		// tamanho do conteudo solicitado - 2 bytes
		shtTamMsg = 0;
		
		//zerar o vetor para a mensagem de retorno nao causar falha
		for (int iCont=0; iCont < byMsg.length; iCont++){
			byMsg[iCont] = 0;
		}
		// The attempt index runs 1 for the first distributor, 2 for the second, and 3 to stop the
		// loop.
		short shtIndiceDist = 1;
		String strIpDistr = strIpDistr1;

		// With no first distributor configured, no distributor is contacted and the default server
		// address and port are used directly.
		if ("".equals(strIpDistr)){ //vai direto no IP default do ISD Servidor
			ISDIPAddress objIP = new ISDIPAddress(objIsdapi.getIPISDSERV_DEFAULT());
			intIp = objIP.getiIP();
			shtPorta = (short) objIsdapi.getPORT_ISDSERV_DEFAULT();
			shtIndiceDist = 3;
		}
		//ip de distribuidores definidos no arquivo ISDAPI.properties - roda um loop tentando conexao com cada IP
		while ( shtIndiceDist < 3){
			Socket sComunicacao = null;

			try {
				// The connect waits no longer than the configured timeout.
				sComunicacao = new Socket();
				sComunicacao.connect(new InetSocketAddress(strIpDistr,intPortDistr), intTimeout);
			
				//iniciar a transmissao
				OutputStream osSaida = sComunicacao.getOutputStream();
				// The stream writes to the shared buffer created outside the loop, emptied first so
				// that a retry sends only its own request.
				baosGravarDados.reset();
				DataOutputStream dosSaidaDeDados = new DataOutputStream(baosGravarDados);
				
				dosSaidaDeDados.writeInt(intLl);
				dosSaidaDeDados.writeShort(shtFunRet);
				dosSaidaDeDados.writeByte(bIdServidor);
				dosSaidaDeDados.writeByte(bVersao);
				dosSaidaDeDados.writeInt(intCatServico);
				dosSaidaDeDados.writeInt(intIpDesejado);
				// intIp and shtPorta are sent as they stand, which is 0 on the first attempt.
				dosSaidaDeDados.writeInt(intIp);
				dosSaidaDeDados.writeShort(shtPorta);
				dosSaidaDeDados.writeShort(shtTamMsg);
				dosSaidaDeDados.write(byMsg, 0, byMsg.length);
				dosSaidaDeDados.flush();
				
				byte byDados[] = baosGravarDados.toByteArray();
				
				osSaida.write(byDados, 0, byDados.length); 

				// receber do distribuidor
				InputStream isEntrada = sComunicacao.getInputStream();
				DataInputStream disEntradaDeDados = new DataInputStream(isEntrada);
			
				// This timeout covers the reads.
				sComunicacao.setSoTimeout(intTimeout);		
				
				// obter comprimento da resposta do servidor ("protecao")
				intLl = disEntradaDeDados.readInt();

				// obter a resposta do servidor
				shtFunRet = disEntradaDeDados.readShort();
				bIdServidor = disEntradaDeDados.readByte();
				bVersao =  disEntradaDeDados.readByte();
				intCatServico = disEntradaDeDados.readInt();
				intIpDesejado = disEntradaDeDados.readInt();
				intIp = disEntradaDeDados.readInt();
				shtPorta = disEntradaDeDados.readShort();
				shtTamMsg = disEntradaDeDados.readShort();

				//verificar se a mensagem nao eh maior que o tamanho do buffer
				if(shtTamMsg <= byMsg.length){
					// A single read may return fewer bytes than asked; the count it returns is not
					// checked.
					disEntradaDeDados.read(byMsg, 0, shtTamMsg); //esta funcao nao retorna se nao tiver pacote TCP
				}
				else{
					throw new ISDException("descritivo da mensagem do distribuidor", "IsdServidor.IsdServidor", ISDCodigosRetorno.ERRO_INTERNO, 0);
				}

				//analisar o codigo de retorno do distribuidor
				if (shtFunRet != 0){ //analisar o codigo de retorno
					// Code 41 (no server with the requested service running) is passed on; every
					// other nonzero code is reported as internal error 36. Neither is an
					// IOException, so they leave the constructor without trying another
					// distributor.
					if (shtFunRet == 41){
						throw new ISDException("", "IsdServidor.IsdServidor", ISDCodigosRetorno.SERV_INDISPONIVEL, 0);
					}
					else{ //outro erro qualquer
						throw new ISDException("", "IsdServidor.IsdServidor", ISDCodigosRetorno.ERRO_INTERNO, 0);
					}
				}
				else{  //processo bem sucedido
					shtIndiceDist = 3; //interromper loop
					baosGravarDados.close();
					dosSaidaDeDados.close();
					osSaida.close();
					disEntradaDeDados.close();
					isEntrada.close();
					sComunicacao.close();
				}
			} 
			catch (IOException erro) {
				shtIndiceDist += 1;
				// The second distributor is tried only if it is set and differs from the first
				// (ignoring case); otherwise it goes straight to the default server.
				if (shtIndiceDist == 2 && strIpDistr2.length() != 0 && !strIpDistr1.equalsIgnoreCase(strIpDistr2)){
					strIpDistr = strIpDistr2;
					shtFunRet = 1; //nova solicitacao
					// os demais campos do pedido podem guardar a resposta parcial do primeiro distribuidor
					intLl = TAM_REQ; bIdServidor = 1; bVersao = 1; intCatServico = 1 << (iServico - 1);
					intIpDesejado = 0; intIp = 0; shtPorta = 0; shtTamMsg = 0;
				}
				else{ //nao ha outro distribuidor a tentar
					// As a last resort the default server is used without contacting it. If it is
					// not configured either, the IOException is reported as code 261.
					strIpDistr = objIsdapi.getIPISDSERV_DEFAULT();
					if(!"".equals(strIpDistr)){ //tentar o IP default apenas se este estiver definido no arquivo
						ISDIPAddress objIP = new ISDIPAddress(strIpDistr);						
						intIp = objIP.getiIP();
						shtPorta = (short) objIsdapi.getPORT_ISDSERV_DEFAULT();
						shtIndiceDist = 3;
					}
					else{
						throw new ISDException(erro.getMessage(), "IsdServidor.IsdServidor", ISDCodigosRetorno.ERRO_TCP, 0);
					}	
				}
			}//fim do catch
			finally {
				// The socket is closed on every outcome, success or failure.
				try { if (sComunicacao != null) sComunicacao.close(); } catch (IOException erro) { }
			}
		}//fim do loop de ips		
	}
	
	public int getTimeout() throws ISDException {
	    return intTimeout;
	}

	public int getIPServISD() throws ISDException {
	    return intIp;
	}

	public short getPortServISD() throws ISDException {
			return shtPorta;
	}
	
}
