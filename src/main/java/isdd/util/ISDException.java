package isdd.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
*
* Arquivo:         ISDException.java<br>
* <br>
* Funcao:          Excecao do ISD com codigo de erro, funcao e mensagem de retorno.<br>
* <br>
*/
public class ISDException extends Exception
{
    /** Armazena o numero do codigo de erro. */
    private int iCodErro;
    
	/** Armazena o numero do codigo secundario de erro. */
	private int iCodErroSec;
	
    /** Armazena o nome da funcao ondo ocorreu o erro. */
	private String strNomeFuncao;

    /** Armazena a mensagem de erro. */
	private String strMessage;


    /**
     * Este metodo recupera uma mensagem de retorno a partir do
     * numero passado como parametro.
     *
     * @param iCodigo - Numero do erro.
     * @param strNF   - Nome da funcao onde o erro ocorreu.
	 * @param strMessage - Recebe uma mensagem avisando que ocorreu um erro.
     * @param iCodigoSec - Codigo de erro secundario.
     */
    public ISDException(String strMessage, String strNF, int iCodigo,int iCodigoSec)
	{
		super(strMessage);
		// A null message skips the bundle lookup and leaves the text empty; getMessage() still
		// returns the raw argument.
		if (strMessage == null)
		    this.strMessage = "";
		else
		{
			String strCodigo = Integer.toString(iCodigo);

			//RESOURCE BUNDLES
			final Locale locale = new Locale("pt", "BR");
			// Fixed to pt-BR whatever the default locale; a code with no key makes getString throw
			// MissingResourceException.
			final ResourceBundle rb = ResourceBundle.getBundle("isdd.interno.ISDCodigosRetornoMensagens", locale);
			this.strMessage = rb.getString(strCodigo);

			// Example: code 49 with "x" gives "<text for 49> - x"; an empty message leaves only
			// the bundle text.
			if (strMessage.length() > 0)
				this.strMessage += " - " + strMessage;
		}

		this.strNomeFuncao = strNF;
    		iCodErro = iCodigo;
    		iCodErroSec = iCodigoSec;
    }

    public String getMensagem( )
	{
		return strMessage;
	}

    public int getCodigoErro( )
	{
    		return iCodErro;
    }

    public int getCodigoErroSecundario( )
	{
    		return iCodErroSec;
    }

    public String getFuncaoErro( )
	{
    		return strNomeFuncao;
    }
}
