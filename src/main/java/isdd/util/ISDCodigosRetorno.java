/*
 * Defines the integer return and error codes shared by the package; ISDException turns the code it
 * receives into a decimal string and uses it as the key into the pt-BR message bundle, so every
 * constant thrown needs a bundle entry under its number. Values are not unique: several names
 * share 0, 256, -17, -19 and -21, so a caught code cannot tell those names apart, and aliases
 * always get the same message text.
 */
package isdd.util;

/**
*  
*
* Arquivo:         ISDCodigosRetorno.java<br>
* <br>
* Funcao:          Possui codigos de retorno tratados no ISD.<br>
*/
public class ISDCodigosRetorno {

    //	 Retornos/Erros internos
        public static final int OK = 0;
        /**
         * Every name equal to 0 reads as success, so a check against OK also accepts ISD_OK,
         * RX_OK, TX_OK and the other zero-valued names.
         */
        public static final int ISD_OK = 0;
        public static final int ESGOTOU_APLIC = 1;
        public static final int SEM_SESSAO = 2;
        public static final int SEM_LINHA = 3;
        public static final int ESGOTOU_CONNS = 4;
        public static final int ESGOTOU_BUFFERS = 5;
        public static final int REGISTRO_OK = 0;
        public static final int REGISTRO_DUP = 6;
        public static final int INIC_ERRO = 7;
        public static final int INIC_OK = 0;
        public static final int TX_TO_NET = 8;
        public static final int CONNECT_DUP = 9;
        public static final int CONNECT_OK = 0;
        public static final int LIBERACAO_OK = 0;
        public static final int APLIC_VIOLACAO = 10;
        public static final int APLIC_INVALIDA = 11;
        public static final int APLIC_OCUPADA = 12;
        public static final int DESCON_OK = 0;
        public static final int CONEX_VIOLACAO = 13;
        public static final int CONEX_INVALIDA = 14;
        public static final int TX_OK = 0;
        public static final int RX_OK = 0;
        /**
         * SegObtemAssinatura parses a reply only when the reception status is RX_EOF; RX_RESTART
         * and OK are rethrown as ERRO_INTERNO, and any other status becomes the exception code
         * itself.
         */
        public static final int RX_EOF = 15;
        public static final int RX_RESTART = 16;
        public static final int RX_TO_MNF = 17;
        public static final int RX_TO_NET = 18;
        public static final int BLK_FORA_SEQ = 19;

        public static final int API_OCUPADA = 20;
        public static final int MSG_OVERFLOW = 21;
        public static final int TX_TO_MAINF = 22;
        public static final int API_SEM_BUFFERS = 23;
        public static final int DFS_RECEBIDO = 24;
        public static final int OK_PAREFLUXO = 25;
        public static final int HA_OVERFLOW	= 26;
        public static final int AC_OVERFLOW = 27;
        public static final int RESTART_INVALIDO = 28;
        public static final int OPER_CANCELADA = 29;
        public static final int SEM_LOGON = 30;
        public static final int SEM_RECURSOS = 35;
        /**
         * Raised when converting text to or from the Cp037 character set fails and when a reply
         * arrives with RX_RESTART or OK instead of RX_EOF.
         */
        public static final int ERRO_INTERNO = 36;      
	   public static final int HANDLE_INVALIDO = 37;           
        public static final int PARAMETRO_NAO_INICIADO    = 38;    
        public static final int CONEX_ENCERRADA = 39; 	   
	   public static final int PARAMETRO_OVERFLOW = 40;	       
        public static final int SERV_INDISPONIVEL = 41;    
        public static final int SERV_INVALIDO = 42;        
        public static final int ERR_UTILIZACAO = 43;  
        public static final int ERRO_LOCALIZACAO = 47;
        /**
         * 255 lies above every positive code defined before it and below the 256-and-up range that
         * follows.
         */
        public static final int ERRO	= 255;
        public static final int INEXISTE_BCONN_RESERVA	= 31;
        public static final int BCONN_ILEGAL = 32;
        public static final int BCONN_JA_EM_USO	= 33;
        public static final int ERR_COPIA_SERVICO	= 34;

        public static final int CONNECT_SEG_DUP	= 48;
        /**
         * Thrown on the first signature request, while the first signature byte is still 0, if the
         * user or password is null or empty.
         */
        public static final int SEM_USU_SENHA	= 49;
        public static final int ERRO_IDENT_USU	= 50;
        public static final int TIMEOUT_SEG	= 51;
        /**
         * Thrown when the stored signature timestamp, formatted yyyy/MM/dd HH:mm, sorts after the
         * current local time.
         */
        public static final int ERRO_DT_SIST	= 52;
        public static final int ERRO_SIST_SEG_MNF	= 53;
        public static final int ESGOTOU_CONNECT_SEG	= 54;
        public static final int SEM_CONNECT_SEG	= 55;
        public static final int ERRO_IDENT_SERVIDOR	= 56;
        public static final int CONEX_INVALIDA_RANGE_INVALIDO	= 57;
        
// Codigo Internos a serem tratados no ERR_CONN
        public static final int ERR_ACCESS_DATABASE	= 58;
        /**
         * Thrown when a new or confirmation password is set to anything but eight blanks and the
         * first three characters of the reply text are not "009".
         */
        public static final int ERRO_ALTERA_SENHA	= 59;
        /**
         * Thrown when the reply's application return code is nonzero; the exception message
         * carries the first 82 characters of the reply.
         */
        public static final int ERRO_SIST_SEG	= 60;

// Codigo Internos
        public static final int CONEX_INVALIDA_BCONN_LIVRE	= 64;

        public static final int ERRO_TRANSMISSAO	= 68;

// Retorno/Erros Internos ao ISDP_FRONTEND
        public static final int	FIM_TIMEOUT	= 256;
        public static final int	OPEN_ERRO	= 257;
        public static final int	RX_ERRO		= 258;
        public static final int TX_ERRO		= 259;
        public static final int CLOSE_ERRO	= 260;
        public static final int ERRO_TCP	= 261;
        public static final int MSG_TCP_OVERFLOW	= 262;
        public static final int ERR_SEMBUFFER		= 263;
        public static final int ERR_AGENT			= 264;
        public static final int ERR_SERV_INDISP 	= 265;
        /**
         * Has no public modifier, so only classes in the isdd.util package can refer to it.
         */
        static final int SOCKET_ERRO	= -1;

// Codigos de Retorno do SENHAS
        public static final int CONTA_INEXISTENTE = 289;
        public static final int SENHA_INCORRETA	= 290;
        public static final int ERRO_ODBC		= 291;
        public static final int REGISTRO_INEXISTENTE =292;

// Codigos (ISDException) de retorno dos metodos do Bloca

   		public static final int BLOCA_ERROABERTURA   = -1; 
   		public static final int BLOCA_ERROCRIACAO    = -2; 
   		public static final int BLOCA_ERROESCRITA    = -3; 
   		public static final int BLOCA_ERROCOMANDO    = -4; 
   		public static final int BLOCA_ERROLEITURA    = -5;	 
   		public static final int BLOCA_ERROFECHAMENTO = -6; 
   		public static final int BLOCA_ERROACESSO     = -7; 
   		
   		//Codigos de erros internos do gerenciador de arquivos de controle
   		public static final int BLOCA_ERRODIR = -8; 
   		public static final int BLOCA_ERROARQORIGEM = -9; 
   		
   		//defs de erro para o ISDApiBloca
   		public static final int BLOCA_ERRODISCOCHEIO = -10;     
   		public static final int BLOCA_ERROCOMPRESSAO = -11;  
   			

// Codigos (ISDException) de retorno dos metodos do TypTransArquivo
   		public static final int TXARQ_ERROBLOCADOR    	= -16;
   		public static final int TXARQ_ERROISDAPIINI   	= -17;
   		public static final int TXARQ_ERROCOPIA       	= -18;
   		public static final int TXARQ_ERROACESSODB 		= -19;
   		public static final int TXARQ_ERROEFT   			= -20;
   		public static final int TXARQ_ERROPARAMETRO   	= -21;   
   		public static final int TXARQ_ERROARQBLOC			= -22;
   		public static final int RXARQ_BUFFERINSUFICIENTE= -23;  
   		public static final int TXARQ_ARQUIVOVAZIO		= -24;  


// Codigos (ISDException) de retorno dos metodos do TypRecArquivo
   		public static final int RXARQ_ERROACESSODB = -19;
    	public static final int RXARQ_ERROPARAMETRO = -21;
    	public static final int RXARQ_ERROISDAPI = -17;
  

// Codigos (ISDException) de retorno do ISDSocket
    	public static final int TX_TIMEOUT = 	256;
    	public static final int RX_TIMEOUT = 	256;
    	/**
    	 * Shares -17 with TXARQ_ERROISDAPIINI and RXARQ_ERROISDAPI.
    	 */
    	public static final int ERRO_ISDAPI = -17;  
    	public static final int ERRO_CONV_DADOS = 253;
    	public static final int ERRO_JAVA = 254;
}
